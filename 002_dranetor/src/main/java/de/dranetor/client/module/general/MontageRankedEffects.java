/*
 * Builds an ffmpeg filter-graph string that edits a montage video around hit and cut timestamps.
 * Plan filters and thins the raw times first. It splits cuts into flash dissolves and whip blurs,
 * and picks a sparse set of hits for a neon edge effect. graph passes the plan to dissolve, which
 * emits the trimmed, padded and crossfaded base stream labelled edit. graph then appends zoom,
 * radial blend, directional blur, edge-glow and brightness stages, and ends with the film stage
 * from MontageEffects and the output label v.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MontageRankedEffects {
  private MontageRankedEffects() {}
  /**
   * Locale.ROOT keeps the decimal separator a dot inside filter expressions; 1.5 becomes
   * 1.500000000.
   */
  private static String n(double value) {
    return String.format(Locale.ROOT, "%.9f", value);
  }
  /**
   * All times are in seconds and ascending, because each list is filled in order from spaced
   * output.
   */
  static final class Plan {
    final List<Double> flashes = new ArrayList<>();
    final List<Double> whips = new ArrayList<>();
    final List<Double> neons = new ArrayList<>();
    final List<Double> hits;
    Plan(List<Double> hitTimes, List<Double> cuts, double duration, int fps) {
      // Hits are kept at least .38 s apart and capped at 64; the zoom pulse and radial blur read
      // this list.
      hits = spaced(hitTimes, duration, .38D, 64);
      double lastFlash = -10D;
      double lastNeon = -10D;
      int n = 0;
      // Every fourth usable cut becomes a flash dissolve (at most one per 10s); the rest get a whip blur.
      for (double at : spaced(cuts, duration, 1.4D, 48)) {
        // Cuts within .5 s of the start or .4 s of the end are skipped and do not advance n.
        if (at < .5D || at > duration - .4D) continue;
        n++;
        // Example: usable cuts at 2, 4, 6, 8, 10 and 14 s give n=1..6; 4 s (n=2) flashes, and 14 s
        // (n=6) is exactly 10 s later, so it flashes too; all others go to whips.
        if (n % 4 == 2 && at - lastFlash >= 10D) {
          // Snapping to the frame grid makes dissolve's frame cut and crossfade offset agree; at
          // 30 fps, 4.01 s becomes round(120.3)/30 = 4.0 s.
          flashes.add(Math.round(at * fps) / (double) fps);
          lastFlash = at;
        } else whips.add(at);
      }
      for (int i = 0; i < hits.size(); i++) {
        double at = hits.get(i);
        boolean nearFlash = false;
        // A hit within .75 s of any flash gets no neon.
        for (double flash : flashes) if (Math.abs(flash - at) < .75D) nearFlash = true;
        // Candidates are every third hit from index 1, or the only hit. They must be more than 1 s
        // in, .6 s before the end and 12 s after the previous neon; lastNeon starting at -10 means
        // the first neon needs at >= 2 s.
        if ((i % 3 == 1 || hits.size() == 1) && at > 1D && at < duration - .6D
            && at - lastNeon >= 12D && !nearFlash) {
          neons.add(at);
          lastNeon = at;
        }
      }
    }
  }
  /**
   * Drops null, non-finite, negative and out-of-range times, sorts, then greedily keeps a time
   * only if it is at least gap after the last kept one, up to limit; with gap .38, 1.0, 1.2 and
   * 1.5 keep 1.0 and 1.5.
   */
  private static List<Double> spaced(List<Double> input, double duration, double gap, int limit) {
    List<Double> sorted = new ArrayList<>();
    for (Double at : input) if (at != null && Double.isFinite(at) && at >= 0D && at < duration) sorted.add(at);
    Collections.sort(sorted);
    List<Double> result = new ArrayList<>();
    for (double at : sorted) if (result.size() < limit && (result.isEmpty() || at - result.get(result.size() - 1) >= gap)) result.add(at);
    return result;
  }
  /**
   * Sums one between(t,a,b) term per time; the leading 0 keeps the expression valid when times is
   * empty, and overlapping windows simply add up to a nonzero value.
   */
  private static String windows(List<Double> times, double before, double after) {
    StringBuilder expression = new StringBuilder("0");
    for (double at : times) expression.append("+between(t,").append(n(at - before)).append(',').append(n(at + after)).append(')');
    return expression.toString();
  }
  static String dissolve(Plan plan, int fps) {
    // With no flashes the stream is only retimed to one tick per frame, so later stages still find
    // the edit label.
    if (plan.flashes.isEmpty()) return "[0:v]settb=expr=1/" + fps + ",setpts=N[edit];";
    // n flashes split the stream into n+1 segments.
    int count = plan.flashes.size() + 1;
    // A tenth of a second in frames, at least 1; at 30 fps this is 3.
    int pad = Math.max(1, (int) Math.round(fps * .1D));
    StringBuilder out = new StringBuilder("[0:v]split=").append(count);
    for (int i = 0; i < count; i++) out.append("[s").append(i).append(']');
    out.append(';');
    long start = 0L;
    for (int i = 0; i < count; i++) {
      // Segment i runs from the previous flash frame to the next one; the last has no end_frame
      // and runs to the end of the input.
      out.append("[s").append(i).append("]trim=start_frame=").append(start);
      if (i < count - 1) out.append(":end_frame=").append(Math.round(plan.flashes.get(i) * fps));
      // Cloned frames are added before every segment but the first and after every segment but the
      // last, so neighbouring segments overlap for the crossfade.
      out.append(",settb=expr=1/").append(fps).append(",setpts=N,tpad=start=").append(i == 0 ? 0 : pad)
          .append(":start_mode=clone:stop=").append(i == count - 1 ? 0 : pad).append(":stop_mode=clone[c").append(i).append("];");
      if (i < count - 1) start = Math.round(plan.flashes.get(i) * fps);
    }
    // Chain the padded segments with crossfades centred on each flash.
    for (int i = 0; i < count - 1; i++) {
      // At 30 fps a flash at 4 s gives a .2 s fade starting at 3.9 s. Because each side is padded
      // by half the fade, the chained output stays aligned with source time.
      out.append(i == 0 ? "[c0]" : "[x" + (i - 1) + "]").append("[c").append(i + 1)
          .append("]xfade=transition=fade:duration=").append(n(pad * 2D / fps)).append(":offset=")
          .append(n(plan.flashes.get(i) - pad / (double) fps)).append(i == count - 2 ? "[edit];" : "[x" + i + "];");
    }
    return out.toString();
  }
  /**
   * The neutral factor "1" is left out of the live and zoom expressions by the overload below.
   */
  static String graph(int width, int height, int fps, double duration, List<Double> hits, List<Double> cuts, int light) {
    return graph(width, height, fps, duration, hits, cuts, light, "1", "1");
  }
  static String graph(int width, int height, int fps, double duration, List<Double> hits,
      List<Double> cuts, int light, String outsidePov, String outsideZoom) {
    Plan plan = new Plan(hits, cuts, duration, fps);
    // live is nonzero only while t is before duration, optionally scaled by outsidePov, and gates
    // the effects below.
    String live = "lt(t," + n(duration) + ")" + ("1".equals(outsidePov) ? "" : "*" + outsidePov);
    String impact = MontageEffects.pulse(plan.hits, "on/" + fps, .2D);
    String whip = MontageEffects.pulse(plan.whips, "on/" + fps, .13D);
    // zoompan's on counts output frames, so on/fps gives seconds; the zoom adds .028 of the hit
    // pulse and .018 of the whip pulse.
    String zoom = "1+lt(on/" + fps + "," + n(duration) + ")" + ("1".equals(outsideZoom) ? "" : "*" + outsideZoom) + "*(.028*" + impact + "+.018*" + whip + ')';
    // The negative before value opens each radial window .015 s after the hit; it closes .12 s
    // after the hit.
    String radial = '(' + windows(plan.hits, -.015D, .12D) + ")*" + live;
    String neon = '(' + windows(plan.neons, .04D, .42D) + ")*" + live;
    String flash = MontageEffects.pulse(plan.flashes, "t", .13D);
    // Sizes 1.8% and 3.6% larger, rounded up to even numbers; for width 1920, ceil(1954.56/2)*2 =
    // 1956.
    int rw = (int) Math.ceil(width * 1.018D / 2D) * 2;
    int rh = (int) Math.ceil(height * 1.018D / 2D) * 2;
    int sw = (int) Math.ceil(width * 1.036D / 2D) * 2;
    int sh = (int) Math.ceil(height * 1.036D / 2D) * 2;
    StringBuilder out = new StringBuilder(dissolve(plan, fps));
    // The stream is doubled before zoompan, which then crops from it; the x and y expressions keep
    // the crop centred.
    out.append("[edit]scale=iw*2:ih*2:flags=bilinear,zoompan=z='").append(zoom)
        .append("':x='iw/2-iw/(2*zoom)':y='ih/2-ih/(2*zoom)':d=1:s=").append(width).append('x').append(height)
        .append(":fps=").append(fps).append(",split=3[sharp][r1][r2];");
    // Each larger copy is cropped back to frame size and averaged onto the sharp frame only inside
    // radial windows.
    out.append("[r1]scale=").append(rw).append(':').append(rh).append(",crop=").append(width).append(':').append(height).append("[zoom1];")
        .append("[r2]scale=").append(sw).append(':').append(sh).append(",crop=").append(width).append(':').append(height).append("[zoom2];")
        .append("[sharp][zoom1]blend=all_mode=average:all_opacity=.38:enable='").append(radial).append("'[blur1];")
        .append("[blur1][zoom2]blend=all_mode=average:all_opacity=.24:enable='").append(radial).append("'[blur2];");
    // The kernel's weights sum to zero, so flat areas go dark and edges remain; the result is
    // scaled by rdiv 2.4 while a neon window is open.
    String matrix = "-1 -1 -1 -1 8 -1 -1 -1 -1";
    // Whip windows open .07 s before and close .04 s after each whip. gbrp gives the convolution
    // three equal-size colour planes. The final eq stage makes brightness, gamma and contrast
    // follow the flash pulse each frame.
    out.append("[blur2]dblur=angle=0:radius=4:enable='(").append(windows(plan.whips, .07D, .04D)).append(")*").append(live).append("',format=gbrp,")
        .append("convolution=0m='").append(matrix).append("':1m='").append(matrix).append("':2m='").append(matrix).append("':0rdiv=2.4:1rdiv=2.4:2rdiv=2.4:enable='").append(neon).append("',")
        .append("gblur=sigma=.65:enable='").append(neon).append("',")
        .append("eq=saturation=1.5:contrast=1.12:enable='").append(neon).append("',")
        .append("eq=brightness='.20*").append(flash).append("':gamma='1+.8*").append(flash).append("':contrast='1-.12*").append(flash).append("':eval=frame:enable='").append(live).append("',")
        .append(MontageEffects.filmGraph(width, height, duration, true, light, outsidePov)).append("[v]");
    return out.toString();
  }
}
