/*
 * When Lang.english() is true, each German phrase from the table is replaced by its English text
 * as a whole word, in table order; otherwise the input comes back unchanged. Each replacement
 * works on the result of the one before, so longer phrases must come first: "Ø Note 2" becomes
 * "avg. grade 2", whereas "Note" first would leave "Ø Grade 2". Matching is case-sensitive, which
 * is why the table has both capitalised and lower-case forms such as "Gewonnen" and "gewonnen".
 */
package de.dranetor.client.coach.util;

import de.dranetor.client.core.Lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Übersetzt die deutschen Texte ins Englische, wenn das Spiel auf Englisch steht.
 * Ersetzt werden nur ganze Wörter, längere Sätze zuerst; ohne Tabellentreffer bleibt
 * der Text deutsch.
 */
public final class CoachLang {

  // reihenfolge = Anwendungsreihenfolge, also lang vor kurz
  private static final String[][] PAIRS = {
    {"Coach-Fenster: Taste K oder /coach", "coach window: key K or /coach"},
    {"Woran du arbeiten kannst:", "What to work on:"},
    {"Dein häufigster Fehler:", "Your most common mistake:"},
    {"Starker Kampf – weiter so!", "Strong fight – keep it up!"},
    {"Sprint nach jedem Treffer neu starten (W-Tap)", "Restart sprint after every hit (W-tap)"},
    {"Sprint zwischen Schlägen neu starten", "Restart sprint between hits"},
    {"Rückstoß mit Jump-Reset abfedern", "Soften knockback with a jump reset"},
    {"Sofort zurückschlagen (Hit-Select)", "Hit back right away (hit select)"},
    {"Zwischendurch blocken (Blockhit)", "Block in between (blockhit)"},
    {"Seitlich ausweichen (Strafen)", "Dodge sideways (strafe)"},
    {"Ruhiger klicken, besser zielen", "Click calmer, aim better"},
    {"Dranbleiben statt zurückweichen", "Stay on them instead of backing off"},
    {"Brückenkämpfe sicherer führen", "Fight safer on bridges"},
    {"Nicht mit wenig Leben kämpfen", "Don't fight on low health"},
    {"Erst aufrüsten, dann kämpfen", "Gear up first, then fight"},
    {"Weniger im Sprung schlagen", "Hit less while jumping"},
    {"Mehr im Sprint schlagen", "Hit more while sprinting"},
    {"Etwas schneller klicken", "Click a bit faster"},
    {"Sprint nicht verlieren", "Don't lose your sprint"},
    {"Aus Combos befreien", "Escape combos"},
    {"Keine klaren Fehler", "No clear mistakes"},
    {"Details: Taste K", "Details: key K"},
    {"Starker Kampf!", "Strong fight!"},
    {"Genauer zielen", "Aim more precisely"},
    {"Näher rangehen", "Get closer"},
    {"Runde vorbei:", "Round over:"},
    {"Ø Note", "avg. grade"},
    {"Gewonnen", "Won"}, {"Verloren", "Lost"}, {"Offen", "Open"},
    {"gewonnen", "won"}, {"verloren", "lost"}, {"offen", "open"},
    {"Kämpfen", "fights"}, {"Kämpfe", "fights"},
    {"Beispiel", "Example"},
    {"Tipp:", "Tip:"},
    {"Note", "Grade"},
    {"Stark", "Strong"}, {"Gut", "Good"}, {"Schwach", "Weak"}, {"Schlecht", "Poor"},
  };
  /**
   * PATTERNS[i] is the compiled matcher for PAIRS[i][0], built once when the class loads.
   */
  private static final Pattern[] PATTERNS = new Pattern[PAIRS.length];

  static {
    // Pattern.quote makes characters such as "(", ":" and "!" literal. A letter directly next to
    // the phrase blocks the match, which is why callers translate before adding colour codes like
    // "§e" whose code letter would touch the word.
    for (int i = 0; i < PAIRS.length; i++) {
      // Nur ganze Wörter: direkt davor und dahinter darf kein Buchstabe stehen,
      // so bleibt z. B. `gewonnenen` unangetastet.
      PATTERNS[i] = Pattern.compile(
          "(?<![\\p{L}])" + Pattern.quote(PAIRS[i][0]) + "(?![\\p{L}])");
    }
  }

  private CoachLang() {
  }

  /**
   * A null input is returned as null.
   */
  public static String t(String s) {
    if (s == null || !Lang.english()) {
      return s;
    }
    for (int i = 0; i < PAIRS.length; i++) {
      // quoteReplacement keeps "$" or "\" in the English text from being read as group references.
      s = PATTERNS[i].matcher(s).replaceAll(Matcher.quoteReplacement(PAIRS[i][1]));
    }
    return s;
  }

}
