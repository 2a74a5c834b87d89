/*
 * Keeps a rival record for each local account in its own file and switches files whenever the
 * account id changes. While a Bedwars round is detected and the player takes part, tick scans
 * other players every fifth tick. It counts each player once per round and each held-item type
 * once per player and round, then marks the shared RivalStore dirty. load and importOld check
 * size, links and JSON shape with validate before handing a file to RivalStore, and fall back to a
 * recovery file on failure. A HUD card shows the record of the targeted player.
 */
package de.dranetor.modern.game;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.RivalScreen;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1893;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_742;

/** Per-account rivals with a recovery file, observation of visible players and a HUD target card. */
public final class RivalModule extends ModernModule {
    public final ToggleSetting observations = add(new ToggleSetting("observations", "Sichtbare Ausrüstung merken", true));
    private final AscendClient client;
    private final Path directory;
    /**
     * owner and round start empty, so the first bind loads a file and the first tick with a round
     * resets per-round state.
     */
    private String owner = "", round = "", status = "Rivalen bereit";
    /**
     * Per-round state: seen holds the ObsType values already counted for each player, and met
     * holds players whose rounds counter was already raised. Both are cleared when the round id or
     * the account changes.
     */
    private final Map<UUID, Set<ObsType>> seen = new HashMap<>();
    private final Set<UUID> met = new HashSet<>();
    private int ticks;

    public RivalModule(AscendClient client, Path directory) {
        super("rivalen", "Rivalen-Gedächtnis", "Bilanz, Notizen und beobachtete Ausrüstung je Konto", Category.KAMPF, true);
        this.client = client;
        this.directory = directory;
        add(new ButtonSetting("open", "Spieler & Rivalen öffnen", this::open));
        add(new ButtonSetting("import", "Alten lokalen Rivalenbestand übernehmen", this::importOld));
        add(new InfoSetting("status", "Status", () -> List.of(status,
                "Beobachtet nur sichtbare Spieler und ihre gehaltenen Gegenstände.",
                "Eine beobachtete Ausrüstung beweist keine Benutzung oder Spielabsicht.")));
        client.registry().add(new HudModule("rivalhud", "Rivalen-Zielkarte", "Bilanz des anvisierten Spielers",
                false, new HudLayout(0.50f, 0.65f, 0, 0), this::target) {});
    }

    /**
     * Removes the hyphens from the id's string form; for a UUID this leaves 32 hex digits, used as
     * the account's folder name.
     */
    public String owner() { return class_310.method_1551().method_1548().method_44717().toString().replace("-", ""); }
    public String status() { return status; }
    public void open() {
        bind();
        class_310 mc = class_310.method_1551();
        mc.method_1507(new RivalScreen(this.client, mc.field_1755));
    }

    /**
     * Does nothing while the account is unchanged. On a switch, pending changes are saved before
     * the new account's file is loaded, and per-round sets are cleared so counts do not carry
     * over.
     */
    private void bind() {
        String id = owner();
        if (id.equals(owner)) return;
        RivalStore.get().saveIfDirty();
        owner = id; round = "";
        seen.clear(); met.clear();
        load(directory.resolve("rivals").resolve(owner).resolve("rivalen.json"));
    }

