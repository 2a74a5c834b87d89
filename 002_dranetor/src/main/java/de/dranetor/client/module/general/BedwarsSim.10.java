package de.dranetor.client.module.general;

import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityChicken;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.projectile.EntityEgg;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.entity.projectile.EntitySnowball;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Simulation module. All game state is static and shared across instances, so the event handlers
 * and the debug helpers all see the same current game.
 */
public final class BedwarsSim extends Module {

    static final ModeSetting MAPK = new ModeSetting("simMap", "Map",
            new String[] { "Kompakt", "Archipel", "Festung", "Gigant", "Ring", "Hypixel (echt)", "Zufällig" }, "Kompakt");
    /** gewählte echte Hypixel-Map (Key) */
    static final TextSetting REAL_MAP = (TextSetting) new TextSetting("simRealMap", "Hypixel-Map", "").maxLength(40).hidden();
    /** optional: Name des Spielers, dessen Spielweise der Gegner nachahmt */
    static final TextSetting IMITATE = new TextSetting("simImitate", "Gegner spielt wie", "").maxLength(20);
    static final SliderSetting PING = new SliderSetting("simPing", "Ping (ms)", 0.0, 300.0, 5.0, 0.0);

    /*──────────────────────────── Zustand ────────────────────────────*/

    /** volatile: pro Spiel neuer Zustand */
    static volatile State st = new State(Team.RED);
    private static volatile boolean running;

    /*──────────────────────────── Mapgeometrie (Block-Koordinaten) ────────────────────────────*/

    private static int cx, cz;          // Kartenzentrum
    private static int y0;              // Bodenhöhe Y
    /** Bett je Team-Index */
    private static final BlockPos[] BEDS = new BlockPos[8];

    /*──────────────────────────── Spiel-Objekte ────────────────────────────*/

    static final class Slot {
        final Team team;
        final String name;
        final int role;         // 0 = Verteidiger
        final int rushRank;
        final int member;
        SimBot bot;
        long respawnAt = -1;
        boolean out;
        Slot(Team team, String name, int role, int rushRank, int member) {
            this.team = team;
            this.name = name;
            this.role = role;
            this.rushRank = rushRank;
            this.member = member;
        }
    }

    private static final List<Slot> SLOTS = new ArrayList<>();
    private static final List<EntitySnowball> BUGS = new ArrayList<>();
    static volatile SimReport.Stats stats = new SimReport.Stats();
    private static final List<EntityEgg> EGGS = new ArrayList<>();

    private static int isF = 6;

    private static final List<List<BlockPos>> DEF = new ArrayList<>();   // Verteidigung je Team
    /**
     * Each entry's layout is fixed by the casts below: [0] is the EntityVillager, [1] its
     * BlockPos, [2] a Float yaw, and [4] an Integer shop kind. Changing that layout breaks
     * debugGoToShop and debugShops at run time.
     */
    private static final List<Object[]> SHOPS;                           // {Händler, Standort, yaw, …, Shop-Typ}

    private static boolean fireballBoom; // markiert die laufende Explosion als Fireball
    static int reachMisses;

    @SubscribeEvent public void onJoin(EntityJoinWorldEvent e) {
        // On the client side the only job is to start loading RivalPatterns once, when the local
        // player joins. Everything after this runs only in the server world.
        if (e.world.field_72995_K) {
            // Rival-Patterns einmalig im Hintergrund laden, sobald der eigene Spieler die Welt betritt
            if (e.entity == Minecraft.func_71410_x().field_71439_g && !RivalPatterns.loaded())
                RivalPatterns.loadAsync();
            return;
        }
        if (!running) {
            // Outside a running game, entities tagged "bwsim" are refused on join. This keeps
            // leftovers saved from an earlier game from loading back in.
            if (e.entity.getEntityData().func_74767_n("bwsim")) e.setCanceled(true); // tote Reste nicht nachladen
            return;
        }

        // Only projectiles whose thrower passes ours() are tracked. Every other snowball or egg
        // joins the world untouched.
        if (e.entity instanceof EntitySnowball && ours(((EntitySnowball)e.entity).func_85052_h()))
            BUGS.add((EntitySnowball)e.entity);
        else if (e.entity instanceof EntityEgg && ours(((EntityEgg)e.entity).func_85052_h()))
            EGGS.add((EntityEgg)e.entity);
        else if (e.entity instanceof EntityChicken && Math.abs(e.entity.field_70163_u - y0) < 40)
            // keine Hühner in der Nähe der Map
            e.setCanceled(true);
    }

