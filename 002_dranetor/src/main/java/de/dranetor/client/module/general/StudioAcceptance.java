/*
 * Runs two acceptance checks of the studio feature, each ending by writing a one-line-or-more
 * report into the client directory and calling finish, which deletes bwdebug.txt and calls
 * mc.func_71400_g. importReplay drives the hub and studio screens by reflective button clicks to
 * import a named replay. It then hands off to an ImportCheck tick listener that waits for the
 * scene capture to end and verifies the imported clip. run builds a synthetic scene, checks block,
 * equipment and seek behaviour in StudioScenePlayer, and saves and reloads a three-clip project.
 * It then starts an export whose callback writes the final report.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.HubScreen;
import de.dranetor.client.gui.StudioScreen;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.util.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Studio acceptance probe that writes a report file and then shuts the client down. */
public final class StudioAcceptance {
    private StudioAcceptance() {
    }

    public static void importReplay(Minecraft mc) {
        File result = new File(mc.field_71412_D, "studio-import.txt");
        try {
            // First line is the replay file name, and an optional second line is the start value.
            // Example: "a.replay\n5" gives source "a.replay" and start "5"; with no second line
            // the start is "3".
            String[] input = JsonFiles.read(new File(mc.field_71412_D, "studio-test-replay.txt")).trim().split("\\R", 2);
            String source = input[0].trim();
            List<EchtReplay.Info> replays = EchtReplay.list();
            int index = 0;
            // Linear search whose index is reused below to page through the replay list.
            while (index < replays.size() && !replays.get(index).file.getName().equals(source))
                index++;
            if (index == replays.size())
                throw new IllegalStateException("Replay fehlt: " + source);
            // The hub is shown and its private tiles list read by reflection. The Studio tile's
            // action is run as a click would run it, and the check after it confirms that the
            // current screen became a StudioScreen.
            HubScreen hub = new HubScreen(null).debugPage(2);
            mc.func_147108_a(hub);
            Field tiles = HubScreen.class.getDeclaredField("tiles");
            tiles.setAccessible(true);
            boolean opened = false;
            for (Object tile : (List<?>) tiles.get(hub)) {
                Field title = tile.getClass().getDeclaredField("title");
                title.setAccessible(true);
                if ("Studio".equals(title.get(tile))) {
                    Field action = tile.getClass().getDeclaredField("action");
                    action.setAccessible(true);
                    ((Runnable) action.get(tile)).run();
                    opened = true;
                    break;
                }
            }
            if (!opened || !(mc.field_71462_r instanceof StudioScreen))
                throw new IllegalStateException("Studio-Kachel");
            StudioScreen studio = (StudioScreen) mc.field_71462_r;
            // Clicks after the first two target whatever screen is current, because a click may
            // replace the screen.
            click(studio, 60);
            click(studio, 4);
            click(mc.field_71462_r, 3);
            // Assumes seven replays per page. Example: index 16 presses button 2 twice, then picks
            // button 100 + 2 = 102.
            for (int i = 0; i < index / 7; i++)
                click(mc.field_71462_r, 2);
            click(mc.field_71462_r, 100 + (index % 7));
            Field start = mc.field_71462_r.getClass().getDeclaredField("startField");
            start.setAccessible(true);
            ((GuiTextField) start.get(mc.field_71462_r)).func_146180_a(input.length == 2 ? input[1].trim() : "3");
            click(mc.field_71462_r, 10);
            click(mc.field_71462_r, 1);
            // The import runs over later ticks, so verification moves to ImportCheck instead of
            // happening here.
            if (!StudioSceneCapture.active())
                throw new IllegalStateException("Szenenimport nicht gestartet");
            SafeEvents.register(new ImportCheck(mc, studio, result));
        } catch (Exception ex) {
            // Any failure ends the run the same way, with the exception text as the report.
            finish(mc, result, ex.toString());
        }
    }

