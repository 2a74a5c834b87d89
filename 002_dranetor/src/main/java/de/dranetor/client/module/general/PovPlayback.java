/*
 * Streams raw rgb24 frames from an ffmpeg child process that decodes a recorded POV file, scales
 * and pads it to the requested size, resamples it to the requested fps and flips it vertically.
 * read() turns a replay time into a frame index counted from the time the decoder was opened. It
 * restarts the process when the source changes or the index jumps, and otherwise reads forward
 * frame by frame into a reused buffer. New frames pass through PovFrameRepair before they are
 * copied into the caller's array. close() ends the process and clears the source, so the next read
 * reopens it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class PovPlayback implements Closeable {
  private Process process;
  private InputStream input;
  private PovCapture.Source source;
  private boolean failed;
  private final PovFrameRepair repair = new PovFrameRepair();
  private double openedAt;
  /**
   * -1 means no frame has been read since the decoder opened, so the first frame read makes it 0.
   */
  private long decodedIndex = -1;
  private byte[] cached;
  private boolean cachedValid;
  /**
   * Counts calls that got the last valid frame again because no new frame was due.
   */
  private long repeatedRequests;

  long repairedFrames() {
    return repair.repaired;
  }

  long repeatedFrames() {
    return repeatedRequests;
  }

  boolean read(
      PovCapture.Source next, double time, int width, int height, int fps, byte[] target)
      throws IOException {
    if (!next.usableImage) return false;
    // For a different source this is 0, because the restart below resets the clock.
    long wanted =
        source == next
            ? PovFrameClock.frameIndex(
                0, Math.round((time - openedAt) * 1_000_000L), fps)
            : 0;
    // Restart the decoder when the source changes or the requested frame is too far from the decoded one
    if (source != next
        || cached == null
        || cached.length != target.length
        || time < openedAt - 20.0
        || wanted < decodedIndex - 1
        || wanted > decodedIndex + fps / 2) {
      // Small moves are served by the running decoder: going back at most one frame, or forward at
      // most fps/2 frames. At 30 fps with decodedIndex 10, wanted values 9 to 25 keep the process,
      // and 8 or 26 restart it.
      close();
      source = next;
      failed = false;
      repair.reset();
      cachedValid = false;
      openedAt = time;
      decodedIndex = -1;
      // After a restart, the first frame ffmpeg emits already belongs to the requested time,
      // because -ss seeks there.
      wanted = 0;
      // The buffer is reused across restarts and only reallocated when the frame size changes.
      if (cached == null || cached.length != target.length) cached = new byte[target.length];
      // ffmpeg reads -ss as seconds. Locale.ROOT keeps the decimal point a dot, and times before
      // next.from clamp to 0.
      String offset = String.format(Locale.ROOT, "%.6f", Math.max(0.0, (time - next.from) / 1000.0));
      // The filter chain scales down with the aspect ratio kept, pads centered to width by height,
      // fixes the frame rate and flips vertically. stderr goes to decode.log in the capture
      // directory, and frames come raw on stdout.
      process =
          new ProcessBuilder(
                  VideoRender.ffmpeg(),
                  "-v",
                  "error",
                  "-threads",
                  "2",
                  "-filter_threads",
                  "2",
                  "-ss",
                  offset,
                  "-i",
                  next.file.getAbsolutePath(),
                  "-an",
                  "-vf",
                  "scale="
                      + width
                      + ":"
                      + height
                      + ":force_original_aspect_ratio=decrease,pad="
                      + width
                      + ":"
                      + height
                      + ":(ow-iw)/2:(oh-ih)/2,fps="
                      + fps
                      + ",vflip",
                  "-f",
                  "rawvideo",
                  "-pix_fmt",
                  "rgb24",
                  "-")
              .redirectError(new java.io.File(PovCapture.dir(), "decode.log"))
              .start();
      input = process.getInputStream();
    }
    // Once failed, reads return false until a restart condition reopens the decoder.
    if (failed) return false;
    boolean decoded = false;
    while (decodedIndex < wanted) {
      int at = 0, n;
      while (at < cached.length && (n = input.read(cached, at, cached.length - at)) > 0) at += n;
      // A short read means the stream ended mid-frame or before it.
      if (at != cached.length) {
        failed = true;
        BwLog.LOG.warn("POV decoder ended before requested replay time: " + next.file.getName() + " at " + time);
        return false;
      }
      decodedIndex++;
      decoded = true;
    }
    if (decoded) {
      // When several frames are skipped, only the newest one reaches the repair step, since each
      // one overwrites the buffer.
      cachedValid = repair.accept(cached, width, height, next.beforePostEffects);
      // Three or more black frames reported by the repair step stop this playback until a restart.
      if (repair.blackFrames >= 3) {
        failed = true;
        BwLog.LOG.warn("POV has no usable world image; exterior keeps original game audio: " + next.file.getName());
      }
    } else if (cachedValid) repeatedRequests++;

    // A repeated request returns the cached frame again.
    if (cachedValid) {
      System.arraycopy(cached, 0, target, 0, target.length);
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    // I/O errors on close are ignored. Clearing source makes the next read restart the decoder.
    if (input != null)
      try {
        input.close();
      } catch (IOException ignored) {
      }
    if (process != null) process.destroyForcibly();
    input = null;
    process = null;
    source = null;
    decodedIndex = -1;
  }
}
