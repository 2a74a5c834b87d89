/*
 * Runs the cosmetics wardrobe as one module that opens a screen, exposes one row per cosmetic area
 * and stores named outfits. Each Slot links a display row to a ModeSetting of another module,
 * which it finds by id through ModuleManager. Choosing an option sets that mode and enables the
 * module, and -1 disables it or unequips the cape. Custom colours live in one hidden text setting
 * as "id=rrggbb;" pairs. Outfits are snapshots built by current(), kept in outfits.json and
 * re-applied by apply() through Slot.select; export and import move the same JSON through
 * .bwoutfit files and the clipboard.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.WardrobeScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Eine Taste öffnet die Garderobe: alle Kosmetik-Bereiche auf einer Seite, mit Live-Vorschau am Spieler.
 *  Setzt nur auf die bestehenden Module auf – jede Wahl schaltet das Zielmodul; „Aus" schaltet es ab bzw. legt das Cape ab. */
public final class Wardrobe extends Module {
    /**
     * The default key code is 0. onTick polls this binding, so the wardrobe only opens by key once
     * a key is assigned.
     */
    public static final KeyBinding KEY = new KeyBinding("Garderobe (Cosmetics)", 0, "Ascend");

    /** Eine Garderobe-Zeile: Cosmetic ↔ Einstellung im Zielmodul (Index je Wahl, -1 = kein). */
    public static final class Slot {
        public final String title;
        public final String moduleId;
        public final String hint;
        /**
         * This is the target module's own setting object, so writing it here changes that module
         * directly. Two slots can share one module: both aura rows point to "aura", so switching
         * either row off disables the whole aura module.
         */
        private final ModeSetting mode;

        Slot(String title, String moduleId, ModeSetting mode, String hint) {
            this.title = title; this.moduleId = moduleId; this.mode = mode; this.hint = hint;
        }

        public String[] options() { return mode.options; }

        ModeSetting mode() { return mode; }

        /** Wirklich angezogen ("effektiv"): -1, wenn das Zielmodul fehlt oder aus ist. */
        public int selected() {
            // The stored index is ignored while the module is off, so a disabled module reads as
            // -1 even though its mode still holds a choice. current() relies on this to save only
            // what is actually worn.
            Module m = ModuleManager.byId(moduleId);
            return m != null && m.isEnabled() ? mode.index() : -1;
        }

        /**
         * i must be -1 or a valid index into options(); a larger index throws when options[i] is
         * read.
         */
        public void select(int i) {
            Module m = ModuleManager.byId(moduleId);
            // If no module is registered under this id, the call does nothing at all.
            if (m == null) return;
            if (i < 0) {                             // Cape wird abgelegt, alle anderen schalten ab
                if (moduleId.equals("capes")) Capes.unequip(); else m.setEnabled(false);
                return;
            }
            // The purchase check runs before any side effect, so a refused option leaves the
            // companion, the cape reward choice and the slot exactly as they were.
            if (!CosmeticPurchases.require(CosmeticPurchases.basic(moduleId, mode.options[i]))) return;
            if (moduleId.equals("pets")) AscyIngame.equip(false);   // Begleiter ↔ Ascend-Begleiter schließen sich aus
            if (moduleId.equals("capes")) Capes.clearRewardChoice();
            CosmeticPurchases.clearSlot(moduleId);
            // The mode is set before the module is enabled, so the enable step already sees the
            // new choice.
            mode.set(mode.options[i]);
            m.setEnabled(true);                      // feuert → das Zielmodul aktualisiert sich live
            if (moduleId.equals("capes")) Capes.modelPart(true);   // Cape-Modellteil einschalten
        }
    }

    /** Benutzer-Farben je Bereich ("wings=ff0000;tail=00ff00"); leer = Modul-Standard. Versteckt. */
    static final TextSetting COLORS = (TextSetting) new TextSetting("customColors", "Eigene Farben", "")
            .maxLength(1000).hidden();