    /** Sim-Mobs greifen weder Menschen noch Bots des Spielerteams noch andere Sim-Mobs an. */
    @SubscribeEvent public void onTarget(LivingSetAttackTargetEvent e) {
        // This acts only on the server, only during a game, and only on mobs tagged "bwsimUntil".
        // Other mobs keep their targets.
        if (running && e.target != null && !e.entityLiving.field_70170_p.field_72995_K
                && e.entityLiving.getEntityData().func_74764_b("bwsimUntil")) {
            // Clearing the target with null cancels the attack for humans, for bots of the
            // player's team, and for other tagged mobs.
            if (SimBot.human(e.target) || e.target instanceof SimBot && ((SimBot) e.target).team == st.team
                    || e.target.getEntityData().func_74764_b("bwsimUntil"))
                ((EntityLiving) e.entityLiving).func_70624_b(null);
        }
    }

    /** Feuerball der Bots; seine Explosion ist als Fireball markiert. */
    static final class SimFireball extends EntityLargeFireball {
        SimFireball(World w, EntityLivingBase shooter, Vec3 look) {
            super(w);
            this.field_70235_a = shooter;
            // The hitbox is 1×1 blocks.
            this.func_70105_a(1.0f, 1.0f);
            // 1,2 Blöcke vor dem Schützen auf Augenhöhe spawnen
            this.func_70012_b(shooter.field_70165_t + look.field_72450_a * 1.2,
                    shooter.field_70163_u + shooter.func_70047_e() - 0.4 + look.field_72448_b * 1.2,
                    shooter.field_70161_v + look.field_72449_c * 1.2, shooter.field_70177_z, shooter.field_70125_A);
            // Motion starts at zero, so only the acceleration set below moves the fireball,
            // straight along the look vector.
            this.field_70179_y = 0;
            this.field_70181_x = 0;
            this.field_70159_w = 0;
            // Beschleunigung entlang der Blickrichtung
            this.field_70232_b = look.field_72450_a * 0.1;
            this.field_70233_c = look.field_72448_b * 0.1;
            this.field_70230_d = look.field_72449_c * 0.1;
        }
        /**
         * On the client this returns at once. Damage and the explosion happen only on the server.
         */
        @Override protected void func_70227_a(MovingObjectPosition mop) {
            if (this.field_70170_p.field_72995_K) return;
            // A direct hit deals 3 damage to the entity that was struck. The shooter is never
            // damaged by its own fireball.
            if (mop.field_72308_g != null && mop.field_72308_g != this.field_70235_a)
                mop.field_72308_g.func_70097_a(DamageSource.func_76362_a(this, this.field_70235_a), 3f);
            // The flag is set only around the explosion call. The finally block clears it even if
            // the explosion throws, so it never stays set into later explosions.
            fireballBoom = true;        // Explosion als Fireball markieren
            try { this.field_70170_p.func_72885_a(this, this.field_70165_t, this.field_70163_u, this.field_70161_v, 2.0f, false, true); }
            finally { fireballBoom = false; }
            this.func_70106_y();
        }
    }

    /*──────────────────────────── Entwickler-Befehle ────────────────────────────*/

