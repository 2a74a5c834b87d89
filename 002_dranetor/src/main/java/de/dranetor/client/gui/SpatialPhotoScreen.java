/*
 * Shows a decoded 3D photo as an orbitable OpenGL scene inside a GUI screen, with the photo's
 * blocks and player figures plus clickable name tags. A static open reads the file on a worker
 * thread and shows the screen only if the caller's screen is still current. Each frame, render
 * calls scene, which builds a display list and skin textures on first use or after the loaded skin
 * revision changes. scene also fills labels, which the tag drawing and click hit-test read later.
 * Input handlers only change the camera fields (yaw, pitch, distance, target) that scene reads on
 * the next frame; release frees the GL objects when the screen closes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.core.Lang;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.util.glu.GLU;

/**
 * Real-time OpenGL inspection of the decoded spatial photo. Display lists and textures are rebuilt
 * when the screen first renders or when the loaded skin pixels change.
 */
public final class SpatialPhotoScreen extends GuiScreen {

    private final GuiScreen parent;
    private final File file;
    private final SpatialPhotoData data;
    private final ModelPlayer classic = new ModelPlayer(0f, false);
    private final ModelPlayer slim = new ModelPlayer(0f, true);
    /**
     * An entity with empty overrides, passed only as the entity argument of the player model
     * render call.
     */
    private final Entity pose = new Entity(null) {
        protected void func_70088_a() { }
        protected void func_70037_a(NBTTagCompound nbt) { }
        protected void func_70014_b(NBTTagCompound nbt) { }
    };
    /**
     * save and restore bracket each stretch of GL changes in build and scene.
     */
    private final HudImageCache.State state = new HudImageCache.State();
    private final FloatBuffer model = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer projected = BufferUtils.createFloatBuffer(4);
    private final IntBuffer viewport = BufferUtils.createIntBuffer(16);
    /**
     * One row per actor, in the same order as data.actors: GUI x, GUI y, and projected depth; a
     * depth outside [0, 1) hides the tag and makes it unclickable.
     */
    private final float[][] labels = new float[16][3];
    private final ResourceLocation[] skins = new ResourceLocation[16];
    /**
     * LoadedSkinPixels revision seen at the last build; scene compares it to rebuild when skins
     * change.
     */
    private int revision;
    /**
     * Display-list id of the block geometry; 0 means not built yet or released.
     */
    private int list;

    private boolean drag;
    private boolean tags = true;
    private boolean export;
    private boolean saving;
    private boolean closed;
    private int lastX;
    private int lastY;
    private int selected = -1;
    private int vx;
    private int vy;
    private int vw;
    private int vh;
    /**
     * Index of the keyboard-focused button; Tab changes it and render underlines that button.
     */
    private int focus;
    private float yaw = 35f;
    private float pitch = 22f;
    private float distance = 20f;
    private float targetX;
    private float targetY = 1f;
    private float targetZ;
    private String status = "";

    public SpatialPhotoScreen(GuiScreen parent, File file, SpatialPhotoData data) {
        this.parent = parent;
        this.file = file;
        this.data = data;
    }

    public static void open(GuiScreen parent, File file) {
        Minecraft mc = Minecraft.func_71410_x();
        // Decoding runs off the render thread; the result is posted back through mc.func_152344_a
        // before any screen is changed.
        Thread worker = new Thread(() -> {
            try {
                SpatialPhotoData data = SpatialPhotoData.read(file);
                mc.func_152344_a(() -> {
                    // Opens the viewer only if the user is still on the calling screen, so a late
                    // read never replaces a screen they have since moved to.
                    if (mc.field_71462_r == parent)
                        mc.func_147108_a(new SpatialPhotoScreen(parent, file, data));
                });
            } catch (IOException bad) {
                mc.func_152344_a(() -> ToastHud.notice(Lang.tr(
                        "3D-Foto ungültig oder zu groß.",
                        "3D photo invalid or too large."), 0xFFB3BFD1));
            }
        }, "Ascend-SpatialPhoto-Read");
        worker.setDaemon(true);
        worker.start();
    }

