package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;

public final class BedwarsSim extends Module {

    // -- Optionen --
    static final ModeSetting TEAMS = new ModeSetting("simTeams", "Teams", new String[]{"4 Teams", "8 Teams"}, "4 Teams");
    static final ModeSetting MODE = new ModeSetting("simMode", "Modus", new String[]{"Solo", "Doppel", "4v4"}, "Solo");
    static final ModeSetting STYLE = new ModeSetting("simStyle", "Map-Stil",
            new String[]{"Klassisch", "W\u00fcste", "Eis", "Nether"}, "Klassisch");

    // -- Tiefe der Map unter dem Startpunkt --
    private static int belowNow = 6;

    // -- Simulierter Ping --
    static final SliderSetting PING = new SliderSetting("simPing", "Ping (ms)", 0, 300, 5, 0);

    // -- Spielgeschwindigkeit --
    static final ModeSetting SPEED = new ModeSetting("simSpeed", "Zeitablauf",
            new String[]{"Wie auf Hypixel", "Doppelt so schnell", "Vierfach"}, "Wie auf Hypixel");

    // -- Spielstand --
    static volatile State st = new State(Team.RED);
    private static volatile boolean running;

    // -- Die Map --
    private static int cx, cz, y0;
    private static final Set<BlockPos> MAP = new HashSet<>();
    // Bett-Position je Team
    private static final BlockPos[] BEDS = new BlockPos[8];
    // ob das Bett des Teams noch steht
    private static final boolean[] BED_ALIVE = new boolean[8];
    private static final List<Team> ACTIVE = new ArrayList<>();
    private static final List<Gen> GENS = new ArrayList<>();
    private static long ticks;
    private static long gameTicks;
    /**
     * The value -1 means no respawn is pending. hudLines shows a countdown only for values above
     * 0.
     */
    private static long respawnAt = -1L;

    // -- Bots und Stufe der laufenden Runde --
    static final ModeSetting DIFF = new ModeSetting("simBots", "Bots",
            new String[]{"Aus", "Leicht", "Mittel", "Schwer", "Automatisch"}, "Mittel");
    private static volatile int roundLevel = 2;
    private static volatile float roundSkill = 1.0F;
    private static volatile boolean roundAuto;
    static volatile SimChallenge.Def challenge;

    // -- Gegner und Mitspieler: role 1 = Rusher, sonst Verteidiger --
    static final class Slot {
        final Team team;
        final String name;
        final int role;
        final int rushRank;
        final int member;
        SimBot bot;
        /**
         * Same rule as the global respawnAt: -1 means none is pending.
         */
        long respawnAt = -1;
        boolean out;
        Slot(Team team, String name, int role, int rushRank, int member) {
            this.team = team; this.name = name; this.role = role; this.rushRank = rushRank; this.member = member;
        }
    }

    private static final List<Slot> SLOTS = new ArrayList<>();
    // Helfer-Entities
    private static final List<EntityLiving> HELPERS = new ArrayList<>();

    static volatile SimReport.Stats stats = new SimReport.Stats();

    // -- Radius der Map --
    private static int radius = 66;

    // -- Verteidigung: Block → Bauschicht (1 = innen) --
    private static final List<List<BlockPos>> DEF = new ArrayList<>();      // je Team die Verteidigungs-Bloecke
    /**
     * Layer 1 is the inner layer. debugDefense counts it separately.
     */
    private static final Map<BlockPos, Integer> DEF_LAYER = new HashMap<>();

    public static volatile String debugBridger;

    // ---------- Debug-Werkzeuge ----------

    /** Setzt einen gegnerischen Rusher vor dein Bett und dich als Zuschauer darueber. */
    public static void debugRusherAtBed() {
        // Clears the player's own team first, so that only the rusher is left near the bed. Each
        // teammate bot returns after 60 * 20 = 1200 ticks, one minute at 20 ticks per second.
        onServer(sp -> {
            Slot b = debugEnemy(false);
            // Without an enemy slot holding a bot, nothing changes, not even the teammates.
            if (b == null) return;
            for (Slot s : SLOTS) if (s.team == st.team && s.bot != null) {
                s.bot.func_70097_a(DamageSource.field_76380_i, 1000);
                s.respawnAt = gameTicks + 60 * 20;
            }
            SimBot bot = b.bot;
            bot.rushAt = 0;
            bot.targetTeam = st.team;
            BlockPos insel = local(st.team, 6, y0 + 1, 0);
            // The +0.5 on x and z puts the bot in the middle of the block, not on its corner.
            bot.func_70634_a(insel.func_177958_n() + 0.5, insel.func_177956_o(), insel.func_177952_p() + 0.5);
            BlockPos bed = BEDS[st.team.ordinal()];
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            // The camera sits 6.5 blocks off in +x and +z and 5 blocks up. Yaw 135 gives a look
            // vector of (-sin 135, cos 135), about (-0.71, -0.71), so it faces back toward the
            // bed. Pitch 35 tilts it down.
            sp.field_71135_a.func_147364_a(bed.func_177958_n() + 6.5, bed.func_177956_o() + 5,
                    bed.func_177952_p() + 6.5, 135, 35);
        });
    }