    /** Führt die Aufgabe im Server-Thread mit dem eigenen Spieler aus, falls es ihn dort gibt. */
    private static void onServer(Consumer<EntityPlayerMP> task) {
        MinecraftServer srv = server();
        UUID id = me();
        if (srv == null || id == null) return;
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) task.accept(sp);
        });
    }

    /** Shop-Test: öffnen, optional kaufen, in eine Kategorie, offen lassen.
     *  rich=true → vorher Ressourcen ins Inventar (für Kauf-Tests). */
    public static void debugShop(boolean upgrades, int cat, boolean rich, String... buy) {
        onServer(sp -> {
            if (rich) {
                // This gives one stack per RES_ITEM index 0–3, so RES_ITEM needs at least 4
                // entries.
                int[] n = { 64, 32, 12, 16 };
                for (int r = 0; r < 4; r++) sp.field_71071_by.func_70441_a(new ItemStack(SimShop.RES_ITEM[r], n[r]));
            }
            SimShop.open(sp, upgrades);
            if (sp.field_71070_bA instanceof SimShop.ShopContainer) {
                SimShop.ShopContainer c = (SimShop.ShopContainer)sp.field_71070_bA;
                for (String b : buy) {
                    // "up<n>" clicks slot n directly, for example "up12" clicks slot 12. Any other
                    // text is looked up as an offer. A non-numeric suffix after "up" throws
                    // NumberFormatException inside the server task.
                    if (b.startsWith("up")) c.func_75144_a(Integer.parseInt(b.substring(2)), 0, 0, sp);
                    else SimShop.buy(sp, SimShop.offer(b));
                }
                // The category is set after all purchases, then refreshed and synced to the
                // client, so the window stays open on that category.
                c.cat = cat;
                c.refresh();
                c.func_75142_b();
            }
        });
    }

    /** Offenes Fenster des Spielers schließen. */
    public static void debugClose() {
        onServer(EntityPlayerMP::func_71053_j);
    }

    /** Spieler relativ zur Kartenmitte teleportieren. */
    public static void debugTp(final double dx, final double dy, final double dz,
                               final float yaw, final float pitch) {
        // The offsets are relative to the middle of the centre block, one above the floor.
        onServer(sp -> sp.field_71135_a.func_147364_a(
                cx + 0.5 + dx, y0 + 1 + dy, cz + 0.5 + dz, yaw, pitch));
    }

    /** Duell-Setup: Godmode an/aus; bei an Survival, Spieler an die eigene Basis und einen
     *  gegnerischen Bot geheilt vor ihn setzen. */
    public static void debugDuel(boolean on) {
        onServer(sp -> {
            sp.field_71075_bZ.field_75102_a = on;
            // Ability changes reach the client only through this sync call.
            sp.func_71016_p();
            if (!on) return;
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            BlockPos me = local(st.team, -1, y0 + 1, 0);
            BlockPos front = local(st.team, 2, y0 + 1, 2);
            // getDistanceSq > 9 means the player is teleported only when more than 3 blocks from
            // the base spot. The bot is moved only when more than 5 blocks away (> 25).
            if (sp.func_174818_b(me) > 9.0)
                sp.field_71135_a.func_147364_a(me.func_177958_n() + .5, me.func_177956_o(), me.func_177952_p() + .5,
                        yawToCenter(st.team), 0f);
            Slot s = debugEnemy(false);
            if (s != null && s.bot != null) {
                s.bot.func_70606_j(s.bot.func_110138_aP());
                if (s.bot.func_70068_e(sp) > 25.0)
                    s.bot.func_70634_a(front.func_177958_n() + .5, front.func_177956_o(), front.func_177952_p() + .5);
            }
        });
    }

    /** Ressourcen ins Inventar legen. */
    public static void debugRich() {
        onServer(sp -> {
            int[] n = { 64, 32, 12, 16 };
            for (int r = 0; r < 4; r++) sp.field_71071_by.func_70441_a(new ItemStack(SimShop.RES_ITEM[r], n[r]));
            sp.field_71069_bz.func_75142_b();
        });
    }

    /** Echte Map mit der Nummer wählen; false, solange die Maps noch nicht geladen sind oder keine passt. */
    public static boolean debugRealMap(int number) {
        // This returns false while the list is empty and starts loading only if no load is already
        // running.
        if (SimRealMaps.maps().isEmpty()) {
            if (!SimRealMaps.loading()) SimRealMaps.loadAsync();
            return false;
        }
        for (SimRealMaps.RealMap m : SimRealMaps.maps()) {
            if (m.number == number) {
                REAL_MAP.set(m.key);
                return true;
            }
        }
        return false;
    }

    /** Spieler vor den nächsten Händler der Art teleportieren, Blick auf ihn. */
    public static void debugGoToShop(int kind) {
        onServer(sp -> {
            Object[] best = null;
            double bd = 1E9;
            for (Object[] s : SHOPS) {
                BlockPos p = (BlockPos) s[1];
                double d = sp.func_174818_b(p);
                // The nearest villager of the given kind wins, compared by squared distance.
                if ((Integer) s[4] == kind && d < bd) {
                    bd = d;
                    best = s;
                }
            }
            if (best == null) return;
            BlockPos p = (BlockPos) best[1];
            float yaw = (Float) best[2];
            // A yaw's facing vector is (-sin, cos). The player stands 2.6 blocks in front of the
            // villager and turns 180° to face it. For yaw 0 the villager faces +z, the player
            // stands at z + 2.6 and looks with yaw 180 back along -z.
            double x = p.func_177958_n() + 0.5 - Math.sin(Math.toRadians(yaw)) * 2.6;
            double z = p.func_177952_p() + 0.5 + Math.cos(Math.toRadians(yaw)) * 2.6;
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(x, p.func_177956_o(), z, yaw + 180f, 15f);
        });
    }

    /** Spieler in der eigenen Basis mit Blick zum Shop aufstellen. */
    public static void debugLookAtShop() {
        onServer(sp -> {
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            BlockPos at = local(st.team, -2, y0 + 1, 1);
            BlockPos shop = local(st.team, -2, y0 + 1, -4);
            sp.field_71135_a.func_147364_a(at.func_177958_n() + .5, at.func_177956_o(), at.func_177952_p() + .5,
                    yawToward(at, shop), 10f);
        });
    }

    /** Godmode an/aus. */
    public static void debugGod(final boolean on) {
        onServer(sp -> { sp.field_71075_bZ.field_75102_a = on; sp.func_71016_p(); });
    }

    /** Glasblock hoch über der Map setzen und den Spieler daraufstellen. */
    public static void debugBoomStand() {
        onServer(sp -> {
            // The glass goes 25 blocks above the floor and 30 blocks toward +z from the centre.
            // The player stands on top facing yaw 180, which is -z, back toward the centre and
            // looking down at 30.
            BlockPos b = new BlockPos(cx, y0 + 25, cz + 30);
            sp.field_70170_p.func_175656_a(b, Blocks.field_150359_w.func_176223_P());
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(b.func_177958_n() + 0.5, b.func_177956_o() + 1,
                    b.func_177952_p() + 0.5, 180F, 30F);
        });
    }

    /** Diagnose: geworfene Feuerbälle und wie viele die lebenden Bots noch haben. */
    public static String debugFireballs() {
        int have = 0;
        // Only bots that are still alive are counted.
        for (Slot s : SLOTS) if (s.bot != null && !s.bot.field_70128_L) have += s.bot.fireballs;
        return SimBot.nFireball + " (noch " + have + " in den Taschen)";
    }

    /** Gibt dem letzten lebenden gegnerischen Bot mindestens 4 Feuerbälle und setzt den Spieler
     *  unverwundbar und fliegend 12 Blöcke vor ihn, mit Blick auf den Bot. */
    public static void debugFireballDuel() {
        onServer(sp -> {
            // Walking backwards picks the last living enemy bot in SLOTS. The loop returns after
            // the first match.
            for (int i = SLOTS.size() - 1; i >= 0; i--) {
                SimBot b = SLOTS.get(i).bot;
                if (b == null || b.field_70128_L || b.team == st.team) continue;
                b.fireballs = Math.max(b.fireballs, 4);
                sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
                sp.field_71075_bZ.field_75102_a = true;   // unverwundbar
                sp.field_71075_bZ.field_75101_c = true;   // darf fliegen
                sp.field_71075_bZ.field_75100_b = true;   // fliegt
                sp.func_71016_p();
                float yaw = b.field_70177_z;
                // The player is placed 12 blocks in front of the bot and 2 blocks higher, turned
                // by 180° to face it.
                double x = b.field_70165_t - Math.sin(Math.toRadians(yaw)) * 12;
                double z = b.field_70161_v + Math.cos(Math.toRadians(yaw)) * 12;
                sp.field_71135_a.func_147364_a(x, b.field_70163_u + 2, z, yaw + 180, 5f);
                return;
            }
        });
    }

    /** Sprungtest: jeder lebende Bot bekommt 6 Feuerbälle, 2 TNT und mindestens 48 Blöcke. */
    public static void debugGiveJump() {
        onServer(sp -> {
            for (Slot s : SLOTS) if (s.bot != null && !s.bot.field_70128_L) {
                s.bot.fireballs = 6;
                s.bot.tnt = 2;
                s.bot.blocks = Math.max(s.bot.blocks, 48);
            }
        });
    }

    /** Diagnose: Zähler für Würfe und Sprünge der Bots. */
    public static String debugJumps() {
        return "Wuerfe " + SimBot.nFireball + ", Feuerball-Spruenge " + SimBot.nFbJump
                + " (gelandet " + SimBot.nFbLand + "), TNT " + SimBot.nTnt;
    }

    /** Spieler festlegen, dessen Spielweise der Gegner nachahmt. */
    public static void debugImitate(String name) { IMITATE.set(name); }

    /** Diagnose: wie viele Feuerbälle fliegen gerade in der Client-Welt? */
    public static int debugFireballsInAir() {
        int n = 0;
        for (Entity e : Minecraft.func_71410_x().field_71441_e.field_72996_f)
            if (e instanceof EntityFireball) n++;
        return n;
    }

    /** Diagnose: Explosion am Spieler (fireball=true → kleine Fireball-Explosion knapp hinter ihm,
     *  sonst stärkere Explosion unter ihm). */
    public static void debugBoom(boolean fireball) {
        onServer(sp -> {
            // Degrees are converted to radians, and (fx, fz) is the facing vector. A fireball
            // blast goes 0.7 behind and 0.1 below the player at strength 2. Otherwise the blast
            // goes 0.6 straight below at strength 4.
            float yaw = sp.field_70177_z * (float)Math.PI / 180f;
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double x = sp.field_70165_t - (fireball ? fx * 0.7 : 0);  // nahe hinter dem Spieler
            double z = sp.field_70161_v - (fireball ? fz * 0.7 : 0);  // ... aber außerhalb der Hitbox
            double y = sp.field_70163_u - (fireball ? 0.1 : 0.6);
            fireballBoom = fireball;
            try { sp.field_70170_p.func_72885_a(null, x, y, z, fireball ? 2f : 4f, false, true); }
            finally { fireballBoom = false; }
        });
    }

    /** Diagnose-Dump der Händler im aktuellen Spiel (geplant / lebend / in der Welt / Client-seitig) */
    public static String debugShops() {
        StringBuilder sb = new StringBuilder("Haendler geplant " + SHOPS.size());
        // Only dimension 0 is checked. Without a server, "in der Welt" stays 0.
        WorldServer w = server() == null ? null : server().func_71218_a(0);
        int alive = 0, inWorld = 0;
        for (Object[] o : SHOPS) {
            EntityVillager v = (EntityVillager)o[0];
            alive += v.field_70128_L ? 0 : 1;
            inWorld += (w != null && w.field_72996_f.contains(v)) ? 1 : 0;
        }
        int client = 0;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null)
            for (Object e : mc.field_71441_e.field_72996_f) client += (e instanceof EntityVillager) ? 1 : 0;
        return sb.append(", lebend ").append(alive).append(", in der Welt ").append(inWorld).append(", im Client ").append(client).toString();
    }

    /** Combat-Statistik: Treffer und Fehlschläge wegen Reichweite */
    public static String debugHitStats() {
        return "Treffer " + stats.hitsDealt + ", daneben (Reichweite) " + reachMisses
                + ", Ping-Einstellung " + (int)PING.value() + " ms";
    }

    /**
     * Only hitsDealt and reachMisses are reset. All other stats keep their values.
     */
    public static void debugResetHits() { stats.hitsDealt = 0; reachMisses = 0; }

    /** Stößt das Laden der echten Maps an; true, sobald nichts mehr lädt. */
    public static boolean debugRealReady() {
        SimRealMaps.ensureLoaded();
        return !SimRealMaps.loading();
    }

    /** Testhilfe: n-te echte Map mit der Teamzahl wählen und in die Einstellung übernehmen. */
    public static String debugPickReal(int teams, int n) {
        for (SimRealMaps.RealMap m : SimRealMaps.maps()) {
            // n counts only maps with a matching team count and is zero-based. For teams = 4 and n
            // = 1, this picks the second 4-team map in list order.
            if (m.teams == teams && n-- == 0) {
                REAL_MAP.set(m.key);
                return m.describe() + " (" + m.key + ")";
            }
        }
        return "keine Map mit " + teams + " Teams (" + SimRealMaps.summary() + ")";
    }

    /** Testhilfe: Map + Ping in einem Rutsch setzen */
    public static void debugMap(String map, int ping) { MAPK.set(map); PING.setClamped(ping); }

    /** Testhilfe: Spieler als Zuschauer über die Kartenmitte setzen */
    public static void debugView(double dy, double dz, float pitch) {
        onServer(sp -> {
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            sp.field_71135_a.func_147364_a(cx + 0.5, y0 + 1 + dy, cz + 0.5 + dz, 0f, pitch);
        });
    }

    /** Testhilfe: zurück in den Survival-Modus */
    public static void debugSurvival() {
        onServer(sp -> sp.func_71033_a(WorldSettings.GameType.SURVIVAL));
    }

    /** Testhilfe: Seitenleiste, wie der Client sie sieht: Titel + alle Zeilen (Name=Punkte). */
    public static String debugBoardClient() {
        Minecraft mc = Minecraft.func_71410_x();
        World w = mc.field_71441_e;
        Scoreboard sb = w.func_96441_U();
        // Display slot 1 is the sidebar.
        ScoreObjective o = sb.func_96539_a(1);
        if (o == null)
            return "keine Seitenleiste (Objectives: " + sb.func_96514_c().size() + ")";
        StringBuilder s = new StringBuilder(o.func_96679_b() + ":");
        for (Score sc : sb.func_96534_i(o))
            s.append(" [").append(sc.func_96653_e()).append('=').append(sc.func_96652_c()).append(']');
        return s.toString();
    }

    /** Testhilfe: Zählerstände der Bots lesen */
    public static String debugBotCounts() {
        return "Bruecke " + SimBot.nBridge + ", Hochbau " + SimBot.nTower + ", Goldaepfel " + SimBot.nGapple
                + ", Krits " + SimBot.nCrit + ", Chat " + SimBot.nChat
                + ", Clutch " + SimBot.nClutch + ", Bruecke-weg " + SimBot.nCut + ", geflickt " + SimBot.nRepair
                + ", eingebaut " + SimBot.nCover + ", Wand " + SimBot.nWall + " | " + SimBot.speedReport()
                + " | Kaeufe " + SimBot.nBuy + ", aufgesammelt " + SimBot.nPickup + ", davon rueckwaerts " + SimBot.nBackBridge
                + ", Bridge-Stuerze " + SimBot.nBridgeFall + ", Szenen-Ticks " + SimBot.nScene
                + ", Sprint-Spruenge " + SimBot.nRunJump + ", Umwege " + SimBot.nDetour
                + ", Chunks " + SimChunks.held() + " | " + SimHumans.summary();
    }

    /** Erster lebender gegnerischer Slot mit passender Rolle (Verteidiger oder nicht), sonst irgendein lebender Gegner */
    private static Slot debugEnemy(boolean defender) {
        Slot any = null;
        for (Slot s : SLOTS)
            if (s.team != st.team && s.bot != null && !s.bot.field_70128_L) {
                // A role of 0 counts as a defender. When no slot matches the requested role, the
                // first living enemy found is returned. This returns null when there is no living
                // enemy.
                if ((s.role == 0) == defender) return s;
                any = any == null ? s : any;
            }
        return any;
    }

    /** Randtest: einen gegnerischen Bot an den Inselrand setzen und mit Schwung nach außen stoßen. */
    public static void debugKnockOff() {
        onServer(sp -> {
            Slot s = debugEnemy(false);
            if (s == null) return;
            Team t = s.team;
            int side = sideAt(-1);
            BlockPos p = local(t, -1, y0 + 1, side);
            BlockPos out = local(t, -1, y0 + 1, side + 5);
            // The outward direction is normalised. For example, a local offset of 5 becomes a unit
            // vector, giving a horizontal push of 0.42 plus 0.36 upward.
            double dx = out.func_177958_n() - p.func_177958_n(), dz = out.func_177952_p() - p.func_177952_p();
            double l = Math.sqrt(dx * dx + dz * dz);
            SimBot b = s.bot;
            b.func_70634_a(p.func_177958_n() + .5, p.func_177956_o(), p.func_177952_p() + .5);
            b.field_70159_w = dx / l * 0.42;   // horizontaler Stoß nach außen
            b.field_70179_y = dz / l * 0.42;
            b.field_70181_x = 0.36;
            // velocityChanged sends the new motion to clients. onGround = false lets the push act
            // as if airborne.
            b.field_70133_I = true;
            b.field_70122_E = false;
        });
    }

    /** Brückenangriff-Test: Brücke in der eigenen Wollfarbe vor die Insel eines gegnerischen
     *  Verteidigers legen und den Spieler darauf setzen. */
    public static void debugBridgeAttack() {
        onServer(sp -> {
            Slot s = debugEnemy(true);
            if (s == null) return;
            Team t = s.team;
            // Brücke aus Wolle vor der gegnerischen Insel
            IBlockState wool = Blocks.field_150325_L.func_176203_a(st.team.dye.func_176765_a());
            // This lays 16 wool blocks at floor height y0, at local offsets isF+1 through isF+16
            // on the centre line. Flag 3 triggers block updates and sends the changes to clients.
            for (int f = isF + 1; f <= isF + 16; f++)
                ((WorldServer)sp.field_70170_p).func_180501_a(local(t, f, y0, 0), wool, 3);
            // Spieler auf die Brücke, Blick zur gegnerischen Insel
            BlockPos at = local(t, isF + 10, y0 + 1, 0);
            sp.func_71033_a(WorldSettings.GameType.SURVIVAL);
            sp.field_71135_a.func_147364_a(at.func_177958_n() + .5, at.func_177956_o(), at.func_177952_p() + .5,
                    yawToCenter(t) + 180, 20f);
        });
    }

    /** Verteidigungstest: bis zu 3 Verteidigungsblöcke auf Betthöhe abbauen und den Spieler als Zuschauer über das Bett setzen */
    public static void debugBreakDefense() {
        onServer(sp -> {
            Slot s = debugEnemy(true);
            if (s == null) return;
            List<BlockPos> d = DEF.get(s.team.ordinal());
            int n = 0;
            // At most 3 blocks are removed, and only non-air defence blocks one above the floor
            // (y0 + 1). Blocks on other layers are left standing.
            for (BlockPos q : d) if (n < 3 && !sp.field_70170_p.func_175623_d(q) && q.func_177956_o() == y0 + 1) { sp.field_70170_p.func_175698_g(q); n++; }
            BlockPos bed = BEDS[s.team.ordinal()];
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            // The player is placed 7 above the bed and 5.5 blocks toward -z. Yaw 0 faces +z and
            // pitch 50 looks steeply down, so the bed is in view.
            sp.field_71135_a.func_147364_a(bed.func_177958_n() + .5, bed.func_177956_o() + 7, bed.func_177952_p() - 5.5, 0f, 50f);
        });
    }

}
