/*
 * Turns a staff server's JSON reply into a StaffConnection.Result holding a status sentence,
 * display lines and optional raw text. read first checks the "ok" flag and maps any error code to
 * a German reason. Otherwise it picks, per StaffAction, which fields to show: details writes them
 * as "label · value" lines, and rows writes one line per array object. Both helpers go through
 * value, which turns each field into display text, so missing, nested or JSON-null fields are
 * dropped rather than shown empty.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.util.ArrayList;
import java.util.List;

final class StaffResult {
  private StaffResult() {
  }

  /**
   * Error replies always carry an empty line list and empty content. Unknown or missing error
   * codes fall through to the generic rejection text.
   */
  static StaffConnection.Result read(StaffAction action, JsonObject response) {
    if (!JsonStore.bool(response, "ok")) {
      var reason = switch (JsonStore.text(response, "error", "")) {
        case "role", "role name" -> "Rollenberechtigung oder Rollenkennung prüfen";
        case "rank" -> "Rang des Ziels oder der Aktion liegt außerhalb deiner Berechtigung";
        case "self" -> "Eigene Rolle kann hier nicht geändert werden";
        case "badge" -> "Abzeichenkennung nicht bekannt";
        case "unknown" -> "Eintrag oder Spieler nicht gefunden";
        case "state" -> "Eintrag hat inzwischen einen anderen Status";
        case "notsub", "empty" -> "Für diesen Monat fehlt eine passende Einreichung";
        default -> "Server hat die Anfrage abgelehnt";
      };
      return new StaffConnection.Result(reason, List.of(), "");
    }
    var lines = new ArrayList<String>();
    var content = "";
    switch (action) {
      case INFO, WHO -> details(response, lines, "name", "role", "rank", "elo", "clan", "refs", "uuid",
          "online", "version", "status", "public", "hidden", "rounds", "refBy", "warnings", "lastWarn");
      case ONLINE -> rows(response, "players", lines, "name", "role", "version", "status");
      // CREATOR reads its summary counts and its invite list from the nested "invites" object, not
      // from the top level of the reply.
      case CREATOR -> { var invite = JsonStore.object(response, "invites"); details(invite, lines, "ok", "wait", "need"); rows(invite, "list", lines, "name", "rounds", "ok", "active"); }
      case STATS -> details(response, lines, "online", "today", "players", "profiles", "accounts",
          "clans", "rounds", "replays", "refs", "roles", "hidden");
      case WISH_LIST -> rows(response, "open", lines, "id", "title", "name", "text");
      case SHOW_LIST -> rows(response, "subs", lines, "id", "month", "kind", "name", "title", "status", "note");
      // Removes each "§" together with the character after it, then every control or format
      // character except newline, so the text keeps its line breaks. The result is cut to 4,000
      // characters and returned both as content and split into lines.
      case SHOW_TEXT -> { content = JsonStore.text(response, "text", "").replaceAll("§.", "").replaceAll("[\\p{Cntrl}\\p{Cf}&&[^\\n]]", ""); content = content.substring(0, Math.min(content.length(), 4_000)); lines.addAll(content.lines().toList()); }
      default -> details(response, lines, "name", "role", "badge", "count", "id", "status", "month", "people");
    }
    // The status wording depends only on whether the action changes data, not on what the reply
    // contained.
    return new StaffConnection.Result(action.changes ? "Server hat die Änderung bestätigt" : "Serverantwort",
        List.copyOf(lines), content);
  }

  /**
   * Fields are emitted in the order of names, so that order fixes the display order. Keys whose
   * value comes out empty are skipped.
   */
  private static void details(com.google.gson.JsonObject object, List<String> out, String... names) {
    for (var name : names) {
      var value = value(object, name);
      if (!value.isEmpty()) out.add(label(name) + " · " + value);
    }
  }

  private static void rows(com.google.gson.JsonObject object, String key, List<String> out, String... names) {
    var array = object.get(key);
    // When key is absent or not an array, nothing is added, not even the "Keine Einträge" marker.
    if (array == null || !array.isJsonArray()) return;
    int added = 0;
    for (var element : array.getAsJsonArray()) {
      if (!element.isJsonObject()) continue;
      // Only the first 200 object elements are shown. The 201st adds one overflow line and stops
      // the loop. Non-object elements are neither counted nor shown.
      if (++added > 200) { out.add("Weitere Einträge im Serverbestand"); break; }
      var cells = new ArrayList<String>();
      for (var name : names) {
        var value = value(element.getAsJsonObject(), name);
        // Ids are shown with a leading hash, so a value of 42 displays as "#42".
        if (!value.isEmpty()) cells.add(name.equals("id") ? "#" + value : value);
      }
      if (!cells.isEmpty()) out.add(String.join(" · ", cells));
    }
    // added counts objects even when all of their fields were empty. An array of only such objects
    // therefore adds no line at all, while an array without any objects gives "Keine Einträge".
    if (added == 0) out.add("Keine Einträge");
  }

  private static String value(com.google.gson.JsonObject object, String name) {
    var value = object.get(name);
    if (value == null || !value.isJsonPrimitive()) return "";
    var text = FriendSession.plain(value.getAsString(), 600);
    // The role check comes before the boolean test, so a role value always goes through
    // Roles.label, using the text already passed through FriendSession.plain with a limit of 600.
    if (name.equals("role")) return Roles.label(text, false);
    if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean() ? "Ja" : "Nein";
    return text;
  }

  /**
   * Unlisted keys such as "name", "status" or "id" are shown under their raw key.
   */
  private static String label(String key) {
    return switch (key) {
      case "role" -> "Rolle"; case "refs" -> "Einladungen"; case "refBy" -> "Eingeladen von";
      case "online" -> "Online"; case "hidden" -> "Ausgeblendet";
      case "public" -> "Öffentlich"; case "rounds" -> "Runden"; case "warnings" -> "Verwarnungen";
      case "lastWarn" -> "Letzte Verwarnung"; case "players" -> "Spieler"; case "profiles" -> "Öffentliche Profile";
      case "accounts" -> "Konten"; case "today" -> "In den letzten 24 Stunden"; case "roles" -> "Rollen";
      case "badge" -> "Abzeichen"; case "count" -> "Betroffene Spieler"; case "month" -> "Monat";
      case "people" -> "Betroffene Spieler"; case "ok" -> "Qualifizierte Einladungen"; case "wait" -> "Offene Einladungen";
      case "need" -> "Benötigte Runden"; default -> key;
    };
  }
}
