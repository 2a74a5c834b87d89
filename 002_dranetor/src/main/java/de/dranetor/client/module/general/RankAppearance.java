/*
 * Turns a JSON preference document kept in a hidden text setting into per-player Profile objects
 * and uses them to draw nametags, nameplates, tab suffixes, profile frames and a welcome overlay.
 * Reads go through preferences(), which reparses only when the stored text changes; the set
 * methods and applyActivation edit that cached object, and save() writes it back, persists the
 * config and notifies SharedCosmetics. The local player's Profile comes from own(); other players'
 * Profiles come from remote() looks that SharedCosmetics holds, and those carry a lease deadline.
 * init() registers one instance for the Forge event handlers, which the client tick uses for timed
 * outfit switching and the welcome timer.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.TextSetting;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Team;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Paid appearance on top of the cosmetic ranks. The rank decides which features are
 * available; local storage contains this user's selected style.
 */
public final class RankAppearance {

    /** Full preference document as JSON. */
    public static final TextSetting SAVED = (TextSetting) new TextSetting(
            "rankAppearance", "Rang-Gestaltung", "{}").maxLength(12000).hidden();

    /**
     * Raw text that prefs was last parsed from; preferences() compares against it to decide
     * whether to reparse.
     */
    private static String parsed;
    /**
     * Cached parse of SAVED. The set methods edit this object in place before save() writes it
     * back.
     */
    private static JsonObject prefs = new JsonObject();
    /**
     * Guards init() so the event handlers are registered once.
     */
    private static boolean started;
    /**
     * Counts client ticks while a player exists; tick() does its work on every 20th.
     */
    private static int ticks;
    /**
     * World seen on the previous tick; a change resets the welcome and outfit state.
     */
    private static Object world;
    /**
     * rule is the outfit name chosen on the last check, so an outfit is applied once per change;
     * welcomeRank is the rank id whose welcome timer is running.
     */
    private static String rule = "", welcomeRank = "";
    private static long welcomeStarted;

    /** Selectable name colors; index 0 keeps the rank color. */
    private static final int[] PALETTE = {
            0xffffff, 0x83dce8, 0xf2da83, 0xc7aff6, 0x9dddaf, 0xf3a8e8
    };
    /**
     * Paired by index with CHAT_CODES; chatColor picks the entry nearest to a given color.
     */
    private static final int[] CHAT_RGB = {
            0xff55ff, 0xffff55, 0x55ff55, 0xffaa00, 0xaa00aa, 0x55ffff, 0xffffff
    };
    private static final char[] CHAT_CODES = { 'd', 'e', 'a', '6', '5', 'b', 'f' };
    /**
     * Cache for own(), rebuilt when the rank object, the stored text or the paid months differ
     * from the values below.
     */
    private static Profile ownCached;
    private static CosmeticRanks.Rank ownRank;
    private static String ownRaw;
    private static int ownMonths;

    /**
     * Resolved look of one player. Every stored flag is ANDed with rank.has, so a true value in
     * the JSON cannot turn on something the rank lacks.
     */
    public static final class Profile {
        public final CosmeticRanks.Rank rank;
        public final int color, variant, months, namePalette;
        public final boolean badge, frame, banner, animated, nametag, tagAnimated;
        public final int tagBorder, tagIcon, tagAccent;
        public final String bio, status, group;
        /**
         * Appended to tab list names by tabLabel, using the chat code nearest to the name color.
         */
        final String tabSuffix;
        /**
         * System.nanoTime() value up to which current() reports true.
         */
        private final long deadline;

