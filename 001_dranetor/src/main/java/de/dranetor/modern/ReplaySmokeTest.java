/*
 * Drives a staged, unattended acceptance test of the replay feature, one step per client tick.
 * `run` asks for a fresh world once, then hands each later call to `tick`, whose `stage` counter
 * moves through the steps: record a scene, find and check the archive, refuse playback over a live
 * world, play back, seek, follow, pause, then check hashes and write a report. All state lives in
 * static fields shared across calls, and `next()` is the only place that advances `stage` and
 * zeroes `ticks`. Every failed `require` throws an exception carrying the stage number and the
 * replay status.
 */
package de.dranetor.modern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.dranetor.modern.gui.ReplayPlayerScreen;
import de.dranetor.modern.replay.ReplayArchive;
import de.dranetor.modern.replay.ReplayCodec;
import de.dranetor.modern.replay.ReplaySession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1157;
import net.minecraft.class_11908;
import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2626;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_745;
import net.minecraft.class_7701;
import net.minecraft.class_7712;
import net.minecraft.class_8646;
import net.minecraft.class_9015;

import org.lwjgl.glfw.GLFW;

final class ReplaySmokeTest {
  /**
   * Index of the current step, from 0 up to 15. Only `next()` increases it.
   */
  private static int stage;
  /**
   * Calls counted since the stage began. Stages 7 and 9 also zero it between their two passes, so
   * each pass gets its own wait.
   */
  private static int ticks;
  private static boolean creating;
  private static class_2338 pos;
  private static ReplayArchive.Info recording;
  /**
   * Time of the last recorded entry that sets `pos` to `field_10314`. It stays 0 when no such
   * entry exists, and stage 3 rejects that; stage 7 seeks to this value plus 50.
   */
  private static long changedAt;
  /**
   * Hashes of every recording that existed before the test. Stage 14 compares them to show those
   * files are unchanged.
   */
  private static Map<Path,String> originals = new HashMap<>();
  /**
   * Hashes of the config JSON files, taken in stage 7 before the scoreboard is injected and
   * compared twice later.
   */
  private static Map<Path,String> statistics;
  private static boolean oldAuto;
  private static boolean followCaptured;
  /**
   * Blur option saved in stage 6 before playback opens; stages 12 and 15 require it to be back to
   * this value.
   */
  private static int oldBlur;
  private static String recordHash;
  private static int discarded;
  /**
   * Set after the first pass of stage 7, so the second pass only compares statistics.
   */
  private static boolean guardInjected;
  private static double cameraX,cameraZ;
  private static long pausedAt;

  /**
   * On the first call it waits for `startScreenReady` and a null `method_18506`, then requests a
   * world with seed 12115 and returns. Later calls go to `tick`, and `mc.method_1592()` is called
   * once `tick` reports that every stage passed.
   */
  static void run(class_310 mc, AscendClient client) {
    if(!creating) {
      if(!client.startScreenReady()||mc.method_18506()!=null) return;
      creating=true;
      mc.field_1690.field_1837=false;
      mc.field_1690.method_42503().method_41748(2);mc.field_1690.method_42510().method_41748(5);
      mc.method_1577().method_4910(class_1157.field_5653);
      var settings=new class_1940("Ascend protected replay test",class_1934.field_9220,false,class_1267.field_5801,true,new class_1928(class_7701.field_40183),class_7712.field_40260);
      // The current milliseconds in the world name give each run a fresh world directory.
      mc.method_41735().method_41895("ascend-replay-"+System.currentTimeMillis(),settings,new class_5285(12115L,false,false),class_5317::method_64225,new class_442());
      return;
    }
    // The player/world/screen wait applies only to stage 0; later stages run without a world on
    // purpose (stage 6 waits for it to be gone).
    if(stage==0&&(mc.field_1724==null||mc.field_1687==null||mc.field_1755!=null)) return;
    if(tick(mc,client)) mc.method_1592();
  }