    /**
     * Only the first button with the id and a set field_146124_l flag is pressed, through the
     * screen's actionPerformed. Both names are tried for the list and the method, and no match
     * throws with the id in the message.
     */
    private static void click(GuiScreen screen, int id) throws Exception {
        Field field = ReflectionHelper.findField(GuiScreen.class, "buttonList", "field_146292_n");
        for (Object item : (List<?>) field.get(screen)) {
            GuiButton button = (GuiButton) item;
            if (button.field_146127_k == id && button.field_146124_l) {
                Method action = ReflectionHelper.findMethod(GuiScreen.class, screen,
                        new String[]{"actionPerformed", "func_146284_a"}, GuiButton.class);
                action.invoke(screen, button);
                return;
            }
        }
        throw new IllegalStateException(screen.getClass().getSimpleName() + ": Taste " + id);
    }

    /**
     * Tick listener that finishes the import check once the capture has stopped or its deadline
     * has passed.
     */
    public static final class ImportCheck {
        private final Minecraft mc;
        private final StudioScreen studio;
        private final File result;
        /**
         * Fixed 80 s from construction, which happens only after the import was seen to start.
         */
        private final long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(80);

        ImportCheck(Minecraft mc, StudioScreen studio, File result) {
            this.mc = mc;
            this.studio = studio;
            this.result = result;
        }