        /**
         * Builds every field from style, clamping numbers through SharedLook.integer against
         * limits taken from the rank.
         */
        Profile(CosmeticRanks.Rank rank, JsonObject style, int months, long deadline) {
            this.rank = rank;
            this.months = months;
            this.deadline = deadline;
            // The upper bound grows with the rank level and is capped at 6: a level 2 rank allows
            // values 0 to 3.
            int palette = SharedLook.integer(style, "nameColor", 0, 0, Math.min(6, rank.level + 1));
            this.namePalette = palette;
            // A stored value p above 0 picks PALETTE[p - 1] with full alpha forced on, so
            // nameColor 2 gives 0xff83dce8.
            this.color = palette == 0 ? rank.color : 0xff000000 | PALETTE[palette - 1];
            this.variant = SharedLook.integer(style, "variant", 0, 0, rank.variants - 1);
            this.badge = flag(style, "badge", true) && rank.has(1);
            this.frame = flag(style, "frame", true) && rank.has(4);
            this.banner = flag(style, "banner", true) && rank.has(5);
            this.animated = flag(style, "animated", true) && rank.has(3);
            this.nametag = flag(style, "nametag", false) && rank.has(2);
            this.tagAnimated = flag(style, "tagAnimated", true) && rank.has(3);
            // Border and icon default to the highest value the rank allows, not to 0.
            final int available = Math.min(6, rank.level + 1);
            this.tagBorder = SharedLook.integer(style, "tagBorder", available, 0, available);
            this.tagIcon = SharedLook.integer(style, "tagIcon", available, 0, available);
            final int accent = SharedLook.integer(style, "tagAccent", 0, 0, 6);
            // Accent 0 takes the color NametagLooks.partner gives for the rank level; 1 to 6 index
            // PALETTE the same way as the name color.
            this.tagAccent = accent == 0 ? NametagLooks.partner(rank.level)
                    : 0xff000000 | PALETTE[accent - 1];
            // Text fields stay empty unless the rank has the matching feature; clean() strips them
            // and caps their length.
            this.bio = rank.has(6) ? clean(text(style, "bio"), 60) : "";
            this.status = rank.has(19) ? clean(text(style, "status"), 48) : "";
            this.group = rank.has(20) ? clean(text(style, "group"), 20) : "";
            // Closes the label with §r so the suffix color does not leak into later text.
            this.tabSuffix = " §r" + chatColor(color) + "[" + rank.name + "]§r";
        }

        /**
         * Own and preview profiles pass Long.MAX_VALUE as the deadline; remote profiles expire
         * when their lease runs out.
         */
        public boolean current() {
            return System.nanoTime() < deadline;
        }
    }

    private RankAppearance() {
    }

    /**
     * Safe to call more than once; only the first call registers the handler instance.
     */
    public static void init() {
        if (!started) {
            started = true;
            SafeEvents.register(new RankAppearance());
        }
    }

    /**
     * Returns the cached object while the stored text is unchanged. After save() stores new text,
     * the next call sees a difference and reparses.
     */
    private static JsonObject preferences() {
        final String raw = SAVED.get();
        if (!raw.equals(parsed)) {
            parsed = raw;
            try {
                // Text that is not JSON, or JSON that is not an object, throws a RuntimeException
                // and falls back to an empty object, so callers always get an object.
                prefs = new JsonParser().parse(raw).getAsJsonObject();
            } catch (RuntimeException ignored) {
                prefs = new JsonObject();
            }
        }
        return prefs;
    }

    /**
     * Returns the stored value only when it is a JSON boolean; a missing key, a number or a string
     * gives the fallback.
     */
    private static boolean flag(JsonObject o, String key, boolean fallback) {
        final JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : fallback;
    }

    /**
     * Missing keys and non-string values both read as the empty string.
     */
    private static String text(JsonObject o, String key) {
        final JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString() : "";
    }