    /** Setzt einen gegnerischen Verteidiger mit 5 HP auf seinen Platz und dich vor ihn. */
    public static void debugLowHp() {
        onServer(sp -> {
            Slot b = debugEnemy(true);
            if (b == null) return;
            // This only ever moves game time forward, to at least 2000 ticks (100 s). It never
            // winds it back.
            gameTicks = Math.max(gameTicks, 2000);
            SimBot bot = b.bot;
            bot.func_70606_j(5);
            // auf den Verteidiger-Platz setzen
            BlockPos home = homeSpot(b.team, true);
            BlockPos draussen = local(b.team, -3, y0 + 1, 1);
            bot.func_70634_a(home.func_177958_n() + 0.5, home.func_177956_o(), home.func_177952_p() + 0.5);
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            // Pitch 5 is almost level, so the defender stays in view.
            sp.field_71135_a.func_147364_a(draussen.func_177958_n() + 0.5, draussen.func_177956_o(),
                    draussen.func_177952_p() + 0.5, yawToward(draussen, home), 5);
        });
    }

    public static String debugPlayerY() {
        EntityPlayerMP p = player();
        return p == null ? "-"
                : String.format(Locale.ROOT, "Spieler Y %.1f, Tode %d",
                p.field_70163_u - y0, stats.deaths);
    }

    /** Gemeldeter Ping, Zustand des Lag-Handlers und Map-Daten. */
    public static String debugPingInfo() {
        Minecraft mc = Minecraft.func_71410_x();
        // There is no connection outside a world, so the ping then reads -1.
        NetworkPlayerInfo info = mc.func_147114_u() == null ? null
                : mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        return "ping=" + (info == null ? -1 : info.func_178853_c())
                + " ms, handler=" + SimLag.installed(mc)
                + ", map=" + mapName() + ", radius=" + radius + ", bloecke=" + MAP.size()
                + ", gens=" + GENS.size();
    }

    public static void debugHome() {
        onServer(sp -> {
            BlockPos home = local(st.team, -7, y0 + 2, 0);
            sp.field_71135_a.func_147364_a(home.func_177958_n() + 0.5, home.func_177956_o(),
                    home.func_177952_p() + 0.5, yawToCenter(st.team), 20);
        });
    }

    public static void debugBreak() {
        onServer(sp -> {
            WorldServer w = (WorldServer) sp.field_70170_p;
            // Boden, eigenes und gegnerisches Bett abbauen und protokollieren, was noch steht
            BlockPos floor = local(st.team, 0, y0, 0);
            // The enemy is the team after the player's own in ACTIVE, wrapping to the first. If
            // st.team is missing, indexOf gives -1 and this picks index 0. An empty ACTIVE throws
            // here on the modulo by zero.
            Team enemy = ACTIVE.get((ACTIVE.indexOf(st.team) + 1) % ACTIVE.size());
            // The blocks are broken the way the player would break them, before the states below
            // are read. Reading first would report the old blocks.
            sp.field_71134_c.func_180237_b(floor);
            sp.field_71134_c.func_180237_b(BEDS[st.team.ordinal()]);
            sp.field_71134_c.func_180237_b(BEDS[enemy.ordinal()]);
            boolean eigenesBettLebt = w.func_180495_p(BEDS[st.team.ordinal()]).func_177230_c() == Blocks.field_150324_C;
            boolean fremdesBettLebt = w.func_180495_p(BEDS[enemy.ordinal()]).func_177230_c() == Blocks.field_150324_C;
            BwLog.LOG.info("[SimTest] Abbauen: Map-Block " + (w.func_175623_d(floor) ? "WEG" : "steht")
                    + ", eigenes Bett " + (eigenesBettLebt ? "steht" : "WEG")
                    + ", " + enemy.name + "-Bett " + (fremdesBettLebt ? "STEHT NOCH" : "zerst\u00f6rt")
                    + " (Betten zerst\u00f6rt: " + st.beds + ")");
        });
    }

