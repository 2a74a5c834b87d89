/*
 * Supplies the local player's cape. On each client tick, onTick picks a purchased cape, an active
 * reward cape, or the selected built-in or custom design. It writes that texture into the cape
 * field of the player's NetworkPlayerInfo through reflection and keeps the previous value so it
 * can be put back. Built-in designs come from CapeCollectionTextures when it has an image;
 * otherwise they are painted with Java2D in an 8x scaled 64x32 cape layout, and animated designs
 * are refilled pixel by pixel from animated(). Textures are cached under texFor, so set()
 * registers a new texture only when the design or its progress key changes. drawPreview
 * temporarily swaps the cape field and the cape model-part bit for the wardrobe preview and
 * restores both afterwards.
 */
package de.dranetor.client.module.general;

import de.dranetor.brand.AscendBrand;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.TextSetting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.player.EnumPlayerModelParts;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Eigenes Cape: eingebaute Designs oder eigene PNGs aus config/ascend/capes. */
public final class Capes extends Module {

    /**
     * Hidden from the settings list and bound to the module's enabled state in init, so toggling
     * the module writes this flag. onTick, worn, sharedFrames and the debug helpers read or set
     * it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * A user-facing switch whose description in init explains that only mutual friends who are
     * online see the reward cape.
     */
    static final BoolSetting SHARE = new BoolSetting("shareRewardCape", "Belohnungs-Cape mit Freunden teilen", false);

    /**
     * The order of these names matters. index() is compared with the numeric constants below and
     * with literal indices in palette, face and animated. That makes 0 Navy; 5 to 8, 11 and 12 the
     * animated entries; 13 the logo cape; 14 to 24 the collection capes; and 25 the custom image.
     * Inserting or reordering an entry shifts all of those mappings.
     */
    static final ModeSetting DESIGN = new ModeSetting("design", "Cape",
            new String[] {"Navy", "Feuer", "Galaxie", "Bedwars", "Schwarz-Gold", "Regenbogen (animiert)", "Galaxie (animiert)",
            "Lava (animiert)", "Polarlicht (animiert)", "Drachenschuppen", "Kirschblüte", "Ozean (animiert)",
            "Gewitter (animiert)", "Ascend", "Saison-Cape (Ranked)", "Turnier-Champion", "Event-Cape", "Clan-Cape",
            "Wegbereiter", "Rollen-Cape", "Clutch-Meister", "Brückenbauer", "Tagessieger", "Gruselwoche", "Masters-Cape", "Eigenes Bild"},
            "Navy");

    /** Erfolgs-Capes: nur freispielbar, nicht zu kaufen. */
    static final int SKILL_CLUTCH = 20, SKILL_BRIDGE = 21, SKILL_DAILY = 22;
    /** Bereits gemeldete Freischaltungen, damit der Hinweis nur einmal kommt. */
    static final TextSetting SKILL_SEEN = (TextSetting) new TextSetting("skillSeen", "Erfolgs-Capes gemeldet", "").hidden();
    /**
     * Named DESIGN indices, for example ROLE 19 is the twentieth entry, "Rollen-Cape", and CUSTOM
     * 25 is the last entry, "Eigenes Bild".
     */
    private static final int ROLE = 19;
    private static final int PATH = 18;
    private static final int CLAN = 17;
    private static final int EVENT = 16;
    private static final int CHAMPION = 15;
    private static final int RANKED = 14;
    private static final int HD = 8;
    private static final int ANIM = 4;
    private static final int CUSTOM = 25;
    private static final int MASTERS = 24;
    static final int SPOOKY = 23;

    /**
     * Each debug helper switches the module on and selects a design by its display name. Setting
     * texFor to -1 forces updateTexture to redraw on the next tick, because no design index or
     * cache key it stores is -1.
     */
    public static void debugChampion() { ON.set(true); DESIGN.set("Turnier-Champion"); }
    public static void debugClanCape() { ON.set(true); DESIGN.set("Clan-Cape"); texFor = -1; }
    public static void debugPathCape() { ON.set(true); DESIGN.set("Wegbereiter"); texFor = -1; }
    /**
     * Writes either three animation samples or one static image into dir, depending on whether the
     * spooky design is currently animated. Write failures are only logged.
     */
    public static void debugWriteSpooky(File dir, String tag) {
        try {
            if (animatedDesign(SPOOKY)) {
                for (int k = 0; k < 3; k++) {
                    // 160x256 pixels at 16 image pixels per cape pixel covers 10 by 16 cape
                    // pixels. Starting the sample at 1 keeps the coordinates inside the first cape
                    // face, x 1 to 11 and y 1 to 17.
                    BufferedImage img = new BufferedImage(160, 256, BufferedImage.TYPE_INT_ARGB);
                    for (int y = 0; y < 256; y++) {
                        // Frame k samples time k * 0.7 seconds, so the three files show t = 0, 0.7
                        // and 1.4.
                        for (int x = 0; x < 160; x++) img.setRGB(x, y, animated(SPOOKY, 1 + x / 16.0, 1 + y / 16.0, k * 0.7F));
                    }
                    ImageIO.write(img, "png", new File(dir, "cape_grusel_" + tag + "_anim" + k + ".png"));
                }
            } else ImageIO.write(design(SPOOKY), "png", new File(dir, "cape_grusel_" + tag + ".png"));
        } catch (Exception e) { BwLog.LOG.warn("Cape-Bild nicht geschrieben: " + e); }
    }
    /**
     * True for exactly the three achievement capes, indices 20, 21 and 22.
     */
    static boolean isSkill(int d) { return d == SKILL_CLUTCH || d == SKILL_BRIDGE || d == SKILL_DAILY; }
    /**
     * Any index that is not an achievement cape counts as unlocked, so callers may ask for every
     * design without checking isSkill first.
     */
    public static boolean skillUnlocked(int d) {
        switch (d) {
            // Clutch needs a medal value of at least 3 in the "clutchmix" training; bridge uses
            // the "straight" medal the same way; daily only needs a non-empty won day from Career.
            case SKILL_CLUTCH:  return TrainingCamp.medal("clutchmix") >= 3;
            case SKILL_BRIDGE:  return TrainingHub.medal("straight") >= 3;
            case SKILL_DAILY:   return !Career.dailyWonDay().isEmpty();
            default:            return true;
        }
    }
    /**
     * Any index other than clutch or bridge yields the daily name, so this must only be called
     * with one of the three skill indices, as the loops from 20 to 22 do.
     */
    static String skillName(int d) {
        return d == SKILL_CLUTCH ? "Clutch-Meister" : d == SKILL_BRIDGE ? "Brückenbauer" : "Tagessieger";
    }

    /**
     * Relies on the three skill constants being consecutive. The file name carries the current
     * lock state, and each write has its own try, so one failed file does not stop the others.
     */
    public static void debugWriteSkill(File dir) {
        for (int d = SKILL_CLUTCH; d <= SKILL_DAILY; d++) {
            try { ImageIO.write(design(d), "png",
                    new File(dir, "cape_" + d + (skillUnlocked(d) ? "_offen" : "_gesperrt") + ".png")); }
            catch (Exception e) { BwLog.LOG.warn("Cape-Bild nicht geschrieben: " + e); }
        }
    }

    /**
     * Takes a display name such as "Clutch-Meister"; a name not in DESIGN is passed on to
     * DESIGN.set as given.
     */
    public static void debugSkillCape(String name) { ON.set(true); DESIGN.set(name); texFor = -1; }

    public static void debugRoleCape() { ON.set(true); DESIGN.set("Rollen-Cape"); texFor = -1; }

    public static void debugEventCape() { ON.set(true); DESIGN.set("Event-Cape"); texFor = -1; }

    /**
     * && binds tighter than ||, so the Halloween condition only applies to index 23. Indices 5 to
     * 8, 11 and 12 are always animated; those are the entries marked "(animiert)" in DESIGN.
     */
    private static boolean animatedDesign(int d) {
        return d >= 5 && d <= 8 || d == 11 || d == 12 || d == 23 && Halloween.unlocked(8);
    }

    /**
     * Last value of RewardCapes.publishedId seen by onTick, so FriendsOnline.refreshNow runs once
     * per change rather than every tick.
     */
    private static String publishedCape = "";

    /**
     * True while the cape field of replacedInfo holds a texture from this class and `original`
     * holds the value to put back.
     */
    private static boolean replaced;
    /**
     * Texture handle and backing DynamicTexture for the own design. set() replaces both together
     * and deletes the previous handle first.
     */
    private static ResourceLocation tex;
    private static DynamicTexture dyn;
    /**
     * sharedImage is the last image handed to set(), already tinted. sharedRevision counts those
     * calls, so readers of sharedRevision() can detect a new image without comparing pixels.
     */
    private static BufferedImage sharedImage;
    private static long sharedRevision;
    /**
     * What tex was last built for: a design index, CUSTOM, or one of the composite keys from
     * updateTexture. -1 means nothing valid, so the next updateTexture redraws.
     */
    private static int texFor = -1;
    /**
     * Last value of Wardrobe.customColor("capes"). Negative means no tint, because set() and
     * updateTexture only tint when it is zero or more.
     */
    private static int colorFor = -1;
    /**
     * Name of the custom PNG last loaded, or last tried and failed. An empty string forces the
     * next updateTexture to read the file again.
     */
    private static String ownFor = "";
    /**
     * Emptied and refilled by scan(), which runs on each custom-design texture update and on each
     * press of the next button.
     */
    private static final List<String> ownFiles = new ArrayList<>();

    public Capes() { super("capes", "Capes", "Eigenes Cape (mit Ascend-Spielern teilbar)", Category.KOSMETIK); }

