/*
 * Keeps a per-module memory of which hotbar slots each item type belongs in, and silently restores
 * that order when the player receives new items. The client tick records whether a container
 * screen is open. The server tick takes a snapshot of the hotbar of the first player found in a
 * training world and compares it with the previous snapshot. Changes made while a screen is open
 * are learned into MEM and written to JSON. A new item gained with no screen open starts a short
 * countdown, after which apply rearranges the stacks. The volatile fields carry state between the
 * client and server threads.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.SafeEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Hotbar-Gedächtnis: Räumt der Spieler in der Trainingswelt die Hotbar bei
 * offenem Container-Screen um, wird die Anordnung pro Modul gemerkt und auf
 * Platte gespeichert. Bekommt er später neue Items, wird die Hotbar still in
 * die gemerkte Reihenfolge gebracht.
 *
 * <p>Gemerkt wird der ITEM-TYP pro Slot (nicht blindes Slot→Slot). Mehrere
 * Stacks desselben Typs behalten ihre Reihenfolge über ihre Slot-Gruppe.
 * Solange {@link SlotDrill} läuft, wird weder gelernt noch umsortiert.
 */
public final class HotbarMemory {

    /** module id → ordered item key ("sword") → ascending slots [0..8]. */
    private static final Map<String, Map<String, List<Integer>>> MEM = new LinkedHashMap<>();
    /**
     * Volatile because module() may be called from a different thread than the server tick that
     * reads it.
     */
    private static volatile String module = "hub";
    /**
     * Item keys from the previous server tick. When hadLast is false, the next tick only stores a
     * baseline.
     */
    private static String[] last = new String[9];
    private static boolean hadLast;
    private static boolean loaded;
    /** Set when the file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;
    /**
     * Countdown in server ticks until apply runs; 0 means nothing is scheduled.
     */
    private static volatile int pending;
    /**
     * Written by the client tick and read by the server tick.
     */
    private static volatile boolean screenOpen;

    private HotbarMemory() {
    }

    /** Setzt das aktive Modul; null oder leer heißt "hub". */
    public static void module(String id) {
        // Setting pending to 4 makes the new module's layout apply a few server ticks later. That
        // is cancelled if a screen is open when it fires, or if no training-world player exists
        // (pending resets to 0).
        module = id == null || id.isEmpty() ? "hub" : id;
        pending = 4; // gespeichertes Layout in wenigen Ticks anwenden
    }

    static void register() {
        SafeEvents.register(new HotbarMemory());
    }

    private static File file() {
        return ClientConfig.dataFile("hotbar-gedaechtnis.json");
    }