    public static String debugBots() {
        StringBuilder sb = new StringBuilder("Spielzeit " + (gameTicks / 20) + " s");
        EntityPlayerMP p = player();
        for (Slot s : SLOTS) {
            SimBot b = s.bot;
            sb.append(" | ").append(s.team.name).append(s.team == st.team ? " Mitspieler" : "")
                    .append(s.role == 1 ? " Rusher" : " Verteidiger")
                    .append(s.out ? " RAUS"
                            : b == null ? " tot"
                            : String.format(Locale.ROOT, " %.0f m, Y %.0f, HP %.0f",
                            p == null ? -1 : b.func_70032_d(p),
                            b.field_70163_u - y0, b.func_110143_aJ()))
                    .append(BED_ALIVE[s.team.ordinal()] ? " Bett\u2714" : " Bett\u2718")
                    .append(b == null ? "" : " [" + b.dbg + "]");
        }
        // Traps are printed with the collection's own toString.
        sb.append(" | Helfer ").append(HELPERS.size()).append(", Fallen ").append(st.traps);
        // was der Client von den Fake-Spielern sieht
        Minecraft mc = Minecraft.func_71410_x();
        // The client view is skipped when no client world or player exists.
        if (mc.field_71441_e != null && mc.field_71439_g != null) {
            sb.append(" | Client:");
            for (Entity e : mc.field_71441_e.field_72996_f) {
                if (e instanceof EntityOtherPlayerMP
                        && FakePlayers.isFake(e.func_110124_au())) {
                    sb.append(String.format(Locale.ROOT, " %s %.0f m unsichtbar=%b",
                            e.getClass().getSimpleName(), e.func_70032_d(mc.field_71439_g),
                            e.func_82150_aj()));
                }
            }
        }
        sb.append(" | Dein Bett ").append(BED_ALIVE[st.team.ordinal()] ? "\u2714" : "\u2718")
                .append(", Tode ")
                .append(stats.deaths).append(", Treffer ")
                .append(stats.hitsTaken);
        return sb.toString();
    }

    /** Zuschauer-Modus hoch ueber einem gegnerischen Rusher. */
    public static void debugSpectateRusher() {
        onServer(sp -> {
            for (Slot s : SLOTS) {
                if (s.bot == null || s.team == st.team || s.role != 1) continue;
                sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
                sp.field_71135_a.func_147364_a(s.bot.field_70165_t, s.bot.field_70163_u + 12,
                        s.bot.field_70161_v, 0, 60);
                return;
            }
        });
    }

    /** Stellt dich vier Bloecke vor einen gegnerischen Bot, auf gleicher Hoehe
     *  und mit Blick auf ihn. */
    public static void debugBotInFront() {
        onServer(sp -> {
            // Walking backwards picks the last enemy bot in SLOTS.
            for (int i = SLOTS.size() - 1; i >= 0; i--) {
                SimBot b = SLOTS.get(i).bot;
                if (b == null || b.team == st.team) continue;
                float yaw = b.field_70177_z;
                double a = Math.toRadians(yaw);
                // Minecraft's look vector for yaw is (-sin yaw, cos yaw), so this spot lies 4
                // blocks ahead of the bot. Adding 180 turns the player back toward it. For yaw 0
                // the bot faces +z, the player lands at z + 4 and looks toward -z.
                double x = b.field_70165_t - Math.sin(a) * 4.0;
                double z = b.field_70161_v + Math.cos(a) * 4.0;
                sp.field_71135_a.func_147364_a(x, b.field_70163_u, z, yaw + 180, 5);
                return;
            }
        });
    }

    /** Wie weit die Verteidigungen gebaut sind, je Team gesamt und innen. */
    public static String debugDefense() {
        StringBuilder sb = new StringBuilder("Spielzeit " + (gameTicks / 20) + " s:");
        // With no server, every team is skipped and only the time is returned.
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        for (Team t : ACTIVE) {
            List<BlockPos> d = DEF.get(t.ordinal());
            if (d.isEmpty() || w == null) continue;
            int all = 0, built = 0, in = 0, inBuilt = 0;
            for (BlockPos q : d) {
                boolean b = !w.func_175623_d(q);
                Integer l = DEF_LAYER.get(q);
                all++;
                built += b ? 1 : 0;
                // Blocks without a layer entry count toward the total but never toward the inner
                // layer.
                if (l != null && l == 1) {
                    in++;
                    inBuilt += b ? 1 : 0;
                }
            }
            sb.append(' ').append(t.name).append(' ').append(built).append('/').append(all)
                    .append(" (innen ").append(inBuilt).append('/').append(in).append(')');
        }
        return sb.toString();
    }