    public static void importFile(GuiScreen parent) {
        // Accepts only files whose lower-cased name ends in .ascfoto; the chosen file is opened
        // only if parent is still the current screen.
        TitleFileDialog.open("", Lang.tr("3D-Foto öffnen", "Open 3D photo"),
                (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".ascfoto"))
                .whenComplete((file, error) -> {
                    if (file != null) Minecraft.func_71410_x().func_152344_a(() -> {
                        if (Minecraft.func_71410_x().field_71462_r == parent) open(parent, file);
                    });
                });
    }

    @Override public void func_73866_w_() {
        // Runs again after every tag toggle, camera reset or actor focus, so the button labels
        // always match the current state.
        closed = false;
        field_146292_n.clear();
        // Five equal buttons with 4-unit gaps; at width 400, bw is 72, so buttons start at x 12,
        // 88, 164, 240 and 316.
        int bw = (field_146294_l - 40) / 5;
        String[] text = {
            Lang.tr("Zurück", "Back"), "PNG",
            tags ? Lang.tr("Spieler-Tags an", "Player tags on") : Lang.tr("Spieler-Tags aus", "Player tags off"),
            Lang.tr("Kamera zurück", "Reset camera"),
            selected < 0 ? Lang.tr("Spieler wählen", "Select player") : data.actors.get(selected).name
        };
        for (int i = 0; i < 5; i++)
            field_146292_n.add(new RoundButton(i, 12 + i * (bw + 4), field_146295_m - 31,
                    bw, 20, field_146289_q.func_78269_a(text[i], bw - 10)));
        // The actor-cycle button is disabled when the photo has no players.
        field_146292_n.get(4).field_146124_l = !data.actors.isEmpty();
    }

    private void build() {
        // Records the skin revision before compiling so scene can tell later whether this build is
        // stale.
        revision = LoadedSkinPixels.revision();
        list = GL11.glGenLists(1);
        state.save();
        try {
            GL11.glNewList(list, GL11.GL_COMPILE);
            for (SpatialPhotoData.Block point : data.blocks) {
                Block block = Block.func_149729_e(point.id);
                // Ids with no block are skipped instead of failing the whole list.
                if (block == null) continue;
                try {
                    IBlockState blockState = block.func_176203_a(point.meta);
                    GlStateManager.func_179094_E();
                    try {
                        GlStateManager.func_179109_b(point.x, point.y, point.z);
                        field_146297_k.func_175602_ab().func_175016_a(blockState, 1f);
                    } finally { GlStateManager.func_179121_F(); }
                } catch (IllegalArgumentException ignored) { }
            }
            GL11.glEndList();
        } finally { state.restore(); }
        // Texture slots match actor indices, so skins[i] belongs to data.actors.get(i).
        for (int i = 0; i < data.actors.size(); i++) {
            DynamicTexture skin = new DynamicTexture(data.actors.get(i).skin);
            skins[i] = field_146297_k.func_110434_K().func_110578_a("ascend-photo-skin", skin);
        }
    }

