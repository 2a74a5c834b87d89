/*
 * Shares the local player's live state with teammates through a friends server and shows what
 * comes back. On each client tick, onTick expires stale data. When a game is running and no
 * request is pending, it posts position, inventory counts, nearby enemies, own pings and a tactic
 * plan to "/api/team" on a daemon thread, at most about once a second. The reply goes through
 * receive, which fills the shared MATES, ENEMIES and PINGS collections, each guarded by
 * synchronizing on itself because the worker thread writes while the client thread reads. The team
 * list, the MapHud mini-map and the world pings in onRender read those collections, while ping()
 * adds local pings that show at once and go out on the next exchange. After a round, afterRound or
 * afterHypixelRound store a review map that review, points and mvp work on.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.ClickEvent;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.MovingObjectPosition;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Team mode for players who all use Ascend: everyone's position,
 * resources and visible enemies are exchanged through the friends
 * server, drawn on a radar-style mini-map, called out as in-world
 * pings, and summarised in a team review after the round.
 */
public final class TeamLink extends Module {

    /**
     * Hidden setting that backs the module's enabled state through bindEnabled; the tick, HUD,
     * render and review paths each check it before doing anything.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    /**
     * The sub-settings are read at each use rather than cached: MAP and LIST gate the two HUDs,
     * SHARE_ENEMIES makes myEnemies return an empty string, and REVIEW gates both review paths.
     */
    static final BoolSetting MAP = new BoolSetting("map", "Mini-Karte", true);
    static final BoolSetting LIST = new BoolSetting("list", "Team-Liste", true);
    static final BoolSetting SHARE_ENEMIES = new BoolSetting("enemies", "Gesehene Gegner teilen", true);
    static final BoolSetting REVIEW = new BoolSetting("review", "Team-Rückblick nach der Runde", true);
    /**
     * Default key; onTick moves a stored V binding to this key once per session.
     */
    static final KeySetting PING = new KeySetting("pingKey", "Ping-Taste", Keyboard.KEY_X);

    /** One teammate's last known state. */
    public static final class Mate {
        public String name = "";
        public double x, y, z;
        public float yaw, hp;
        /**
         * Filled from fields 5 to 9 of the packed state string; the four fields below come from
         * fields 10 to 13, the sender's round counts.
         */
        public int iron, gold, dia, em, blocks;
        public int kills, finals, beds, deaths;
        /** local ms of the update, minus its reported age */
        public long seen;
    }

    /** A ping at a world position, kind 0 here, 1 danger, 2 enemy. */
    public static final class Ping {
        public final double x, y, z;
        /**
         * Indexes PING_NAMES, PING_NAMES_EN and PING_COLORS, so it has to be 0, 1 or 2; receive
         * takes incoming values modulo 3.
         */
        public final int kind;
        public final String from;
        /**
         * Local epoch ms at which the ping was placed; for received pings it is back-dated by both
         * the update's age and the ping's own age, so fading and expiry use the local clock.
         */
        public final long at;

        Ping(double x, double y, double z, int kind, String from, long at) {
            this.x = x; this.y = y; this.z = z;
            this.kind = kind; this.from = from; this.at = at;
        }
    }

    /**
     * Keyed by player name in insertion order, and that order gives each mate its colour index in
     * both the list and the map. Entries are dropped once their seen time is older than PING_MS.
     */
    private static final Map<String, Mate> MATES = new LinkedHashMap<>();
    /**
     * Keyed by enemy name, so reports of the same player from several mates collapse into the
     * latest one.
     */
    private static final Map<String, double[]> ENEMIES = new LinkedHashMap<>(); // name -> x,z,last seen ms
    /**
     * Holds own and received pings for drawing; MY_PINGS below holds only own pings for sending.
     */
    private static final List<Ping> PINGS = new ArrayList<>();

    /**
     * Lifetime of pings, the staleness limit for mates, and the fade length in onRender.
     */
    private static final long PING_MS = 8_000;
    private static final int[] MATE_COLORS = {0xFF38BDF8, 0xFFF472B6, 0xFFFACC15, 0xFFA78BFA, 0xFF4ADE80};
    /**
     * Matches an m or M, one to four digits and one to four capital letters as a whole word, like
     * the "m12AB" that debugFill uses.
     */
    private static final Pattern LOBBY = Pattern.compile("\\b([mM][0-9]{1,4}[A-Z]{1,4})\\b");

    private static final String[] PING_NAMES = {"Hier!", "Gefahr!", "Gegner!"};
    private static final String[] PING_NAMES_EN = {"Here!", "Danger!", "Enemy!"};
    private static final int[] PING_COLORS = {0xFFFACC15, 0xFFF97316, 0xFFEF4444};

    /**
     * Set before the request thread starts and cleared in its finally block, so at most one
     * request is in flight; volatile because the worker writes it.
     */
    private static volatile boolean busy;
    /**
     * NEXT_LIVE is the earliest ms for the next exchange (ping sets it to 0 to send at once);
     * lastPingKey is the time of the previous ping press, for double-press detection.
     */
    private static long NEXT_LIVE, lastPingKey;
    /**
     * Key state of the previous tick, so a held key fires only on the press edge.
     */
    private static boolean pingWas;
    private static boolean keyChecked;
    /**
     * Last world instance seen; when the identity changes, onTick calls clearLive so data from the
     * previous world does not carry over.
     */
    private static Object world;
    /**
     * When non-null, overrides the lobby, makes onTick treat the player as in a game, and lets the
     * map show without mates.
     */
    static String debugLobby;
    private static long lastReviewStart;
    /**
     * Replaced as a whole, never changed in place, so readers on other threads see a complete map.
     * Rows hold kills, finals, beds and deaths first, which is what points reads.
     */
    private static volatile Map<String, int[]> lastReview = Collections.emptyMap();
    /**
     * Shown live by the info setting, since its supplier rebuilds the lines each time it is
     * called.
     */
    private static volatile String status = "";

