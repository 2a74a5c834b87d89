/*
 * Compares a practice attempt with a segment of an earlier replay and turns the comparison into
 * English or German review text. A Baseline holds the segment's length, whether it ended in death,
 * and timed HP samples. legacy builds it from in-memory samples, and packet builds it from a
 * gzipped replay file on a background thread. While the attempt runs, an Attempt collects HP
 * samples and hit, damage and block counters; finish freezes them into a Result. The Result
 * measures HP lost on both sides over one shared window and derives every table row, verdict, tip,
 * outcome and note from those values. Long start and end arguments are divided by 1000 to give
 * seconds relative to the segment start.
 */
package de.dranetor.client.module.general;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

public final class ReplayPracticeReview {
   private ReplayPracticeReview() {}
   /**
    * DEATH, VOID, FALL and EXPLOSION count as dying in Result.dead; the other values end an
    * attempt without a loss.
    */
   public enum End { DEATH, VOID, FALL, EXPLOSION, WIN, SURVIVED, EDGE, MANUAL }
   /**
    * t is seconds from the segment start and hp may be NaN when a replay record carried no health
    * value.
    */
   public static final class Point { public final float t, hp; public Point(float t, float hp){this.t=t;this.hp=hp;}}
   public static final class Baseline {
      public final float duration; public final boolean death, approximate; public final List<Point> points;
      /**
       * Negative durations are clamped to 0, which makes the time-alive cell show a dash; the
       * points are copied into an unmodifiable list.
       */
      public Baseline(float d, boolean death, boolean a, List<Point> p){this.duration=Math.max(0,d);this.death=death;this.approximate=a;this.points=Collections.unmodifiableList(new ArrayList<>(p));}
      /**
       * A zero-length baseline with no samples, so every health comparison in a Result becomes NaN
       * and shows as a dash.
       */
      public static Baseline unknown(){return new Baseline(0,false,false,Collections.emptyList());}
   }
   public static final class Attempt {
      /**
       * points must be sampled in ascending time order, because at and loss walk them front to
       * back; hits, taken and blocks are public counters the caller increments.
       */
      private final List<Point> points=new ArrayList<>(); public int hits,taken,blocks;
      /**
       * A second sample at the same timestamp replaces the previous one, so only the latest HP per
       * time is kept.
       */
      public void sample(float t,float hp){Point p=new Point(t,hp);if(!points.isEmpty()&&points.get(points.size()-1).t==t)points.set(points.size()-1,p);else points.add(p);}
      /**
       * The points list is copied, so later samples on this Attempt do not change the Result.
       */
      public Result finish(Baseline before,float seconds,End e){return new Result(before,new ArrayList<>(points),Math.max(0,seconds),e,hits,taken,blocks);}
   }
   public static final class Result {
      public final Baseline original; public final float window; public final float beforeLoss,afterLoss,seconds; public final End end; public final int hits,taken,blocks;
      /**
       * window is the shorter of the attempt and the original, e.g. 12 s against 8.4 s gives 8.4,
       * so both losses cover the same seconds.
       */
      private Result(Baseline original,List<Point> now,float seconds,End end,int h,int t,int b){this.original=original;this.seconds=seconds;this.end=end;hits=h;taken=t;blocks=b;window=Math.min(seconds,original.duration);beforeLoss=loss(original.points,window);afterLoss=loss(now,window);}
      /**
       * Both losses must be real numbers over at least half a second before any health verdict or
       * before column is trusted.
       */
      public boolean comparableHealth(){return window>=.5f && Float.isFinite(beforeLoss) && Float.isFinite(afterLoss);}
      public boolean dead(){return end==End.DEATH||end==End.VOID||end==End.FALL||end==End.EXPLOSION;}
      /**
       * The attempt must outlast a recorded original death by more than 0.15 s, e.g. death at 8.0
       * s needs seconds above 8.15.
       */
      public boolean passedDeath(){return original.death && original.duration>0 && seconds>original.duration+.15f;}
      /**
       * The "≥" prefix marks lower bounds: the original without a death or an attempt that did not
       * die may have lasted longer. The attempt's HP cell needs only its own finite loss, while
       * the original's needs comparableHealth. Hits and blocks exist only for the attempt.
       */
      public String[][] rows(boolean en){return new String[][]{{en?"Time alive":"Am Leben",original.duration<=0?"—":(original.death?"":"≥ ")+num(original.duration)+" s",(dead()?"":"≥ ")+num(seconds)+" s"},{(en?"HP lost / ":"LP verloren / ")+num(window)+" s",comparableHealth()?num(beforeLoss):"—",window>=.5f&&Float.isFinite(afterLoss)?num(afterLoss):"—"},{en?"Hits landed / taken":"Treffer gesetzt / kassiert","—",hits+" / "+taken},{en?"Blocks placed":"Blöcke gesetzt","—",String.valueOf(blocks)}};}
      /**
       * Health improvement needs at least 0.5 HP less lost and is suppressed when the attempt died
       * before a recorded original death; e.g. losses 6.0 and 4.5 give "1.5 less HP lost".
       * Fallback messages are used only when neither part applies.
       */
      public String better(boolean en){String life=passedDeath()?(en?"Survived past the original death by ":"Früheren Todeszeitpunkt um ")+num(seconds-original.duration)+(en?" s.":" s überstanden."):"";boolean earlyDeath=dead()&&original.death&&seconds<original.duration;String health=comparableHealth()&&!earlyDeath&&beforeLoss-afterLoss>=.5f?num(beforeLoss-afterLoss)+(en?" less HP lost in the same window.":" LP weniger im gleichen Zeitfenster verloren."):"";if(life.isEmpty()&&health.isEmpty()){if(end==End.WIN)return en?"You defeated the practice opponents.":"Du hast die Trainingsgegner besiegt.";if(!comparableHealth())return en?"There is not enough comparable replay data for this attempt.":"Für diesen Versuch fehlen ausreichend vergleichbare Replay-Messwerte.";return en?"No clear improvement in the comparable measurements yet.":"Noch kein klarer Fortschritt in den vergleichbaren Messwerten.";}return life+(!life.isEmpty()&&!health.isEmpty()?" ":"")+health;}
      /**
       * Checks run in priority order: the ending cause first, then a too-short manual stop. The
       * shared branch applies only when damage taken does not exceed hits landed, and for a death
       * only when no damage was taken; otherwise the trade-hits advice is returned.
       */
      public String tip(boolean en){if(end==End.VOID)return en?"Practice placing a safety block before crossing the edge; land first, then continue.":"Übe einen Sicherungsblock vor der Kante: erst sicher landen, dann weiterlaufen.";if(end==End.FALL)return en?"Break the descent into shorter drops and prepare a safe landing before jumping.":"Teile den Abstieg in kleinere Sprünge auf und bereite vor dem Absprung eine sichere Landung vor.";if(end==End.EXPLOSION)return en?"Create more distance from the explosion and use cover before attacking again.":"Vergrößere den Abstand zur Explosion und nutze Deckung, bevor du wieder angreifst.";if(end==End.EDGE)return en?"The attempt ended at the scene boundary. Stay inside the copied area for the next comparison.":"Der Versuch endete am Szenenrand. Bleibe für den nächsten Vergleich innerhalb der kopierten Umgebung.";if(end==End.MANUAL&&window<.5f)return en?"The attempt was too short to compare. Play at least until the original mistake.":"Der Versuch war für einen Vergleich zu kurz. Spiele mindestens bis zum ursprünglichen Fehlermoment.";if(taken<=hits&&(end!=End.DEATH||taken<=0)){if(end==End.DEATH)return en?"Check the last damage moment: leave the danger area before trying the next action.":"Prüfe den letzten Schadensmoment: Verlasse zuerst den Gefahrenbereich, bevor du die nächste Aktion versuchst.";if(comparableHealth()&&afterLoss>beforeLoss+.5f)return en?"More HP was lost in the same window. Prioritize safe footing and a clear retreat.":"Im gleichen Zeitfenster gingen mehr LP verloren. Achte auf sicheren Stand und einen freien Rückweg.";if(end==End.MANUAL&&passedDeath())return en?"You passed the original mistake. Now play until victory or 20 seconds to check whether the improvement holds.":"Du hast den Fehlermoment überstanden. Spiele nun bis zum Sieg oder bis 20 Sekunden, um zu prüfen, ob die Verbesserung hält.";if(end==End.MANUAL)return en?"This attempt was stopped, not lost. Continue beyond the original mistake next time.":"Dieser Versuch wurde abgebrochen, nicht verloren. Spiele beim nächsten Mal über den ursprünglichen Fehlermoment hinaus.";return en?"Repeat the successful decision from the same start, then choose another mistake.":"Wiederhole die erfolgreiche Entscheidung vom gleichen Start aus; wähle danach einen anderen Fehler.";}return en?"After an enemy hit, create space and aim again before trading the next hit.":"Gewinne nach einem Gegentreffer kurz Abstand und ziele neu, bevor du den nächsten Treffer tauschst.";}
      public String outcome(boolean en){switch(end){case DEATH:return en?"Attempt lost":"Versuch verloren";case VOID:return en?"Fell into the void":"Ins Leere gefallen";case FALL:return en?"Defeated by fall damage":"Durch Fallschaden ausgeschieden";case EXPLOSION:return en?"Defeated by an explosion":"Durch Explosion ausgeschieden";case WIN:return en?"Practice opponents defeated":"Trainingsgegner besiegt";case SURVIVED:return en?"Survived 20 seconds":"20 Sekunden überlebt";case EDGE:return en?"Scene boundary reached":"Szenenrand erreicht";default:return en?"Attempt ended and reviewed":"Versuch beendet und ausgewertet";}}
      /**
       * The approximate flag, set only by legacy, selects the reconstruction wording.
       */
      public String note(boolean en){if(!comparableHealth())return en?"Replay HP data missing or window too short. Dashes mean unknown. Bots react differently.":"Replay-LP fehlen oder das Zeitfenster ist zu kurz. Striche bedeuten unbekannt. Bots reagieren anders.";return original.approximate?(en?"3D reconstruction with simplified equipment. Bots react differently.":"3D-Rekonstruktion mit vereinfachter Ausrüstung. Bots reagieren anders."):(en?"HP uses the same time window. Bots react differently from the original opponents.":"LP werden im gleichen Zeitfenster verglichen. Bots reagieren anders als die Originalgegner.");}
   }
   /**
    * Locale.ROOT keeps a dot as decimal separator in both languages; one decimal, e.g. 8.25f
    * becomes "8.3".
    */
   private static String num(float n){return String.format(Locale.ROOT,"%.1f",n);}
   // HP at time t, interpolated between samples at most 0.75 s apart; null if no usable samples
   private static Point at(List<Point> pts,float t){Point b=null;for(Point p:pts){if(p.t==t)return p;if(p.t<t){b=p;continue;}if(b!=null&&p.t-b.t>.75f)return null;if(b==null)return null;float f=(t-b.t)/(p.t-b.t);return new Point(t,b.hp+(p.hp-b.hp)*f);}return b!=null&&t-b.t<=.15f?b:null;}
   /**
    * Sums only HP decreases from the value at time 0 through every sample strictly inside (0, to)
    * to the value at to, so healing never offsets damage. Any gap over 0.75 s, non-finite HP or
    * unresolvable endpoint yields NaN; e.g. 20, 17, 18, 15 gives 3 + 3 = 6.
    */
   static float loss(List<Point> pts,float to){if(to<=0)return Float.NaN;Point start=at(pts,0),end=at(pts,to);if(start==null||end==null||!Float.isFinite(start.hp)||!Float.isFinite(end.hp))return Float.NaN;float total=0;Point p=start;for(Point q:pts){if(q.t<=0||q.t>=to)continue;if(q.t-p.t>.75f||!Float.isFinite(q.hp))return Float.NaN;total+=Math.max(0,p.hp-q.hp);p=q;}if(to-p.t>.75f)return Float.NaN;return total+Math.max(0,p.hp-end.hp);}
   /**
    * The end is the earliest death strictly after start, capped at 20 s after start and at the
    * replay duration, and it never falls below start; e.g. start 1000 with deaths 9000 and 5000
    * gives 5000.
    */
   public static long end(long start,long duration,List<Long> deaths){long end=Math.min(duration,start+20_000);for(long h:deaths)if(h>start&&h<end)end=h;return Math.max(start,end);}
   /**
    * Each sample's index 0 is taken as absolute seconds and index 7 as HP; the result is marked
    * approximate.
    */
   public static Baseline legacy(List<float[]> samples,long start,long end,boolean death){List<Point> p=new ArrayList<>();for(float[] s:samples)p.add(new Point(s[0]-start/1000f,s[7]));return new Baseline((end-start)/1000f,death,true,p);}
   /**
    * The future always completes normally: a read or parse error yields a baseline with the
    * requested duration and no points, so comparableHealth is false. readPacket checks the header,
    * then keeps only the last player-state sample before start and prepends it to later samples so
    * time 0 can be interpolated. It stops after the first such sample at or past end. The 33-byte
    * state block carries HP only when the record is at least 67 bytes long.
    */
   public static CompletableFuture<Baseline> packet(File file,long start,long end,boolean death){CompletableFuture<Baseline> f=new CompletableFuture<>();Thread t=new Thread(()->{try{f.complete(readPacket(file,start,end,death));}catch(IOException|RuntimeException e){f.complete(new Baseline((end-start)/1000f,death,false,Collections.emptyList()));}},"Ascend-ReplayComparison");t.setDaemon(true);t.start();return f;}
   // Gzipped replay: header, then records of tick, type, length and payload; type 1 carries player state
   static Baseline readPacket(File file,long start,long end,boolean death)throws IOException{List<Point> points=new ArrayList<>();try(DataInputStream in=new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))){if(in.readInt()!=0x41534352||in.readInt()!=1)throw new IOException("Unsupported replay header");in.readLong();in.readUTF();in.readUTF();Point before=null;for(;;){int tick;try{tick=in.readInt();}catch(EOFException e){break;}int type=in.readUnsignedByte(),length=in.readInt();if(length<0)throw new IOException("Invalid record length");if(type==1&&length>=33){in.readDouble();in.readDouble();in.readDouble();in.readFloat();in.readFloat();in.readByte();float hp=Float.NaN;int read=33;if(length>=67){hp=in.readFloat();read+=4;}Point p=new Point((tick-start)/1000.0f,hp);if(tick<start)before=p;else{if(points.isEmpty()&&before!=null)points.add(before);points.add(p);}skip(in,length-read);if(tick>=end)break;continue;}skip(in,length);if(tick>end)break;}if(points.isEmpty()&&before!=null)points.add(before);}return new Baseline((end-start)/1000f,death,false,points);}
   /**
    * skipBytes may return 0 before the end of the stream, so one byte is read to tell a stall from
    * EOF, and a true EOF throws.
    */
   private static void skip(DataInputStream in,int amount)throws IOException{while(amount>0){int done=in.skipBytes(amount);if(done==0){if(in.read()<0)throw new EOFException();done=1;}amount-=done;}}
}