  /**
   * Returns true only at the end of stage 15. Any exception is rewrapped with the stage number and
   * the replay status.
   */
  static boolean tick(class_310 mc, AscendClient client) {
    // Checked on every call: both system properties must be true and the window must be hidden and
    // unfocused, otherwise the test stops.
    require(Boolean.getBoolean("ascend.smokeTest")&&Boolean.getBoolean("ascend.quietTest"),"Protected replay profile required");
    require(GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(),GLFW.GLFW_VISIBLE)==GLFW.GLFW_FALSE,"Replay window visible");
    require(GLFW.glfwGetWindowAttrib(mc.method_22683().method_4490(),GLFW.GLFW_FOCUSED)==GLFW.GLFW_FALSE,"Replay window focused");
    // Because `next()` zeroes `ticks`, the 2400-call limit applies to each stage separately, not
    // to the whole run.
    if(++ticks>2400) throw new IllegalStateException("Replay acceptance timed out at stage "+stage+": "+client.replay().status());
    try {
      if(mc.field_1687!=null&&!ReplaySession.active()) mc.field_1687.method_29089(mc.field_1687.method_75260(),6000L,false);
      if(stage==0){
        if(client.replay().busy()) return false;
        mc.method_1507(null);
        // Automatic recording is switched off here and restored from `oldAuto` in stage 12.
        oldAuto=client.replay().automatic.on();client.replay().automatic.set(false);client.replay().enabled.set(true);
        for(var info:client.replay().list())originals.put(info.file(),sha(info.file()));
        pos=mc.field_1724.method_24515().method_10069(3,1,0);
        // The scene is built before `start`, so it belongs to the initial snapshot that stage 7
        // checks: `pos` holds `field_10205`.
        mc.method_1562().method_11136(new class_2626(pos,class_2246.field_10205.method_9564()));
        // y runs 0 to 3 and z takes 2 and 4, so each side gets 8 blocks, 16 in total, at x −2 and
        // +2.
        for(int y=0;y<4;y++)for(int z=2;z<=4;z+=2){
          mc.method_1562().method_11136(new class_2626(mc.field_1724.method_24515().method_10069(-2,y,z),class_2246.field_10514.method_9564()));
          mc.method_1562().method_11136(new class_2626(mc.field_1724.method_24515().method_10069(2,y,z),class_2246.field_10314.method_9564()));
        }
        // The team is checked in stage 7 through `recording.header().player()`.
        class_268 team=mc.field_1687.method_8428().method_1171("replay_test_red");team.method_1138(class_2561.method_43470("R "));mc.field_1687.method_8428().method_1172(mc.field_1724.method_7334().name(),team);
        // Equipment looked for in stage 8 on the reconstructed self entity.
        mc.field_1724.method_5673(class_1304.field_6173,new class_1799(class_1802.field_8802));
        client.replay().start(mc,"Native replay acceptance");
        require(client.replay().recording(),"Replay capture did not start: "+client.replay().status());
        next();return false;
      }
      if(stage==1&&ticks>20){
        // The change from `field_10205` to `field_10314` at `pos` is the packet stage 3 searches
        // for and stage 8 expects after seeking.
        mc.method_1562().method_11136(new class_2626(pos,class_2246.field_10314.method_9564()));
        mc.field_1724.method_6104(class_1268.field_5808);mc.field_1724.method_5814(mc.field_1724.method_23317()+1,mc.field_1724.method_23318(),mc.field_1724.method_23321());
        client.replay().marker("Native block change");next();return false;
      }
      if(stage==2&&ticks>20){client.replay().finishRecording();next();return false;}
      if(stage==3){
        if(client.replay().busy()) return false;
        // `orElseThrow` fails the stage if no archive carries the exact title given in stage 0.
        recording=client.replay().list().stream().filter(i->i.header().title().equals("Native replay acceptance")).findFirst().orElseThrow();
        ReplayArchive.verify(recording.file());
        ReplayCodec codec=new ReplayCodec(mc.method_1562().method_29091());
        // kind 0 entries carry recorded packets
        try(var reader=new ReplayArchive.Reader(recording)){ReplayArchive.Entry entry;while((entry=reader.next())!=null)if(entry.kind()==0&&codec.decode(entry.data()) instanceof class_2626 packet&&packet.method_11309().equals(pos)&&packet.method_11308().method_27852(class_2246.field_10314))changedAt=entry.time();}
        // After recording, the file hash is kept so stage 14 can show that playback did not write
        // to it.
        require(changedAt>0,"Actual block update packet was not recorded");recordHash=sha(recording.file());client.openReplays();next();return false;
      }
      if(stage==4&&ticks>30){
        // Picks the first button whose text contains "Native replay" and activates it with an
        // Enter key event.
        shot(mc,"browser");mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(b->b.method_25369().getString().contains("Native replay")).findFirst().orElseThrow().method_25306(new class_11908(GLFW.GLFW_KEY_ENTER,0,0));next();return false;
      }
      if(stage==5&&ticks>25){
        // Playback is tried while the live world still exists. It must be refused: no session,
        // `method_1576` still non-null and a status containing "Spielwelt verlassen". The world is
        // then left through `method_73360`.
        var open=mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(b->b.method_25369().getString().startsWith("Ansehen")).findFirst().orElseThrow();open.method_25306(new class_11908(GLFW.GLFW_KEY_ENTER,0,0));require(!ReplaySession.active()&&mc.method_1576()!=null,"Playback replaced a live world");require(client.replay().status().contains("Spielwelt verlassen"),"Missing explicit live-world guard");mc.method_73360(class_2561.method_43470("Replay-Testwelt verlassen"));next();return false;
      }
      if(stage==6){
        // Waits until the world, `method_1576` and `method_1562` are all null before opening the
        // recording.
        if(mc.field_1687!=null||mc.method_1576()!=null||mc.method_1562()!=null) return false;
        oldBlur=mc.field_1690.method_57702().method_41753();client.replay().open(recording.file());next();return false;
      }
      if(stage==7){
        if(!ReplaySession.active())return false;
        var session=ReplaySession.current();
        if(session.seeking()||ticks<30)return false;
        require(mc.method_1562().method_48296() instanceof ReplaySession.SilentConnection,"Replay has a real network connection");
        require(mc.field_1687.method_8320(pos).method_27852(class_2246.field_10205),"Initial loaded chunk snapshot missing");
        require(mc.field_1687.method_8428().method_1164(recording.header().player())!=null,"Initial team snapshot missing");
        // The first pass snapshots statistics, then adds a "BED WARS" objective with scores 2 and
        // 1 and a game mode change inside the replay world. It then zeroes `ticks`, so the second
        // pass waits 30 more calls.
        if(!guardInjected){statistics=stats(mc);class_269 board=mc.field_1687.method_8428();class_266 o=board.method_1168("replay_guard",class_274.field_1468,class_2561.method_43470("BED WARS"),class_274.class_275.field_1472,false,null);board.method_1158(class_8646.field_45157,o);board.method_1180(class_9015.method_55422("R Red: ✓ YOU"),o).method_55410(2);board.method_1180(class_9015.method_55422("B Blue: ✓"),o).method_55410(1);mc.field_1761.method_2907(class_1934.field_9215);guardInjected=true;ticks=0;return false;}
        // Seeking to `changedAt+50` lands just past the recorded block change that stage 8 checks.
        require(statistics.equals(stats(mc)),"Replay scoreboard triggered live statistics");shot(mc,"world-start");session.seek(changedAt+50);next();return false;
      }
      if(stage==8){
        var session=ReplaySession.current();require(session!=null,"Playback failed: "+client.replay().status());
        if(session.seeking()||ticks<20)return false;
        require(mc.field_1687.method_8320(pos).method_27852(class_2246.field_10314),"Recorded block update not replayed");
        // The entity with the recorded `selfId` must be a `class_745` holding `field_8802`.
        // Pressing H must hide the overlay.
        class_1297 actor=mc.field_1687.method_8469(recording.header().selfId());require(actor instanceof class_745,"Recorded self not reconstructed");require(((class_1309)actor).method_6047().method_31574(class_1802.field_8802),"Own equipment missing");session.followNext();mc.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_H,0,0));require(session.controlsHidden(),"H did not hide replay overlay");next();return false;
      }
      if(stage==9){
        var session=ReplaySession.current();if(session.seeking()||ticks<15)return false;
        // The first pass captures the follow view, restores the overlay with H and seeks to 0. The
        // second pass then expects the original block back.
        if(!followCaptured){shot(mc,"follow");mc.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_H,0,0));require(!session.controlsHidden(),"H did not restore replay overlay");session.seek(0);followCaptured=true;ticks=0;return false;}
        require(mc.field_1687.method_8320(pos).method_27852(class_2246.field_10205),"Backward seek did not rebuild initial world");
        // 854×480 makes the small viewport that stage 10 lays out and checks.
        GLFW.glfwSetWindowSize(mc.method_22683().method_4490(),854,480);session.free();next();return false;
      }
      if(stage==10&&ticks>25){
        require(mc.field_1755 instanceof ReplayPlayerScreen,"Replay controls absent");
        // Each widget's left/top must be at least 0 and its right/bottom edge must stay within the
        // screen's width and height.
        for(class_364 child:mc.field_1755.method_25396())if(child instanceof class_339 w)require(w.method_46426()>=0&&w.method_46427()>=0&&w.method_55442()<=mc.field_1755.field_22789&&w.method_55443()<=mc.field_1755.field_22790,"Replay control outside small viewport");
        // The camera x/z are saved before W is pressed, so stage 11 can measure movement. P then
        // starts playback after the speed cycle.
        shot(mc,"controls-small");var session=ReplaySession.current();cameraX=mc.field_1724.method_23317();cameraZ=mc.field_1724.method_23321();mc.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_W,0,0));session.clock.cycle();mc.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_P,0,0));next();return false;
      }
      if(stage==11&&ticks>12){
        // Horizontal movement must exceed 0.1 blocks. P is pressed only when the clock is still
        // running, so it is not toggled back on; `next()` touches only `stage` and `ticks`, so
        // setting `pausedAt` after it is fine.
        var session=ReplaySession.current();require(session.clock.position()>0,"Play did not advance clock");require(Math.hypot(mc.field_1724.method_23317()-cameraX,mc.field_1724.method_23321()-cameraZ)>.1,"Free camera did not move");mc.field_1755.method_16803(new class_11908(GLFW.GLFW_KEY_W,0,0));if(!session.clock.paused())mc.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_P,0,0));var t=session.clock.position();next();pausedAt=t;return false;
      }
      if(stage==12&&ticks>12){
        // After 12 more calls the clock must not have moved from `pausedAt`. The discard count is
        // read before `close()`.
        var session=ReplaySession.current();require(session.clock.position()==pausedAt,"Pause did not freeze clock");require(session.outgoingDiscarded()>0,"Silent connection did not discard handshake packets");require(statistics.equals(stats(mc)),"Replay changed statistics/progression files");discarded=session.outgoingDiscarded();session.close();require(!ReplaySession.active()&&mc.field_1687==null,"Replay stop did not restore title state");require(mc.field_1690.method_57702().method_41753()==oldBlur,"Menu blur setting not restored");client.replay().automatic.set(oldAuto);client.openReplays();next();return false;
      }
      if(stage==13&&ticks>25){
        // Opens the delete confirmation for the test recording; stage 14 cancels it.
        shot(mc,"browser-small");mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(b->b.method_25369().getString().contains("Native replay")).findFirst().orElseThrow().method_25306(new class_11908(GLFW.GLFW_KEY_ENTER,0,0));press(mc,"Diese Aufnahme löschen …");next();return false;
      }
      if(stage==14&&ticks>25){
        // Cancelling must leave the test recording and every earlier recording byte-for-byte
        // unchanged.
        shot(mc,"confirm-small");press(mc,"Abbrechen");for(var e:originals.entrySet())require(e.getValue().equals(sha(e.getKey())),"Existing recording changed");require(recordHash.equals(sha(recording.file())),"Playback changed source recording");
        // The boolean fields are written as literal true because reaching this line required each
        // of those checks to pass.
        var out=new JsonObject();out.addProperty("file",recording.file().toString());out.addProperty("sha256",recordHash);out.addProperty("bytes",recording.bytes());out.addProperty("records",recording.records());out.addProperty("duration",recording.duration());out.addProperty("blockChangeAt",changedAt);out.addProperty("outgoingDiscarded",discarded);out.addProperty("statisticsUnchanged",true);out.addProperty("initialTeamSnapshot",true);out.addProperty("sourcePreserved",true);out.addProperty("optionsRestored",true);
        Files.writeString(mc.field_1697.toPath().resolve("replay-acceptance.json"),new GsonBuilder().setPrettyPrinting().create().toJson(out));
        // Reopens the recording for the final shutdown check.
        client.replay().open(recording.file());next();return false;
      }
      if(stage==15){
        if(!ReplaySession.active()||ReplaySession.current().seeking()||ticks<15)return false;
        // With `ascend.studioTest` set, this stage waits until `StudioSmokeTest.tick` returns true
        // before closing.
        if(Boolean.getBoolean("ascend.studioTest")&&!StudioSmokeTest.tick(mc,client))return false;
        client.replay().close();require(!ReplaySession.active()&&mc.field_1687==null&&mc.field_1690.method_57702().method_41753()==oldBlur,"Shutdown did not restore replay state");AscendClient.LOG.info("ASCEND_REPLAY_TEST_OK: real loaded-chunk/registry/team snapshot, actual packet capture, local movement/equipment, atomic archive and checksum, live-world guard, offline client-world reconstruction, block update, forward/backward seek, player follow, pause/speed/overlay, silent network, statistics/progression isolation, stop/shutdown restoration, confirmation cancellation, existing-recording preservation; 6 screenshots; hidden/unfocused and muted");return true;
      }
      return false;
    } catch(Exception x){throw new IllegalStateException("Replay acceptance stage "+stage+": "+client.replay().status(),x);}
  }
  private static void next(){stage++;ticks=0;}
  /**
   * Reads the whole file into memory and returns the SHA-256 as lowercase hex.
   */
  private static String sha(Path p)throws Exception{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p)));}
  /**
   * Hashes only `.json` files directly inside `config/ascend-1.21.11`. A missing directory gives
   * an empty map, and two empty snapshots compare equal.
   */
  private static Map<Path,String> stats(class_310 mc)throws Exception{Map<Path,String> out=new HashMap<>();Path dir=mc.field_1697.toPath().resolve("config/ascend-1.21.11");if(Files.isDirectory(dir))try(Stream<Path> s=Files.list(dir)){for(var p:s.filter(f->f.toString().endsWith(".json")).toList())out.put(p,sha(p));}return out;}
  private static void shot(class_310 mc,String name){class_318.method_22690(mc.field_1697,"ascend-replay-"+name+".png",mc.method_1522(),1,m->AscendClient.LOG.info("Replay screenshot: {}",m.getString()));}
  private static void require(boolean ok,String message){if(!ok)throw new IllegalStateException(message);}
  /**
   * Unlike the "contains" lookups in the stages, this needs an exact text match; `orElseThrow`
   * fails when no button has that text.
   */
  private static void press(class_310 mc,String text){mc.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).filter(b->b.method_25369().getString().equals(text)).findFirst().orElseThrow().method_25306(new class_11908(GLFW.GLFW_KEY_ENTER,0,0));}
}