    public TeamLink() {
        super("teamlink", "Team-Modus", "Mitspieler mit Ascend teilen Position, Ressourcen und Gegner: Mini-Karte, Pings, Team-Rückblick", Category.HUD);
    }

    @Override public String icon() { return "radar"; }

    @Override public void init() {
        // The setting order here is the order added; the text HUD's visibility lambda needs ON,
        // LIST and at least one mate, and its second lambda supplies fixed sample lines.
        bindEnabled(ON::get, ON::set);
        add(MAP.desc("Du in der Mitte, Mitspieler, Pings und gesehene Gegner"));
        add(LIST.desc("Leben, Ressourcen und Blöcke deiner Mitspieler"));
        add(SHARE_ENEMIES.desc("Gegner in deiner Nähe erscheinen auch auf der Karte deiner Mitspieler"));
        add(REVIEW.desc("Wer hat was beigetragen – mit MVP"));
        add(PING.desc("Tippen: \"Hier!\", zweimal: \"Gefahr!\", auf einen Gegner gezielt: \"Gegner!\""));
        add(new InfoSetting("info", "So geht's", () -> Arrays.asList(
                "§7Funktioniert mit Mitspielern, die Ascend nutzen,",
                "§7gegenseitig als Freund eingetragen sind (Freunde online)",
                "§7und im selben Team derselben Runde spielen.",
                "§7Status: " + (status.isEmpty() ? "§8–" : status))));
        addHud(new MapHud());
        addHud(new TextHud("teamlink_list", "Team-Liste", 0.01f, 0.62f, TeamLink::listLines,
                () -> Arrays.asList("§lTeam §8· §72 mit Ascend", "§bBen §c♥18 §7⬥12 §6⬥3 §b⬥1 §8▢48 §7↗ 23 m", "§dLena §c♥6 §7⬥2 §8▢10 §7← 41 m"),
                () -> ON.on() && LIST.on() && !MATES.isEmpty(),
                () -> -1, () -> true, () -> true));
        // Needed so onTick and onRender receive events.
        SafeEvents.register(this);
    }

    private static String tr(String de, String en) {
        // Chosen at call time, so every text follows a language switch immediately.
        return Lang.english() ? en : de;
    }

    /** Current teammates. */
    public static Map<String, Mate> mates() {
        return MATES;
    }

    // ===== Lobby detection ========================================

    private static String lobby(Minecraft mc) {
        // debugLobby wins. Otherwise sidebar lines are scanned top to bottom with colour codes (a
        // section sign plus one character) removed, and the first match is returned. An empty
        // string means not found, which onTick reports as not detected.
        if (debugLobby != null) {
            return debugLobby;
        }
        for (String l : Bedwars.sidebarLines(mc)) {
            Matcher m = LOBBY.matcher(l.replaceAll("§.", ""));
            if (m.find()) {
                return m.group(1);
            }
        }
        return "";
    }