    public void tick(class_310 mc) {
        bind();
        RoundData current = client.bedwars().detector().current();
        String key = current == null ? "" : current.id;
        // Any change of round id, including to or from no round, clears the once-per-round sets.
        if (!key.equals(round)) { round = key; seen.clear(); met.clear(); }
        // ticks++ comes last, so the counter advances only when every other check passes, and a
        // scan runs on counts 0, 5, 10 and so on.
        if (!isEnabled() || !observations.on() || current == null || !client.bedwars().detector().participating()
                || mc.field_1724 == null || ticks++ % 5 != 0) return;
        for (class_742 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724 || p.method_7325() || !p.method_5805() || p.method_5756(mc.field_1724)
                    || mc.field_1724.method_5722(p) || !mc.field_1724.method_6057(p)) continue;
            UUID uuid = p.method_5667();
            Rival r = RivalStore.get().create(uuid, p.method_7334().name());
            // The first sighting in a round raises rounds by one, computed as a long and capped at
            // Integer.MAX_VALUE so it cannot wrap, and stamps lastSeen.
            if (met.add(uuid)) { r.rounds = (int) Math.min(Integer.MAX_VALUE, r.rounds + 1L); r.lastSeen = System.currentTimeMillis(); RivalStore.get().markDirty(); }
            class_1792 item = p.method_6047().method_7909();
            // Maps the held item to an ObsType or to null. BRIDGE_EGG also requires a display name
            // containing Bridge Egg or Brückenei in any letter case, and KB_STICK requires a
            // method_57534 entry matching class_1893.field_9121.
            ObsType type = item == class_1802.field_8814 ? ObsType.FIREBALL : item == class_1802.field_8626 ? ObsType.TNT
                    : item == class_1802.field_8102 || item == class_1802.field_8399 ? ObsType.BOW
                    : item == class_1802.field_8634 ? ObsType.PEARL
                    : item == class_1802.field_8803 && p.method_6047().method_7964().getString().matches("(?i).*(Bridge Egg|Brückenei).*") ? ObsType.BRIDGE_EGG
                    : item == class_1802.field_8802 ? ObsType.DIAMOND_SWORD
                    : item == class_1802.field_8600 && p.method_6047().method_58657().method_57534().stream()
                    .anyMatch(h -> h.method_40225(class_1893.field_9121)) ? ObsType.KB_STICK : null;
            // add returns true only for a type new to this player in this round, so each type is
            // counted at most once per round.
            if (type != null && seen.computeIfAbsent(uuid, ignored -> EnumSet.noneOf(ObsType.class)).add(type)) {
                r.seen.put(type.name(), (int) Math.min(Integer.MAX_VALUE, r.seenCount(type) + 1L));
                RivalStore.get().markDirty();
            }
        }
    }

    private void load(Path file) {
        try {
            // Files over 2 MiB and symbolic links are refused before parsing. Any failure here,
            // including in validate or RivalStore.load, goes to the recovery branch.
            if (Files.exists(file)) { if (Files.size(file) > 2L * 1024 * 1024 || Files.isSymbolicLink(file)) throw new IOException("Rivalendatei zu groß oder verknüpft");
                validate(JsonStore.read(file)); }
            RivalStore.get().load(file.toFile());
            status = "Kontogetrennter Rivalenbestand";
        } catch (Exception e) {
            // The original file is not loaded; rivalen.recovery.json beside it is used instead. If
            // that also fails validation, a new recovery-<random>.json name is used, so neither
            // bad file is loaded.
            Path recovery = directory.resolve("rivals").resolve(owner).resolve("rivalen.recovery.json");
            try { if (Files.exists(recovery)) validate(JsonStore.read(recovery)); }
            catch (Exception invalidRecovery) { recovery = recovery.resolveSibling("recovery-" + UUID.randomUUID() + ".json"); }
            RivalStore.get().load(recovery.toFile());
            status = "Rivalendatei nicht lesbar; Original erhalten, neue Beobachtungen getrennt";
        }
    }

    public static void validate(JsonObject root) {
        if (root.size() > 10_000) throw new IllegalArgumentException("Zu viele Rivalen");
        for (var entry : root.entrySet()) {
            // UUID.fromString accepts short forms such as 1-2-3-4-5, whose canonical string
            // differs, so this round trip rejects them while ignoring letter case.
            if (!UUID.fromString(entry.getKey()).toString().equalsIgnoreCase(entry.getKey())
                    || !entry.getValue().isJsonObject()) throw new IllegalArgumentException("Rivalendaten");
            JsonObject o = entry.getValue().getAsJsonObject();
            // Any key outside this set fails, so a record with extra fields is refused rather than
            // partly loaded.
            if (!Set.of("name", "kills", "deaths", "rounds", "finalKills", "finalDeaths", "lastSeen", "notes", "seen").containsAll(o.keySet()))
                throw new IllegalArgumentException("Neueres Rivalenformat");
            for (String key : List.of("kills", "deaths", "rounds", "finalKills", "finalDeaths", "lastSeen")) if (o.has(key)) {
                var raw = o.get(key); double n = JsonStore.number(o, key, Double.NaN);
                // Counts must be whole, finite and non-negative: 3.5 fails the rint test. Values
                // above Integer.MAX_VALUE fail, except lastSeen, which may reach Long.MAX_VALUE.
                if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber() || !Double.isFinite(n) || n < 0
                        || n != Math.rint(n) || n > (key.equals("lastSeen") ? Long.MAX_VALUE : Integer.MAX_VALUE))
                    throw new IllegalArgumentException("Rivalenwerte");
            }
            if (o.has("name") && (!o.get("name").isJsonPrimitive() || !o.getAsJsonPrimitive("name").isString()
                    || o.get("name").getAsString().length() > 64)) throw new IllegalArgumentException("Rivalenname");
            if (o.has("notes")) {
                if (!o.get("notes").isJsonArray() || o.getAsJsonArray("notes").size() > 100) throw new IllegalArgumentException("Rivalennotizen");
                for (var note : o.getAsJsonArray("notes"))
                    if (!note.isJsonPrimitive() || !note.getAsJsonPrimitive().isString() || note.getAsString().length() > 240)
                        throw new IllegalArgumentException("Rivalennotiz");
            }
            if (o.has("seen")) {
                if (!o.get("seen").isJsonObject()) throw new IllegalArgumentException("Rivalenbeobachtungen");
                for (var row : o.getAsJsonObject("seen").entrySet()) {
                    var n = row.getValue();
                    double count = JsonStore.number(o.getAsJsonObject("seen"), row.getKey(), Double.NaN);
                    // Each seen key must name an ObsType and map to a whole count within int
                    // range.
                    if (ObsType.byName(row.getKey()) == null || !n.isJsonPrimitive()
                            || !n.getAsJsonPrimitive().isNumber() || !Double.isFinite(count) || count < 0
                            || count > Integer.MAX_VALUE || count != Math.rint(count))
                        throw new IllegalArgumentException("Rivalenbeobachtung");
                }
            }
        }
    }

    /**
     * Validates the shared rivalen.json and copies it to a temp file in the account folder, then
     * validates the copy again. Any existing target is first backed up under a random name, and
     * the temp file is then moved over the target, atomically where the file system allows it.
     */
    public void importOld() {
        Path temp = null;
        try {
            Path source = directory.resolve("rivalen.json");
            validate(JsonStore.read(source));
            Path target = directory.resolve("rivals").resolve(owner()).resolve("rivalen.json");
            if (Files.isSymbolicLink(target)) throw new IOException("Verknüpftes Ziel bleibt erhalten");
            RivalStore.get().saveIfDirty();
            Files.createDirectories(target.getParent());
            temp = Files.createTempFile(target.getParent(), "rival-import-", ".tmp");
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            validate(JsonStore.read(temp));
            // Files.copy without REPLACE_EXISTING fails if the backup name already exists, which
            // stops the import before the target is replaced.
            if (Files.exists(target)) Files.copy(target, target.resolveSibling("rivalen.before-import-" + UUID.randomUUID() + ".json"));
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
            load(target);
            status = "Altbestand übernommen; Quelle und Sicherung bleiben erhalten";
        } catch (Exception e) { status = "Altbestand nicht übernommen; vorhandene Dateien bleiben erhalten"; }
        finally { if (temp != null) try { Files.deleteIfExists(temp); } catch (IOException ignored) { } }
    }

    /**
     * Returns an empty string unless the module is enabled and field_1765 is a class_3966 whose
     * method_17782 result is a class_1657 known to RivalStore. Otherwise it gives name,
     * kills:deaths and final kills:deaths, plus the first note cut to 60 characters on a second
     * line.
     */
    private String target() {
        if (!isEnabled() || !(class_310.method_1551().field_1765 instanceof class_3966 hit) || !(hit.method_17782() instanceof class_1657 p)) return "";
        Rival r = RivalStore.get().get(p.method_5667());
        return r == null ? "" : r.name + " · " + r.kills + ":" + r.deaths + " · Finals " + r.finalKills + ":" + r.finalDeaths
                + (r.notes.isEmpty() ? "" : "\n" + r.notes.getFirst().substring(0, Math.min(60, r.notes.getFirst().length())));
    }
    public void close() { RivalStore.get().saveIfDirty(); }
}
