/*
 * Counts the session's wins, losses, beds and finals, and keeps the last committed round. Reports
 * from queue that share a start time are merged into one pending round. That round is committed by
 * publish after 2.5 s without a newer report, or earlier when a later round is queued. finish
 * drops results that are not actual, that started before the session, or that are not newer than
 * the last round.
 */
package de.dranetor.client.module.general;

/** Pure lifecycle model used by the lightweight local stream overlay. */
final class StreamOverlaySession {

  long started;
  int wins;
  int losses;
  int beds;
  int finals;
  Round last;
  private Round pending;

  void reset(long now) {
    started = now;
    wins = 0;
    losses = 0;
    beds = 0;
    finals = 0;
    last = null;
    pending = null;
  }

  /**
   * Example: reports for start 1000 arrive as a loss with 1 bed, then as a win with 0 beds. The
   * merged round is a win with 1 bed, keeping the first report's seconds and finished time.
   */
  void queue(long start, boolean actual, boolean won, int beds, int finals, int seconds, long now) {
    if (!actual || start < started || last != null && start <= last.start)
      return;
    if (pending != null && start < pending.start)
      return;
    if (pending != null && start > pending.start) {
      commitPending(now);
    }
    if (pending == null)
      pending = new Round(start, won, beds, finals, seconds, now);
    else
      pending = new Round(start, pending.won || won, Math.max(pending.beds, beds),
          Math.max(pending.finals, finals), pending.seconds, pending.finished);
  }

  boolean publish(long now) {
    // The 2500 ms wait gives duplicate reports for the same round time to arrive before counting.
    if (pending != null && now - pending.finished >= 2500) {
      commitPending(now);
      return true;
    }
    return false;
  }

  private void commitPending(long now) {
    Round result = pending;
    pending = null;
    finish(result.start, true, result.won, result.beds, result.finals, result.seconds, now);
  }

  /**
   * Each accepted round counts as exactly one win or loss and adds its beds and finals.
   */
  void finish(long start, boolean actual, boolean won, int beds, int finals, int seconds, long now) {
    if (!actual || start < started || last != null && start <= last.start)
      return;
    if (won)
      wins++;
    else
      losses++;
    this.beds += beds;
    this.finals += finals;
    last = new Round(start, won, beds, finals, seconds, now);
  }

  static final class Round {
    final long start;
    final boolean won;
    final int beds;
    final int finals;
    final int seconds;
    final long finished;

    Round(long start, boolean won, int beds, int finals, int seconds, long finished) {
      this.start = start;
      this.won = won;
      this.beds = beds;
      this.finals = finals;
      this.seconds = seconds;
      this.finished = finished;
    }
  }
}