    /** Einfärbbare Cosmetic-Bereiche. */
    public static final String[][] COLORABLE = {     // [modul, anzeigename]
            {"wings", "Flügel"}, {"tail", "Schwanz"}, {"orbit", "Orbit"},
            {"capes", "Capes"}, {"hats", "Hüte"}, {"halo", "Heiligenschein"},
            {"pets", "Begleiter"}, {"aura", "Aura"}, {"trail", "Spur"},
            {"backsword", "Rücken-Waffe"}, {"footprints", "Fußspuren"},
            {"customcosmetics", "3D-Modelle"}, {"killfx", "Kill-Effekte"},
            {"swords", "Schwerter"}
    };
    /**
     * Linear search on the first column of COLORABLE: "tail" gives 1, and an id not in the table
     * gives -1.
     */
    public static int colorIndex(String id) {
        for (int i = 0; i < COLORABLE.length; i++) if (COLORABLE[i][0].equals(id)) return i;
        return -1;
    }
    public Wardrobe() {
        super("wardrobe", "Garderobe",
                "Cosmetics ohne Spieler ansehen, Größe und Position anpassen und am Spieler anprobieren",
                Category.KOSMETIK);
    }

    @Override public String icon() { return "star"; }

    /**
     * The module cannot be toggled; it acts only as a holder for settings and the tick handler.
     */
    @Override
    public boolean isToggleable() { return false; }

    @Override
    public void init() {
        // Settings owned by helper classes are added to this module, and each one is added before
        // the matching init() call.
        add(new ButtonSetting("open", "Garderobe öffnen", Wardrobe::open)
                .desc("Taste: Steuerung → \"Garderobe (Cosmetics)\" · Jarvis: \"öffne garderobe\""));
        add(COLORS);
        add(CosmeticPlacement.SAVED);
        PlacementCapeLayer.init();
        add(ShopCosmetics.SELECTION);
        ShopCosmetics.init();
        add(RankAppearance.SAVED);
        RankAppearance.init();
        add(RankMoments.SAVED);
        RankMoments.init();
        RankInteractions.init();
        // Registers this instance so that onTick receives client ticks.
        SafeEvents.register(this);
    }

    private static List<Slot> slots;
    /** Die Bereiche mit ihrer Einstellung, beim ersten Aufruf angelegt. */
    public static synchronized List<Slot> slots() {
        // Built once as a fixed-size list. Its order is the order in which randomOutfit, apply and
        // allOff call select on each area.
        if (slots == null) slots = Arrays.asList(
                new Slot("Capes",        "capes",   Capes.DESIGN,   "Flattert hinter dir – eigene Bilder im Cape-Ordner"),
                new Slot("Flügel",       "wings",   Wings.STYLE,    "Schlagen schneller, wenn du läufst"),
                new Slot("Hüte",         "hats",    Hats.HAT,       "Dreht sich mit deinem Kopf"),
                new Slot("Heiligenschein", "halo",  Halo.COLOR,     "Leuchtet über deinem Kopf"),
                new Slot("Begleiter",    "pets",    Pets.PET,       "Schwebt über deiner Schulter und folgt dir"),
                new Slot("Auren",        "aura",    Aura.STYLE,     "Leuchtringe und Partikeleffekte um deinen Spieler"),
                new Slot("Aura-Farbe",   "aura",    Aura.COLOR,     "Farbe der Aura"),
                new Slot("Spur",         "trail",   Trail.TYPE,     "Partikel hinter dir beim Laufen – in der Vorschau nicht sichtbar"),
                new Slot("Rücken-Waffe", "backsword", BackItem.STYLE, "Schwert schräg auf dem Rücken"),
                new Slot("Schwanz",      "tail",    Tail.STYLE,     "Schwingt stärker, wenn du läufst"),
                new Slot("Orbit",        "orbit",   Orbit.STYLE,    "Kristalle kreisen um dich"),
                new Slot("Fußspuren",    "footprints", Footprints.STYLE, "Verblassen hinter dir – in der Vorschau nicht sichtbar"),
                new Slot("Schwerter",    "swords",  SwordCosmetics.STYLE, "Design für dein gehaltenes Schwert"),
                new Slot("Flex",         "flex",    FlexItems.STYLE, "F-Rad: Handgegenstände mit Aktionen für andere Ascend-Spieler")
        );
        return slots;
    }