    private void scene() {
        // A changed skin revision frees the old list and textures so the next line rebuilds them.
        if (list != 0 && revision != LoadedSkinPixels.revision()) release();
        if (list == 0) build();
        state.save();
        int program = GLContext.getCapabilities().OpenGL20 ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : 0;
        try {
            // Any active shader program is unbound so the fixed-function drawing below is not
            // routed through it; it is rebound in finally.
            if (program != 0) GL20.glUseProgram(0);
            // Converts the GUI area (12 units from left and right, 32 from the top, 46 from the
            // bottom) to framebuffer pixels with GL's bottom-left origin; a 320x240 GUI on a
            // 640x480 display gives vx 24, vy 92, vw 592, vh 324.
            vx = Math.round(12f * field_146297_k.field_71443_c / field_146294_l);
            vy = Math.round(46f * field_146297_k.field_71440_d / field_146295_m);
            vw = Math.round((field_146294_l - 24f) * field_146297_k.field_71443_c / field_146294_l);
            vh = Math.round((field_146295_m - 78f) * field_146297_k.field_71440_d / field_146295_m);
            GL11.glViewport(vx, vy, vw, vh);
            // Scissoring restricts the clear to the viewport so the backdrop and GUI outside it
            // survive.
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(vx, vy, vw, vh);
            GlStateManager.func_179082_a(0.47f, 0.65f, 0.85f, 1f);
            GlStateManager.func_179132_a(true);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            GLU.gluPerspective(55f, vw / (float) vh, 0.05f, 150f);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            // The eye orbits the target on a sphere; at yaw 35, pitch 22 and distance 20 it sits
            // about (10.6, 7.5, 15.2) from the target.
            double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
            GLU.gluLookAt(targetX + (float) (Math.sin(yr) * Math.cos(pr) * distance),
                    targetY + (float) (Math.sin(pr) * distance),
                    targetZ + (float) (Math.cos(yr) * Math.cos(pr) * distance),
                    targetX, targetY, targetZ, 0f, 1f, 0f);
            GlStateManager.func_179098_w();
            GlStateManager.func_179126_j();
            GlStateManager.func_179143_c(GL11.GL_LEQUAL);
            GlStateManager.func_179129_p();
            GlStateManager.func_179140_f();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1f);
            GlStateManager.func_179147_l();
            // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA for colour, ONE, ZERO for alpha, so translucent
            // texels blend over what lies behind them.
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            field_146297_k.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GL11.glCallList(list);

            // The matrices are read while the camera transform is loaded, so every actor's tag is
            // projected with the same view used to draw it.
            model.clear(); projection.clear(); viewport.clear();
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
            GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
            for (int i = 0; i < data.actors.size(); i++) {
                SpatialPhotoData.Actor actor = data.actors.get(i);
                projected.clear();
                // Projects a point 2.15 units above the actor's feet, above the head, where the
                // name tag sits.
                boolean projectedOk = GLU.gluProject((float) actor.x, (float) actor.y + 2.15f, (float) actor.z,
                        model, projection, viewport, projected);
                // Window pixels are scaled back to GUI units, and y is flipped because GL counts
                // from the bottom and GUI from the top.
                labels[i][0] = projected.get(0) * field_146294_l / field_146297_k.field_71443_c;
                labels[i][1] = field_146295_m - projected.get(1) * field_146295_m / field_146297_k.field_71440_d;
                // A failed projection stores depth 2, which lies outside [0, 1) and hides the tag.
                labels[i][2] = projectedOk ? projected.get(2) : 2f;
                GL11.glPushMatrix();
                GlStateManager.func_179137_b(actor.x, actor.y, actor.z);
                GlStateManager.func_179114_b(180f - actor.yaw, 0f, 1f, 0f);
                // Mirrors X and Y so the player model, built with Y pointing down, stands upright;
                // because Y is flipped, the next negative shift lifts it 1.5078125 units in the
                // world.
                GlStateManager.func_179152_a(-1f, -1f, 1f);
                GlStateManager.func_179137_b(0, -1.5078125, 0);
                field_146297_k.func_110434_K().func_110577_a(skins[i]);
                GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
                ModelPlayer modelPlayer = actor.slim ? slim : classic;
                modelPlayer.field_78091_s = false;
                modelPlayer.field_78117_n = actor.sneak;
                modelPlayer.func_78088_a(pose, actor.swing, actor.amount,
                        0f, 0f, actor.pitch, 0.0625f);
                GL11.glPopMatrix();
            }
            // Pops modelview and projection in reverse order of pushing and leaves modelview as
            // the current matrix mode.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
        } finally {
            if (program != 0) GL20.glUseProgram(program);
            state.restore();
        }
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xFF05070D);
        scene();
        if (tags) for (int i = 0; i < data.actors.size(); i++) {
            float[] point = labels[i];
            String name = data.actors.get(i).name;
            int width = field_146289_q.func_78256_a(name);
            int x = Math.round(point[0]) - width / 2;
            int y = Math.round(point[1]);
            // Tags behind the camera or beyond the far plane, or crossing the viewport margins,
            // are not drawn.
            if (point[2] < 0f || point[2] >= 1f
                    || x < 12 || x + width >= field_146294_l - 12 || y < 32 || y >= field_146295_m - 58)
                continue;
            Render.rect(x - 3, y - 2, width + 6, 13, Render.withAlpha(Theme.bg(), 0xDC));
            Render.text(name, x, y, 0xFFF4F6FB, false);
        }
        // Export happens here, after the scene and tags but before the title, status and buttons,
        // so the saved image holds only the 3D view with its tags.
        if (export) { export = false; savePng(); }
        Theme.title(Lang.tr("Interaktives 3D-Foto", "Interactive 3D photo"), 12f, 10f, 1.3f);
        Render.text(field_146289_q.func_78269_a(status.isEmpty()
            ? Lang.tr("Ziehen: drehen · Rad: Abstand · WASD/QE: verschieben · Tags anklicken",
                      "Drag: orbit · Wheel: distance · WASD/QE: move · Click player tags")
            : status, field_146294_l - 24), 12f, field_146295_m - 43, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
        if (!field_146292_n.isEmpty()) {
            // The modulo keeps focus in range even if a rebuild left fewer buttons than before.
            GuiButton button = field_146292_n.get(focus % field_146292_n.size());
            Render.rect(button.field_146128_h, button.field_146129_i + button.field_146121_g - 1,
                    button.field_146120_f, 1, Theme.accent());
        }
    }

    private void focus(int index) {
        selected = index;
        SpatialPhotoData.Actor actor = data.actors.get(index);
        targetX = (float) actor.x;
        // Aims one unit above the actor's feet and brings the camera to at most 8 units away
        // without pushing it further out.
        targetY = (float) actor.y + 1f;
        targetZ = (float) actor.z;
        distance = Math.min(distance, 8f);
        func_73866_w_();
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        // A second export request is ignored while a PNG is still being written.
        if (button.field_146127_k == 1 && !saving) export = true;
        if (button.field_146127_k == 2) { tags = !tags; func_73866_w_(); }
        if (button.field_146127_k == 3) {
            selected = -1;
            yaw = 35f;
            pitch = 22f;
            distance = 20f;
            targetZ = 0f;
            targetX = 0f;
            targetY = 1f;
            func_73866_w_();
        }
        // Cycles through actors; from -1 (none) the first press selects actor 0.
        if (button.field_146127_k == 4 && !data.actors.isEmpty())
            focus((selected + 1) % data.actors.size());
    }

    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Only clicks inside the scene area count; a click on a visible tag focuses that actor,
        // anything else starts an orbit drag.
        if (button == 0 && my >= 32 && my <= field_146295_m - 46) {
            if (tags) for (int i = 0; i < data.actors.size(); i++)
                if (labels[i][2] >= 0f && labels[i][2] < 1f
                        && Math.abs(mx - labels[i][0])
                            < field_146289_q.func_78256_a(data.actors.get(i).name) / 2 + 4
                        && Math.abs(my - labels[i][1] - 4f) < 8f) {
                    focus(i);
                    return;
                }
            drag = true;
            lastX = mx;
            lastY = my;
        }
    }

    @Override protected void func_146273_a(int mx, int my, int button, long time) {
        if (drag) {
            yaw += (mx - lastX) * 0.5f;
            // Half a degree per pixel; pitch stays within 80 degrees because at 90 the view
            // direction would line up with the fixed up vector in gluLookAt.
            pitch = Math.max(-80f, Math.min(80f, pitch + (my - lastY) * 0.5f));
            lastX = mx;
            lastY = my;
        }
    }

    @Override protected void func_146286_b(int x, int y, int button) { drag = false; super.func_146286_b(x, y, button); }
    @Override public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // One 120-unit wheel notch moves the camera 1 unit, kept between 3 and 45.
        if (wheel != 0) distance = Math.max(3f, Math.min(45f, distance - wheel / 120f));
    }
    @Override public void func_73876_c() {
        // WASD moves relative to the camera's yaw and QE moves vertically; at yaw 0, holding W
        // lowers targetZ by 0.1 per tick, toward the side away from the camera, and shift triples
        // the step.
        float speed = GuiScreen.func_146272_n() ? 0.3f : 0.1f;
        float forward = (Keyboard.isKeyDown(Keyboard.KEY_W) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_S) ? 1 : 0);
        float side = (Keyboard.isKeyDown(Keyboard.KEY_D) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_A) ? 1 : 0);
        double angle = Math.toRadians(yaw);
        targetX += (-Math.sin(angle) * forward + Math.cos(angle) * side) * speed;
        targetZ += (-Math.cos(angle) * forward - Math.sin(angle) * side) * speed;
        targetY += ((Keyboard.isKeyDown(Keyboard.KEY_E) ? 1 : 0)
                - (Keyboard.isKeyDown(Keyboard.KEY_Q) ? 1 : 0)) * speed;
        // The target is kept inside a 40-unit cube around the origin so the camera cannot drift
        // off.
        targetX = Math.max(-20f, Math.min(20f, targetX));
        targetY = Math.max(-20f, Math.min(20f, targetY));
        targetZ = Math.max(-20f, Math.min(20f, targetZ));
    }

    private void savePng() {
        // Views over 16 million pixels are not exported, which also keeps vw*vh*4 within int
        // range.
        if ((long) vw * vh > 16_000_000L) return;
        saving = true;
        ByteBuffer pixels = BufferUtils.createByteBuffer(vw * vh * 4);
        // Reads the framebuffer region just drawn; this must run on the render thread, before
        // later GUI drawing overwrites it.
        GL11.glReadPixels(vx, vy, vw, vh, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(vw, vh, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < vh; y++) for (int x = 0; x < vw; x++) {
            int at = (y * vw + x) * 4;
            // GL rows run bottom to top, so each row is flipped, and alpha is forced opaque.
            image.setRGB(x, vh - y - 1, 0xFF000000
                    | ((pixels.get(at) & 0xFF) << 16)
                    | ((pixels.get(at + 1) & 0xFF) << 8)
                    | (pixels.get(at + 2) & 0xFF));
        }
        Thread worker = new Thread(() -> {
            String result;
            try {
                // Only the file write runs on the worker; the pixel copy above is finished before
                // it starts.
                File output = ImageEdits.saveNew(image, file.getParentFile(), "Ascend-3D-Ansicht");
                result = Lang.tr("PNG gespeichert: ", "PNG saved: ") + output.getName();
            } catch (IOException bad) {
                result = Lang.tr("PNG konnte nicht gespeichert werden.",
                        "Could not save PNG.");
            } finally { image.flush(); }
            String message = result;
            // saving and status are updated back through func_152344_a; closed stops a late result
            // from writing status after the screen is gone.
            Minecraft.func_71410_x().func_152344_a(() -> {
                saving = false;
                if (!closed) status = message;
            });
        }, "Ascend-SpatialPhoto-PNG");
        worker.setDaemon(true);
        worker.start();
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else if (key == Keyboard.KEY_TAB) focus = Math.floorMod(focus + (GuiScreen.func_146272_n() ? -1 : 1), field_146292_n.size());
        else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_SPACE) {
            GuiButton button = field_146292_n.get(focus);
            // Enter or Space triggers the focused button only when it is enabled, matching a mouse
            // click.
            if (button.field_146124_l) func_146284_a(button);
        } else {
            if (key == Keyboard.KEY_LEFT) yaw -= 5f;
            if (key == Keyboard.KEY_RIGHT) yaw += 5f;
            // Arrow keys turn the view in 5-degree steps with the same ±80 pitch limit as
            // dragging.
            if (key == Keyboard.KEY_UP) pitch = Math.max(-80f, pitch - 5f);
            if (key == Keyboard.KEY_DOWN) pitch = Math.min(80f, pitch + 5f);
        }
    }

    /**
     * closed is set before release so a pending PNG result no longer updates status; func_73866_w_
     * resets it if the screen is shown again.
     */
    @Override public void func_146281_b() { closed = true; release(); }
    private void release() {
        // Clearing list to 0 is what makes scene rebuild, and nulling each skin keeps a texture
        // from being deleted twice.
        if (list != 0) GL11.glDeleteLists(list, 1);
        list = 0;
        for (int i = 0; i < skins.length; i++) if (skins[i] != null) {
            field_146297_k.func_110434_K().func_147645_c(skins[i]);
            skins[i] = null;
        }
    }
    @Override public boolean func_73868_f() { return true; }
}