    /** Zeigt dir einen gegnerischen Bot beim Brueckenbauen von der Seite und
     *  meldet seinen Zustand (null, wenn keiner baut). */
    public static void debugWatchBridger(Consumer<String> warte) {
        // The field is cleared before the server task runs, so an earlier result is not read
        // again.
        debugBridger = "";
        onServer(sp -> {
            SimBot b = null;
            String info = null;
            for (Slot s : SLOTS) {
                String i = s.bot != null && !s.bot.field_70128_L ? s.bot.bridgeInfo() : null;
                // Only bots of other teams that are alive and report bridge info qualify. The
                // first one in SLOTS wins.
                if (i != null && s.bot.team != st.team) { b = s.bot; info = i; break; }
            }
            // The callback gets null when no enemy is bridging.
            if (b == null) { warte.accept(null); return; }
            // von der Seite (90 Grad zur Kopfrichtung)
            float yaw = b.field_70759_as + 90f;
            double a = Math.toRadians(yaw);
            double x = b.field_70165_t - Math.sin(a) * 4.5;
            double z = b.field_70161_v + Math.cos(a) * 4.5;
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            // The camera sits 0.6 above the bot's feet with a slight downward pitch of 12.
            sp.field_71135_a.func_147364_a(x, b.field_70163_u + 0.6, z, yaw + 180, 12);
            warte.accept(b.func_70005_c_() + " " + info);
        });
    }

    /** Zeigt den Rundenbericht mit Beispielwerten. */
    public static void debugReport() {
        SimReport.Stats s = new SimReport.Stats();
        s.result = 2; s.endAt = 412L;
        s.kills = 2; s.finals = 1; s.deaths = 3;
        s.voidDeaths = 2; s.armorAt = 150L;
        s.hitsDealt = 14; s.hitsTaken = 26;
        s.bedDefense = 0; s.res[0] = 90;
        s.difficulty = "Mittel";
        Minecraft.func_71410_x().func_147108_a(new SimReport.Screen(s));
    }

    /** Bot-Stufe und Zeitablauf direkt setzen. */
    public static void debugSetup(String bots, String zeit) {
        DIFF.set(bots);
        SPEED.set(zeit);
    }

    /** Startet die Aufgabe mit dieser Id sofort. */
    public static void debugChallenge(String id) {
        // Every definition with a matching id is started. An unknown id starts nothing.
        for (SimChallenge.Def d : SimChallenge.ALL) if (d.id.equals(id)) SimChallenge.start(d);
    }

    /** Beendet die Runde mit Ergebnis 1. */
    public static void debugWin() {
        onServer(sp -> endRound(1));
    }

    public static void debugCareer() {
        Minecraft.func_71410_x().func_147108_a(new CareerScreen(null));
    }

    public static String debugAuto() {
        return "stufe=" + levelName(roundLevel) + " skill=" + roundSkill
                + " auto=" + roundAuto + " wertung=" + (int) Career.rating()
                + " heute=" + SimChallenge.today().id + " geschafft=" + Career.challengeDoneToday()
                + " chal=" + (challenge == null ? "-" : challenge.id);
    }

    /** Teams, Modus und Map-Stil direkt setzen. */
    public static void debugMode(String teams, String modus, String stil) {
        TEAMS.set(teams);
        MODE.set(modus);
        STYLE.set(stil);
    }

    /** Legt zwei Fallen, setzt einen Gegner auf deine Insel, stellt einen Golem
     *  als Helfer auf und baut einen Turm. */
    public static void debugTrapsAndHelpers() {
        onServer(sp -> {
            st.traps.add(0); st.traps.add(3);
            for (Slot s : SLOTS) {
                if (s.bot != null && s.team != st.team) {
                    BlockPos h = islandCenter(st.team);
                    s.bot.func_70634_a(h.func_177958_n() + 0.5, h.func_177956_o(), h.func_177952_p() + 3.5);
                    break;
                }
            }
            EntityIronGolem g = new EntityIronGolem(sp.field_70170_p);
            g.func_70012_b(sp.field_70165_t + 2.0, sp.field_70163_u, sp.field_70161_v, 0, 0);
            helper(g, 1200);

            // einen Turm in deiner Basis aufstellen
            popupTower((WorldServer) sp.field_70170_p, local(st.team, 4, y0 + 1, -4), EnumFacing.NORTH);
        });
    }