    public static void open() {
        // The WardrobeScreen is built inside the lambda passed to func_152344_a, not at call time,
        // and it receives field_71462_r.
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> mc.func_147108_a(new WardrobeScreen(mc.field_71462_r)));
    }

    /** Würfelt je Bereich eine erlaubte Option; Spur, Begleiter und Heiligenschein nur gelegentlich. */
    public static void randomOutfit() {
        // A new Random is created on each call, so the outfits drawn do not repeat between calls.
        Random rng = new Random();
        for (Slot s : slots()) {
            int n = s.options().length;                       // ("Eigenes …" hält kein Zufalls-Cape)
            // Assumes capes has at least one option. With options [A, B, Eigenes …], n drops from
            // 3 to 2, so the custom-image cape is never drawn.
            if (s.moduleId.equals("capes")
                    && s.options()[n - 1].startsWith("Eigenes")) n--;
            // Spur, Begleiter und Heiligenschein nur mit halber Wahrscheinlichkeit an
            boolean on = !(s.moduleId.equals("trail") || s.moduleId.equals("pets")
                    || s.moduleId.equals("halo")) || rng.nextBoolean();
            // Only options that CosmeticPurchases.allowed accepts are candidates. If none remain,
            // or "on" is false, the slot gets -1 and is switched off.
            List<Integer> available = new ArrayList<>();
            for (int i = 0; i < n; i++) if (CosmeticPurchases.allowed(CosmeticPurchases.basic(s.moduleId, s.options()[i]))) available.add(i);
            s.select(on && !available.isEmpty() ? available.get(rng.nextInt(available.size())) : -1);
        }
    }

    /** Eigene Farbe des Bereichs (RGB) oder -1 = Modul-Standard; in Vorschaubildern immer -1,
     *  in einer offenen CosmeticView deren Farbe. */
    public static int customColor(String id) {
        // Precedence is: thumbnails always get -1, then an open CosmeticView supplies its own
        // colour, and only then is the stored string read.
        if (WardrobePreview.thumbnail()) return -1;
        if (CosmeticView.current() != null) return CosmeticView.customColor(id);
        // For "wings=ff0000;tail=00ff00" and id "tail", the wings part is skipped and the call
        // returns 0x00ff00.
        for (String part : COLORS.get().split(";")) {
            int i = part.indexOf('=');
            // i <= 0 skips parts that have no '=' or an empty key, including the single empty part
            // produced by an empty string.
            if (i <= 0 || !part.substring(0, i).equals(id)) continue;
            // The mask keeps 24 bits, so "1ff0000" becomes 0xff0000. Bad hex returns -1 at once
            // without checking later parts with the same id.
            try { return Integer.parseInt(part.substring(i + 1), 16) & 0xffffff; }
            catch (NumberFormatException ignored) { return -1; }
        }
        return -1;
    }

    /** Setzt (rgb >= 0) oder löscht (-1) die eigene Farbe. */
    public static void setCustomColor(String id, int rgb) {
        // Rebuilds the string, dropping empty parts and every entry for this id, then appends the
        // new entry. For example, "wings=ff0000;" with rgb 0x123 becomes "wings=000123;".
        StringBuilder sb = new StringBuilder();
        for (String part : COLORS.get().split(";")) {
            if (!part.isEmpty() && !part.startsWith(id + "=")) sb.append(part).append(';');
        }
        if (rgb >= 0) sb.append(id).append('=')
                .append(String.format(Locale.ROOT, "%06x", rgb & 0xffffff)).append(';');
        COLORS.set(sb.toString());
    }

    /* ---- Outfits: frei benennbare Cosmetics-Garnituren, in outfits.json ---- */

    private static File outfitFile() { return ClientConfig.dataFile("outfits.json"); }
    /** Ordner für teilbare .bwoutfit-Dateien. */
    public static File shareDir() { return ClientConfig.dataFile("outfits"); }

    /** Set by readOutfits() when the file exists but could not be read; writeOutfits() then leaves it. */
    private static boolean outfitsFailed;

    /**
     * The flag is reset on every read. A missing file returns an empty object without setting it;
     * an unreadable or non-object file sets it.
     */
    private static JsonObject readOutfits() {
        outfitsFailed = false;
        try {
            if (outfitFile().isFile())
                return new JsonParser().parse(JsonFiles.read(outfitFile())).getAsJsonObject();
        } catch (Exception e) { outfitsFailed = true; BwLog.LOG.warn("Outfits nicht lesbar: " + e); }
        return new JsonObject();
    }

    private static void writeOutfits(JsonObject o) {
        // After a failed read, saving would replace the whole file with only the entries held in
        // memory, so the write is skipped instead.
        if (outfitsFailed) return;
        try { JsonFiles.writeAtomic(outfitFile(), o.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Outfits nicht gespeichert", e); }
    }

    /** Gespeicherte Outfit-Namen. */
    public static List<String> outfitNames() {
        // Names come back in the key order of the parsed JSON object.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : readOutfits().entrySet()) out.add(e.getKey());
        return out;
    }

    /**
     * Keys are "moduleId:title", for example "aura:Aura-Farbe", because moduleId alone is not
     * unique. "-" marks an area that is off.
     */
    static JsonObject current() {
        JsonObject o = new JsonObject();
        JsonObject s = new JsonObject();
        for (Slot slot : slots()) {                            // nur was wirklich angezogen ist zählt,
            int i = slot.selected();                           // nicht der gespeicherte Index
            s.addProperty(slot.moduleId + ":" + slot.title, i < 0 ? "-" : slot.options()[i]);
        }
        o.add("slots", s);
        o.addProperty("colors", COLORS.get());
        o.addProperty("placements", CosmeticPlacement.SAVED.get());
        o.addProperty("shopSelection", ShopCosmetics.SELECTION.get());
        // importOutfits only accepts objects that carry a "format" key and a "slots" key.
        o.addProperty("format", "bwclient-outfit-1");
        return o;
    }

    /** Zieht ein Outfit-JSON an; unbekannte Stile werden abgeschaltet. */
    static void apply(JsonObject o) {
        // Placements are restored first. A missing or non-string value resets them to "{}" rather
        // than keeping the current ones.
        CosmeticPlacement.SAVED.set(o.has("placements") && o.get("placements").isJsonPrimitive()
                ? o.get("placements").getAsString() : "{}");
        SharedCosmetics.changed();
        JsonObject s = o.has("slots") ? o.getAsJsonObject("slots") : new JsonObject();
        for (Slot slot : slots()) {
            String key = slot.moduleId + ":" + slot.title;
            // Areas missing from the outfit keep their current state.
            if (!s.has(key)) continue;
            String want = s.get(key).getAsString();
            int idx = Arrays.asList(slot.options()).indexOf(want);
            // An unknown style gives idx -1, so the area is switched off instead of falling back
            // to the first option.
            slot.select(want.equals("-") ? -1 : idx);   // unbekannter Stil → aus statt stillschweigend erster
        }
        // Colours are replaced only when present, while shopSelection below is reset to "" when
        // absent.
        if (o.has("colors")) COLORS.set(o.get("colors").getAsString());
        ShopCosmetics.SELECTION.set(o.has("shopSelection") && o.get("shopSelection").isJsonPrimitive()
                ? o.get("shopSelection").getAsString() : "");
        // The selection is split on "|". The first owned equipment item whose slot is "capes"
        // enables the cape model part, and the loop then stops.
        for (String id : ShopItems.equipment(Arrays.asList(ShopCosmetics.SELECTION.get().split("\\|")))) {
            if (ShopCosmetics.owns(id) && ShopItems.get(id).slot.equals("capes")) {
                Capes.modelPart(true); break;
            }
        }
        SharedCosmetics.changed();
    }

    /** Speichert die aktuelle Auswahl unter name; leer → "Outfit 1", "Outfit 2", … */
    public static String saveOutfit(String name) {
        // Picks the first free number: with "Outfit 1" and "Outfit 2" stored, the name is "Outfit
        // 3"; with only "Outfit 2", it is "Outfit 1". An existing name is overwritten.
        JsonObject all = readOutfits();
        if (name == null || name.trim().isEmpty()) {
            int n = 1; while (all.has("Outfit " + n)) n++;
            name = "Outfit " + n;
        }
        all.add(name, current());
        // The name is returned even when writeOutfits skipped the write.
        writeOutfits(all);
        return name;
    }

    public static void applyOutfit(String name) {
        JsonObject all = readOutfits();
        // An unknown name does nothing.
        if (all.has(name)) apply(all.getAsJsonObject(name));
    }

    public static void deleteOutfit(String name) {
        JsonObject all = readOutfits();
        all.remove(name);
        writeOutfits(all);
    }

    /** Exportiert ein Outfit als .bwoutfit-Datei UND kopiert es in die Zwischenablage. */
    public static File exportOutfit(String name) throws Exception {
        JsonObject all = readOutfits();
        // If no outfit has this name, the current selection is exported under it instead.
        JsonObject o = all.has(name) ? all.getAsJsonObject(name) : current();
        // "name" is added only to the exported copy; outfits.json is not rewritten.
        o.addProperty("name", name);
        File dir = shareDir();
        dir.mkdirs();
        // Characters other than word characters, space, umlauts, ß and '-' become '_', so
        // "Mein/Outfit" is written as "Mein_Outfit.bwoutfit".
        File f = new File(dir, name.replaceAll("[^\\w äöüÄÖÜß-]", "_") + ".bwoutfit");
        JsonFiles.writeAtomic(f, o.toString());
        GuiScreen.func_146275_d(o.toString());
        return f;
    }

    /** Importiert alle gültigen .bwoutfit-/.json-Dateien aus dem Outfit-Ordner UND den Inhalt
     *  der Zwischenablage; bereits bekannte Garnituren werden nicht doppelt angelegt.
     *  Liefert die Anzahl neuer Outfits. */
    public static int importOutfits() {
        JsonObject all = readOutfits();
        int added = 0;
        List<String> texts = new ArrayList<>();
        File[] files = shareDir().listFiles((d, n) -> n.endsWith(".bwoutfit") || n.endsWith(".json"));
        // Files that cannot be read are skipped silently. The clipboard text is added last, so a
        // file claims a name before the clipboard does.
        if (files != null) for (File f : files) { try { texts.add(JsonFiles.read(f)); } catch (Exception ignored) {} }
        texts.add(GuiScreen.func_146277_j());
        for (String t : texts) {
            try {
                JsonObject o = new JsonParser().parse(t).getAsJsonObject();
                // Only the presence of "format" is checked, not its value. Text that does not
                // parse, or is not an object, is dropped by the catch.
                if (!o.has("slots") || !o.has("format")) continue;
                String n = o.has("name") ? o.get("name").getAsString() : "Geteilt";
                if (known(all, o)) continue;              // gleicher Outfit-Inhalt schon da → nicht doppelt
                // Name clashes get a numbered suffix: if "Geteilt" exists, the outfit is stored as
                // "Geteilt 2", then "Geteilt 3".
                String base = n; int k = 2;
                while (all.has(n)) n = base + " " + k++;
                all.add(n, o); added++;
            } catch (Exception ignored) {}
        }
        // The file is rewritten even when nothing was added.
        writeOutfits(all);
        return added;
    }

    /** Hat schon ein gespeichertes Outfit denselben Inhalt wie o? (Inhalt, nicht der Name.) */
    private static boolean known(JsonObject all, JsonObject o) {
        // The fingerprint joins the slots JSON text, colors, shopSelection and placements with
        // "|"; missing placements count as "{}". Because slots are compared as text, the same
        // entries in a different key order do not match.
        String look = o.get("slots").toString() + "|" + (o.has("colors") ? o.get("colors").getAsString() : "") + "|"
                + (o.has("shopSelection") ? o.get("shopSelection").getAsString() : "") + "|"
                + (o.has("placements") ? o.get("placements").getAsString() : "{}");
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            // Assumes every stored outfit is a JSON object; anything else throws.
            JsonObject x = e.getValue().getAsJsonObject();
            if (x.has("slots") && look.equals(x.get("slots").toString() + "|"
                    + (x.has("colors") ? x.get("colors").getAsString() : "") + "|"
                    + (x.has("shopSelection") ? x.get("shopSelection").getAsString() : "") + "|"
                    + (x.has("placements") ? x.get("placements").getAsString() : "{}"))) return true;
        }
        return false;
    }

    /** Schaltet alles ab. */
    public static void allOff() {
        // The companion and shop cosmetics are cleared and 3D models are switched off before every
        // slot gets -1. For capes, -1 unequips the cape instead of disabling the module.
        AscyIngame.equip(false);
        ShopCosmetics.clear();
        CustomCosmetics.ACTIVE.set("");      // aktive 3D-Modelle mit aus
        CustomCosmetics.ON.set(false);
        for (Slot s : slots()) s.select(-1);
        SharedCosmetics.changed();
    }

    /** Leert den Begleiter-Slot. */
    public static void clearCompanions() {
        // Only the purchase slot for "pets" is cleared; the pets module itself stays enabled.
        CosmeticPurchases.clearSlot("pets");
    }

    /** Jarvis-Befehl: true (und Garderobe offen), wenn er zur Garderobe gehört. */
    static boolean command(String q) {
        // Matching is a case-insensitive substring test, so "Öffne die Garderobe" matches and
        // opens the wardrobe.
        String l = q.toLowerCase(Locale.ROOT);
        if (!(l.contains("garderobe") || l.contains("kosmetik") || l.contains("cosmetic") || l.contains("wardrobe"))) {
            return false;
        }
        open();
        Jarvis.say(Jarvis.tr("Die Garderobe ist offen. Gut aussehen gehört zur Strategie.",
                "Wardrobe open. Looking good is part of the strategy."));
        return true;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Opens only in the END phase, when no screen is shown and field_71439_g is set; the key
        // is checked after the phase, and before the screen and player checks.
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase == TickEvent.Phase.END && KEY.func_151468_f()
                && mc.field_71462_r == null && mc.field_71439_g != null) open();
    }
}