    /** Removes formatting codes, control, surrogate and direction-override characters. */
    public static String clean(String value, int max) {
        // The loop stops once the output reaches max characters, and trimming happens afterwards,
        // so the result can be shorter than max.
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < value.length() && s.length() < max; i++) {
            final char c = value.charAt(i);
            // A section sign is dropped together with the character after it, so "§cHi" becomes
            // "Hi"; a trailing lone section sign is just dropped.
            if (c == '§') { if (i + 1 < value.length()) i++; }
            else if (!Character.isISOControl(c) && !Character.isSurrogate(c)
                    && c != '\u202e' && c != '\u202d') s.append(c);
        }
        return s.toString().trim();
    }

    /**
     * value, on and number read the current stored preferences without any rank check.
     */
    public static String value(String key) {
        return text(preferences(), key);
    }

    public static boolean on(String key, boolean fallback) {
        return flag(preferences(), key, fallback);
    }

    /**
     * Values are clamped by SharedLook.integer to the range 0 to max.
     */
    public static int number(String key, int fallback, int max) {
        return SharedLook.integer(preferences(), key, fallback, 0, max);
    }

    public static void set(String key, String value) {
        // Only these text keys may be written; any other key throws before anything is stored.
        if (!Arrays.asList("bio", "status", "group", "nightOutfit", "bedwarsOutfit").contains(key))
            throw new IllegalArgumentException("preference");
        // The text is cleaned before storing: bio keeps up to 60 characters, status 48, and the
        // rest 40.
        preferences().addProperty(key, clean(value, key.equals("bio") ? 60
                : key.equals("status") ? 48 : 40));
        save();
    }

    public static void set(String key, boolean value) {
        if (!Arrays.asList("badge", "frame", "banner", "animated", "welcome",
                "photo", "replay", "autoOutfit", "theme", "nametag", "tagAnimated")
                .contains(key)) throw new IllegalArgumentException("preference");
        preferences().addProperty(key, value);
        save();
    }

    /**
     * Each numeric key has its own upper bound; a key not listed gets -1 and is rejected, as is
     * any value outside 0 to its bound.
     */
    public static void set(String key, int value) {
        final int max = key.equals("nameColor") || key.equals("tagBorder")
                || key.equals("tagIcon") || key.equals("tagAccent") ? 6
                : key.equals("variant") ? 5
                : key.equals("nightHour") ? 23 : -1;
        if (max < 0 || value < 0 || value > max) throw new IllegalArgumentException("preference");
        preferences().addProperty(key, value);
        save();
    }

    /**
     * Write order matters: the setting is updated first so that ClientConfig.save() persists the
     * new text, and SharedCosmetics.changed() runs last.
     */
    private static void save() {
        SAVED.set(preferences().toString());
        ClientConfig.save();
        SharedCosmetics.changed();
    }

    /**
     * False when no rank is owned, so feature checks never need a null test.
     */
    public static boolean has(int feature) {
        final CosmeticRanks.Rank r = ShopCosmetics.rank();
        return r != null && r.has(feature);
    }

    /**
     * Returns null without a rank. The rank is compared by reference, so a new Rank object
     * rebuilds the cache even when its id is the same.
     */
    public static Profile own() {
        final CosmeticRanks.Rank rank = ShopCosmetics.rank();
        if (rank == null) return null;
        final String raw = SAVED.get();
        final int months = ShopCosmetics.paidRankMonths();
        if (ownCached == null || ownRank != rank || !raw.equals(ownRaw) || months != ownMonths) {
            ownRank = rank;
            ownRaw = raw;
            ownMonths = months;
            ownCached = new Profile(rank, preferences(), months, Long.MAX_VALUE);
        }
        return ownCached;
    }

    /** Idempotent propagation of a server-confirmed tag activation into local display settings. */
    static boolean applyActivation(JsonObject preferences, String owner,
                                   CosmeticRanks.Rank rank, JsonObject access) {
        if (rank == null || !owner.matches("[a-f0-9]{32}") || !rank.id.equals(text(access, "id")))
            return false;
        final JsonObject activation = SharedLook.object(access, "appearance");
        final String revision = text(activation, "revision");
        final String key = "serverTagActivation-" + owner;
        // Each owner's last applied revision is stored under its own key, so repeating the same
        // confirmation changes nothing and returns false.
        if (!revision.matches("[a-zA-Z0-9-]{1,64}") || revision.equals(text(preferences, key)))
            return false;
        // The activation's own flags default to false, unlike the display defaults in Profile, and
        // are still gated by the rank.
        preferences.addProperty("nametag", flag(activation, "nametag", false) && rank.has(2));
        preferences.addProperty("tagAnimated", flag(activation, "tagAnimated", false)
                && rank.has(3));
        final int limit = Math.min(6, rank.level + 1);
        for (final String property : new String[] { "tagBorder", "tagIcon" })
            preferences.addProperty(property,
                    SharedLook.integer(activation, property, 0, 0, limit));
        // Recording the revision before pruning keeps the newest key in the candidate list.
        preferences.addProperty(key, revision);
        // Revision keys are gathered in the object's iteration order and the front ones removed
        // until 16 remain; with 17 keys, the first one listed is dropped.
        final List<String> old = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> entry : preferences.entrySet())
            if (entry.getKey().startsWith("serverTagActivation-")) old.add(entry.getKey());
        while (old.size() > 16) preferences.remove(old.remove(0));
        return true;
    }

    static void confirmedActivation(String owner, JsonObject access) {
        // Nothing is saved unless applyActivation changed something. When the nametag preference
        // ends up on, OwnNametag is switched on as well.
        if (applyActivation(preferences(), owner, ShopCosmetics.rank(), access)) {
            if (on("nametag", false)) OwnNametag.ON.set(true);
            save();
        }
    }

    /** Display-only preview. It does not create stored preferences or a cosmetic grant. */
    public static Profile preview(CosmeticRanks.Rank rank) {
        // Empty style, so every field takes its default within what the rank allows.
        return new Profile(rank, new JsonObject(), 0, Long.MAX_VALUE);
    }

    /** Nametag preview with the given border, icon and accent. */
    public static Profile previewNametag(CosmeticRanks.Rank rank, int border,
                                         int icon, int accent) {
        // These overloads fill in motion as true and name color 0, then build a throwaway style
        // object, so nothing is stored.
        return previewNametag(rank, border, icon, accent, true);
    }

    public static Profile previewNametag(CosmeticRanks.Rank rank, int border,
                                         int icon, int accent, boolean motion) {
        return previewNametag(rank, border, icon, accent, motion, 0);
    }

    public static Profile previewNametag(CosmeticRanks.Rank rank, int border,
                                         int icon, int accent, boolean motion,
                                         int nameColor) {
        final JsonObject style = new JsonObject();
        style.addProperty("nametag", true);
        style.addProperty("tagBorder", border);
        style.addProperty("tagIcon", icon);
        style.addProperty("tagAccent", accent);
        style.addProperty("tagAnimated", motion);
        style.addProperty("nameColor", nameColor);
        return new Profile(rank, style, 0, Long.MAX_VALUE);
    }

    /**
     * Copies only keys that already exist in the stored preferences; with no owned rank the result
     * is empty. The copied elements are the same objects held in prefs.
     */
    static JsonObject shared() {
        final JsonObject out = new JsonObject();
        final Profile own = own();
        if (own == null) return out;
        for (final String key : new String[] {
                "badge", "frame", "banner", "animated", "nameColor", "variant",
                "bio", "status", "group", "nametag", "tagAnimated", "tagBorder",
                "tagIcon", "tagAccent"
        }) {
            if (preferences().has(key)) out.add(key, preferences().get(key));
        }
        return out;
    }

    /**
     * Builds a peer's Profile from a shared look. An unknown rank id or a missing lease gives
     * null.
     */
    static Profile remote(JsonObject style) {
        final CosmeticRanks.Rank rank = CosmeticRanks.get(text(style, "id"));
        // The lease is clamped to 1 to 120000 ms, and only a missing value falls back to 0.
        final int lease = SharedLook.integer(style, "remainingMillis", 0, 1, 120000);
        return rank == null || lease == 0 ? null
                : new Profile(rank, style, SharedLook.integer(style, "paidMonths", 0, 0, 12000),
                System.nanoTime() + lease * 1000000L);
    }

    /** Own profile for the local player, otherwise the current shared look of the peer. */
    public static Profile of(UUID id) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (id == null || mc.field_71439_g == null) return null;
        if (id.equals(mc.field_71439_g.func_110124_au())) return own();
        final SharedCosmetics.Peer peer = SharedCosmetics.peer(
                mc.field_71441_e == null ? null : mc.field_71441_e.func_152378_a(id));
        return peer != null && peer.look != null && peer.look.rankStyle != null
                && peer.look.rankStyle.current() ? peer.look.rankStyle : null;
    }

    /** Looks a player up by name in the current world; names are not stable account identity. */
    public static Profile forName(String name) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null && mc.field_71439_g.func_70005_c_().equalsIgnoreCase(name))
            return own();
        final EntityPlayer player = mc.field_71441_e == null ? null
                : mc.field_71441_e.func_72924_a(name);
        return player == null ? null : of(player.func_110124_au());
    }

    /**
     * Repeats the current() check that of() makes for peers, so it also covers the own profile.
     */
    public static boolean hasNametag(Entity entity) {
        final Profile p = entity instanceof EntityPlayer
                ? of(entity.func_110124_au()) : null;
        return p != null && p.current() && p.nametag;
    }

    /** Scoreboard visibility, matching vanilla's own-team/enemy-team semantics. */
    static boolean teamVisible(Team target, Team viewer) {
        if (target == null) return true;
        switch (target.func_178770_i()) {
            case NEVER: return false;
            case HIDE_FOR_OTHER_TEAMS: return viewer == null || target.func_142054_a(viewer);
            case HIDE_FOR_OWN_TEAM: return viewer == null || !target.func_142054_a(viewer);
            default: return true;
        }
    }

    /**
     * Runs at LOWEST priority after other handlers. The local player's entity is skipped here, and
     * the vanilla label is cancelled only when replaceNametag takes over.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void nametag(RenderLivingEvent.Specials.Pre<?> event) {
        if (event.entity != Minecraft.func_71410_x().field_71439_g
                && replaceNametag(event.entity, event.x, event.y, event.z))
            event.setCanceled(true);
    }

    /**
     * Returning false leaves the vanilla label alone. Returning true means the caller cancels it,
     * even on paths that draw nothing, such as a team that hides the name or a failed func_70685_l
     * check.
     */
    public static boolean replaceNametag(Entity entity, double x, double y, double z) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (PovCapture.cleanVisuals() || mc.field_71439_g == null || mc.field_71462_r != null
                || mc.field_71474_y.field_74319_N
                || !(entity instanceof EntityPlayer)
                || entity.func_70093_af() || entity.func_98034_c(mc.field_71439_g)
                || entity.field_70153_n != null || entity.func_70068_e(mc.field_71439_g) > 4096.0)
            return false;
        final Profile p = of(entity.func_110124_au());
        if (p == null || !p.current() || !p.nametag) return false;
        // The local player is not drawn here; the result only reports whether OwnNametag is on and
        // field_74320_O is non-zero.
        if (entity == mc.field_71439_g)
            return OwnNametag.ON.on() && mc.field_71474_y.field_74320_O != 0;
        if (!teamVisible(((EntityPlayer) entity).func_96124_cp(),
                mc.field_71439_g.func_96124_cp())) return true;
        if (!mc.field_71439_g.func_70685_l(entity)) return true;
        // Raises the label to 0.5 above the entity's field_70131_O value.
        y += entity.field_70131_O + 0.5;
        final ScoreObjective objective =
                ((EntityPlayer) entity)
                        .func_96123_co().func_96539_a(2);
        // When an objective exists in slot 2 and the distance value is under 100, its score is
        // drawn first, and y moves up by one scaled line so the name sits above it.
        if (objective != null && entity.func_70068_e(mc.field_71439_g) < 100.0) {
            final Score value =
                    ((EntityPlayer) entity).func_96123_co()
                            .func_96529_a(entity.func_70005_c_(), objective);
            NametagLooks.score(mc, value.func_96652_c() + " " + objective.func_96678_d(), x, y, z);
            y += mc.field_71466_p.field_78288_b * 1.15 * 0.026666668;
        }
        NametagLooks.world(mc, p, entity.func_145748_c_().func_150254_d(), x, y, z);
        return true;
    }

    /**
     * Leaves the label unchanged when the player has no current profile or has the badge turned
     * off.
     */
    public static String tabLabel(String original, NetworkPlayerInfo info) {
        if (info == null || PovCapture.cleanVisuals()) return original;
        final Profile p = of(info.func_178845_a().getId());
        return p != null && p.badge ? original + p.tabSuffix : original;
    }

    /**
     * 0 means no accent. The rank color is returned only when the rank has feature 14 and the
     * theme preference is on.
     */
    public static int accent() {
        final Profile p = own();
        return p != null && p.rank.has(14) && on("theme", false) ? p.rank.color : 0;
    }

    /**
     * Does nothing for a missing or expired profile. The banner is drawn before the frame lines.
     */
    public static void profile(Profile p, float x, float y, float w, float h) {
        if (p == null || !p.current()) return;
        if (p.banner) RankIdentity.banner(p, x, y, w, h);
        if (p.frame) {
            // With animation on, the rank color is mixed toward 0xfff4f6fb by up to 0.23 as
            // pulse() rises. The bottom line is drawn at alpha 120.
            final int color = p.animated ? Render.mix(p.rank.color, 0xfff4f6fb, pulse() * 0.23F) : p.rank.color;
            Render.rect(x + 6f, y, w - 12f, 0.8f, color);
            Render.rect(x + 6f, y + h - 0.8f, w - 12f, 0.8f, Render.withAlpha(color, 120));
        }
    }

    /**
     * Returns a value from 0 to 1 that repeats every 2π × 0.6 s, about 3.77 s. It stays at 0 when
     * reduced motion is on.
     */
    public static float pulse() {
        return Accessibility.REDUCE_MOTION.on() ? 0f
                : (float) (0.5 + 0.5 * Math.sin(System.nanoTime() / 6.0e8));
    }

    public static void avatarFrame(Profile p, float x, float y, float size) {
        if (p != null && p.current() && p.frame) RankIdentity.frame(p, x, y, size);
    }

    /**
     * Picks the highest threshold reached: 7 months gives "6+ Monate". Zero or negative months
     * give an empty string.
     */
    public static String milestone(int paidMonths) {
        return paidMonths >= 12 ? "12+ Monate" : paidMonths >= 6 ? "6+ Monate"
                : paidMonths >= 3 ? "3+ Monate" : paidMonths >= 1 ? "1+ Monat" : "";
    }

    /**
     * Draws the rank nameplate after a player renders, only for badge profiles without the custom
     * nametag, which replaceNametag handles instead.
     */
    @SubscribeEvent
    public void label(RenderPlayerEvent.Post event) {
        final Minecraft mc = Minecraft.func_71410_x();
        final EntityPlayer player = event.entityPlayer;
        if (PovCapture.cleanVisuals() || mc.field_71439_g == null || mc.field_71462_r != null
                || mc.field_71474_y.field_74319_N || player.func_70093_af()
                || player.func_98034_c(mc.field_71439_g)
                || player.func_70068_e(mc.field_71439_g) > 1024.0) return;
        final Profile p = of(player.func_110124_au());
        if (p == null || !p.badge || p.nametag
                || player != mc.field_71439_g && !mc.field_71439_g.func_70685_l(player)) return;
        // Two base lines plus one for each other label shown for this player, so the nameplate is
        // placed above all of them.
        final int lines = 2 + (LevelHead.shownFor(player) ? 1 : 0)
                + (BedTags.shownFor(player) ? 1 : 0) + (RankTags.shownFor(player) ? 1 : 0);
        final double[] pos = LevelHead.smooth(player);
        RankNameplate.draw(mc, p, player.func_70005_c_(), pos[0],
                pos[1] + LevelHead.labelY(player, lines), pos[2]);
    }

    /**
     * Picks the code whose CHAT_RGB entry has the smallest squared RGB distance, ignoring alpha;
     * ties keep the earlier entry. For 0xff83dce8 the distance to 0x55ffff is 2116 + 1225 + 529 =
     * 3870, the smallest, so the result is §b.
     */
    static String chatColor(int color) {
        long best = Long.MAX_VALUE;
        char code = 'f';
        for (int i = 0; i < CHAT_RGB.length; i++) {
            final int dr = ((color >> 16) & 0xff) - ((CHAT_RGB[i] >> 16) & 0xff);
            final int dg = ((color >> 8) & 0xff) - ((CHAT_RGB[i] >> 8) & 0xff);
            final int db = (color & 0xff) - (CHAT_RGB[i] & 0xff);
            final long d = dr * dr + dg * dg + db * db;
            if (d < best) { best = d; code = CHAT_CODES[i]; }
        }
        return "§" + code;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the tick counter advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.func_71410_x();
        // Runs on every tick before the player check, so leaving a world clears the state even
        // while no player exists.
        if (world != mc.field_71441_e) { world = mc.field_71441_e; welcomeRank = ""; rule = ""; }
        // ticks is only incremented while a player exists, because of the short-circuit.
        if (mc.field_71439_g == null || ++ticks % 20 != 0) return;
        final CosmeticRanks.Rank rank = ShopCosmetics.rank();
        if (rank == null) { welcomeRank = ""; rule = ""; return; }
        // A new rank id restarts the 3.5 s welcome window shown by welcome().
        if (!rank.id.equals(welcomeRank)) {
            welcomeRank = rank.id;
            welcomeStarted = System.nanoTime();
        }
        // Without feature 16 or autoOutfit, rule is cleared so that turning it back on applies the
        // outfit again.
        if (!rank.has(16) || !on("autoOutfit", false)) { rule = ""; return; }
        // The night window starts at nightHour (default 20) and runs until 6. With 20: hour 21 or
        // 5 uses nightOutfit; hour 12 uses bedwarsOutfit in Bedwars and nothing otherwise.
        final int hour = LocalTime.now().getHour(), night = number("nightHour", 20, 23);
        final String next = hour >= night || hour < 6 ? value("nightOutfit")
                : Bedwars.isBedwars(mc) ? value("bedwarsOutfit") : "";
        // rule is updated even when the name is empty or not a known outfit, so an unknown name is
        // not retried every second.
        if (next.equals(rule)) return;
        rule = next;
        if (!next.isEmpty() && Wardrobe.outfitNames().contains(next)) {
            Wardrobe.applyOutfit(next);
            ClientConfig.save();
            ToastHud.notice(Lang.tr("Outfit angezogen: ", "Outfit applied: ") + next,
                    rank.color);
        }
    }

    /**
     * Draws during the ALL overlay pass when the rank has feature 13, the welcome preference is on
     * and no screen is open.
     */
    @SubscribeEvent
    public void welcome(RenderGameOverlayEvent.Post event) {
        if (event.type != RenderGameOverlayEvent.ElementType.ALL || !has(13) || !on("welcome", true)
                || Minecraft.func_71410_x().field_71462_r != null) return;
        final double seconds = (System.nanoTime() - welcomeStarted) / 1.0e9;
        // Seconds is measured from welcomeStarted. A negative value or one past 3.5 s hides the
        // overlay.
        if (seconds < 0 || seconds > 3.5) return;
        final Profile p = own();
        if (p == null) return;
        final ScaledResolution sr = new ScaledResolution(Minecraft.func_71410_x());
        RankIdentity.welcome(p, Minecraft.func_71410_x().field_71439_g.func_70005_c_(), sr.func_78326_a(),
                seconds, Accessibility.REDUCE_MOTION.on());
    }
}