    /**
     * Runs once, because loaded is set before the try, so a failed read is not retried. Each slot
     * string such as "0,3" is split on commas, and values outside 0..8 are dropped. A parse error
     * marks the file unreadable, but modules parsed before the error stay in MEM.
     */
    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            File f = file();
            if (!f.isFile()) return;
            JsonElement e = new JsonParser().parse(JsonFiles.read(f));
            if (!e.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> mod : e.getAsJsonObject().entrySet()) {
                if (!mod.getValue().isJsonObject()) continue;
                Map<String, List<Integer>> m = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> en : mod.getValue().getAsJsonObject().entrySet()) {
                    List<Integer> slots = new ArrayList<>();
                    for (String s : en.getValue().getAsString().split(",")) {
                        int v = Integer.parseInt(s.trim());
                        if (v >= 0 && v < 9) slots.add(v);
                    }
                    if (!slots.isEmpty()) m.put(en.getKey(), slots);
                }
                if (!m.isEmpty()) MEM.put(mod.getKey(), m);
            }
        } catch (Exception e) {
            unreadable = true;
            BwLog.LOG.warn("Hotbar-Gedächtnis nicht lesbar: " + e);
        }
    }

    /**
     * Writes the whole of MEM in the same shape that load reads: a slot list [0, 3] becomes "0,3".
     * It is skipped entirely when the file was unreadable, so that file is not overwritten.
     */
    private static synchronized void save() {
        if (unreadable) return;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Map<String, List<Integer>>> mod : MEM.entrySet()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<String, List<Integer>> en : mod.getValue().entrySet()) {
                StringBuilder b = new StringBuilder();
                for (int s : en.getValue()) b.append(b.length() > 0 ? "," : "").append(s);
                m.addProperty(en.getKey(), b.toString());
            }
            o.add(mod.getKey(), m);
        }
        try {
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Hotbar-Gedächtnis nicht gespeichert: " + e);
        }
    }

    /** "Item-Typ": Schwerter, Spitzhacken, Äxte, Bögen als Klassen; alles andere per Registry-Name. */
    static String key(ItemStack st) {
        // All swords share "sword" whatever their material, so a better sword lands in the same
        // slot as the old one. Empty slots yield null, which the other methods treat as "no item".
        if (st == null || st.func_77973_b() == null) return null;
        Item it = st.func_77973_b();
        if (it instanceof ItemSword) return "sword";
        if (it instanceof ItemPickaxe) return "pick";
        if (it instanceof ItemAxe) return "axe";
        if (it instanceof ItemBow) return "bow";
        Object name = Item.field_150901_e.func_177774_c(it);
        return name == null ? null : name.toString();
    }

    private static String[] keys(EntityPlayerMP sp) {
        String[] k = new String[9];
        for (int i = 0; i < 9; i++) k[i] = key(sp.field_71071_by.field_70462_a[i]);
        return k;
    }

    /** True, wenn ein echtes Item {@code now[i]} dort noch nicht im letzten Bild stand. */
    private static boolean gainedKey(String[] now, String[] before) {
        for (int i = 0; i < 9; i++) {
            if (now[i] != null && !now[i].equals(before[i])) return true;
        }
        return false;
    }

    /** Merkt für jeden Item-Typ der Hotbar dessen Slots (aufsteigend) im aktiven Modul. */
    private static void learn(String[] now) {
        // Slots are scanned from 0 to 8, so each list comes out in ascending order.
        Map<String, List<Integer>> cur = new LinkedHashMap<>();
        for (int i = 0; i < 9; i++) {
            if (now[i] == null) continue;
            List<Integer> l = cur.get(now[i]);
            if (l == null) cur.put(now[i], l = new ArrayList<>());
            l.add(i);
        }
        Map<String, List<Integer>> mem = MEM.get(module);
        if (mem == null) MEM.put(module, mem = new LinkedHashMap<>());
        boolean changed = false;
        // Only keys currently in the hotbar are overwritten. Remembered slots for item types not
        // held right now stay, and the file is saved only if an entry actually changed.
        for (Map.Entry<String, List<Integer>> en : cur.entrySet()) {
            if (!en.getValue().equals(mem.get(en.getKey()))) {
                mem.put(en.getKey(), en.getValue());
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /** Legt Stack für Stack auf seinen gemerkten Plätzen, lässt Unbekanntes wandern. */
    private static void apply(EntityPlayerMP sp, String[] now) {
        ItemStack[] inv = sp.field_71071_by.field_70462_a;
        ItemStack[] tgt = new ItemStack[9];
        boolean[] moved = new boolean[9];
        Map<String, List<Integer>> mem = MEM.get(module);
        if (mem == null) return;
        // First pass: for each remembered key, the n-th stack of that type from the left goes to
        // the n-th remembered slot. For example, sword=[2] with a sword in slot 0 gives
        // tgt[2]=inv[0]. If an earlier key already claimed that slot, or there are more stacks
        // than remembered slots, the stack stays unmoved for the second pass.
        for (Map.Entry<String, List<Integer>> en : mem.entrySet()) {
            List<Integer> want = en.getValue();
            int n = 0;
            for (int i = 0; i < 9 && n < want.size(); i++) {
                if (!en.getKey().equals(now[i])) continue;
                int to = want.get(n++);
                if (tgt[to] != null) continue;
                tgt[to] = inv[i];
                moved[i] = true;
            }
        }
        // Second pass: unmoved stacks keep their own slot if it is free, otherwise they take the
        // first free slot. A free slot always remains, because each stack claims at most one
        // target.
        for (int i = 0; i < 9; i++) {
            if (inv[i] == null || moved[i]) continue;
            int to = tgt[i] == null ? i : -1;
            for (int j = 0; to < 0 && j < 9; j++) if (tgt[j] == null) to = j;
            tgt[to] = inv[i];
        }
        // Compares by identity, so nothing is sent when the layout is already right.
        boolean same = true;
        for (int i = 0; i < 9; i++) same &= tgt[i] == inv[i];
        if (same) return;

        // The held stack is captured before the copy. Afterwards the same object is found again
        // and selected, and the client is told about the new slot so the player keeps holding the
        // same item.
        ItemStack held = inv[sp.field_71071_by.field_70461_c];
        System.arraycopy(tgt, 0, inv, 0, 9);
        // Hand-Item am selben Objekt neu auswählen, Abbild aktualisieren
        if (held != null) {
            for (int i = 0; i < 9; i++) {
                if (inv[i] == held && sp.field_71071_by.field_70461_c != i) {
                    sp.field_71071_by.field_70461_c = i;
                    sp.field_71135_a.func_147359_a(new S09PacketHeldItemChange(i));
                    break;
                }
            }
        }
        sp.field_71069_bz.func_75142_b();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase == TickEvent.Phase.END) {
            // Any GuiContainer counts as open, and the value is only refreshed in the END phase.
            screenOpen = Minecraft.func_71410_x().field_71462_r instanceof GuiContainer;
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the first player found in a training world is handled.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = MinecraftServer.func_71276_C();
        EntityPlayerMP sp = null;
        if (srv != null && srv.func_71203_ab() != null) {
            for (Object o : srv.func_71203_ab().field_72404_b) {
                EntityPlayerMP p = (EntityPlayerMP) o;
                if (TrainingWorld.isTrainingWorld(p.field_70170_p)) {
                    sp = p;
                    break;
                }
            }
        }
        // Resetting here means a returning player starts with a fresh baseline and no stale
        // countdown.
        if (sp == null) {
            hadLast = false;
            pending = 0;
            return;
        }
        try {
            load();
            String[] now = keys(sp);
            // The first snapshot is only a baseline, so the starting hotbar never counts as a
            // gain.
            if (!hadLast) {
                last = now;
                hadLast = true;
                return;
            }
            // The checks have a priority order: a running SlotDrill cancels, an open screen
            // learns, and otherwise only a gained item schedules an apply. Other changes just
            // update last.
            if (!Arrays.equals(now, last)) {
                if (SlotDrill.running()) {
                    pending = 0; // während SlotDrill läuft nichts anwenden
                } else if (screenOpen) {
                    learn(now); // neu eingeräumt → merken
                    pending = 0;
                // neues Item erhalten → gemerktes Layout in wenigen Ticks anwenden
                } else if (gainedKey(now, last)) {
                    pending = 4;
                }
                last = now;
            }
            // The decrement also happens on the tick that set pending. So 4 becomes 3, 2, 1 and
            // then 0, and apply runs three ticks after the gain. Drill and screen are checked
            // again because they may have changed during the countdown.
            if (pending > 0 && --pending == 0 && !SlotDrill.running() && !screenOpen) {
                apply(sp, now);
                // Without this new snapshot, the moved stacks would look like gained items on the
                // next tick and schedule another apply.
                last = keys(sp); // das eigene Umsortieren nicht als neues Layout merken
            }
        } catch (RuntimeException ex) {
            // Clearing pending stops a failing apply from being retried on the following ticks.
            BwLog.LOG.warn("Hotbar-Gedächtnis: " + ex);
            pending = 0;
        }
    }
}