    public static void debugVoid() {
        // This moves the player 34 below y0, far under the map floor, which debugLeftover scans
        // only down to y0 - belowNow.
        onServer(sp -> sp.field_71135_a.func_147364_a(sp.field_70165_t, y0 - 34,
                sp.field_70161_v, sp.field_70177_z, 0));
    }

    // ---------- Dein Spieler: Ruestung, Sachen, Spielmodus ----------
    public static String debugInfo() {
        Minecraft mc = Minecraft.func_71410_x();
        StringBuilder sb = new StringBuilder();
        sb.append("R\u00fcstung ").append(st.armor)
                .append(" Spitzhacke ").append(st.pick)
                .append(" Axt ").append(st.axe)
                .append(" Sch\u00e4rfe ").append(st.sharp)
                .append(" Schutz ").append(st.prot)
                .append(" Schmiede ").append(st.forge)
                .append(" Tode ").append(st.deaths)
                .append(" | Inventar:");
        if (mc.field_71439_g != null) {
            for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) if (s != null)
                sb.append(' ').append(s.field_77994_a).append('x').append(s.func_82833_r());
            for (ItemStack s : mc.field_71439_g.field_71071_by.field_70460_b) if (s != null)
                sb.append(" [").append(s.func_82833_r()).append(']');
            sb.append(" | Modus ").append(mc.field_71442_b.func_178889_l());
        }
        return sb.toString();
    }

    /** Was im Bereich der Map an Bloecken, Sim-Entities und Scoreboard noch uebrig ist. */
    public static String debugLeftover() {
        Minecraft mc = Minecraft.func_71410_x();
        MinecraftServer srv = server();
        if (srv == null) return "kein Server";
        WorldServer w = srv.func_71218_a(0);
        int blocks = 0;
        // One mutable position is reused, so the large scan below does not allocate a BlockPos per
        // block.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // The box is (2 * radius + 1)^2 columns by (belowNow + 31) layers. With radius 66 and
        // belowNow 6 that is 133 * 133 * 37 = 654,493 block reads.
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++)
                for (int y = y0 - belowNow; y <= y0 + 30; y++) {
                    q.func_181079_c(x, y, z);
                    if (w.func_180495_p(q).func_177230_c() != Blocks.field_150350_a) blocks++;
                }
        int ents = 0;
        // Iterating over a copy keeps the count independent of changes to the live entity list.
        // Dead entities tagged "bwsim" are not counted.
        for (Entity e : new ArrayList<>(w.field_72996_f))
            if (e.getEntityData().func_74767_n("bwsim") && !e.field_70128_L) ents++;
        return blocks + " Bl\u00f6cke, " + ents + " Sim-Entities, Scoreboard "
                + (w.func_96441_U().func_96518_b("bwsim") != null ? "noch da" : "weg")
                + (mc.field_71439_g != null ? ", Spieler Y " + (int) mc.field_71439_g.field_70163_u : "");
    }

    // ---------- Anzeige ----------
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    private static List<String> hudLines() {
        // The HUD shows nothing at all while no round is running.
        if (!running) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        out.add("§lBedwars-Simulator §8· " + st.team.color + st.team.name);
        out.add("§8" + TrainingDrills.keyLabel(TrainingDrills.STOP_KEY)
                + tr(" Beenden · Villager = Shop · Bots: ", " stop · villager = shop · bots: ")
                + Lang.t(levelName(roundLevel)) + (roundAuto ? " (auto)" : ""));
        // The map and ping line appears only with a simulated ping above 0. It is marked when the
        // lag handler is not installed.
        if (PING.value() > 0) {
            out.add("§8Map " + Lang.t(mapName())
                    + " · Ping §f" + (int) PING.value() + " ms"
                    + (SimLag.installed(Minecraft.func_71410_x()) ? ""
                    : " §c(" + tr("nicht aktiv", "not active") + ")"));
        }
        // die aktuelle Aufgabe
        if (challenge != null) {
            out.add("§6⚔ §7" + SimChallenge.text(challenge));
        }
        // The value -1 means no respawn is pending. Integer division rounds down, and +1 keeps the
        // last second visible. For example, 41 ticks left gives 41 / 20 + 1 = 3 s. Math.max stops
        // the count from going below 0.
        if (respawnAt > 0) out.add("§cRespawn " + tr("in ", "in ") + Math.max(0,
                (respawnAt - ticks) / 20 + 1) + " s");
        return out;
    }

    private interface At { BlockPos at(int f, int y, int s); }

    private interface Top { IBlockState at(int f, int y, int s); }

    interface Cols { boolean in(int f, int s); }
}