    private static char myTeam(Minecraft mc) {
        // '?' is the not-known marker that onTick waits on; otherwise the team comes from
        // Bedwars.teamOf applied to the connection's entry for this player.
        if (mc.func_147114_u() == null || mc.field_71439_g == null) {
            return '?';
        }
        return Bedwars.teamOf(mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au()));
    }

    private static int count(EntityPlayer p, Item item) {
        // Sums the stack sizes of non-null stacks whose item is exactly the given one; matching
        // stacks of 64 and 12 give 76.
        int n = 0;
        for (ItemStack s : p.field_71071_by.field_70462_a) {
            if (s != null && s.func_77973_b() == item) {
                n += s.field_77994_a;
            }
        }
        return n;
    }

    /** Placeable blocks only (beds counted separately). */
    private static int blocks(EntityPlayer p) {
        int n = 0;
        for (ItemStack s : p.field_71071_by.field_70462_a) {
            // Any ItemBlock counts except those whose func_77658_a name contains "bed".
            if (s != null && s.func_77973_b() instanceof ItemBlock
                    && !s.func_77973_b().func_77658_a().contains("bed")) {
                n += s.field_77994_a;
            }
        }
        return n;
    }

    /** Own state packed: x,y,z,yaw,hp,iron,gold,dia,em,blocks,kills,finals,beds,deaths. */
    static String myState(Minecraft mc) {
        // Produces 14 comma-separated fields in the fixed order that receive reads back by index.
        // Locale.ROOT keeps dots as the decimal mark; under a German locale %.1f would write
        // "12,5" and shift every field. Yaw % 360 keeps the value within ±360, and the four round
        // counts come from AiCoach.liveCounts in kills, finals, beds, deaths order.
        EntityPlayer p = mc.field_71439_g;
        int[] round = AiCoach.liveCounts();
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f,%.0f,%.0f,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                p.field_70165_t, p.field_70163_u, p.field_70161_v, p.field_70177_z % 360, p.func_110143_aJ(),
                count(p, Items.field_151042_j),
                count(p, Items.field_151043_k),
                count(p, Items.field_151045_i),
                count(p, Items.field_151166_bC),
                blocks(p),
                round[0], round[1], round[2], round[3]);
    }

    /** Nearby visible non-teammates (up to 8), share-format: x,z,Name. */
    static String myEnemies(Minecraft mc) {
        // An empty string means nothing is shared, and receive treats an empty field as no
        // enemies.
        if (!SHARE_ENEMIES.on()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // Skips anything that is not an EntityOtherPlayerMP, fails func_82150_aj, has health
            // at or below zero, is a teammate, is over 64 blocks away, or is an NPC. The 1 to 16
            // word-character name rule also keeps ',' and ';' out of the share format.
            if (!(p instanceof EntityOtherPlayerMP) || p.func_82150_aj() || p.func_110143_aJ() <= 0 || Bedwars.isTeammate(mc, p)
                    || p.func_70032_d(mc.field_71439_g) > 64 || TabHandler.isNpc(p.func_110124_au(), p.func_70005_c_())
                    || !p.func_70005_c_().matches("\\w{1,16}")) {
                continue;
            }
            if (b.length() > 0) {
                b.append(';');
            }
            b.append(String.format(Locale.ROOT, "%.0f,%.0f,%s", p.field_70165_t, p.field_70161_v, p.func_70005_c_()));
            // Caps the list at 8 entries in world list order.
            if (++n >= 8) {
                break;
            }
        }
        return b.toString();
    }

    /** This client's active pings, share-format: x,y,z,kind,ageMs. */
    private static String myPings() {
        // Sends each ping's age rather than its time, so receivers can back-date it against their
        // own clock; a ping placed 1200 ms ago goes out with 1200. Expired own pings are pruned
        // first.
        StringBuilder b = new StringBuilder();
        long now = System.currentTimeMillis();
        synchronized (MY_PINGS) {
            MY_PINGS.removeIf(ping -> now - ping.at > PING_MS);
            for (Ping p : MY_PINGS) {
                if (b.length() > 0) {
                    b.append(';');
                }
                b.append(String.format(Locale.ROOT, "%.1f,%.1f,%.1f,%d,%d",
                        p.x, p.y, p.z, p.kind, now - p.at));
            }
        }
        return b.toString();
    }

    /**
     * Capped at 4 by ping(); guarded by its own lock because the tick and ping paths share it.
     */
    private static final List<Ping> MY_PINGS = new ArrayList<>();

    // ===== Live exchange ==========================================

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the END phase of each tick is handled, so the work runs once per tick.
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.field_71441_e == null) {
            return;
        }
        // Runs once per session, and saves only if the binding actually changed.
        if (!keyChecked) {
            keyChecked = true;
            // one-time switch of the ping key from V to X
            if (PING.key() == Keyboard.KEY_V) {
                PING.set(Keyboard.KEY_X);
                ClientConfig.save();
            }
        }
        if (world != mc.field_71441_e) {
            world = mc.field_71441_e;
            clearLive();
        }
        boolean game = Bedwars.inGame(mc) || debugLobby != null;
        // The key only counts while mc.field_71462_r is null.
        boolean down = PING.key() > 0 && Keyboard.isKeyDown(PING.key()) && mc.field_71462_r == null;
        // Fires only on the press edge, so a held key places one ping.
        if (down && !pingWas && game) {
            ping(mc);
        }
        pingWas = down;

        long now = System.currentTimeMillis();
        // Expiry runs on every tick even outside a game, so mates drop after 8 s without updates,
        // enemies after 4 s, and pings after 8 s.
        synchronized (MATES) {
            MATES.values().removeIf(m -> now - m.seen > PING_MS);
        }
        synchronized (ENEMIES) {
            ENEMIES.values().removeIf(v -> now - v[2] > 4_000);
        }
        synchronized (PINGS) {
            PINGS.removeIf(p -> now - p.at > PING_MS);
        }

        // Nothing is sent outside a game, before NEXT_LIVE, or while a request is pending.
        if (!game || now < NEXT_LIVE || busy) {
            return;
        }
        String server = FriendsOnline.serverAddress(), token = FriendsOnline.TOKEN.get();
        // No wait time is set here, so the configuration is checked again on the next tick.
        if (server == null || server.isEmpty() || token.isEmpty() || !FriendsOnline.ON.on()) {
            status = tr("kein Freunde-Server eingetragen", "no friends server set");
            return;
        }
        String lobby = lobby(mc);
        char team = myTeam(mc);
        // Waits 3 s before trying again, since lobby and team both go into the request and are
        // needed to match teammates.
        if (lobby.isEmpty() || team == '?') {
            status = tr("Lobby/Team noch nicht erkannt", "lobby/team not detected yet");
            NEXT_LIVE = now + 3_000;
            return;
        }
        // Normal interval of 1 s; the error path below raises it to 5 s.
        NEXT_LIVE = now + 1_000;
        TeamRanked.lobby = lobby;
        TeamRanked.team = team;
        // The body is built on the client thread because myState, myEnemies and the plan read game
        // state; the worker only does the network call.
        JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(mc));
        body.addProperty("token", token);
        body.addProperty("lobby", lobby);
        body.addProperty("team", String.valueOf(team));
        body.addProperty("state", myState(mc));
        body.addProperty("enemies", myEnemies(mc));
        body.addProperty("pings", myPings());
        body.addProperty("plan", TeamTactic.outgoing());
        busy = true;
        // receive runs on this worker, which is why it locks each collection and passes its toasts
        // and sounds as tasks to func_152344_a instead of running them here.
        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server, "/api/team", body);
                if (r.has("mates")) {
                    receive(r.getAsJsonArray("mates"));
                    if (r.getAsJsonArray("mates").size() > 0) {
                        TeamRanked.matesAt = System.currentTimeMillis();
                    }
                }
                status = "§a" + tr("verbunden", "connected") + " §7(" + MATES.size() + tr(" Mitspieler)", " teammates)");
            } catch (Exception ex) {
                status = "§c" + ex.getMessage();
                BwLog.LOG.info("Team-Modus: " + ex);
                // Backs off for 5 s after a failure, replacing the 1 s set before the request.
                NEXT_LIVE = System.currentTimeMillis() + 5_000;
            } finally {
                busy = false;
            }
        }, "Ascend-Team");
        // A daemon thread does not keep the JVM alive if a request hangs at exit.
        t.setDaemon(true);
        t.start();
    }

    private static void clearLive() {
        // Each collection is cleared under its own lock; this is called on world change and by
        // debugOff.
        synchronized (MATES) { MATES.clear(); }
        synchronized (ENEMIES) { ENEMIES.clear(); }
        synchronized (PINGS) { PINGS.clear(); }
        synchronized (MY_PINGS) { MY_PINGS.clear(); }
    }

    static void receive(JsonArray arr) {
        // Each element gives a name, an optional age (0 when missing) and a state string. States
        // with fewer than 14 fields are skipped before any mate is created. A new mate gets a
        // toast, and a bad number skips the rest of that element, including its enemies, plan and
        // pings.
        long now = System.currentTimeMillis();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            String name = o.get("name").getAsString();
            long age = o.has("age") ? o.get("age").getAsLong() : 0;
            String[] v = o.get("state").getAsString().split(",");
            if (v.length < 14) {
                continue;
            }
            Mate m;
            synchronized (MATES) {
                m = MATES.get(name);
                if (m == null) {
                    m = new Mate();
                    m.name = name;
                    MATES.put(name, m);
                    String n = name;
                    Minecraft.func_71410_x().func_152344_a(
                            () -> ToastHud.notice(tr("Team-Modus: ", "Team mode: ") + n + tr(" verbunden", " connected"), 0xFF38BDF8));
                }
            }
            try {
                m.x = Double.parseDouble(v[0]);
                m.y = Double.parseDouble(v[1]);
                m.z = Double.parseDouble(v[2]);
                m.yaw = Float.parseFloat(v[3]);
                m.hp = Float.parseFloat(v[4]);
                m.iron = Integer.parseInt(v[5]);
                m.gold = Integer.parseInt(v[6]);
                m.dia = Integer.parseInt(v[7]);
                m.em = Integer.parseInt(v[8]);
                m.blocks = Integer.parseInt(v[9]);
                m.kills = Integer.parseInt(v[10]);
                m.finals = Integer.parseInt(v[11]);
                m.beds = Integer.parseInt(v[12]);
                m.deaths = Integer.parseInt(v[13]);
                // Back-dated by the update's age: with age 300 the mate expires 7.7 s later unless
                // a newer update arrives.
                m.seen = now - age;
            } catch (NumberFormatException ignored) {
                continue;
            }
            String en = o.has("enemies") ? o.get("enemies").getAsString() : "";
            // Each part has to be exactly "x,z,Name"; the seen time uses the update's age, so an
            // enemy reported 300 ms late expires 300 ms sooner.
            for (String part : en.isEmpty() ? new String[0] : en.split(";")) {
                String[] q = part.split(",");
                if (q.length == 3) {
                    try {
                        synchronized (ENEMIES) {
                            ENEMIES.put(q[2], new double[]{
                                    Double.parseDouble(q[0]), Double.parseDouble(q[1]), now - age});
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // An empty plan string is not forwarded, so the tactic is only passed on when the
            // sender has one.
            if (o.has("plan") && !o.get("plan").getAsString().isEmpty()) {
                TeamTactic.receive(name, o.get("plan").getAsString());
            }
            String ps = o.has("pings") ? o.get("pings").getAsString() : "";
            for (String part : ps.isEmpty() ? new String[0] : ps.split(";")) {
                String[] q = part.split(",");
                if (q.length != 5) {
                    continue;
                }
                try {
                    // With an update age of 300 and a ping age of 500, the ping counts as placed
                    // 800 ms ago and fades from there.
                    long at = now - age - Long.parseLong(q[4]);
                    Ping p = new Ping(Double.parseDouble(q[0]), Double.parseDouble(q[1]), Double.parseDouble(q[2]),
                            Integer.parseInt(q[3]) % 3, name, at);
                    // Senders repeat each active ping on every exchange, so a ping from the same
                    // sender within 1.5 s and within one block in x and z counts as already shown;
                    // only new ones are added and play a sound.
                    boolean known = false;
                    synchronized (PINGS) {
                        for (Ping k : PINGS) {
                            known |= k.from.equals(name) && Math.abs(k.at - at) < 1500
                                    && Math.abs(k.x - p.x) < 1 && Math.abs(k.z - p.z) < 1;
                        }
                        if (!known) {
                            PINGS.add(p);
                        }
                    }
                    if (!known) {
                        Minecraft.func_71410_x().func_152344_a(() -> {
                            Minecraft mc = Minecraft.func_71410_x();
                            if (mc.field_71439_g != null) {
                                // Pitch 1.4 for a "here" ping, 0.8 for danger and enemy.
                                mc.field_71439_g.func_85030_a("note.pling", 0.8f, p.kind == 0 ? 1.4f : 0.8f);
                            }
                        });
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /** Places an in-world ping: enemy if aimed at one, otherwise on the
     *  targeted block; a quick double press marks danger. */
    public static void ping(Minecraft mc) {
        long now = System.currentTimeMillis();
        // A second press within 400 ms means danger: presses at 1000 and 1300 ms are 300 apart, so
        // kind becomes 1.
        int kind = now - lastPingKey < 400 ? 1 : 0;
        lastPingKey = now;
        double x, y, z;
        MovingObjectPosition hit = mc.field_71476_x;
        // Aiming at a non-teammate player makes an enemy ping 2.2 above that entity's y, which
        // overrides the danger kind.
        if (hit != null && hit.field_72308_g instanceof EntityPlayer && !Bedwars.isTeammate(mc, (EntityPlayer) hit.field_72308_g)) {
            x = hit.field_72308_g.field_70165_t;
            y = hit.field_72308_g.field_70163_u + 2.2;
            z = hit.field_72308_g.field_70161_v;
            kind = 2;
        } else {
            // Otherwise a trace reaching 120 blocks has to hit a block, or no ping is placed; the
            // ping sits at the block's centre, 1.1 above its lower corner.
            MovingObjectPosition far = mc.field_71439_g.func_174822_a(120D, 1.0F);
            if (far == null || far.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) {
                return;
            }
            BlockPos b = far.func_178782_a();
            x = b.func_177958_n() + 0.5;
            y = b.func_177956_o() + 1.1;
            z = b.func_177952_p() + 0.5;
        }
        Ping p = new Ping(x, y, z, kind, mc.field_71439_g.func_70005_c_(), now);
        synchronized (MY_PINGS) {
            // The first of the two presses already placed a "here" ping under 500 ms ago; removing
            // recent pings swaps it for the danger ping in both lists.
            if (kind == 1) {
                MY_PINGS.removeIf(q -> now - q.at < 500);
            }
            MY_PINGS.add(p);
            // Keeps at most 4 own pings and drops the oldest first.
            while (MY_PINGS.size() > 4) {
                MY_PINGS.remove(0);
            }
        }
        synchronized (PINGS) {
            if (kind == 1) {
                PINGS.removeIf(q -> q.from.equals(p.from) && now - q.at < 500);
            }
            PINGS.add(p);
        }
        mc.field_71439_g.func_85030_a("note.pling", 0.6f, kind == 0 ? 1.4f : 0.8f);
        // Forces an exchange on the next tick, if no request is pending, so teammates get the ping
        // quickly.
        NEXT_LIVE = 0;
    }

    /** Arrow pointing from this client's view direction towards (x,z). */
    private static String arrow(Minecraft mc, double x, double z) {
        // The bearing from atan2 of the offsets, minus 90 and the player's yaw, is normalised to
        // -180..180, then shifted into 0..360 and rounded to 45° sectors. A relative angle of 90
        // gives index 2, "→", and 350 rounds to 8, which % 8 wraps back to "↑".
        double ang = Math.toDegrees(Math.atan2(z - mc.field_71439_g.field_70161_v, x - mc.field_71439_g.field_70165_t)) - 90 - mc.field_71439_g.field_70177_z;
        ang = ((ang % 360) + 540) % 360 - 180;
        String[] a = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        return a[(int) Math.round(((ang + 360) % 360) / 45) % 8];
    }

    // ===== Team list HUD ==========================================

    static List<String> listLines() {
        // Copies MATES under the lock and formats outside it, so the worker is not blocked during
        // formatting; an empty list is returned when there is no player.
        Minecraft mc = Minecraft.func_71410_x();
        List<String> out = new ArrayList<>();
        if (mc.field_71439_g == null) {
            return out;
        }
        List<Mate> ms;
        synchronized (MATES) {
            ms = new ArrayList<>(MATES.values());
        }
        out.add("§lTeam §8· §7" + ms.size() + tr(" mit Ascend", " with Ascend"));
        String mine = TeamTactic.roleOf(mc.field_71439_g.func_70005_c_());
        if (!mine.isEmpty()) {
            out.add("§7" + tr("Deine Rolle: ", "Your role: ") + mine);
        }
        String[] codes = {"§b", "§d", "§e", "§5", "§a"};
        for (int i = 0; i < ms.size(); i++) {
            Mate m = ms.get(i);
            double d = Math.hypot(m.x - mc.field_71439_g.field_70165_t, m.z - mc.field_71439_g.field_70161_v);
            StringBuilder b = new StringBuilder(codes[i % codes.length] + m.name + " "
                    + (m.hp <= 6 ? "§c§l♥" : "§c♥") + (int) m.hp);
            String role = TeamTactic.roleOf(m.name);
            if (!role.isEmpty()) {
                b.append(" §8[").append(role).append("§8]");
            }
            // Each resource appears only when above zero, while blocks, direction and horizontal
            // distance (truncated metres) are always shown.
            if (m.iron > 0) {
                b.append(" §7⬥").append(m.iron);
            }
            if (m.gold > 0) {
                b.append(" §6⬥").append(m.gold);
            }
            if (m.dia > 0) {
                b.append(" §b⬥").append(m.dia);
            }
            if (m.em > 0) {
                b.append(" §a⬥").append(m.em);
            }
            b.append(" §8▢").append(m.blocks).append(" §7").append(arrow(mc, m.x, m.z)).append(' ').append((int) d).append(" m");
            out.add(b.toString());
        }
        return out;
    }

    // ===== Mini-map ===============================================

    private static final class MapHud extends HudElement {

        /**
         * The panel is SIZE pixels square plus a 12 px title strip; RANGE blocks map onto the map
         * radius.
         */
        static final int SIZE = 110;
        static final float RANGE = 48f;

        MapHud() {
            super("teamlink_map", "Team-Karte", 0.83f, 0.30f, 0, 0);
        }

        @Override public boolean shouldRender() {
            Minecraft mc = Minecraft.func_71410_x();
            // Hidden without mates unless in debug mode, and while mc.field_71462_r is set;
            // isEditable below depends only on the two settings.
            return ON.on() && MAP.on() && mc.field_71439_g != null
                    && (!MATES.isEmpty() || debugLobby != null) && mc.field_71462_r == null;
        }

        @Override public boolean isEditable() {
            return ON.on() && MAP.on();
        }

        @Override public int width(boolean preview) {
            return SIZE;
        }

        @Override public int height(boolean preview) {
            return SIZE + 12;
        }

        @Override
        public void render(float x, float y, boolean preview) {
            Minecraft mc = Minecraft.func_71410_x();
            Render.rounded(x, y, SIZE, SIZE + 12, 8, 0xC0101722);
            Render.text("§l" + tr("Team-Karte", "Team map"), x + 6, y + 3, 0xFFFFFFFF, false);
            // The centre sits below the 12 px title and r = 110/2 − 6 = 49 px, so the two rings at
            // r/2 and r mark 24 and 48 blocks, each drawn as 48 segments.
            float cx = x + SIZE / 2f, cy = y + 12 + SIZE / 2f, r = SIZE / 2f - 6;
            // range rings
            for (int i = 1; i <= 2; i++) {
                float rr = r * i / 2;
                for (int a = 0; a < 48; a++) {
                    double t1 = a * Math.PI * 2 / 48, t2 = (a + 1) * Math.PI * 2 / 48;
                    Render.line(cx + (float) Math.cos(t1) * rr, cy + (float) Math.sin(t1) * rr,
                            cx + (float) Math.cos(t2) * rr, cy + (float) Math.sin(t2) * rr, 1f, 0x22FFFFFF);
                }
            }
            // The preview, or a missing player, gets fixed sample dots.
            if (preview || mc.field_71439_g == null) {
                Render.circle(cx + 20, cy - 14, 3f, MATE_COLORS[0]);
                Render.circle(cx - 25, cy + 18, 3f, MATE_COLORS[1]);
                Render.circle(cx + 8, cy + 30, 2f, 0xFFEF4444);
                Render.triangle(cx, cy - 5, cx - 3.5f, cy + 4, cx + 3.5f, cy + 4, 0xFFFFFFFF);
                return;
            }
            double px = mc.field_71439_g.field_70165_t, pz = mc.field_71439_g.field_70161_v;
            float yaw = mc.field_71439_g.field_70177_z;
            // Rotates by −yaw − 180: at yaw 0, rad is −π, cos −1 and sin 0, so project turns (dx,
            // dz) into (−dx, −dz).
            double rad = Math.toRadians(-yaw - 180);
            double cos = Math.cos(rad), sin = Math.sin(rad);
            // own bed
            BlockPos bed = OwnBed.get();
            if (bed != null) {
                float[] p = project(bed.func_177958_n() + 0.5 - px, bed.func_177952_p() + 0.5 - pz, cos, sin, r);
                Render.rounded(cx + p[0] - 3, cy + p[1] - 2, 6f, 4f, 1f, 0xFFDC2626);
                Render.rect(cx + p[0] - 3, cy + p[1] - 2, 2f, 4f, 0xFFF5F5F5);
            }
            long now = System.currentTimeMillis();
            synchronized (ENEMIES) {
                for (double[] en : ENEMIES.values()) {
                    float[] p = project(en[0] - px, en[1] - pz, cos, sin, r);
                    // Enemies clamped to the rim are drawn more transparent (alpha 120 instead of
                    // 230) to show they are beyond range.
                    Render.circle(cx + p[0], cy + p[1], 2.2f, Render.withAlpha(0xFFEF4444, p[2] > 0 ? 120 : 230));
                }
            }
            int i = 0;
            synchronized (MATES) {
                for (Mate m : MATES.values()) {
                    float[] p = project(m.x - px, m.z - pz, cos, sin, r);
                    // The colour comes from the iteration index, matching the list's order.
                    int c = MATE_COLORS[i++ % MATE_COLORS.length];
                    Render.circle(cx + p[0], cy + p[1], 3.4f, 0xFF000000);
                    Render.circle(cx + p[0], cy + p[1], 2.8f, c);
                    Render.textScaled(m.name.substring(0, 1), cx + p[0] + 4, cy + p[1] - 3, 0.6f, c);
                }
            }
            synchronized (PINGS) {
                for (Ping pg : PINGS) {
                    float[] p = project(pg.x - px, pg.z - pz, cos, sin, r);
                    // The fraction of the current second drives a ring that grows from 2 to 7 px
                    // while fading out, repeating every second.
                    float pulse = (now - pg.at) % 1000 / 1000f;
                    Render.circle(cx + p[0], cy + p[1], 2 + pulse * 5,
                            Render.withAlpha(PING_COLORS[pg.kind], (int) (200 * (1 - pulse))));
                    Render.circle(cx + p[0], cy + p[1], 1.8f, PING_COLORS[pg.kind]);
                }
            }
            // facing arrow
            Render.triangle(cx, cy - 5, cx - 3.5f, cy + 4, cx + 3.5f, cy + 4, 0xFFFFFFFF);
        }

        /** Rotates a world-relative offset so straight ahead points up,
         *  scaled to the map and clamped to its rim (third value 1 when clamped). */
        private static float[] project(double dx, double dz, double cos, double sin, float r) {
            // Scaling by r/RANGE makes 48 blocks equal 49 px; a mate 96 blocks ahead lands at 98
            // px, over r, so it is pulled back to 49 px with the edge flag set.
            double mx = dx * cos - dz * sin, my = dx * sin + dz * cos;
            double s = r / RANGE;
            double px = mx * s, py = my * s;
            double len = Math.hypot(px, py);
            boolean edge = len > r;
            if (edge) {
                px *= r / len;
                py *= r / len;
            }
            return new float[]{(float) px, (float) py, edge ? 1 : 0};
        }
    }

    // ===== 3D pings ===============================================

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        // Nothing is drawn while PovCapture.cleanVisuals() is true; pings are copied under the
        // lock so drawing does not hold it.
        if (PovCapture.cleanVisuals()) {
            return;
        }
        List<Ping> ps;
        synchronized (PINGS) {
            if (!ON.on() || PINGS.isEmpty()) {
                return;
            }
            ps = new ArrayList<>(PINGS);
        }
        Minecraft mc = Minecraft.func_71410_x();
        RenderManager rm = mc.func_175598_ae();
        long now = System.currentTimeMillis();
        for (Ping p : ps) {
            // Positions are made relative to rm's render offsets; the fade is linear, so a 4 s old
            // ping is at 0.5.
            double x = p.x - rm.field_78730_l, y = p.y - rm.field_78731_m, z = p.z - rm.field_78728_n;
            float fade = Math.max(0, 1 - (now - p.at) / (float) PING_MS);
            int c = PING_COLORS[p.kind];
            float r = (c >> 16 & 0xFF) / 255f, g = (c >> 8 & 0xFF) / 255f, b = (c & 0xFF) / 255f;
            GlStateManager.func_179090_x();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            GlStateManager.func_179132_a(false);
            GL11.glLineWidth(3.0f);
            Tessellator tes = Tessellator.func_178181_a();
            WorldRenderer wr = tes.func_178180_c();
            wr.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
            // A vertical beam from one block below the ping to 12 above it, fading to zero alpha
            // at the top.
            wr.func_181662_b(x, y - 1, z).func_181666_a(r, g, b, 0.9f * fade).func_181675_d();
            wr.func_181662_b(x, y + 12, z).func_181666_a(r, g, b, 0f).func_181675_d();
            tes.func_78381_a();
            GlStateManager.func_179098_w();
            // The label shows the localised kind name, the sender and the straight-line distance
            // in whole blocks.
            label(mc, rm, x, y + 0.6, z, (Lang.english() ? PING_NAMES_EN[p.kind] : PING_NAMES[p.kind]) + " §7" + p.from
                    + " §8" + (int) Math.sqrt(x * x + y * y + z * z) + " m", c, fade);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179084_k();
        }
    }

    private static void label(Minecraft mc, RenderManager rm, double x, double y,
                              double z, String text, int color, float fade) {
        // Scale stays 0.016 up to 6 blocks and grows linearly beyond that, so it is 0.08 at 30
        // blocks. The negative x and y scale flips the font's downward y axis, and the backdrop
        // spans the half-width plus 2 px, from −2 to 9.
        FontRenderer fr = mc.field_71466_p;
        double dist = Math.sqrt(x * x + y * y + z * z);
        // grows with distance so far pings stay readable
        float s = (float) (0.016 * Math.max(1.0, dist / 6.0));
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        GL11.glNormal3f(0, 1, 0);
        GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
        GlStateManager.func_179114_b(rm.field_78732_j, 1, 0, 0);
        GlStateManager.func_179152_a(-s, -s, s);
        int w = fr.func_78256_a(text) / 2;
        GlStateManager.func_179090_x();
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer wr = tes.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        wr.func_181662_b(-w - 2, -2, 0).func_181666_a(0f, 0f, 0f, 0.45f * fade).func_181675_d();
        wr.func_181662_b(-w - 2, 9, 0).func_181666_a(0f, 0f, 0f, 0.45f * fade).func_181675_d();
        wr.func_181662_b(w + 2, 9, 0).func_181666_a(0f, 0f, 0f, 0.45f * fade).func_181675_d();
        wr.func_181662_b(w + 2, -2, 0).func_181666_a(0f, 0f, 0f, 0.45f * fade).func_181675_d();
        tes.func_78381_a();
        GlStateManager.func_179098_w();
        // Keeps the alpha byte at 4 or more, so a fully faded label never passes an alpha of zero
        // to the font renderer.
        fr.func_78276_b(text, -w, 0, (Math.max(4, (int) (255 * fade)) << 24) | (color & 0xFFFFFF));
        GlStateManager.func_179121_F();
    }

    // ===== Round review ===========================================

    static void afterRound(AiCoach.RoundLog r) {
        // Skipped for simulated rounds, when ServerGuard.isHypixel() is true (afterHypixelRound
        // covers that case), and when there are no mates to compare.
        if (!ON.on() || ServerGuard.isHypixel() || !REVIEW.on() || r == null || r.sim) {
            return;
        }
        List<Mate> ms;
        synchronized (MATES) {
            ms = new ArrayList<>(MATES.values());
        }
        if (ms.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Row layout is kills, finals, beds, deaths and then four resource counts; own row goes in
        // first, keyed by the name from mc.func_110432_I().
        Map<String, int[]> rev = new LinkedHashMap<>();
        // own row carries the collected resource counts, mates' are unknown (-1)
        rev.put(mc.func_110432_I().func_111285_a(), new int[]{r.kills, r.finals, r.beds, r.deaths.size(),
                r.collected[0], r.collected[1], r.collected[2], r.collected[3]});
        for (Mate m : ms) {
            rev.put(m.name, new int[]{m.kills, m.finals, m.beds, m.deaths, -1, -1, -1, -1});
        }
        lastReviewStart = r.start;
        // Stored before the chat line, so the clickable "/client team" link opens an already
        // filled review.
        lastReview = rev;
        String mvp = mvp(rev);
        if (mc.field_71439_g != null) {
            ChatComponentText c = new ChatComponentText(tr("MVP ", "MVP ") + "§e" + mvp + " §a§n" + tr("Ansehen", "View"));
            c.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client team")));
            RoundReport.send("team", "§8» §b[Team] §r" + tr("Team-Rückblick: ", "Team review: "), c);
        }
    }

    /**
     * Review for a Hypixel round: our own counts, the other members
     * listed without counts.
     */
    static void afterHypixelRound(TeamRanked.HypixelRound round, String self, int[] counts) {
        // members maps uuid to name and self is a uuid, so the own row is keyed by name and
        // inserted first. These rows have only four values, which is all points reads.
        if (!REVIEW.on()) {
            return;
        }
        Map<String, int[]> review = new LinkedHashMap<>();
        review.put(round.members.get(self), counts);
        round.members.forEach((uuid, name) -> {
            if (!self.equals(uuid)) {
                // name known, counts unknown
                review.put(name, new int[]{-1, -1, -1, -1});
            }
        });
        lastReviewStart = round.start;
        lastReview = review;
        if (Minecraft.func_71410_x().field_71439_g != null) {
            ChatComponentText link = new ChatComponentText("§a§n" + tr("Rollen ansehen", "View roles"));
            link.func_150255_a(new ChatStyle().func_150241_a(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client team")));
            RoundReport.send("team", "§8» §b[Team] §r" + tr("Team-Rückblick: ", "Team review: "), link);
        }
    }

    static long reviewStart() {
        return lastReviewStart;
    }

    public static Map<String, int[]> review() {
        return lastReview;
    }

    /** Weighted contribution: finals 3, beds 4, kills 1, minus deaths. */
    public static int points(int[] v) {
        // Own row [4, 2, 1, 2] scores 2·3 + 1·4 + 4 − 2 = 12; an unknown row of four −1 scores −7.
        return v[1] * 3 + v[2] * 4 + v[0] - v[3];
    }

    public static String mvp(Map<String, int[]> rev) {
        // Only a strictly higher score replaces the leader, so ties go to the earlier row, which
        // is the own row when it is first; an empty map gives "". With debugReview's rows scoring
        // 12, 18 and −1, the second row is MVP.
        String best = "";
        int bp = Integer.MIN_VALUE;
        for (Map.Entry<String, int[]> e : rev.entrySet()) {
            int p = points(e.getValue());
            if (p > bp) {
                bp = p;
                best = e.getKey();
            }
        }
        return best;
    }

    // ===== Debug ==================================================

    /** Populates fake teammates and pings around the player. */
    public static void debugFill() {
        // Needs a player, since the fake positions are offsets from it. The fake data goes through
        // receive, so it exercises the real parsing path, including one danger ping aged 500 + 300
        // ms.
        Minecraft mc = Minecraft.func_71410_x();
        debugLobby = "m12AB";
        long now = System.currentTimeMillis();
        double px = mc.field_71439_g.field_70165_t, py = mc.field_71439_g.field_70163_u, pz = mc.field_71439_g.field_70161_v;
        JsonArray arr = new JsonArray();
        String[][] mates = {
                {"Ben", "12", "-18", "18", "12", "3", "1", "0", "48"},
                {"Lena", "-25", "20", "6", "2", "0", "0", "0", "10"}
        };
        for (String[] m : mates) {
            JsonObject o = new JsonObject();
            o.addProperty("name", m[0]);
            o.addProperty("age", 300);
            o.addProperty("state", String.format(Locale.ROOT, "%.1f,%.1f,%.1f,90,%s,%s,%s,%s,%s,%s,2,1,0,1",
                    px + Double.parseDouble(m[1]), py, pz + Double.parseDouble(m[2]),
                    m[3], m[4], m[5], m[6], m[7], m[8]));
            o.addProperty("enemies", m[0].equals("Ben") ? String.format(Locale.ROOT, "%.0f,%.0f,Technoblade", px + 30, pz - 30) : "");
            o.addProperty("pings", m[0].equals("Ben") ? String.format(Locale.ROOT, "%.1f,%.1f,%.1f,1,500", px + 6, py, pz - 10) : "");
            arr.add(o);
        }
        receive(arr);
        PINGS.add(new Ping(px - 8, py, pz - 12, 0, "Lena", now));
    }

    /** Fills in a sample review. */
    public static void debugReview() {
        // Fixed sample rows with a start of 0, in the same layout afterRound writes.
        Map<String, int[]> rev = new LinkedHashMap<>();
        rev.put(Minecraft.func_71410_x().func_110432_I().func_111285_a(), new int[]{4, 2, 1, 2, 48, 12, 4, 1});
        rev.put("Ben", new int[]{6, 3, 1, 1, -1, -1, -1, -1});
        rev.put("Lena", new int[]{2, 0, 0, 3, -1, -1, -1, -1});
        lastReviewStart = 0;
        lastReview = rev;
    }

    public static void debugOff() {
        // Ends debug mode and clears all live data, including own pings.
        debugLobby = null;
        clearLive();
    }
}