    /**
     * Reports visible when the client or its settings object does not exist yet, so early callers
     * treat the cape as shown.
     */
    static boolean modelPartVisible() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc == null || mc.field_71474_y == null || mc.field_71474_y.func_178876_d().contains(EnumPlayerModelParts.CAPE);
    }

    /**
     * Touches the game settings only when the current state differs from the requested one. That
     * avoids calling func_74303_b again on every call with the same value.
     */
    static void modelPart(boolean visible) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71474_y != null && modelPartVisible() != visible) {
            mc.field_71474_y.func_178878_a(EnumPlayerModelParts.CAPE, visible);
            mc.field_71474_y.func_74303_b();
        }
    }

    /**
     * Clears the equipped reward cape only when one is set and the client settings exist.
     */
    static void clearRewardChoice() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71474_y != null && !Rewards.equipped("cape").isEmpty()) Rewards.equip("cape", "");
    }

    /**
     * Clears the purchased slot, the reward choice and the model part, then notifies
     * SharedCosmetics. The config is saved only when the client and its settings exist.
     */
    public static void unequip() {
        CosmeticPurchases.clearSlot("capes");
        clearRewardChoice();
        modelPart(false);
        SharedCosmetics.changed();
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71474_y != null) ClientConfig.save();
    }

    /** Ob der Spieler gerade ein Cape trägt (eigenes, gekauftes oder offizielles). */
    public static boolean worn() {
        // A hidden cape model part wins over everything else. Otherwise, an enabled own cape or a
        // purchased cape attachment counts as worn. Failing both, the result depends on whether
        // func_110303_q on the player returns a value.
        if (!modelPartVisible()) return false;
        if (ON.on() && CosmeticPurchases.allowedFlag(ON)
                || ShopItems.hasAttachment(ShopCosmetics.active(), "capes")) return true;
        Minecraft mc = Minecraft.func_71410_x();
        return mc != null && mc.field_71439_g != null && mc.field_71439_g.func_110303_q() != null;
    }

    /** Ob die Cape-Ebene für den Spieler gezeichnet wird; eine laufende Garderoben-Vorschau hat Vorrang. */
    static boolean layerVisible(AbstractClientPlayer player) {
        // Other players always get the cape layer; only the local player is affected by the
        // wardrobe preview and the model-part option.
        if (player != Minecraft.func_71410_x().field_71439_g) return true;
        WardrobePreview preview = WardrobePreview.current();
        // Integer.MIN_VALUE means the preview makes no cape choice. Any other option decides
        // alone: a shop cape or a value of zero or more shows the layer, and a negative value
        // hides it.
        if (preview != null && preview.capeOption() != Integer.MIN_VALUE) return preview.shopCape() || preview.capeOption() >= 0;
        return modelPartVisible() || preview != null && preview.shopCape();
    }

    @Override public String icon() { return "star"; }

    /**
     * Registers the settings in display order. The skill info, the custom info and the next button
     * are visible only while a matching design is selected. SafeEvents.register subscribes this
     * instance, so onTick receives client ticks.
     */
    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(DESIGN.desc("Eingebaute Designs oder ein eigenes PNG aus dem Cape-Ordner"));
        add(SHARE.desc("Nur gegenseitige Ascend-Freunde sehen dein Belohnungs-Cape; benötigt Freunde online"));
        add(SKILL_SEEN);
        // The supplier builds the lines each time they are read, so the check marks follow the
        // current unlock state without a restart.
        add(new InfoSetting("skillInfo", "Erfolgs-Capes", () -> Arrays.asList(
                "§7Nur fürs Können, nicht zu kaufen:",
                (skillUnlocked(SKILL_CLUTCH) ? "§a✔ " : "§8✘ ") + "§fClutch-Meister §7– Gold im Clutch-Mix",
                (skillUnlocked(SKILL_BRIDGE) ? "§a✔ " : "§8✘ ") + "§fBrückenbauer §7– Gold in der Geraden Bridge",
                (skillUnlocked(SKILL_DAILY) ? "§a✔ " : "§8✘ ") + "§fTagessieger §7– eine Tagesübung gewinnen"))
                .visibleIf(() -> isSkill(DESIGN.index())));
        add(new InfoSetting("ownInfo", "Eigene Capes", () -> Arrays.asList(
                "§7PNG (64×32, Minecraft-Cape-Format) nach",
                "§fconfig/ascend/capes §7legen und 'Eigenes Bild' wählen.",
                "§7Gefunden: §f" + (ownFiles.isEmpty() ? "keine" : String.join(", ", ownFiles))))
                .visibleIf(() -> DESIGN.index() == CUSTOM));
        // Rescans the folder, then steps cyclically through the files. For example, with files [a,
        // b, c] and ownFor "c" the index becomes (2 + 1) % 3 = 0, giving "a". If ownFor is not in
        // the list, indexOf returns -1 and the first file is picked.
        add(new ButtonSetting("next", "Nächstes eigenes Cape", () -> {
            scan();
            // Clearing ownFor makes updateTexture read the picked file again even when the name is
            // unchanged, for example a one-file folder whose image was replaced.
            if (!ownFiles.isEmpty()) { int i = (ownFiles.indexOf(ownFor) + 1) % ownFiles.size(); ownFor = ""; pick = ownFiles.get(i); }
        }).visibleIf(() -> DESIGN.index() == CUSTOM));
        add(new ButtonSetting("folder", "Cape-Ordner öffnen", () -> {
            // The folder is created first so opening it works on first use. If the desktop cannot
            // open it, for example without desktop support, the failure is only logged.
            File d = dir(); d.mkdirs();
            try { Desktop.getDesktop().open(d); }
            catch (Exception e) { BwLog.LOG.warn("Cape-Ordner konnte nicht geöffnet werden", e); }
        }));
        SafeEvents.register(this);
    }

    /**
     * File name chosen for the custom design. scan() fills in the first file when it is empty, and
     * the next button advances it.
     */
    private static String pick = "";
    /**
     * Counts calls to checkSkillUnlocks; only every 200th call does the real check.
     */
    private static int skillTick;

    /** Meldet neu freigeschaltete Erfolgs-Capes einmalig im Chat und als Toast. */
    private static void checkSkillUnlocks(Minecraft mc) {
        // The counter is incremented before the test, so the first check happens on the 200th
        // call, not the first.
        if (++skillTick % 200 != 0) return;             // alle 200 Ticks (~10 s) prüfen
        // `seen` is a list of ids each followed by ';', for example "c20;c22;". The ';' in the
        // contains test anchors each id to its separator.
        String seen = SKILL_SEEN.get();
        for (int d = SKILL_CLUTCH; d <= SKILL_DAILY; d++) {
            String id = "c" + d;
            if (skillUnlocked(d) && !seen.contains(id + ";")) {
                seen += id + ";";
                SKILL_SEEN.set(seen);
                // Saved at once, so a cape that was already announced is not announced again after
                // a restart.
                ClientConfig.save();
                // Assumes a player exists; onTick only calls this after checking that the player
                // and the network handler are not null.
                mc.field_71439_g.func_145747_a(new ChatComponentText("§8» §6§l✦ §e"
                        + Lang.t("Erfolgs-Cape freigeschaltet: ") + "§f§l" + skillName(d)
                        + " §7– " + Lang.t("in der Garderobe unter Capes")));
                ToastHud.notice("Erfolgs-Cape: " + skillName(d), 0xFFF59E0B);
            }
        }
    }

    /**
     * Custom capes live in the "capes" data folder provided by ClientConfig.
     */
    private static File dir() { return ClientConfig.dataFile("capes"); }

    private static void scan() {
        ownFiles.clear();
        // listFiles returns null when the folder does not exist, so the list then stays empty. The
        // suffix check lower-cases with Locale.ROOT so ".PNG" files count too.
        File[] fs = dir().listFiles();
        if (fs != null) { for (File f : fs) if (f.getName().toLowerCase(Locale.ROOT).endsWith(".png")) ownFiles.add(f.getName()); }
        // Picks the first file only when no choice exists yet; an existing pick is kept even if
        // that file has disappeared.
        if (pick.isEmpty() && !ownFiles.isEmpty()) pick = ownFiles.get(0);
    }

    /**
     * Reflective handle to the cape location field, looked up lazily by either of its two names
     * and shared by onTick and drawPreview.
     */
    private static Field capeField;
    /**
     * Value to write back when this class stops replacing the cape, recorded on the first
     * replacement for the current PlayerInfo.
     */
    private static ResourceLocation original;
    /**
     * PlayerInfo whose cape field was changed. A different instance means the old one must be
     * restored and tracking starts over.
     */
    private static NetworkPlayerInfo replacedInfo;
    /**
     * Texture most recently written by onTick, compared against the live field to notice when
     * another writer changed it.
     */
    private static ResourceLocation applied;

    /**
     * Runs once per client tick at the END phase. It refreshes friends when the published reward
     * cape changes, ticks reward-cape sharing and announces new achievement capes. It then
     * resolves a texture (purchased, then reward, then own design) and writes it into the player's
     * cape field, restoring the original when nothing should replace it.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END) return;
        String published = RewardCapes.publishedId();
        if (!published.equals(publishedCape)) { publishedCape = published; FriendsOnline.refreshNow(); }
        // Sharing is ticked before the player check, so it also runs without a player. Its second
        // argument is true only when the module is on and a world is loaded.
        RewardCapeSharing.tick(mc, ON.on() && mc.field_71441_e != null);
        // Without a player or network handler there is no PlayerInfo to change; everything below
        // needs both.
        if (mc.field_71439_g == null || mc.func_147114_u() == null) return;
        checkSkillUnlocks(mc);
        NetworkPlayerInfo info = ownInfo(mc);
        if (info == null) return;
        try {
            // Searched once with both names, the SRG name and the readable one, and then cached.
            if (capeField == null)
                capeField = ReflectionHelper.findField(NetworkPlayerInfo.class, "field_178862_f", "locationCape");

            // Neue PlayerInfo: das Cape der alten wiederherstellen und neu beginnen.
            if (replacedInfo != info) {
                // Restores the old PlayerInfo before switching, so that instance keeps its own
                // cape instead of ours.
                if (replaced && replacedInfo != null) capeField.set(replacedInfo, original);
                replaced = false;
                replacedInfo = info;
                applied = null;
            }

            // Wurde das Feld von außen geändert, gilt der neue Wert als Original.
            ResourceLocation present = (ResourceLocation) capeField.get(info);
            // If the field no longer holds what was last applied, some other code wrote it. That
            // value becomes the new original, so switching off restores it rather than an outdated
            // one.
            if (replaced && applied != null && present != applied) original = present;

            ResourceLocation paid = ShopCapes.texture(ShopCosmetics.active(), System.currentTimeMillis(), RewardEffects.motion());
            // With the module off or not allowed, a purchased cape still gets applied. Only when
            // there is none is the original restored, once, and the tick ends.
            if (!ON.on() || !CosmeticPurchases.allowedFlag(ON)) {
                if (paid == null) {
                    if (replaced) { capeField.set(info, original); replaced = false; }
                    return;
                }
            }
            // Called on the info before the field is read, so the value captured as `original`
            // below is taken afterwards.
            info.func_178861_h();
            ResourceLocation cur = (ResourceLocation) capeField.get(info);
            // The first replacement for this PlayerInfo records the value to restore later.
            if (!replaced) { original = cur; replaced = true; }
            String reward = Rewards.active("cape");
            ResourceLocation selected;
            // The priority is purchased cape, then active reward cape with the wardrobe color,
            // then the own design from updateTexture.
            if (paid != null) selected = paid;
            else if (!reward.isEmpty()) selected = RewardCapes.texture(reward, System.currentTimeMillis(), RewardEffects.motion(), Wardrobe.customColor("capes"));
            else {
                int own = Wardrobe.customColor("capes");
                // A changed wardrobe color invalidates both caches, so the next updateTexture
                // redraws and set() applies the new tint.
                if (own != colorFor) { texFor = -1; ownFor = ""; colorFor = own; }
                updateTexture(mc);
                selected = tex;
            }
            // The field is only written when the value differs and a texture exists; a null
            // selection leaves the field as it is.
            if (selected != null && cur != selected) capeField.set(info, selected);
            applied = selected;
        } catch (Throwable t) {
            // Throwable fängt auch LinkageError u. ä. ab
            BwLog.LOG.warn("Cape konnte nicht gesetzt werden", t);
            // Any failure, including linkage errors, switches the module off. On the next tick the
            // module-off branch then restores the original, unless a purchased cape is active.
            ON.set(false); // sicherer Zustand: Modul aus
        }
    }

    /**
     * Keeps tex up to date for the selected design. Static designs are redrawn only when their
     * cache key differs from texFor. Each collection cape folds its progress into a key in its own
     * base range, for example Ranked best tier 2 gives 100 + 2 + 1 = 103. Animated designs refresh
     * pixels in the existing texture.
     */
    private static void updateTexture(Minecraft mc) {
        int d = DESIGN.index();
        if (d == CUSTOM) {
            scan();
            // Without any PNG the placeholder is registered once and kept until texFor changes.
            if (pick.isEmpty()) { if (texFor != CUSTOM) { set(mc, placeholder()); texFor = CUSTOM; } return; }
            // The picked file is already loaded; nothing to do.
            if (pick.equals(ownFor)) return;
            try {
                BufferedImage img = ImageIO.read(new File(dir(), pick));
                set(mc, img); ownFor = pick; texFor = CUSTOM;
            } catch (Exception e) { BwLog.LOG.warn("Eigenes Cape konnte nicht geladen werden", e); ownFor = pick; }
            return;
        }
        if (animatedDesign(d)) {
            // The collection frame is chosen by the player's tick counter; null means the
            // collection has no frames for this design, and the procedural path below takes over.
            BufferedImage collection = CapeCollectionTextures.frame(d, mc.field_71439_g.field_70173_aa);
            if (collection != null) {
                // The first frame, or a new design, registers a texture. After that, every 4th
                // tick copies the tinted frame into the existing pixel array and calls
                // func_110564_a, instead of registering a new texture.
                if (texFor != d || dyn == null) { set(mc, collection); texFor = d; }
                else if (mc.field_71439_g.field_70173_aa % 4 == 0) {
                    CosmeticTint.copyPixels(collection, colorFor, dyn.func_110565_c());
                    dyn.func_110564_a();
                }
                return;
            }
        }
        if (animatedDesign(d)) {
            // The procedural texture is 256x128, four times the 64x32 layout. The 88x68 fill
            // covers both faces (22 x 4 by 17 x 4) with an opaque color sampled at cape pixel (5,
            // 8), time 0.
            int W = 256;
            if (texFor != d || dyn == null) {
                BufferedImage base = new BufferedImage(W, 128, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = base.createGraphics();
                g.setColor(new Color(animated(d, 5, 8, 0) | 0xFF000000));
                g.fillRect(0, 0, 88, 68);
                g.dispose();
                set(mc, base);
                texFor = d;
            }
            // Only every 2nd tick redraws, which halves the per-pixel work.
            if (mc.field_71439_g.field_70173_aa % 2 == 0) {           // ~10 Frames/s
                int[] px = dyn.func_110565_c();
                // Milliseconds modulo 600000 give seconds from 0 up to 600. The float stays small
                // and precise; the animation jumps once every ten minutes.
                float t = System.currentTimeMillis() % 600000L / 1000F;        // sauber wrappen -> kein Float-Verfall
                for (int face = 0; face < 2; face++) {
                    // Face origins are cape pixels 1 and 12, times 4, so 4 and 48 in the texture.
                    // Each face is 40 by 64 texels. Dividing by 4 hands animated() the same units
                    // as the 64x32 layout, for example face 1 at x = 0 gives 12.0.
                    int ox = (face == 0 ? 1 : 12) * 4, oy = 4;
                    for (int y = 0; y < 16 * 4; y++) for (int x = 0; x < 10 * 4; x++) {
                        int pixel = animated(d, (ox + x) / 4.0, (oy + y) / 4.0, t);
                        // The row stride is W = 256. When colorFor is zero or more, each pixel is
                        // tinted as it is written.
                        px[(oy + y) * W + ox + x] = colorFor < 0 ? pixel : CosmeticTint.pixel(pixel, colorFor);
                    }
                }
                dyn.func_110564_a();
            }
            return;
        }
        if (d == CLAN) {
            String[] c = FriendsOnline.clan();
            // The key changes whenever the clan tag or color string changes; without a clan it is
            // 400.
            int key = 400 + (c == null ? 0 : (c[0] + c[2]).hashCode() & 0xFFFF);
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == ROLE) {
            // The key follows the hash of the current role name, so a role change forces a redraw.
            int key = 600 + Roles.mine().hashCode() % 1000;
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == PATH) {
            // Counts above 30 share key 530, so further referrals do not redraw.
            int key = 500 + Math.min(30, FriendsOnline.refs());   // Zählung -> kein Neuzeichnen jeden Tick
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == SPOOKY) {
            // Two states, 800 and 801, depending on the Halloween unlock check.
            int key = 800 + (Halloween.unlocked(2) ? 1 : 0);
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == EVENT) {
            // Tier and the last digit of the season form the key, for example tier 2 in season 7
            // gives 300 + 20 + 7 = 327.
            int key = 300 + EventPass.capeTier() * 10 + EventPass.season() % 10;
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == MASTERS) {
            // Two states, 900 and 901, depending on the masters flag.
            int key = FriendsOnline.mastersCape() ? 901 : 900;
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == CHAMPION) {
            // Trophies are capped at 20, so keys run from 200 to 220.
            int key = 200 + Math.min(20, FriendsOnline.trophies());
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (isSkill(d)) {
            // Zwei Stände je Bild: gesperrt und freigespielt.
            int key = 700 + d * 2 + (skillUnlocked(d) ? 1 : 0);
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        if (d == RANKED) {
            // Without a ranked tier (-1) the key is 100.
            int key = 100 + Ranked.bestTier() + 1;            // Stand in den Schlüssel -> Aufstieg malt neu
            if (texFor != key) { set(mc, design(d)); texFor = key; } return;
        }
        // Static designs are keyed by their plain index, from 0 to 13.
        if (texFor != d) { set(mc, design(d)); texFor = d; }
    }

    static long sharedRevision() { return sharedRevision; }
    /**
     * Returns no frames when the module is off, a reward cape is active or nothing was drawn yet.
     * For animated designs with collection frames, it returns 8 frames sampled at ticks 0, 4, ...,
     * 28 and tinted like the local texture. Otherwise it returns the single last image from set().
     */
    static BufferedImage[] sharedFrames() {
        int design = DESIGN.index();
        if (!ON.on() || !Rewards.active("cape").isEmpty() || sharedImage == null) return new BufferedImage[0];
        if (animatedDesign(design) && CapeCollectionTextures.animated(design)) {
            BufferedImage[] images = new BufferedImage[8];
            for (int i = 0; i < images.length; i++) {
                BufferedImage original = CapeCollectionTextures.frame(design, i * 4);
                images[i] = colorFor < 0 ? original : CosmeticTint.colorize(original, colorFor);
            }
            return images;
        }
        return new BufferedImage[] { sharedImage };
    }

    /**
     * Computes one opaque ARGB pixel for animated design d at cape coordinates x, y (the units of
     * the 64x32 layout) and time t in seconds. Indices 6, 7, 8, 11, 12 and 23 have their own
     * formulas; any other index, in practice 5, falls through to the rainbow.
     */
    private static int animated(int d, double x, double y, float t) {
        if (d == 6) {                                   // GALAKTIK: Sternenfeld + wabernder Nebel
            // The three sines give n in [-3, 3]; dividing by 3 and clamping at 0 makes neb run
            // from 0 to 1, brightening toward purple.
            double n = Math.sin(x * 0.35 + t * 0.6) + Math.sin(y * 0.45 - t * 0.4)
                     + Math.sin((x + y) * 0.22 + t * 0.3);
            float neb = (float) Math.max(0, n / 3);
            int r = (int) (18 + 120 * neb), g = (int) (8 + 40 * neb), b = (int) (40 + 160 * neb);
            // The hash is built from half-pixel cells, so each star stays in a fixed place. h >> 5
            // gives each star its own twinkle phase.
            long h = ((long) Math.floor(x * 2) * 73856093L) ^ ((long) Math.floor(y * 2) * 19349663L);
            if ((h & 31) == 0) {                        // ca. jeder 32. Pixel ist ein funkelnder Stern
                float tw = (float) (0.5 + 0.5 * Math.sin(t * 3 + (h >> 5)));
                int s = (int) (150 + 105 * tw);
                // Stars only lift channels, using max, so the nebula color under a star is never
                // darkened.
                r = Math.max(r, s); g = Math.max(g, s); b = Math.max(b, s);
            }
            return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
        if (d == 7) {                                   // LAVA: langsam kochende Glut
            double n = Math.sin(x * 0.5 + Math.sin(y * 0.3 + t) * 1.5) + Math.sin(y * 0.4 - t * 2.2 + x * 0.1);
            // Heat is clamped to [0, 1]. For example n = 0 gives heat 0.5 and r = 172, g = 52, b =
            // 8. Green and blue use the square and cube of heat, so only the hottest spots turn
            // yellow.
            float heat = (float) Math.max(0, Math.min(1, 0.5 + n / 3));
            int r = (int) (90 + 165 * heat), g = (int) (10 + 170 * heat * heat), b = (int) (5 + 30 * heat * heat * heat);
            return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
        if (d == 8) {                                   // POLARLICHT: wehende Lichtbänder auf Nachthimmel
            double wave = Math.sin(x * 0.18 + t * 0.9) * 4 + Math.sin(x * 0.07 - t * 0.5) * 3;
            // Distance from a wavy center line near y = 10. The band is 1 on the line and falls to
            // 0 at a distance of 6.
            double dist = Math.abs(y - 10 - wave);
            float band = (float) Math.max(0, 1 - dist / 6.0);
            float hue = 0.36F + 0.12F * (float) Math.sin(x * 0.05 + t * 0.4);   // grün → cyan atmen
            int c = Color.HSBtoRGB(hue, 0.75F, 0.25F + 0.75F * band);
            int base = 0x0A1430;                        // tiefer Nachthimmel
            // The mix factor reaches 1 once band exceeds about 0.71, so the band core fully covers
            // the night-sky base.
            float k = Math.min(1, band * 1.4F);
            int r = (int) (((base >> 16) & 255) * (1 - k) + ((c >> 16) & 255) * k);
            int g = (int) (((base >> 8) & 255) * (1 - k) + ((c >> 8) & 255) * k);
            int b = (int) ((base & 255) * (1 - k) + (c & 255) * k);
            return 0xFF000000 | r << 16 | g << 8 | b;
        }
        if (d == 11) {                                  // OZEAN: Tiefe→Brandung, ziehende Wellen
            // v runs from 0 on the top row (y = 1) to 1 at y = 17, so red rises and green and blue
            // fall toward the bottom.
            double v = (y - 1) / 16.0;
            double wave = Math.sin(x * 0.9 + t * 1.6 + Math.sin(y * 0.7 + t) * 0.8) * 0.5
                        + Math.sin(x * 0.35 - t * 0.9 + y * 0.4) * 0.5;
            // The sixth power keeps only the peaks of the product, giving thin caustic highlights.
            double caust = Math.pow(Math.max(0, Math.sin(x * 1.7 + t * 2) * Math.sin(y * 1.3 - t * 1.4)), 6);
            int r = (int) (8 + 30 * v + caust * 40);
            int g = (int) (60 + 90 * (1 - v) + caust * 60 + wave * 20);
            int b = (int) (120 + 110 * (1 - v) + caust * 40 + wave * 15);
            // Foam appears only where the sine exceeds 0.97, a thin crest that moves with the wave
            // and time.
            double foam = Math.max(0, Math.sin((y + wave * 1.5) * 1.6 - t * 2.2)) > 0.97 ? 1 : 0;   // Schaumkamm
            r += foam * 150; g += foam * 120; b += foam * 80;
            return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
        if (d == 12) {                                  // GEWITTER: wabernde Wolke + zuckender Blitz
            double n = Math.sin(x * 0.6 + t * 0.5) * Math.sin(y * 0.5 - t * 0.3)
                     + Math.sin((x - y) * 0.3 + t * 0.7) * 0.6;
            int c = (int) (28 + 30 * Math.max(0, n));   // dunkelgraue Wolke
            // Blitz-Puls in unregelmäßigen Abständen
            double cycle = t % 5.0;
            double flash = (cycle < 0.15 || (cycle > 0.3 && cycle < 0.38)) ? 1 : 0;
            // The bolt column starts at 6 and moves by 7 modulo 9 with each new cycle, then
            // wobbles with y.
            double bx = 6 + ((int) (t / 5.0) * 7) % 9 + Math.sin(y * 1.9) * 1.2 + Math.signum(Math.sin(y * 0.8)) * 0.8;
            // x % 11 maps the second face (x 12 to 22) onto the same columns as the first, so both
            // faces show the bolt. Brightness drops by 2.2 per cape pixel, leaving a line about
            // one pixel wide.
            double bolt = flash > 0 ? Math.max(0, 1 - Math.abs((x % 11) - (bx % 11)) * 2.2) : 0;
            int r = (int) (c + 60 * flash + 200 * bolt), g = (int) (c + 8 + 60 * flash + 200 * bolt), b = (int) (c + 30 + 70 * flash + 230 * bolt);
            return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
        if (d == 23) {
            // GRUSELWOCHE: violetter Nachthimmel, Vollmond, Häusersilhouette, Fledermausflug.
            double lx = x < 12 ? x - 1 : x - 12, ly = y - 1;
            double v = ly / 16.0;
            int r = (int) (40 + 170 * v * v), g = (int) (16 + 60 * v * v), b = (int) (90 - 60 * v);
            // The moon is centered at (7.2, 3.2) with a solid disc of radius 1.9 and a glow out to
            // radius 3.4.
            double md = Math.hypot(lx - 7.2, ly - 3.2);              // Mond
            if (md < 1.9) return 0xFFFEF3C7;
            if (md < 3.4) { r += 60 * (3.4 - md) / 1.5; g += 50 * (3.4 - md) / 1.5; }   // Schein
            // stufige Silhouette: dunkel unterhalb der Oberkante der lx-Spalte
            double top = lx < 2 ? 9 : lx < 3.2 ? 11 : lx < 5.8 ? 6.5 - (lx > 4 && lx < 4.8 ? 1.2 : 0)
                    : lx < 7 ? 11 : lx < 9 ? 8.5 : 12;
            boolean silo = ly > top || ly > 14.5;
            if (silo) {
                // Three lit windows sit inside the silhouette, and their brightness flickers
                // between about 0.4 and 1.0 of their base color.
                boolean win = (lx > 4 && lx < 4.8 && ly > 8.5 && ly < 9.6)
                        || (lx > 0.7 && lx < 1.4 && ly > 10.5 && ly < 11.5)
                        || (lx > 7.6 && lx < 8.3 && ly > 10 && ly < 11);
                if (win) {
                    double fl = 0.7 + 0.3 * Math.sin(t * 7 + lx * 3) * Math.sin(t * 3.1 + ly);
                    return 0xFF000000 | (int) (251 * fl) << 16 | (int) (191 * fl) << 8 | (int) (36 * fl);
                }
                return 0xFF0A0614;
            }
            // Fledermaus: schlagende Flügel über der Silhouette
            double bx = (t * 2.2) % 16 - 3, by = 5 + Math.sin(t * 1.7) * 1.5;
            double flap = Math.abs(Math.sin(t * 14));
            if (Math.abs(ly - by) < 0.5 + flap * 0.6 * Math.max(0, 1 - Math.abs(lx - bx)) && Math.abs(lx - bx) < 1.3)
                return 0xFF0A0614;
            return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.max(0, Math.min(255, b));
        }
        // shift completes one full hue turn every 4 seconds. y / 24 and x / 96 spread the colors
        // across the cape.
        float shift = (t % 4) / 4F;                     // alle 4 s einmal durch das Farbrad
        return Color.HSBtoRGB((float) ((shift + y / 24.0 + x / 96.0) % 1.0), 0.85F, 1F);        // Regenbogen
    }

    // Zuletzt in die Vorschau-Textur geschriebener Stand.
    private static int previewDesign = -2, previewColor = -2, previewTick = -1;

    /**
     * Zeichnet die Garderoben-Vorschau mit vorübergehend gesetztem Cape und Cape-Model-Part;
     * beides wird danach wiederhergestellt.
     */
    public static void drawPreview(Runnable draw) {
        // Without a preview, or when the preview chooses neither a cape option nor a shop cape,
        // the scene is drawn unchanged.
        WardrobePreview preview = WardrobePreview.current();
        if (preview == null || preview.capeOption() == Integer.MIN_VALUE && !preview.shopCape()) { draw.run(); return; }
        Minecraft mc = Minecraft.func_71410_x();
        NetworkPlayerInfo info = ownInfo(mc);
        // Without a PlayerInfo there is no cape field to swap, so the scene is drawn unchanged.
        if (info == null) { draw.run(); return; }
        ResourceLocation previous;
        try {
            if (capeField == null) capeField = ReflectionHelper.findField(NetworkPlayerInfo.class, "field_178862_f", "locationCape");
            previous = (ResourceLocation) capeField.get(info);
            int d = preview.capeOption();
            ResourceLocation texture = preview.shopCape()
                    ? ShopCapes.texture(ShopCosmetics.active(), System.currentTimeMillis(), RewardEffects.motion())
                    : d < 0 ? null : previewTexture(mc, d);
            // Reflection failures are thrown before the model-part byte is touched, so nothing
            // needs restoring at that point.
            capeField.set(info, texture);
        } catch (ReflectiveOperationException failure) { throw new IllegalStateException("Cape preview", failure); }
        DataWatcher watcher = mc.field_71439_g.func_70096_w();
        // Watcher entry 10 holds the model-part bits. The cape bit is set or cleared for the
        // preview, and the saved byte is written back afterwards.
        byte modelParts = watcher.func_75683_a(10);
        boolean show = preview.shopCape() || preview.capeOption() >= 0;
        int capeMask = EnumPlayerModelParts.CAPE.func_179327_a();
        watcher.func_75692_b(10, (byte) (show ? (modelParts | capeMask) : (modelParts & ~capeMask)));
        // If draw throws, the byte and the field are restored first and the original error is
        // rethrown. On the normal path the same two restores follow.
        try { draw.run(); }
        catch (Throwable e) {
            watcher.func_75692_b(10, modelParts);
            try { capeField.set(info, previous); }
            catch (IllegalAccessException failure) { throw new IllegalStateException("Restore cape preview", failure); }
            throw e;
        }
        watcher.func_75692_b(10, modelParts);
        try { capeField.set(info, previous); } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Restore cape preview", failure);
        }
    }

    /** Aktuell getragenes Cape für die Vorschau: gekauftes, dann eigenes/Belohnungs-Cape, sonst das offizielle. */
    static ResourceLocation equippedPreviewTexture(ResourceLocation officialCape) {
        // Returns null when the cape model part is hidden. Otherwise the order is purchased cape,
        // then reward cape, then own design (when the module flag passes CosmeticView.flag), then
        // the player's own value from func_110303_q or the given official cape when there is no
        // player.
        Minecraft mc = Minecraft.func_71410_x();
        if (!modelPartVisible()) return null;
        ResourceLocation paid = ShopCapes.texture(ShopCosmetics.active(), System.currentTimeMillis(), RewardEffects.motion());
        if (paid != null) return paid;
        if (CosmeticView.flag(ON, ON.on())) {
            String reward = Rewards.active("cape");
            if (!reward.isEmpty()) return RewardCapes.texture(reward, System.currentTimeMillis(), RewardEffects.motion(),
                    Wardrobe.customColor("capes"));
            return previewTexture(mc, DESIGN.index());
        }
        return mc.field_71439_g == null ? officialCape : mc.field_71439_g.func_110303_q();
    }

    /**
     * Builds the try-on texture for design d, refilling it only when the design, wardrobe color or
     * animation step changed since the last call.
     */
    private static ResourceLocation previewTexture(Minecraft mc, int d) {
        int color = Wardrobe.customColor("capes");
        // With motion enabled, animated designs step every 4 ticks. For example tick count 103
        // gives step 25 and frame tick 100. Without a player, milliseconds / 50 give the same 20
        // steps per second. Static designs use step 0, so they rebuild only on a design or color
        // change.
        int tick = RewardEffects.motion() && animatedDesign(d)
                ? (mc.field_71439_g == null ? (int) (System.currentTimeMillis() / 50) : mc.field_71439_g.field_70173_aa) / 4 : 0;
        if (previewTexture == null || previewDesign != d || previewColor != color || previewTick != tick) {
            BufferedImage image;
            // The custom design falls back to the placeholder when nothing is picked, the file
            // cannot be read, or ImageIO returns null for it.
            if (d == CUSTOM) {
                image = placeholder();
                if (!pick.isEmpty()) try {
                    BufferedImage own = ImageIO.read(new File(dir(), pick));
                    if (own != null) image = own;
                } catch (IOException ignored) { }
            } else {
                // A collection frame is used when one exists; otherwise the static design is
                // drawn.
                image = CapeCollectionTextures.frame(d, tick * 4);
                if (image == null) image = design(d);
            }
            // Die Textur wird wiederverwendet und nur neu befüllt, solange die Größe gleich bleibt.
            if (previewDynamic == null || previewDynamic.func_110565_c().length != image.getWidth() * image.getHeight()) {
                // The old registered texture is deleted before a new size is registered.
                if (previewTexture != null) mc.func_110434_K().func_147645_c(previewTexture);
                previewDynamic = new DynamicTexture(image.getWidth(), image.getHeight());
                previewTexture = mc.func_110434_K().func_110578_a("wardrobe_tryon_cape", previewDynamic);
            }
            // The pixels are copied with the wardrobe color applied, then func_110564_a is called
            // on the texture.
            CosmeticTint.copyPixels(image, color, previewDynamic.func_110565_c());
            previewDynamic.func_110564_a();
            previewDesign = d; previewColor = color; previewTick = tick;
        }
        return previewTexture;
    }
    /**
     * Backing texture and handle for the try-on cape, separate from tex and dyn, so a preview
     * never replaces the worn texture.
     */
    private static DynamicTexture previewDynamic;
    private static ResourceLocation previewTexture;

    /**
     * Resolves the local PlayerInfo through the reflective accessor, cached in infoMethod. When
     * that fails or returns null, it falls back to a lookup in the network handler by the player's
     * func_110124_au value; callers must make sure the player and handler exist.
     */
    private static NetworkPlayerInfo ownInfo(Minecraft mc) {
        try {
            if (infoMethod == null) infoMethod = ReflectionHelper.findMethod(AbstractClientPlayer.class, mc.field_71439_g, new String[] { "getPlayerInfo", "func_175155_b" });
            NetworkPlayerInfo i = (NetworkPlayerInfo) infoMethod.invoke(mc.field_71439_g);
            if (i != null) return i;
        } catch (Throwable ignored) {}
        return mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
    }
    private static Method infoMethod;

    /**
     * Single-line status text with the module state, the current texture, its cache key, the
     * replacement flag and whether the field was found.
     */
    public static String debugState() {
        return "an=" + ON.on() + " tex=" + tex + " texFor=" + texFor + " ersetzt=" + replaced + " feld=" + (capeField != null);
    }

    /**
     * Tints the image when colorFor is zero or more, publishes it for sharing with a new revision,
     * deletes the previous texture and registers a fresh one under the "bwcape" name.
     */
    private static void set(Minecraft mc, BufferedImage img) {
        if (colorFor >= 0) img = CosmeticTint.colorize(img, colorFor);
        sharedImage = img; sharedRevision++;
        if (tex != null) mc.func_110434_K().func_147645_c(tex);
        dyn = new DynamicTexture(img);
        tex = mc.func_110434_K().func_110578_a("bwcape", dyn);
    }

    /**
     * Gathers the lock state, accent color, star count and tag for the collection capes and hands
     * them to CapeCollectionTextures.styled. Other designs keep the defaults: open, accent -1, no
     * stars, empty tag. A null result makes design() paint the cape itself.
     */
    private static BufferedImage collectionDesign(int d) {
        boolean open = true;
        int accent = -1, stars = 0;
        String tag = "";
        if (d == RANKED) {
            int tier = Ranked.bestTier();
            // Tier -1 means locked; tier 2 gives three stars and that tier's color without alpha.
            open = tier >= 0; if (open) { accent = Ranked.COLOR[tier] & 0xFFFFFF; stars = tier + 1; }
        } else if (d == CHAMPION) {
            stars = FriendsOnline.trophies(); open = stars > 0;
        } else if (d == EVENT) {
            int tier = EventPass.capeTier(); open = tier > 0; stars = tier;
            int[] colors = { 0x8B95A5, 0xCD7F32, 0xD7DEE8, 0xFACC15, 0xC084FC };
            // The tier is clamped into the color table, so tier 7 uses the last color and a
            // negative tier the first.
            accent = colors[Math.max(0, Math.min(colors.length - 1, tier))];
        } else if (d == CLAN) {
            String[] clan = FriendsOnline.clan(); open = clan != null;
            // clan[2] is the color string for clanColor and clan[1] becomes the tag; null means no
            // clan and the cape stays locked.
            if (open) { accent = clanColor(clan[2]).getRGB() & 0xFFFFFF; tag = clan[1]; }
        } else if (d == PATH) {
            // At least 3 referrals unlock the cape, stars are capped at 8, and 10 or more switch
            // to the gold accent; for example 12 gives 8 stars and 0xFACC15.
            int refs = FriendsOnline.refs(); open = refs >= 3; stars = open ? Math.min(8, refs) : 0;
            accent = refs >= 10 ? 0xFACC15 : 0x22B8E6;
        } else if (d == ROLE) {
            String role = Roles.mine(); open = Roles.known(role);
            if (open) accent = roleColor(role).getRGB() & 0xFFFFFF;
        } else if (isSkill(d)) open = skillUnlocked(d);
        else if (d == SPOOKY) open = Halloween.unlocked(2);
        return CapeCollectionTextures.styled(d, open, accent, stars, tag);
    }

    /** Zeichnet ein Design im 64x32-Cape-Layout (8-fach hochaufgelöst):
     *  die beiden Cape-Flächen liegen bei x=1..10 und ab x=12, jeweils y=1..16. */
    private static BufferedImage design(int d) {
        BufferedImage collection = collectionDesign(d);
        if (collection != null) return collection;
        // Scale factor: the result is 512x256, eight texels per pixel of the 64x32 layout.
        final int S = 8;
        BufferedImage img = new BufferedImage(64 * S, 32 * S, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color[] base = palette(d);
        // The second palette color fills the 22x17 cape area, so the edges around both faces get
        // it too.
        g.setColor(base[1]);                                     // Ränder des Cape-Bereichs
        g.fillRect(0, 0, 22 * S, 17 * S);
        for (int face = 0; face < 2; face++) {
            int ox = (face == 0 ? 1 : 12) * S, oy = S;
            int w = 10 * S, h = 16 * S;
            // A clipped child graphics per face, so the face painters draw in local coordinates
            // from (0, 0) to (w, h).
            Graphics2D f = (Graphics2D) g.create(ox, oy, w, h);
            // The seed depends only on the design and face (for example design 2, face 1 gives
            // 63), so the random details come out the same each time a design is redrawn.
            face(f, d, w, h, new Random(d * 31L + face));
            f.dispose();
        }
        g.dispose();
        return img;
    }

    /** Platzhalter für "Eigenes Bild", solange kein PNG im Cape-Ordner liegt. */
    private static BufferedImage placeholder() {
        // Uses the same 8x scaled layout as design(), with fixed gray colors and no tint.
        final int S = 8;
        BufferedImage img = new BufferedImage(64 * S, 32 * S, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x37474F));
        g.fillRect(0, 0, 22 * S, 17 * S);
        for (int face = 0; face < 2; face++) {
            Graphics2D f = (Graphics2D) g.create((face == 0 ? 1 : 12) * S, S, 10 * S, 16 * S);
            f.setPaint(new GradientPaint(0, 0, new Color(0x546E7A), 0, 16 * S, new Color(0x263238)));
            f.fillRect(0, 0, 10 * S, 16 * S);
            f.setColor(new Color(255, 255, 255, 140));
            f.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1, new float[] { 6, 5 }, 0));
            // Dashed rounded frame inset by 6 texels on each face.
            f.drawRoundRect(6, 6, 10 * S - 13, 16 * S - 13, 10, 10);
            f.setFont(new Font("SansSerif", Font.BOLD, 34));
            FontMetrics fm = f.getFontMetrics();
            // Centered horizontally with font metrics; the baselines sit at 45% and 62% of the
            // face height, that is 57.6 and 79.36.
            f.drawString("+", (10 * S - fm.stringWidth("+")) / 2f, 16 * S * 0.45f);
            f.setFont(new Font("SansSerif", Font.BOLD, 12));
            fm = f.getFontMetrics();
            f.drawString("PNG", (10 * S - fm.stringWidth("PNG")) / 2f, 16 * S * 0.62f);
            f.dispose();
        }
        g.dispose();
        return img;
    }

    /**
     * Returns two colors: [0] for the top of the face gradient and [1] for its bottom and for the
     * border area filled in design(). Locked collection capes share the gray pair 0x3F4652 and
     * 0x15181D.
     */
    private static Color[] palette(int d) {
        switch (d) {
            case  1: return new Color[]{new Color(0x3A0A05), new Color(0x7A1A08)};      // Feuer
            case  2: return new Color[]{new Color(0x170A33), new Color(0x04030C)};      // Galaxie
            case  3: return new Color[]{new Color(0xD32F2F), new Color(0x6E0F0F)};      // Bedwars
            case  4: return new Color[]{new Color(0x1A1A1A), new Color(0x050505)};      // Schwarz-Gold
            case  9: return new Color[]{new Color(0x0F3D2E), new Color(0x061A14)};      // Drachenschuppen
            case 10: return new Color[]{new Color(0xFCE4EC), new Color(0xF48FB1)};      // Kirschblüte
            case 13: return new Color[]{new Color(0x5B1A6E), new Color(0x0D0716)};      // Ascend
            case RANKED: {
                int t = Ranked.bestTier();
                if (t < 0) return new Color[] { new Color(0x3F4652), new Color(0x15181D) };
                Color c = new Color(Ranked.COLOR[t] & 0xFFFFFF);
                // The tier color is darkened to 40%; for example 0xFF0000 gives (102, 0, 0).
                return new Color[] { new Color(c.getRed() * 2 / 5, c.getGreen() * 2 / 5, c.getBlue() * 2 / 5),
                        new Color(0x07080C) };
            }
            case CHAMPION: return FriendsOnline.trophies() > 0 ? new Color[] { new Color(0x5A3E07), new Color(0x120C02) }
                    : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            case EVENT: {
                // Hintergrund steigt mit der Pass-Stufe.
                int[][] bg = { { 0x3F4652, 0x15181D }, { 0x5A3A1E, 0x140C06 }, { 0x3B4452, 0x0E1117 },
                        { 0x5A3E07, 0x120C02 }, { 0x3B1D63, 0x0B0616 } };
                // capeTier indexes the five background pairs directly, from 0 to 4.
                int t = EventPass.capeTier();
                return new Color[] { new Color(bg[t][0]), new Color(bg[t][1]) };
            }
            case CLAN: {
                String[] cl = FriendsOnline.clan();
                if (cl == null) return new Color[] { new Color(0x3F4652), new Color(0x15181D) };
                Color c = clanColor(cl[2]);
                // The clan color at half brightness for the top and at one eighth for the bottom.
                return new Color[] { new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2),
                        new Color(c.getRed() / 8, c.getGreen() / 8, c.getBlue() / 8) };
            }
            case PATH: {
                int n = FriendsOnline.refs();
                // Gold from 10 referrals, blue from 3, otherwise the locked gray.
                return n >= 10 ? new Color[] { new Color(0x5A3E07), new Color(0x120C02) }
                     : n >= 3 ? new Color[] { new Color(0x0B3A52), new Color(0x050D18) }
                     : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            }
            case ROLE: {
                String r = Roles.mine();
                if (!Roles.known(r)) return new Color[] { new Color(0x3F4652), new Color(0x15181D) };
                Color c = roleColor(r);
                return new Color[] { new Color(c.getRed() * 2 / 5, c.getGreen() * 2 / 5, c.getBlue() * 2 / 5),
                    new Color(0x07080C) };
            }
            case SKILL_CLUTCH:
                return skillUnlocked(d) ? new Color[] { new Color(0x7C2D12), new Color(0x1C0A04) }
                                        : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            case SKILL_BRIDGE:
                return skillUnlocked(d) ? new Color[] { new Color(0x0C4A6E), new Color(0x03111C) }
                                        : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            case SKILL_DAILY:
                return skillUnlocked(d) ? new Color[] { new Color(0x5A3E07), new Color(0x120C02) }
                                        : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            case SPOOKY: return Halloween.unlocked(2) ? new Color[] { new Color(0x2E1065), new Color(0x9A3412) }
                    : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            case MASTERS: return FriendsOnline.mastersCape() ? new Color[] { new Color(0x581C87), new Color(0x18082E) }
                    : new Color[] { new Color(0x3F4652), new Color(0x15181D) };
            default: return new Color[]{new Color(0x26395A), new Color(0x0A1322)};      // Navy
        }
    }

    /** Clanfarbe aus "#rrggbb"; bei ungültigem Wert ein Standardblau. */
    private static Color clanColor(String hex) {
        // substring(1) drops the leading character; for example "#ff8800" parses to 0xFF8800. Any
        // exception, from null or malformed input, gives the default blue.
        try { return new Color(Integer.parseInt(hex.substring(1), 16)); }
        catch (Exception e) { return new Color(0x22B8E6); }
    }

    /**
     * Known roles other than the founder role take the color from Roles.color without its alpha
     * byte.
     */
    private static Color roleColor(String r) {
        return r.equals("ascend") ? new Color(0x22D3EE)            // Gründer: eigenes Cyan
                : new Color(Roles.color(r) & 0xFFFFFF);            // sonst die Rollenfarbe
    }

    private static String roleWord(String r) {
        switch (r) {
            case "ascend":  return "GRÜNDER";
            case "mod":     return "MODERATOR";
            // Unlisted roles are shown as their name in upper case using Locale.ROOT, for example
            // "vip" becomes "VIP".
            default:        return r.toUpperCase(Locale.ROOT);
        }
    }

    /** Emblem je Rolle; unbekannte Rollen bekommen eine Raute. */
    private static Path2D roleEmblem(String r, double cx, double cy, double s) {
        // Even-odd filling turns shapes appended inside an outline into holes, for example the
        // center of the gear, while areas covered an odd number of times stay filled.
        Path2D p = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        switch (r) {
            case "ascend": {                    // achtzackiger Stern
                // 16 vertices at 22.5 degree steps, starting straight up, alternate between radius
                // s and 0.42 s, giving eight points.
                for (int i = 0; i < 16; i++) {
                    double an = -Math.PI / 2 + Math.PI * i / 8;
                    double rr = (i % 2 == 0) ? s : s * 0.42;
                    if (i == 0) p.moveTo(cx + Math.cos(an) * rr, cy + Math.sin(an) * rr);
                    else        p.lineTo(cx + Math.cos(an) * rr, cy + Math.sin(an) * rr);
                }   p.closePath(); break;
            }
            case "admin":   p.append(new Rectangle2D.Double(cx - s * 0.7, cy - s, s * 0.16, s * 2), false);   // eine Fahne
                            p.moveTo(cx - s * 0.54, cy - s); p.quadTo(cx, cy - s * 1.15, cx + s * 0.75, cy - s * 0.8);
                            p.lineTo(cx + s * 0.55, cy - s * 0.35); p.lineTo(cx + s * 0.75, cy + s * 0.1); p.quadTo(cx, cy - s * 0.1, cx - s * 0.54, cy + s * 0.05); p.closePath(); break;
            case "mod":     p.moveTo(cx - s * 0.8, cy - s * 0.85); p.lineTo(cx + s * 0.8, cy - s * 0.85); p.lineTo(cx + s * 0.8, cy);
                                p.quadTo(cx + s * 0.7, cy + s * 0.75, cx, cy + s * 1.05); p.quadTo(cx - s * 0.7, cy + s * 0.75, cx - s * 0.8, cy); p.closePath();     // ein Schild
                            p.append(new Rectangle2D.Double(cx - s * 0.1, cy - s * 0.6, s * 0.2, s * 1.2), false);
                            p.append(new Rectangle2D.Double(cx - s * 0.5, cy - s * 0.2, s * 1.0, s * 0.2), false); break;
            case "creator": p.append(new RoundRectangle2D.Double(cx - s, cy - s * 0.7, s * 2, s * 1.4, s * 0.6, s * 0.6), false);   // ein Play-Knopf
                            p.moveTo(cx - s * 0.3, cy - s * 0.4); p.lineTo(cx + s * 0.45, cy); p.lineTo(cx - s * 0.3, cy + s * 0.4); p.closePath(); break;
            case "tester": {                    // ein Zahnrad
                int teeth = 8;
                // 32 vertices where i % 4 < 2 lies on the outer radius and the next two on 0.78 s,
                // giving 8 teeth.
                for (int i = 0; i < teeth * 4; i++) {
                    double an = Math.PI * 2 * i / (teeth * 4);
                    double rr = (i % 4 < 2) ? s : s * 0.78;
                    if (i == 0) p.moveTo(cx + Math.cos(an) * rr, cy + Math.sin(an) * rr);
                    else        p.lineTo(cx + Math.cos(an) * rr, cy + Math.sin(an) * rr);
                }   p.closePath();
                p.append(new Ellipse2D.Double(cx - s * 0.35, cy - s * 0.35, s * 0.7, s * 0.7), false); break;
            }
            // A seven-point outline with three spikes, the middle one highest.
            case "vip": p.moveTo(cx - s, cy + s * 0.55); p.lineTo(cx - s, cy - s * 0.55); p.lineTo(cx - s * 0.5, cy);
                            p.lineTo(cx, cy - s * 0.8); p.lineTo(cx + s * 0.5, cy); p.lineTo(cx + s, cy - s * 0.55);
                            p.lineTo(cx + s, cy + s * 0.55); p.closePath(); break;       // eine Krone
            // Also used for an empty name, which is what the role cape passes while the role is
            // unknown.
            default:    p.moveTo(cx, cy - s); p.lineTo(cx + s * 0.7, cy); p.lineTo(cx, cy + s);
                            p.lineTo(cx - s * 0.7, cy); p.closePath(); break;              // eine Raute
        }
        return p;
    }

    /**
     * Paints one cape face of size w by h. Each face gets the palette gradient and faint diagonal
     * lines, then the motif for design d. Collection capes read progress from Ranked,
     * FriendsOnline, EventPass, Roles and Halloween, and draw a lock when not yet earned. rng
     * supplies all random placement.
     */
    private static void face(Graphics2D g, int d, int w, int h, Random rng) {
        Color[] p = palette(d);
        g.setPaint(new GradientPaint(0, 0, p[0], 0, h, p[1]));
        g.fillRect(0, 0, w, h);
        g.setStroke(new BasicStroke(1));
        g.setColor(new Color(255, 255, 255, 10));
        // Starting at k = -h lets the 45 degree lines, which span dx = dy = h, also cover the left
        // part of the face.
        for (int k = -h; k < w; k += 4)
            g.drawLine(k, 0, k + h, h);
        switch (d) {
            // Three flame layers, red, orange and yellow, each fading from transparent at 35%
            // height to full color at the bottom.
            case 1: { // FEUER: lodernde Flammen aus dem Boden, Glutpunkte
                for (int layer = 0; layer < 3; layer++) {
                    Color c = layer == 0 ? new Color(0xE53935) : layer == 1 ? new Color(0xFF8F00) : new Color(0xFFEB3B);
                    g.setPaint(new GradientPaint(0, h * 0.35f, new Color(c.getRed(), c.getGreen(), c.getBlue(), 0), 0, h, c));
                    Path2D fl = new Path2D.Double();
                    fl.moveTo(0, h);
                    int n = 5 + layer;
                    for (int i = 0; i <= n; i++) {
                        // Tongue tops sit lower for each later layer: layer 0 peaks between 0.38
                        // and 0.50 h, layer 2 between 0.74 and 0.86 h. The yellow layer drawn last
                        // therefore stays near the bottom.
                        double x = w * i / (double) n, top = h * (0.38 + 0.18 * layer + 0.12 * rng.nextDouble());
                        double mx = x - w / (2.0 * n);                              // Flammenzunge
                        fl.quadTo(mx - 4, h * 0.85, mx, top);
                        fl.quadTo(mx + 6, h * 0.8, x, h * (0.75 + 0.05 * layer));
                    }
                    fl.lineTo(w, h); fl.closePath();
                    g.fill(fl);
                }
                // 26 sparks in the upper 70% of the face, each with random alpha and size.
                for (int i = 0; i < 26; i++) {                                      // Glutfunken
                    float a = 0.4f + 0.6f * rng.nextFloat();
                    g.setColor(new Color(1f, 0.75f + 0.25f * rng.nextFloat(), 0.2f, a));
                    double r = 1 + rng.nextDouble() * 2.2;
                    g.fill(new Ellipse2D.Double(rng.nextDouble() * w, rng.nextDouble() * h * 0.7, r, r));
                }
                break;
            }
            case 2: { // GALAXIE: Nebelwolken + Sternenfeld
                nebula(g, w * 0.45, h * 0.42, w * 0.70, new Color(140, 60, 220, 110));
                nebula(g, w * 0.65, h * 0.60, w * 0.50, new Color(40, 120, 230, 90));
                nebula(g, w * 0.30, h * 0.70, w * 0.40, new Color(230, 70, 160, 70));
                stars(g, w, h, rng, 70);
                break;
            }
            case 3: { // BEDWARS: goldener Rand, Bett und gekreuzte Schwerter
                border(g, w, h, new Color(0xFFC107), 3);
                // The bed is positioned from bx = w / 2 - 26, which is 14 on an 80 texel face,
                // with the crossed swords below it at 68% height.
                int bx = w / 2 - 26, by = (int) (h * 0.30);
                g.setColor(new Color(0x5D2E0F));
                g.fillRoundRect(bx - 2, by - 10, 8, 30, 3, 3);
                g.setColor(new Color(0xF5F5F5));
                g.fillRoundRect(bx + 4, by, 48, 14, 5, 5);
                g.setColor(new Color(0xFFCDD2));
                g.fillRoundRect(bx + 6, by - 6, 14, 8, 4, 4);
                g.setColor(new Color(0xC62828));
                g.fillRoundRect(bx + 20, by - 2, 32, 12, 4, 4);
                g.setColor(new Color(0x5D2E0F));
                g.fillRect(bx + 4, by + 14, 4, 8); g.fillRect(bx + 48, by + 14, 4, 8);
                swords(g, w / 2.0, h * 0.68, 26);
                break;
            }
            case 4: { // SCHWARZ-GOLD: goldener Doppelrahmen, Strahlen und Raute
                // A thick outer border and a thin inner frame 7 texels in form the double frame.
                border(g, w, h, new Color(0xFFC107), 2);
                g.setColor(new Color(0xFFC107));
                g.setStroke(new BasicStroke(1.2f));
                g.drawRect(7, 7, w - 15, h - 15);
                double cx = w / 2.0, cy = h * 0.45;
                // 12 rays every 30 degrees, from radius 12 to 26 around the center at 45% height.
                for (int i = 0; i < 12; i++) {                                      // Sonnenstrahlen
                    double a = Math.PI * 2 * i / 12;
                    g.draw(new Line2D.Double(cx + Math.cos(a) * 12, cy + Math.sin(a) * 12,
                            cx + Math.cos(a) * 26, cy + Math.sin(a) * 26));
                }
                Path2D dm = new Path2D.Double();                                    // goldene Raute
                dm.moveTo(cx, cy - 14); dm.lineTo(cx + 10, cy); dm.lineTo(cx, cy + 14); dm.lineTo(cx - 10, cy); dm.closePath();
                g.setPaint(new GradientPaint((float) cx, (float) cy - 14, new Color(0xFFF59D), (float) cx, (float) cy + 14, new Color(0xF57F17)));
                g.fill(dm);
                break;
            }
            case 9: { // DRACHENSCHUPPEN: überlappende grüne Schuppen
                int sw = 14, sh = 10;
                // Odd rows are shifted by half a scale. Rows and columns start at -1 and run two
                // past the count, so the edges are overfilled.
                for (int row = -1; row < h / sh + 2; row++) for (int col = -1; col < w / sw + 2; col++) {
                    double x = col * sw + (row % 2 == 0 ? 0 : sw / 2.0), y = row * sh;
                    float k = (float) (y / h);
                    Color top = new Color(Math.min(255, 40 + (int) (40 * k)), Math.min(255, 150 - (int) (60 * k)), Math.min(255, 110 - (int) (30 * k)));
                    g.setPaint(new GradientPaint((float) x, (float) y, top, (float) x, (float) (y + sh * 1.4), new Color(6, 40, 30)));
                    g.fill(new Arc2D.Double(x - sw / 2.0, y - sh * 0.4, sw, sh * 1.8, 180, 180, Arc2D.CHORD));
                    g.setColor(new Color(180, 255, 220, 60));
                    g.draw(new Arc2D.Double(x - sw / 2.0 + 2, y - sh * 0.2, sw - 4, sh * 1.4, 200, 60, Arc2D.OPEN));
                }
                break;
            }
            case 10: { // KIRSCHBLÜTE: Ast mit Blüten, fallende Blütenblätter
                g.setColor(new Color(0x5D4037));                                    // Äste
                g.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D br = new Path2D.Double();
                br.moveTo(-4, h * 0.18); br.curveTo(w * 0.30, h * 0.10, w * 0.50, h * 0.35, w + 4, h * 0.28);
                g.draw(br);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new QuadCurve2D.Double(w * 0.42, h * 0.24, w * 0.50, h * 0.42, w * 0.38, h * 0.52));
                // Blossom centers as fractions of width and height, mostly along the two branches.
                double[][] bl = { {0.15, .13}, {0.32, .12}, {0.55, .27}, {0.72, .27}, {0.90, .25}, {0.45, .42}, {0.38, .52}, {0.62, .20} };
                for (double[] b : bl) blossom(g, b[0] * w, b[1] * h, 6 + rng.nextInt(3));
                for (int i = 0; i < 14; i++) {                                      // fallende Blüten
                    double x = rng.nextDouble() * w, y = h * (0.45 + rng.nextDouble() * .55);
                    g.setColor(new Color(248, 187, 208, 200));
                    // The transform is saved and restored around each rotation, so every petal
                    // rotates about its own center without affecting the next.
                    AffineTransform at = g.getTransform();
                    g.rotate(rng.nextDouble() * Math.PI, x, y);
                    g.fill(new Ellipse2D.Double(x - 3, y - 1.5, 6, 3));
                    g.setTransform(at);
                }
                break;
            }
            case 13: { // ASCEND: Logo und Schriftzug
                nebula(g, w * 0.5, h * 0.36, w * 0.62, new Color(236, 72, 153, 95));
                stars(g, w, h, rng, 28);
                double cx = w / 2.0;
                AscendBrand.draw(g, 0, h * 0.035f, w, Color.WHITE);
                g.setFont(new Font("SansSerif", Font.BOLD, 11));
                FontMetrics fm = g.getFontMetrics();
                String word = "ASCEND";
                // The logo word uses 2 extra texels between letters. Its total width is
                // stringWidth plus 2 * (length - 1), and it is drawn one character at a time.
                float tx = (float) (cx - (fm.stringWidth(word) + 2 * (word.length() - 1)) / 2.0);
                g.setColor(new Color(255, 255, 255, 220));
                for (char ch : word.toCharArray()) { g.drawString(String.valueOf(ch), tx, (float) (h * 0.80)); tx += fm.charWidth(ch) + 2; }
                g.setColor(new Color(244, 114, 182, 160));
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case RANKED: { // SAISON-CAPE: Raute in der Farbe der besten Ranked-Stufe
                int t = Ranked.bestTier();
                Color c = t < 0 ? new Color(0x9AA3AF) : new Color(Ranked.COLOR[t] & 0xFFFFFF);
                // Tiers 4 and up add a nebula and 14 + 6 * tier stars.
                if (t >= 4) {                                       // hohe Stufen: Nebel und Sterne
                    nebula(g, w * 0.5, h * 0.36, w * 0.70, new Color(c.getRed(), c.getGreen(), c.getBlue(), 80));
                    stars(g, w, h, rng, 14 + 6 * t);
                }
                double cx = w / 2.0, cy = h * 0.36, r = w * 0.27;
                Path2D dia = new Path2D.Double();
                dia.moveTo(cx, cy - r * 1.25); dia.lineTo(cx + r, cy); dia.lineTo(cx, cy + r * 1.25); dia.lineTo(cx - r, cy); dia.closePath();
                g.setPaint(new GradientPaint((float) cx, (float) (cy - r), c.brighter(), (float) cx, (float) (cy + r), c.darker().darker()));
                g.fill(dia);
                g.setColor(new Color(255, 255, 255, 200));          // Rand
                g.setStroke(new BasicStroke(2));
                g.draw(dia);
                Path2D in = new Path2D.Double();                    // Innenraute
                double q = 0.55;
                in.moveTo(cx, cy - r * 1.25 * q); in.lineTo(cx + r * q, cy); in.lineTo(cx, cy + r * 1.25 * q); in.lineTo(cx - r * q, cy); in.closePath();
                g.setColor(new Color(0, 0, 0, 90));
                g.fill(in);
                // Mitte: Anfangsbuchstabe der Stufe
                g.setFont(new Font("SansSerif", Font.BOLD, 16));
                FontMetrics fm = g.getFontMetrics();
                // Shows the first letter of the tier name, or "?" without a tier.
                String mark = t < 0 ? "?" : Ranked.TIERS[t].substring(0, 1);
                g.setColor(Color.WHITE);
                g.drawString(mark, (float) (cx - fm.stringWidth(mark) / 2.0), (float) (cy + 6));
                // unten: ein Punkt je Stufe
                for (int i = 0; i < Math.max(0, t); i++) {
                    // One dot per tier index, centered: for tier 3 the offsets are -9, 0 and 9
                    // around cx. Tiers 0 and -1 draw none.
                    double sx = cx + (i - (t - 1) / 2.0) * 9, sy = cy + r * 1.25 + 10;
                    g.setColor(new Color(255, 255, 255, 220));
                    g.fill(new Ellipse2D.Double(sx - 2.5, sy - 2.5, 5, 5));
                }
                g.setFont(new Font("SansSerif", Font.BOLD, 10));
                fm = g.getFontMetrics();
                String word = t < 0 ? "RANKED" : Ranked.TIERS[t].toUpperCase(Locale.ROOT);
                g.setColor(new Color(255, 255, 255, 225));
                g.drawString(word, (float) (cx - fm.stringWidth(word) / 2.0), (float) (h * 0.84));
                g.setColor(c);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case CHAMPION: case MASTERS: {        // TURNIER-CHAMPION / MASTERS: der Pokal
                boolean masters = d == MASTERS;
                // For the masters cape n is 0 or 1; for the champion cape it is the trophy count.
                // n > 0 switches to the colored look.
                int n = masters ? (FriendsOnline.mastersCape() ? 1 : 0) : FriendsOnline.trophies();
                Color gold = n > 0 ? new Color(masters ? 0xF0ABFC : 0xFACC15) : new Color(0x8B95A5);
                Color dark = n > 0 ? new Color(masters ? 0x7E22CE : 0xA16207) : new Color(0x4B5563);
                if (n > 0) {
                    nebula(g, w * .5, h * .34, w * .75, new Color(250, 204, 21, 70));
                    stars(g, w, h, rng, 24);
                }
                double cx = w / 2.0, top = h * .16, cw = w * .42, ch = h * .26;
                // Becher als Pfad: oben breit offen, nach unten zum Sockel zulaufend
                Path2D cup = new Path2D.Double();
                // The cup outline: a straight rim, then two quadratic curves down to a point just
                // below top + ch.
                cup.moveTo(cx - cw / 2, top); cup.lineTo(cx + cw / 2, top);
                cup.quadTo(cx + cw / 2, top + ch, cx, top + ch * 1.05);
                cup.quadTo(cx - cw / 2, top + ch, cx - cw / 2, top);
                cup.closePath();
                g.setPaint(new GradientPaint((float) cx, (float) top, gold.brighter(), (float) cx, (float) (top + ch), dark));
                g.fill(cup);
                g.setStroke(new BasicStroke(2.2f));
                g.setColor(gold);                                       // Henkel
                g.draw(new Arc2D.Double(cx - cw / 2 - cw * .22, top + ch * .05, cw * .36, ch * .5, 90, 180, Arc2D.OPEN));
                g.draw(new Arc2D.Double(cx + cw / 2 - cw * .14, top + ch * .05, cw * .36, ch * .5, 270, 180, Arc2D.OPEN));
                g.fillRect((int) (cx - 2), (int) (top + ch * 1.02), 4, (int) (ch * .28));    // Schaft
                g.fillRect((int) (cx - cw * .28), (int) (top + ch * 1.3), (int) (cw * .56), 4);  // Fuß
                if (n <= 0) {
                    // gesperrt: Vorhängeschloss über dem Pokal
                    g.setColor(new Color(20, 24, 30, 220));
                    g.fillRoundRect((int) (cx - 7), (int) (top + ch * .38), 14, 11, 3, 3);
                    g.setStroke(new BasicStroke(2));
                    g.drawArc((int) (cx - 5), (int) (top + ch * .38 - 7), 10, 12, 0, 180);
                }
                // Up to 7 dots are drawn, centered with the same offset formula as the ranked
                // dots.
                for (int i = 0; i < Math.min(n, 7); i++) {        // ein Punkt je Trophäe unter dem Pokal
                    double sx = cx + (i - (Math.min(n, 7) - 1) / 2.0) * 9, sy = top + ch * 1.3 + 14;
                    g.setColor(new Color(255, 240, 180, 230));
                    g.fill(new Ellipse2D.Double(sx - 2.5, sy - 2.5, 5, 5));
                }
                g.setFont(new Font("SansSerif", Font.BOLD, 9));
                FontMetrics fm = g.getFontMetrics();
                String word = masters ? "MASTERS" : n > 0 ? "CHAMPION" : "TURNIER";
                g.setColor(new Color(255, 255, 255, 225));
                g.drawString(word, (float) (cx - fm.stringWidth(word) / 2.0), (float) (h * 0.84));
                g.setColor(gold);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case EVENT: {           // EVENT-CAPE: Stern, der mit der Pass-Stufe wächst
                int t = EventPass.capeTier();
                Color[] cols = { new Color(0x8B95A5), new Color(0xCD7F32), new Color(0xD7DEE8),
                                 new Color(0xFACC15), new Color(0xC084FC) };
                // capeTier indexes the five colors directly, from 0 to 4.
                Color c = cols[t];
                // Tier 3 and up add a nebula and stars; tier 4 gets stronger ones.
                if (t >= 3) { nebula(g, w * .5, h * .36, w * .80, new Color(c.getRed(), c.getGreen(), c.getBlue(), t == 4 ? 110 : 70)); stars(g, w, h, rng, t == 4 ? 40 : 22); }
                double cx = w / 2.0, cy = h * .36, ro = w * .30, ri = ro * .42;
                g.setStroke(new BasicStroke(1.4f));
                // The tier test sits in the loop condition, so tiers below 2 draw no rays.
                for (int i = 0; i < 12 && t >= 2; i++) {            // Strahlen ab Stufe 2
                    double an = Math.PI * 2 * i / 12;
                    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 90));
                    g.draw(new Line2D.Double(cx + Math.cos(an) * ro * .9, cy + Math.sin(an) * ro * .9,
                            cx + Math.cos(an) * ro * 1.35, cy + Math.sin(an) * ro * 1.35));
                }
                Path2D star = new Path2D.Double();           // 5-zackiger Stern, Spitze nach oben
                for (int i = 0; i < 10; i++) {
                    // Ten vertices at 36 degree steps from straight up, alternating outer radius
                    // ro and inner ri = 0.42 ro.
                    double an = -Math.PI / 2 + Math.PI * i / 5, rr = i % 2 == 0 ? ro : ri;
                    if (i == 0) star.moveTo(cx + Math.cos(an) * rr, cy + Math.sin(an) * rr);
                    else        star.lineTo(cx + Math.cos(an) * rr, cy + Math.sin(an) * rr);
                }
                star.closePath();
                g.setPaint(new GradientPaint((float) cx, (float) (cy - ro), c.brighter(),
                                             (float) cx, (float) (cy + ro), c.darker()));
                g.fill(star);
                g.setColor(new Color(255, 255, 255, 190));
                g.draw(star);
                // gesperrt: Schloss auf dem Stern
                if (t == 0) {
                    g.setColor(new Color(20, 24, 30, 230));
                    g.fillRoundRect((int) (cx - 6), (int) (cy - 3), 12, 10, 3, 3);
                    g.drawArc((int) (cx - 4), (int) (cy - 9), 8, 10, 0, 180);
                }
                g.setFont(new Font("SansSerif", Font.BOLD, 9));
                FontMetrics fm = g.getFontMetrics();
                String word = "SAISON " + EventPass.season();
                g.setColor(new Color(255, 255, 255, 225));
                g.drawString(word, (float) (cx - fm.stringWidth(word) / 2.0), (float) (h * 0.84));
                g.setColor(c);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case CLAN: {            // CLAN-CAPE: Wappenschild mit Clan-Kürzel und Name
                String[] cl = FriendsOnline.clan();
                Color c = cl == null ? new Color(0x8B95A5) : clanColor(cl[2]);
                double cx = w / 2.0;
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 200));
                g.setStroke(new BasicStroke(2f));
                g.drawRect(5, 5, w - 11, h - 14);
                // Wappenschild
                double sw = w * .62, sh = h * .42, sx = cx - sw / 2, sy = h * .13;
                Path2D shield = new Path2D.Double();
                shield.moveTo(sx, sy); shield.lineTo(sx + sw, sy); shield.lineTo(sx + sw, sy + sh * .6);
                shield.quadTo(sx + sw, sy + sh * .95, cx, sy + sh * 1.12);
                shield.quadTo(sx, sy + sh * .95, sx, sy + sh * .6); shield.closePath();
                g.setPaint(new GradientPaint((float) cx, (float) sy, c.brighter(), (float) cx, (float) (sy + sh), c.darker().darker()));
                g.fill(shield);
                g.setColor(new Color(255, 255, 255, 200));
                g.draw(shield);
                String tagText = cl == null ? "?" : cl[0];
                // Tags of up to 3 characters use size 15, longer ones 12.
                int fs = tagText.length() <= 3 ? 15 : 12;
                g.setFont(new Font("SansSerif", Font.BOLD, fs));
                FontMetrics fm = g.getFontMetrics();
                g.setColor(Color.WHITE);
                g.drawString(tagText, (float) (cx - fm.stringWidth(tagText) / 2.0), (float) (sy + sh * .55 + fs / 3.0));
                g.setFont(new Font("SansSerif", Font.BOLD, 8));
                fm = g.getFontMetrics();
                String word = cl == null ? "CLAN" : cl[1].toUpperCase(Locale.ROOT);
                // Characters are removed from the end until the name fits w - 14 texels or only 3
                // characters remain.
                while (fm.stringWidth(word) > w - 14 && word.length() > 3) { word = word.substring(0, word.length() - 1); }
                g.setColor(new Color(255, 255, 255, 225));
                g.drawString(word, (float) (cx - fm.stringWidth(word) / 2.0), (float) (h * 0.84));
                g.setColor(c);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case PATH: {            // WEGBEREITER: gewundener Pfad nach oben, ein Licht je geworbenem Freund
                int n = FriendsOnline.refs();
                // 3 referrals unlock the cape and 10 make it gold, the same thresholds as palette
                // and collectionDesign use.
                boolean open = n >= 3, gold = n >= 10;
                Color c = gold ? new Color(0xFACC15) : open ? new Color(0x22B8E6) : new Color(0x8B95A5);
                Color hi = gold ? new Color(0xFFF1B0) : open ? new Color(0xBFE9F7) : new Color(0xC5CBD3);
                if (open) { nebula(g, w * .5, h * .20, w * .7, new Color(c.getRed(), c.getGreen(), c.getBlue(), gold ? 110 : 80)); stars(g, w, h, rng, gold ? 36 : 22); }
                Path2D path = new Path2D.Double();
                double[][] pts = new double[24][];
                for (int i = 0; i < pts.length; i++) {
                    // 24 points with t from 0 to 1. y climbs from 0.74 h to 0.18 h while the
                    // sideways sway shrinks to 30% of its width at the top.
                    double t = i / (double) (pts.length - 1);
                    double y = h * (0.74 - 0.56 * t), x = w / 2.0 + Math.sin(t * Math.PI * 2.2) * w * .26 * (1 - t * .7);
                    pts[i] = new double[] { x, y, t };
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                g.setStroke(new BasicStroke(9, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), open ? 70 : 45));
                g.draw(path);
                g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setPaint(new GradientPaint(0, (float) (h * .74), c, 0, (float) (h * .18), hi));
                g.draw(path);
                // je Freund ein Licht am Wegesrand (höchstens 10)
                int lights = Math.min(10, n);
                for (int i = 0; i < lights; i++) {
                    // Lights spread over indices 1 to 21. With 10 lights, light i sits at 1 +
                    // round(i * 20 / 9), so the first at 1 and the last at 21. With a single
                    // light, max(1, 0) avoids a division by zero and it sits at 1.
                    double[] pt = pts[1 + (int) Math.round(i * (pts.length - 4) / (double) Math.max(1, lights - 1))];
                    g.setColor(new Color(hi.getRed(), hi.getGreen(), hi.getBlue(), 90));
                    g.fill(new Ellipse2D.Double(pt[0] - 5, pt[1] - 5, 10, 10));
                    g.setColor(Color.WHITE);
                    g.fill(new Ellipse2D.Double(pt[0] - 2.2, pt[1] - 2.2, 4.4, 4.4));
                }
                // der Stern am Ziel
                double sx = pts[pts.length - 1][0], sy = pts[pts.length - 1][1] - 6, ro = w * .11, ri = ro * .45;
                Path2D star = new Path2D.Double();
                for (int i = 0; i < 10; i++) {
                    double an = -Math.PI / 2 + Math.PI * i / 5, rr = i % 2 == 0 ? ro : ri;
                    if (i == 0) star.moveTo(sx + Math.cos(an) * rr, sy + Math.sin(an) * rr);
                    else        star.lineTo(sx + Math.cos(an) * rr, sy + Math.sin(an) * rr);
                }
                star.closePath();
                g.setPaint(new GradientPaint((float) sx, (float) (sy - ro), hi, (float) sx, (float) (sy + ro), c));
                g.fill(star);
                if (!open) {                                            // gesperrt: Schloss
                    double lx = w / 2.0, ly = h * .46;
                    g.setColor(new Color(20, 24, 30, 230));
                    g.fillRoundRect((int) (lx - 7), (int) ly, 14, 11, 3, 3);
                    g.setStroke(new BasicStroke(2));
                    g.drawArc((int) (lx - 5), (int) (ly - 7), 10, 12, 0, 180);
                }
                g.setFont(new Font("SansSerif", Font.BOLD, 7));
                FontMetrics fm = g.getFontMetrics();
                // While locked, the label shows progress, for example "1 / 3".
                String word = open ? "WEGBEREITER" : (n + " / " + 3);   // gesperrt: Fortschritt bis 3
                g.setColor(new Color(255, 255, 255, 225));
                g.drawString(word, (float) (w / 2.0 - fm.stringWidth(word) / 2.0), (float) (h * .88));
                g.setColor(c);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case ROLE: {            // ROLLEN-CAPE: Emblem und Name der eigenen Rolle
                String r = Roles.mine();
                boolean open = Roles.known(r);
                Color c = open ? roleColor(r) : new Color(0x8B95A5);
                // A lighter highlight, each channel raised by 90 and capped at 255.
                Color hi = new Color(Math.min(255, c.getRed() + 90), Math.min(255, c.getGreen() + 90), Math.min(255, c.getBlue() + 90));
                if (open) { nebula(g, w * .5, h * .32, w * .75, new Color(c.getRed(), c.getGreen(), c.getBlue(), 90)); stars(g, w, h, rng, r.equals("ascend") || r.equals("vip") ? 34 : 20); }
                double cx = w / 2.0, cy = h * .34, s = w * .30;
                // An unknown role passes an empty name, which yields the default diamond.
                Path2D shape = roleEmblem(open ? r : "", cx, cy, s);
                g.setPaint(new GradientPaint((float) cx, (float) (cy - s), hi, (float) cx, (float) (cy + s), c.darker()));
                g.fill(shape);
                g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(new Color(255, 255, 255, open ? 200 : 120));
                g.draw(shape);
                // Team-Rollen bekommen einen doppelten Rahmen
                if (open && (r.equals("ascend") || r.equals("admin") || r.equals("mod"))) {
                    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 200));
                    g.setStroke(new BasicStroke(2));
                    g.drawRect(3, 3, w - 7, h - 7);
                    g.setStroke(new BasicStroke(1));
                    g.drawRect(7, 7, w - 15, h - 15);
                }
                if (!open) {
                    double lx = w / 2.0, ly = h * .52;
                    g.setColor(new Color(20, 24, 30, 230));
                    g.fillRoundRect((int) (lx - 7), (int) ly, 14, 11, 3, 3);
                    g.setStroke(new BasicStroke(2));
                    g.drawArc((int) (lx - 5), (int) (ly - 7), 10, 12, 0, 180);
                }
                g.setFont(new Font("SansSerif", Font.BOLD, 7));
                FontMetrics fm = g.getFontMetrics();
                String word = open ? roleWord(r) : "SONDER-RANG";
                g.setColor(new Color(255, 255, 255, 225));
                g.drawString(word, (float) (w / 2.0 - fm.stringWidth(word) / 2.0), (float) (h * .78));
                g.setFont(new Font("SansSerif", Font.BOLD, 5));
                fm = g.getFontMetrics();
                // The sub-label is "ASCEND-TEAM" for the ascend, admin and mod roles, "ASCEND" for
                // other known roles, and empty while locked.
                String sub = open ? (r.equals("ascend") || r.equals("admin") || r.equals("mod") ? "ASCEND-TEAM" : "ASCEND") : "";
                g.setColor(new Color(hi.getRed(), hi.getGreen(), hi.getBlue(), 200));
                g.drawString(sub, (float) (w / 2.0 - fm.stringWidth(sub) / 2.0), (float) (h * .86));
                g.setColor(c);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case SKILL_CLUTCH: case SKILL_BRIDGE: case SKILL_DAILY: {   // ERFOLGS-CAPES
                boolean on = skillUnlocked(d);
                // Gray while locked; otherwise orange, blue or gold depending on which skill cape
                // it is.
                Color acc = !on ? new Color(0x8B95A5)
                        : d == SKILL_CLUTCH ? new Color(0xFB923C)
                        : d == SKILL_BRIDGE ? new Color(0x38BDF8) : new Color(0xFACC15);
                if (on) { nebula(g, w * .5, h * .36, w * .8, new Color(acc.getRed(), acc.getGreen(), acc.getBlue(), 70)); stars(g, w, h, rng, 18); }
                double cx = w / 2.0, cy = h * .36;
                int b = 11;
                if (d == SKILL_CLUTCH) {            // Spieler über einem einzelnen Block
                    g.setColor(acc);
                    g.fillRect((int) (cx - b / 2.0), (int) (cy + 16), b, b);
                    g.setColor(acc.darker());
                    g.drawRect((int) (cx - b / 2.0), (int) (cy + 16), b, b);
                    g.setColor(new Color(255, 255, 255, on ? 235 : 150));
                    g.fill(new Ellipse2D.Double(cx - 5, cy - 22, 10, 10));
                    g.fillRect((int) cx - 3, (int) cy - 12, 6, 14);
                    g.setStroke(new BasicStroke(1.6f));
                    for (int i = -1; i <= 1; i++) g.drawLine((int) (cx + i * 9), (int) (cy - 34), (int) (cx + i * 9), (int) (cy - 26));
                } else if (d == SKILL_BRIDGE) {     // Spieler auf einer Blockbrücke
                    for (int i = -3; i <= 3; i++) {
                        g.setColor(i % 2 == 0 ? acc : acc.darker());
                        g.fillRect((int) (cx + i * b - b / 2.0), (int) cy, b, b);
                    }
                    g.setColor(new Color(255, 255, 255, on ? 235 : 150));
                    g.fill(new Ellipse2D.Double(cx + 2 * b - 4, cy - 26, 9, 9));
                    g.fillRect((int) (cx + 2 * b - 3), (int) cy - 17, 6, 16);
                    g.setColor(new Color(0, 0, 0, 90));
                    // Darkens everything from below the bridge to the bottom edge.
                    g.fillRect(0, (int) (cy + b + 10), w, h);
                } else {                            // Kalenderblatt mit Krone
                    // A calendar page 34 by 30 texels with a darker header strip, the digit "1"
                    // and a crown above it.
                    int cw = 34, chh = 30;
                    g.setColor(acc);
                    g.fillRoundRect((int) (cx - cw / 2.0), (int) (cy - 10), cw, chh, 6, 6);
                    g.setColor(acc.darker().darker());
                    g.fillRect((int) (cx - cw / 2.0), (int) (cy - 10), cw, 8);
                    g.setColor(new Color(255, 255, 255, 230));
                    g.setFont(new Font("SansSerif", Font.BOLD, 14));
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString("1", (float) (cx - fm.stringWidth("1") / 2.0), (float) (cy + 15));
                    Path2D crown = new Path2D.Double();
                    crown.moveTo(cx - 12, cy - 14); crown.lineTo(cx - 12, cy - 24); crown.lineTo(cx - 6, cy - 18);
                    crown.lineTo(cx, cy - 27); crown.lineTo(cx + 6, cy - 18); crown.lineTo(cx + 12, cy - 24);
                    crown.lineTo(cx + 12, cy - 14); crown.closePath();
                    g.setColor(acc);
                    g.fill(crown);
                }
                if (!on) {
                    g.setColor(new Color(20, 24, 30, 230));
                    g.fillRoundRect((int) (cx - 9), (int) (cy - 4), 18, 14, 4, 4);
                    g.setStroke(new BasicStroke(2.4f));
                    g.drawArc((int) (cx - 6), (int) (cy - 13), 12, 16, 0, 180);
                }
                g.setFont(new Font("SansSerif", Font.BOLD, 9));
                FontMetrics fm = g.getFontMetrics();
                String word = d == SKILL_CLUTCH ? "CLUTCH" : d == SKILL_BRIDGE ? "BRIDGE" : "DAILY #1";
                g.setColor(new Color(255, 255, 255, on ? 230 : 150));
                g.drawString(word, (float) (cx - fm.stringWidth(word) / 2.0), (float) (h * 0.84));
                g.setColor(acc);
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            case SPOOKY: {          // GRUSELWOCHE: Kürbis, Mond und Fledermäuse
                // The moon, nebula, stars and bats only appear once Halloween.unlocked(2) holds;
                // otherwise the pumpkin is drawn in grays.
                boolean on = Halloween.unlocked(2);
                if (on) {
                    nebula(g, w * .5, h * .62, w * .9, new Color(249, 115, 22, 90));
                    stars(g, w, h, rng, 14);
                    g.setColor(new Color(0xFDE68A));
                    g.fill(new Ellipse2D.Double(w * .60, h * .08, w * .26, w * .26));   // Mond
                }
                double cx = w / 2.0, cy = h * .58, pr = w * .30;
                // Three overlapping ellipses form the pumpkin, the middle one wider and lighter.
                for (int k = -1; k <= 1; k++) {                         // Kürbis aus drei Segmenten
                    g.setColor(!on ? new Color(0x8B95A5) : (k == 0 ? new Color(0xF97316) : new Color(0xEA580C)));
                    g.fill(new Ellipse2D.Double(cx - pr * (k == 0 ? .75 : .62) + k * pr * .32, cy - pr * .7,
                            pr * (k == 0 ? 1.5 : 1.24), pr * 1.4));
                }
                g.setColor(on ? new Color(0x3F6212) : new Color(0x5B6472));
                g.fillRect((int) (cx - 2), (int) (cy - pr * .95), 4, (int) (pr * .30));
                g.setColor(on ? new Color(0xFDE047) : new Color(0x3F4652));
                for (int e = -1; e <= 1; e += 2) {                      // geschnitzte Augen
                    Path2D t = new Path2D.Double();
                    t.moveTo(cx + e * pr * .35, cy - pr * .3); t.lineTo(cx + e * pr * .35 + pr * .17, cy);
                    t.lineTo(cx + e * pr * .35 - pr * .17, cy); t.closePath();
                    g.fill(t);
                }
                // The mouth is a flat bar under the two triangular eyes, in the same color.
                g.fillRect((int) (cx - pr * .45), (int) (cy + pr * .20), (int) (pr * .90), (int) (pr * .16));
                if (on) {
                    for (int i = 0; i < 3; i++) HalloweenModule.bat(g, (float) (w * (.2 + i * .25)), (float) (h * (.14 + (i % 2) * .1)), w * .07f);
                }
                g.setColor(on ? new Color(0xF97316) : new Color(0x8B95A5));
                g.fillRect(0, h - 3, w, 3);
                break;
            }
            // Covers index 0 and any index without its own case here.
            default: { // NAVY: Wappenschild mit "BW"
                g.setColor(new Color(0x8FB4E0));
                g.fillRect(0, (int) (h * 0.82), w, 3);
                g.setColor(new Color(0x4F86C6));
                g.fillRect(0, (int) (h * 0.82) + 5, w, 1);
                double cx = w / 2.0, cy = h * 0.36, r = 20;
                g.setPaint(new GradientPaint((float) cx, (float) (cy - r), new Color(0x3C5F91), (float) cx, (float) (cy + r), new Color(0x1A2C48)));
                Path2D sh = new Path2D.Double();
                sh.moveTo(cx - r, cy - r); sh.lineTo(cx + r, cy - r); sh.lineTo(cx + r, cy + r * 0.2);
                sh.quadTo(cx + r, cy + r * 0.9, cx, cy + r * 1.3); sh.quadTo(cx - r, cy + r * 0.9, cx - r, cy + r * 0.2); sh.closePath();
                g.fill(sh);
                g.setColor(new Color(0xC9DCF2));
                g.setStroke(new BasicStroke(1.5f));
                g.draw(sh);
                g.setFont(new Font("SansSerif", Font.BOLD, 17));
                FontMetrics fm = g.getFontMetrics();
                g.drawString("BW", (float) (cx - fm.stringWidth("BW") / 2.0), (float) (cy + 6));
                break;
            }
        }
    }

    /** Weicher, radial auslaufender Farbnebel. */
    private static void nebula(Graphics2D g, double cx, double cy, double r, Color c) {
        // A radial gradient from the given color to the same color at alpha 0, filled over a
        // circle of radius r.
        g.setPaint(new RadialGradientPaint(new Point2D.Double(cx, cy), (float) r,
                new float[]{0f, 1f}, new Color[]{c, new Color(c.getRed(), c.getGreen(), c.getBlue(), 0)}));
        g.fill(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
    }

    /**
     * Draws n stars from rng. About 12% are large, 2.2 texels, and get a faint cross; the others
     * are 0.6 to 1.6 texels with alpha from 120 to 254.
     */
    private static void stars(Graphics2D g, int w, int h, Random rng, int n) {
        for (int i = 0; i < n; i++) {
            double x = rng.nextDouble() * w, y = rng.nextDouble() * h;
            double r = rng.nextDouble() < 0.12 ? 2.2 : 0.6 + rng.nextDouble();
            g.setColor(new Color(255, 255, 255, 120 + rng.nextInt(135)));
            g.fill(new Ellipse2D.Double(x - r / 2, y - r / 2, r, r));
            if (r > 2) {                                        // große Sterne funkeln
                g.setColor(new Color(255, 255, 255, 90));
                g.draw(new Line2D.Double(x - 4, y, x + 4, y));
                g.draw(new Line2D.Double(x, y - 4, x, y + 4));
            }
        }
    }

    /** Eingerückter Rahmen um die Cape-Fläche. */
    private static void border(Graphics2D g, int w, int h, Color c, float width) {
        // Inset by 2 texels on every side.
        g.setColor(c);
        g.setStroke(new BasicStroke(width));
        g.drawRect(2, 2, w - 5, h - 5);
    }

    /** Zwei gekreuzte Schwerter mit Klinge, Parierstange und Griff. */
    private static void swords(Graphics2D g, double cx, double cy, double len) {
        // Draws two swords, rotated -40 and +40 degrees about (cx, cy); the transform is restored
        // after each.
        for (int k = -1; k <= 1; k += 2) {
            AffineTransform at = g.getTransform();
            g.rotate(Math.toRadians(k * 40), cx, cy);
            g.setPaint(new GradientPaint((float) cx - 2, 0, new Color(0xE0F7FA), (float) cx + 2, 0, new Color(0x80DEEA)));
            g.fill(new RoundRectangle2D.Double(cx - 2.2, cy - len * 0.75, 4.4, len * 1.05, 2, 2));
            g.setColor(new Color(0x8D6E63));
            g.fill(new RoundRectangle2D.Double(cx - 7, cy + len * 0.30, 14, 3.2, 2, 2));
            g.fill(new RoundRectangle2D.Double(cx - 1.8, cy + len * 0.32, 3.6, len * 0.32, 2, 2));
            g.setTransform(at);
        }
    }

    /** Eine Kirschblüte aus fünf Blütenblättern mit gelber Mitte. */
    private static void blossom(Graphics2D g, double x, double y, double r) {
        // Five petals at 72 degree steps starting straight up, each offset 0.6 r from the center,
        // followed by a yellow center dot.
        for (int i = 0; i < 5; i++) {
            double a = Math.PI * 2 * i / 5 - Math.PI / 2;
            g.setPaint(new RadialGradientPaint(new Point2D.Double(x, y), (float) (r * 1.6),
                    new float[]{0f, 1f}, new Color[]{new Color(0xFFF1F5), new Color(0xF06292)}));
            g.fill(new Ellipse2D.Double(x + Math.cos(a) * r * 0.6 - r * 0.55, y + Math.sin(a) * r * 0.6 - r * 0.55, r * 1.1, r * 1.1));
        }
        g.setColor(new Color(0xFFD54F));
        g.fill(new Ellipse2D.Double(x - 1.5, y - 1.5, 3, 3));
    }
}
