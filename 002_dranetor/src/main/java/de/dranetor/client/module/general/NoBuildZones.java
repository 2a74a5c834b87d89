package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Tracks zones where placing blocks is refused: generator and spawn zones, plus zones learned from
 * refusal messages.
 */
public final class NoBuildZones extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting SHOW = new ModeSetting("show", "Zonen zeigen",
            new String[]{"Mit Blöcken in der Hand", "Immer", "Nie"}, "Mit Blöcken in der Hand");
    static final ModeSetting STYLE = new ModeSetting("style", "Darstellung",
            new String[]{"Kasten", "Nur Boden"}, "Kasten");
    static final SliderSetting RANGE = new SliderSetting("range", "Zeigen bis", 6, 40, 2, 16);
    static final BoolSetting TARGET = new BoolSetting("target", "Warnung am Fadenkreuz", true);
    static final SliderSetting GEN_RADIUS = new SliderSetting("genRadius", "Generator-Radius", 1, 6, 1, 3);
    static final SliderSetting SPAWN_RADIUS = new SliderSetting("spawnRadius", "Spawn-Radius", 1, 10, 1, 4);
    static final BoolSetting LEARN = new BoolSetting("learn", "Aus Ablehnungen lernen", true);
    private static final int RED = 0xFFEF4444;
    private static NoBuildZones instance;

    /** Eine Zone als halbe Kantenlängen um einen Mittelpunkt/Ausgangsblock. */
    private static final class Zone {
        final int x, y, z;
        /**
         * Not final because a refusal in onChat can widen an existing zone.
         */
        int rx, ry, rz;
        final int kind; // 0 Generator, 1 Spawn, 2 gelernt

        Zone(int x, int y, int z, int rx, int ry, int rz, int kind) {
            this.x = x; this.y = y; this.z = z;
            this.rx = rx; this.ry = ry; this.rz = rz;
            this.kind = kind;
        }

        boolean contains(BlockPos p) {
            return Math.abs(p.func_177958_n() - x) <= rx
                    && Math.abs(p.func_177956_o() - y) <= ry
                    && Math.abs(p.func_177952_p() - z) <= rz;
        }

        /** Quadratischer Abstand von einem Punkt zur Zone (0 = darin). */
        double distSq(double px, double py, double pz) {
            // Gap from the point to the box faces. With x=10 and rx=3 the box runs from 7 to 14. A
            // point at 16 gives |16-10.5|-3.5 = 2.
            double dx = Math.max(0, Math.abs(px - (x + 0.5)) - rx - 0.5);
            double dy = Math.max(0, Math.abs(py - (y + 0.5)) - ry - 0.5);
            double dz = Math.max(0, Math.abs(pz - (z + 0.5)) - rz - 0.5);
            return dx * dx + dy * dy + dz * dz;
        }
    }

    private final List<Zone> zones = new ArrayList<Zone>();
    private World world;
    private boolean wasInGame;
    private long deathAt;
    /**
     * Countdown in ticks until the spawn zone is marked. -1 means idle.
     */
    private int spawnIn = -1;
    private double lastX, lastY, lastZ;
    private BlockPos attempt;
    private long attemptAt;

    public NoBuildZones() {
        super("nobuild", "Bauverbots-Zonen", "Zeigt, wo du keine Blöcke setzen kannst", Category.WELT);
    }

    @Override public String icon() { return "x"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new SectionSetting("secShow", "Anzeige"));
        add(SHOW.desc("Wann die roten Zonen sichtbar sind"));
        add(STYLE.desc("Kasten: ganze Zone", "Nur Boden: nur der Umriss am Boden"));
        add(RANGE.suffix(" Blöcke").desc("Zonen nur in dieser Entfernung zeigen"));
        add(TARGET.desc("Warnt, wenn du auf eine gesperrte Stelle zielst"));
        add(new SectionSetting("secZones", "Zonen"));
        add(GEN_RADIUS.suffix(" Blöcke").desc("Hypixel sperrt 3 Blöcke um jeden Generator"));
        add(SPAWN_RADIUS.suffix(" Blöcke").desc("Ungefähre Größe der Sperrzone um deinen Spawn"));
        add(LEARN.desc("Von Hypixel abgelehnte Blöcke vergrößern die Zone"));
        SafeEvents.register(this);
        instance = this;
    }

    /** Liegt die Stelle in einer erkannten Bauverbots-Zone? */
    public static boolean blocked(BlockPos p) {
        NoBuildZones z = instance;
        if (z == null || !ON.on() || p == null
                || !Bedwars.inGame(Minecraft.func_71410_x())) return false;
        int limit = BuildLimit.limitY();
        // Anything at or above the build limit counts as blocked. A limit of 0 or less is ignored.
        if (limit > 0 && p.func_177956_o() >= limit) return true;
        for (Zone zone : z.zones) if (zone.contains(p)) return true;
        return false;
    }

    /** Der Block, den ein Platzieren gerade treffen würde (anvisierte Fläche + 1). */
    public static BlockPos placeTarget() {
        Minecraft mc = Minecraft.func_71410_x();
        MovingObjectPosition m = mc.field_71476_x;
        if (m != null && m.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK && m.field_178784_b != null) {
            return m.func_178782_a().func_177972_a(m.field_178784_b);
        }
        return null;
    }

    private static boolean holdingBlocks() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g != null
                && mc.field_71439_g.func_70694_bm() != null
                && mc.field_71439_g.func_70694_bm().func_77973_b() instanceof ItemBlock;
    }

    private void addZone(int x, int y, int z, int r, int kind) {
        // A zone of the same kind within 1 block in x/z and 2 in y counts as already known. This
        // stops repeated drops from stacking zones. Its radius is not updated from the current
        // setting.
        for (Zone o : zones) if (o.kind == kind && Math.abs(o.x - x) <= 1
                && Math.abs(o.y - y) <= 2 && Math.abs(o.z - z) <= 1) return; // schon erfasst
        zones.add(new Zone(x, y, z, r, r, r, kind));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null) return;
        boolean in = Bedwars.inGame(mc);
        // Zones are reset on a new world or when a game starts. The spawn is then marked after 40
        // ticks, which is 2 s at 20 ticks per second.
        if (mc.field_71441_e != world || (in && !wasInGame)) {
            world = mc.field_71441_e;
            zones.clear();
            spawnIn = in ? 40 : -1; // bei Spielstart 2 s warten
        }
        wasInGame = in;

        EntityPlayer self = mc.field_71439_g;
        if (self.func_110143_aJ() <= 0) deathAt = System.currentTimeMillis();
        // Großer Sprung nach einem Tod = Respawn am Spawn.
        double jump = (self.field_70165_t - lastX) * (self.field_70165_t - lastX)
                + (self.field_70163_u - lastY) * (self.field_70163_u - lastY)
                + (self.field_70161_v - lastZ) * (self.field_70161_v - lastZ);
        // The jump is a squared distance, so 144 means a move of more than 12 blocks in one tick.
        // If that happens within 12 s of a death it counts as a respawn, and the spawn zone is
        // marked 10 ticks later.
        if (in && jump > 144 && System.currentTimeMillis() - deathAt < 12000) {
            spawnIn = 10;
            deathAt = 0;
        }
        // Updated every tick, even outside a game, so the jump always compares consecutive ticks.
        lastX = self.field_70165_t; lastY = self.field_70163_u; lastZ = self.field_70161_v;
        // The zone is placed only if the game is still running when the count reaches zero. This
        // runs even while the module is off.
        if (spawnIn > 0 && --spawnIn == 0 && in) {
            spawnHere(mc);
            spawnIn = -1;
        }

        // Generator detection needs the module on and a running game.
        if (!ON.on() || !in) return;
        if ((self.field_70173_aa % 20) != 0) return;     // alle Sekunde
        int gr = (int) GEN_RADIUS.value();
        for (Entity e : mc.field_71441_e.field_72996_f) {
            // Generator-Hologramme: Rüstungsständer mit „Diamond"/„Emerald"-Namen.
            if (e instanceof EntityArmorStand && e.func_145818_k_()) {
                String n = EnumChatFormatting.func_110646_a(e.func_95999_t());
                if (n != null && (n.contains("Diamond") || n.contains("Emerald"))
                        && !n.toLowerCase(Locale.ROOT).contains("spawn")) {
                    BlockPos g = ground(mc.field_71441_e, new BlockPos(e));
                    // The zone is centred one block above the first non-empty block below the
                    // stand.
                    if (g != null) addZone(g.func_177958_n(), g.func_177956_o() + 1, g.func_177952_p(), gr, 0);
                }
                // Named armour stands never fall through to the item check.
                continue;
            }
            // Frisch gelandete Ressourcen-Items markieren einen Generator.
            if (e instanceof EntityItem && e.field_70173_aa < 40 && e.field_70122_E) {
                Item it = ((EntityItem) e).func_92059_d().func_77973_b();
                if (it != Items.field_151042_j
                        && it != Items.field_151043_k
                        && it != Items.field_151045_i
                        && it != Items.field_151166_bC) continue;
                addZone(MathHelper.func_76128_c(e.field_70165_t), MathHelper.func_76128_c(e.field_70163_u),
                        MathHelper.func_76128_c(e.field_70161_v), gr, 0);
            }
        }
    }

    private void spawnHere(Minecraft mc) {
        int r = (int) SPAWN_RADIUS.value();
        addZone(MathHelper.func_76128_c(mc.field_71439_g.field_70165_t),
                MathHelper.func_76128_c(mc.field_71439_g.field_70163_u),
                MathHelper.func_76128_c(mc.field_71439_g.field_70161_v), r, 1);
    }

    private static BlockPos ground(World w, BlockPos from) {
        // Checks the stand's own block and up to 5 below. If all are empty, no zone is added.
        for (int i = 0; i < 6; i++) {
            BlockPos p = from.func_177979_c(i);
            if (!w.func_175623_d(p)) return p; // erster nicht leere Block unter dem Hologramm
        }
        return null;
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK
                && event.entityPlayer == mc.field_71439_g
                && event.pos != null && event.face != null && holdingBlocks()) {
            // Records the block a placement would fill. onChat accepts a refusal for it for 1500
            // ms.
            attempt = event.pos.func_177972_a(event.face);
            attemptAt = System.currentTimeMillis();
        }
    }

    /** Hypixels Ablehnung direkt nach dem Platzieren = Bauverbot. */
    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.type == 2 || event.message == null || mc.field_71439_g == null) return;
        String s = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
        // Lines containing ": " are treated as player chat and skipped.
        if (s == null || s.contains(": ")) return;
        // A line starting with the own name and a space is taken as a death, which arms the
        // respawn check in onTick.
        if (s.startsWith(mc.field_71439_g.func_70005_c_() + " ")) deathAt = System.currentTimeMillis();
        if (!ON.on() || !LEARN.on() || attempt == null
                || System.currentTimeMillis() - attemptAt > 1500) return;
        if (!s.toLowerCase(Locale.ROOT).contains("can't place blocks here")) return;
        BlockPos a = attempt;
        // The attempt is consumed, so one refusal is learned only once.
        attempt = null;
        // This is also true above the build limit, so such refusals never create zones.
        if (blocked(a)) return; // Zone ist schon bekannt
        // Nächstgelegene nahe Zone vergrößern, sonst neue gelernte Zone anlegen.
        Zone best = null;
        // Squared value: only zones within 4 blocks of the attempt's centre qualify.
        double bd = 16;
        for (Zone z : zones) {
            double d = z.distSq(a.func_177958_n() + 0.5, a.func_177956_o() + 0.5, a.func_177952_p() + 0.5);
            if (d < bd) { bd = d; best = z; }
        }
        if (best != null) {
            // Radii only grow. For example, a zone at x=10 with rx=3 and an attempt at x=14 gets
            // rx=4.
            best.rx = Math.max(best.rx, Math.abs(a.func_177958_n() - best.x));
            best.ry = Math.max(best.ry, Math.abs(a.func_177956_o() - best.y));
            best.rz = Math.max(best.rz, Math.abs(a.func_177952_p() - best.z));
        } else {
            // A new learned zone is 3x3x3 around the refused block.
            zones.add(new Zone(a.func_177958_n(), a.func_177956_o(), a.func_177952_p(), 1, 1, 1, 2));
        }
    }

    /** Roter Hinweis auf dem HUD, wenn du auf eine gesperrte Stelle zielst. */
    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || !TARGET.on() || event.type != RenderGameOverlayEvent.ElementType.ALL
                || !holdingBlocks() || mc.field_71462_r != null) return;
        // With no targeted block, placeTarget() returns null and blocked() returns false.
        if (!blocked(placeTarget())) return;
        float cx = event.resolution.func_78326_a() / 2f;
        float cy = event.resolution.func_78328_b() / 2f;
        String t = "\u2716 Hier kannst du nicht bauen";
        Render.text(t, cx - Render.width(t) / 2f, cy + 12, RED, true);
    }

    @SubscribeEvent
    public void onWorldRender(RenderWorldLastEvent event) {
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || SHOW.index() == 2 || zones.isEmpty()
                || mc.field_71439_g == null || !Bedwars.inGame(mc)) return;
        if (SHOW.index() == 0 && !holdingBlocks()) return;
        EntityPlayer p = mc.field_71439_g;
        float pt = event.partialTicks;
        // The position is interpolated with partialTicks so the boxes stay fixed while moving. All
        // vertices are relative to the player.
        double px = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
        double py = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
        double pz = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;
        double range = RANGE.value();
        try {
            GlStateManager.func_179094_E();
            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179132_a(false);
            Tessellator t = Tessellator.func_178181_a();
            WorldRenderer w = t.func_178180_c();
            boolean floor = STYLE.index() == 1;
            for (Zone z : zones) {
                double d = Math.sqrt(z.distSq(px, py, pz));
                if (d > range) continue;
                // Alpha factor with a floor of 0.25. With range 16, d=8 gives 0.5, and d of 12 or
                // more gives 0.25.
                float fade = (float) Math.max(0.25, 1 - d / range); // nah = deutlicher
                double x1 = z.x - z.rx - px, x2 = z.x + z.rx + 1 - px;
                double y1 = z.y - z.ry - py, y2 = floor ? y1 + 0.02 : z.y + z.ry + 1 - py;
                double z1 = z.z - z.rz - pz, z2 = z.z + z.rz + 1 - pz;
                // Floor mode draws learned zones at their bottom edge and other kinds at their
                // origin y. Either way y2 equals y1, which makes the quad flat.
                if (floor) { y1 = (z.kind == 2 ? z.y - z.ry : z.y) + 0.02 - py; y2 = y1; }
                int a = (int) (40 * fade);
                w.func_181668_a(7, DefaultVertexFormats.field_181706_f);
                if (floor) {
                    quad(w, x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, a);
                } else {
                    quad(w, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, a);
                    quad(w, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, a);
                    quad(w, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, a);
                    quad(w, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, a);
                    // The top face uses half alpha. No bottom face is drawn.
                    quad(w, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, a / 2);
                }
                // Each zone is flushed twice: once for the fill, then once for the outline.
                t.func_78381_a();
                GL11.glLineWidth(1.5f);
                int la = (int) (190 * fade);
                w.func_181668_a(1, DefaultVertexFormats.field_181706_f);
                // Floor mode draws one ring. Box mode draws bottom and top rings plus four
                // vertical edges.
                double[] ys = floor ? new double[]{y1} : new double[]{y1, y2};
                for (double yy : ys) {
                    line(w, x1, yy, z1, x2, yy, z1, la);
                    line(w, x2, yy, z1, x2, yy, z2, la);
                    line(w, x2, yy, z2, x1, yy, z2, la);
                    line(w, x1, yy, z2, x1, yy, z1, la);
                }
                if (!floor) {
                    line(w, x1, y1, z1, x1, y2, z1, la); line(w, x2, y1, z1, x2, y2, z1, la);
                    line(w, x2, y1, z2, x2, y2, z2, la); line(w, x1, y1, z2, x1, y2, z2, la);
                }
                t.func_78381_a();
            }
            GL11.glLineWidth(2f);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179084_k();
            GlStateManager.func_179089_o();
            GlStateManager.func_179098_w();
            GlStateManager.func_179121_F();
            // The colour is reset to opaque white after drawing.
            GlStateManager.func_179131_c(1, 1, 1, 1);
        } catch (Throwable ex) {
            BwLog.LOG.error("Fehler bei den Bauverbots-Zonen", ex);
        }
    }

    /**
     * All vertices use the same red as RED, with the alpha given per call.
     */
    private static void quad(WorldRenderer w, double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz, int a) {
        w.func_181662_b(ax, ay, az).func_181669_b(0xEF, 0x44, 0x44, a).func_181675_d();
        w.func_181662_b(bx, by, bz).func_181669_b(0xEF, 0x44, 0x44, a).func_181675_d();
        w.func_181662_b(cx, cy, cz).func_181669_b(0xEF, 0x44, 0x44, a).func_181675_d();
        w.func_181662_b(dx, dy, dz).func_181669_b(0xEF, 0x44, 0x44, a).func_181675_d();
    }

    private static void line(WorldRenderer w, double ax, double ay, double az, double bx, double by, double bz, int a) {
        w.func_181662_b(ax, ay, az).func_181669_b(0xEF, 0x44, 0x44, a).func_181675_d();
        w.func_181662_b(bx, by, bz).func_181669_b(0xEF, 0x44, 0x44, a).func_181675_d();
    }
}