        @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
        public void tick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent event) {
            if (event.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END)
                return;
            // After the deadline the checks run even if the capture is still active, so a stuck
            // import ends in a failure report.
            if (StudioSceneCapture.active() && System.nanoTime() < deadline)
                return;
            try {
                if (mc.field_71462_r != studio)
                    throw new IllegalStateException("Keine R\u00fcckkehr ins Studio");
                Field field = StudioScreen.class.getDeclaredField("project");
                field.setAccessible(true);
                StudioProject project = (StudioProject) field.get(studio);
                // Exactly one clip is required; zero or a duplicate import both fail.
                if (project.clipCount() != 1)
                    throw new IllegalStateException("Importierter Clip fehlt");
                StudioProject.Clip clip = project.tracks.get(0).clips.get(0);
                StudioScene scene = StudioScene.load(clip.file(), false);
                // The totals across all actors feed the report; only the block snapshot and the
                // pose count must be non-zero.
                int poses = 0, gear = 0, swings = 0, hurts = 0;
                for (StudioScene.Actor actor : scene.actors) {
                    poses += actor.poses.size();
                    gear += actor.gear.size();
                    swings += actor.swings.size();
                    hurts += actor.hurts.size();
                }
                if (scene.snapPos.length == 0 || poses == 0)
                    throw new IllegalStateException("Leere Importdaten");
                // The first track and clip are selected by reflection and the screen
                // re-initialised before button 11 is pressed, which must leave a current player.
                for (String selection : new String[]{"selTrack", "selClip"}) {
                    Field selected = StudioScreen.class.getDeclaredField(selection);
                    selected.setAccessible(true);
                    selected.setInt(studio, 0);
                }
                studio.func_73866_w_();
                StudioAcceptance.click(studio, 11);
                StudioScenePlayer player = StudioScenePlayer.current();
                if (player == null)
                    throw new IllegalStateException("Import nicht abspielbar");
                // Jumping to 8 s and back to 2 s must reproduce the first state hash, proving a
                // backward seek restores earlier state.
                player.seek(2000L);
                String first = player.debugStateHash();
                player.seek(8000L);
                player.seek(2000L);
                if (!first.equals(player.debugStateHash()))
                    throw new IllegalStateException("R\u00fcckw\u00e4rtssprung");
                player.stop(true);
                finish(mc, result, "PASS " + scene.duration + " ms, blocks=" + scene.snapPos.length
                        + ", changes=" + scene.changes.size() + ", poses=" + poses + ", gear=" + gear
                        + ", swings=" + swings + ", hurts=" + hurts);
            } catch (Exception ex) {
                finish(mc, result, ex.toString());
            }
        }
    }

    public static void run(Minecraft mc) {
        File result = new File(mc.field_71412_D, "studio-abnahme.txt");
        try {
            // The video name is read from studio-test-source.txt and resolved inside
            // PovCapture.dir().
            File video = new File(PovCapture.dir(), JsonFiles.read(new File(mc.field_71412_D,
                    "studio-test-source.txt")).trim());
            StudioScene scene = new StudioScene();
            scene.created = System.currentTimeMillis();
            scene.name = "Studio-Abnahme";
            // A 10 s scene with one block position: its snapshot state is swapped for a second
            // block at 5000 ms.
            scene.duration = 10_000;
            BlockPos change = new BlockPos(0, 64, 0);
            scene.snapPos = new long[]{change.func_177986_g()};
            scene.snapState = new int[]{Block.func_176210_f(Blocks.field_150325_L.func_176223_P())};
            scene.changes.add(new StudioScene.Change(5_000, change.func_177986_g(),
                    Block.func_176210_f(Blocks.field_150340_R.func_176223_P())));
            StudioScene.Actor actor = new StudioScene.Actor();
            actor.name = "StudioTest";
            actor.uuid = "df111111-1111-4111-8111-111111111111";
            actor.self = true;
            // 201 poses, one every 50 ms from 0 to 10000 inclusive, with x rising as t/2500 from 0
            // to 4.
            for (int t = 0; t <= 10_000; t += 50)
                actor.poses.add(new StudioScene.Pose(t, t / 2500.0, 65.0, 0.0,
                        0f, 0f, (byte) 8));
            // The held item switches at 5000 ms, the same time as the swing and the hurt event
            // that verifyActorEvents checks.
            actor.gear.add(new Object[]{0, equipment(Items.field_151041_m)});
            actor.gear.add(new Object[]{5_000, equipment(Items.field_151040_l)});
            actor.swings.add(5_000);
            actor.hurts.add(5_000);
            scene.actors.add(actor);
            scene.save();

            CameraPath path = new CameraPath();
            // Three camera keys at 0, 5000 and 10000 ms, with x at -1, 0 and 1.
            for (int i = 0; i < 3; i++)
                path.add(i * 5_000, i - 1, 65.0, -5.0, 0.0, 15.0, 0.0, 70.0, 0.0);
            // The scene is reloaded from its saved file, so the player is tested against what save
            // wrote.
            if (!StudioScenePlayer.open(StudioScene.load(scene.file, false), path, null))
                throw new IllegalStateException("Scene open");
            StudioScenePlayer player = StudioScenePlayer.current();
            verifyActorEvents(mc, player, actor.name);
            player.seek(2_000L);
            String first = player.debugStateHash();
            if (mc.field_71441_e.func_180495_p(change).func_177230_c() != Blocks.field_150325_L)
                throw new IllegalStateException("Initial block");
            player.seek(8_000L);
            String later = player.debugStateHash();
            if (mc.field_71441_e.func_180495_p(change).func_177230_c() != Blocks.field_150340_R)
                throw new IllegalStateException("Changed block");
            player.seek(2_000L);
            String back = player.debugStateHash();
            // The hash after returning to 2 s must equal the first and differ from the 8 s hash.
            if (!first.equals(back) || first.equals(later))
                throw new IllegalStateException("Seek mismatch");
            player.stop(false);

            StudioProject project = new StudioProject();
            project.name = scene.name;
            project.fps = 30;
            StudioProject.Clip clip = new StudioProject.Clip();
            clip.src = video.getAbsolutePath();
            clip.srcDur = 4_000L;
            StudioProject.Track lane = project.tracks.get(0);
            lane.clips.add(clip);
            // The 4000 ms video is split at 2000 ms and its tail moved to 4000 ms. The scene clip
            // of type 1 fills 2000 to 4000, so the expected total is 4000 + 2000 = 6000 ms across
            // three clips.
            StudioProject.Clip tail = lane.split(clip, 2_000L);
            tail.start = 4_000L;
            StudioProject.Clip cut = new StudioProject.Clip();
            cut.type = 1;
            cut.src = scene.file.getName();
            cut.start = 2_000L;
            cut.in = 4_000L;
            cut.srcDur = 2_000L;
            cut.camera.keys.addAll(path.keys);
            lane.clips.add(cut);
            project.save();
            StudioProject reopened = StudioProject.load(project.file());
            if (reopened == null || reopened.clipCount() != 3 || reopened.duration() != 6_000
                    || reopened.tracks.get(0).clips.get(2).camera.size() != 3)
                throw new IllegalStateException("Project reload");
            String report = "Ausr\u00fcstungswechsel, Schlag und Trefferreaktion gepr\u00fcft\n"
                    + "2s " + first + "\n8s " + later + "\n2s " + back + "\n";
            // The interim text stays in the report until the export callback overwrites it.
            JsonFiles.writeAtomic(result, report + "Export running");
            // A null file in the callback means the export failed, so StudioExport.status() is
            // reported instead of a path.
            if (!StudioExport.start(reopened, file -> finish(mc, result, report
                    + (file == null ? StudioExport.status() : file.getAbsolutePath()))))
                throw new IllegalStateException("Export did not start");
        } catch (Exception ex) {
            finish(mc, result, ex.toString());
        }
    }

    // Serializes the held item followed by four empty equipment slots.
    private static byte[] equipment(net.minecraft.item.Item item) {
        // The bytes are copied out before the finally block releases the buffer.
        net.minecraft.network.PacketBuffer buffer = new net.minecraft.network.PacketBuffer(io.netty.buffer.Unpooled
                .buffer());
        try {
            buffer.func_150788_a(new net.minecraft.item.ItemStack(item));
            for (int slot = 1; slot < 5; slot++)
                buffer.func_150788_a(null);
            byte[] data = new byte[buffer.readableBytes()];
            buffer.readBytes(data);
            return data;
        } finally {
            buffer.release();
        }
    }

    private static void verifyActorEvents(Minecraft mc, StudioScenePlayer player, String name) throws Exception {
        net.minecraft.entity.player.EntityPlayer actor = mc.field_71441_e.func_72924_a(name);
        if (actor == null)
            throw new IllegalStateException("Testfigur fehlt");
        // 4950 ms is one 50 ms step before the switch at 5000. The private step method then plays
        // forward across it rather than seeking, so forward playback has to apply the gear, swing
        // and hurt events.
        player.seek(4_950L);
        if (actor.func_70694_bm() == null || actor.func_70694_bm().func_77973_b() != Items.field_151041_m)
            throw new IllegalStateException("Ausr\u00fcstung vor Wechsel");
        java.lang.reflect.Method step = StudioScenePlayer.class.getDeclaredMethod("step", long.class);
        step.setAccessible(true);
        step.invoke(player, 50L);
        if (actor.func_70694_bm() == null || actor.func_70694_bm().func_77973_b() != Items.field_151040_l
                || !actor.field_82175_bq || actor.field_70737_aN <= 0)
            throw new IllegalStateException("Ausr\u00fcstungswechsel, Schlag oder Trefferreaktion fehlt");
        // Seeking back to 2000 ms must restore the first item and clear the swing flag and
        // field_70737_aN.
        player.seek(2_000L);
        if (actor.func_70694_bm() == null || actor.func_70694_bm().func_77973_b() != Items.field_151041_m
                || actor.field_82175_bq || actor.field_70737_aN != 0)
            throw new IllegalStateException("Ausr\u00fcstung oder Animation nach R\u00fccksprung");
    }

    private static void finish(Minecraft mc, File result, String report) {
        // An IOException is rethrown unchecked, but the finally block still deletes bwdebug.txt
        // and calls mc.func_71400_g before it propagates.
        try {
            JsonFiles.writeAtomic(result, report);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            new File(mc.field_71412_D, "bwdebug.txt").delete();
            mc.func_71400_g();
        }
    }
}
