/*
 * Runs a memory quiz on a 9×9 grid. A Scene is shown, then the user recalls where players and
 * hazards were and makes two decisions: which cell to engage and which cell to retreat to. Scene
 * validates the input, copies it, and computes the expected answers. Run is a state machine that
 * moves from PREVIEW to RECALL to REVIEW, tracks paused time with clock, and turns the user's
 * picks into a Result. Result counts hits, misses and extra picks and derives an accuracy
 * percentage. Distances are Manhattan distances measured in grid rows and columns.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class OverviewQuiz {
  /**
   * Cells are numbered row by row from 0 to 80, so the column is cell % 9 and the row is cell / 9.
   */
  public static final int SIDE = 9;
  public static final int CELLS = SIDE * SIDE;

  public enum Role {OBSERVED, TEAMMATE, OPPONENT}
  public enum Phase {PREVIEW, RECALL, REVIEW}

  public static final class Marker {
    public final String label;
    public final int cell;
    public final Role role;
    public Marker(String label, int cell, Role role) {
      // A label may have at most 40 characters, and the cell must lie on the grid.
      if (label == null || label.length() > 40 || cell < 0 || cell >= CELLS || role == null) {
        throw new IllegalArgumentException("marker");
      }
      this.label = label;
      this.cell = cell;
      this.role = role;
    }
  }

  public static final class Scene {
    public final String title;
    public final String source;
    public final boolean practiceDataset;
    public final int selfCell;
    public final List<Marker> players;
    public final Set<Integer> hazards;

    public Scene(String title, String source, boolean practiceDataset, int selfCell,
        List<Marker> players, Set<Integer> hazards) {
      // A scene needs 1 to 8 players and at most 8 hazards. The lists and sets are copied into
      // unmodifiable views, so later changes by the caller cannot affect the scene.
      if (title == null || source == null || title.length() > 160 || source.length() > 240
          || selfCell < 0 || selfCell >= CELLS || players == null || players.isEmpty()
          || players.size() > 8 || hazards == null || hazards.size() > 8) {
        throw new IllegalArgumentException("scene");
      }
      for (Marker marker : players) {
        if (marker == null) {
          throw new IllegalArgumentException("marker");
        }
      }
      for (Integer cell : hazards) {
        if (cell == null || cell < 0 || cell >= CELLS) {
          throw new IllegalArgumentException("hazard");
        }
      }
      this.title = title;
      this.source = source;
      this.practiceDataset = practiceDataset;
      this.selfCell = selfCell;
      this.players = Collections.unmodifiableList(new ArrayList<Marker>(players));
      this.hazards = Collections.unmodifiableSet(new LinkedHashSet<Integer>(hazards));
    }

    /**
     * Markers that share a cell collapse into one entry here, so the scoring counts such a cell
     * once.
     */
    public Set<Integer> playerCells() {
      Set<Integer> result = new LinkedHashSet<Integer>();
      for (Marker marker : players) {
        result.add(marker.cell);
      }
      return result;
    }

    /**
     * Returns the targets nearest to selfCell, keeping all ties. Opponents are used if any exist,
     * otherwise observed markers. In practice(), self 40 is at column 4, row 4; opponent A at 20
     * is 4 away and B at 33 is 3 away, so the result is {33}. If every marker is a teammate, the
     * result is empty.
     */
    public Set<Integer> priorityCells() {
      Set<Integer> result = new LinkedHashSet<Integer>();
      int nearest = Integer.MAX_VALUE;
      boolean knownEnemy = players.stream().anyMatch(p -> p.role == Role.OPPONENT);
      for (Marker marker : players) {
        if (marker.role != (knownEnemy ? Role.OPPONENT : Role.OBSERVED)) {
          continue;
        }
        int distance = distance(selfCell, marker.cell);
        if (distance < nearest) {
          result.clear();
          nearest = distance;
        }
        if (distance == nearest) {
          result.add(marker.cell);
        }
      }
      return result;
    }

    /**
     * Returns the free neighbouring cells, at distance exactly 1, whose nearest non-teammate is
     * farthest away, keeping ties. In practice(), the neighbours 31, 49, 39 and 41 have clearances
     * 2, 4, 3 and 2, so the result is {49}. If there are no non-teammates, every free neighbour
     * keeps clearance 81 and all of them tie.
     */
    public Set<Integer> retreatCells() {
      Set<Integer> result = new LinkedHashSet<Integer>();
      int safest = -1;
      for (int cell = 0; cell < CELLS; cell += 1) {
        if (distance(selfCell, cell) != 1 || hazards.contains(cell)
            || playerCells().contains(cell)) {
          continue;
        }
        int clearance = CELLS;
        for (Marker marker : players) {
          if (marker.role != Role.TEAMMATE) {
            clearance = Math.min(clearance, distance(cell, marker.cell));
          }
        }
        if (clearance > safest) {
          result.clear();
          safest = clearance;
        }
        if (clearance == safest) {
          result.add(cell);
        }
      }
      return result;
    }

    /**
     * If this is false, Result scores no decisions and Run.choose refuses every choice.
     */
    public boolean decisionsAvailable() {
      return !priorityCells().isEmpty() && !retreatCells().isEmpty();
    }
  }

  public static final class Result {
    public final int correct;
    public final int missed;
    public final int extra;
    public final int total;
    public final boolean scored;
    public final boolean priorityCorrect;
    public final boolean retreatCorrect;
    public final long activeMillis;

    /**
     * Example using practice(): the user picks players {20, 33, 57} and hazard {14}, with priority
     * 33 and retreat 49. Memory is 3 + 1 = 4 and decisions add 2, so correct is 6, total is 3 + 2
     * + 2 = 7, missed is 1 and extra is 0.
     */
    private Result(Scene scene, Set<Integer> players, Set<Integer> hazards, int priority,
        int retreat, boolean scored, long millis) {
      Set<Integer> expected = scene.playerCells();
      int memory = intersection(expected, players) + intersection(scene.hazards, hazards);
      priorityCorrect = scene.priorityCells().contains(priority);
      retreatCorrect = scene.retreatCells().contains(retreat);
      int decisions = !scene.decisionsAvailable() ? 0
          : (priorityCorrect ? 1 : 0) + (retreatCorrect ? 1 : 0);
      correct = memory + decisions;
      total = expected.size() + scene.hazards.size() + (scene.decisionsAvailable() ? 2 : 0);
      missed = total - correct;
      // Extra is the number of picked cells that were not expected.
      extra = (players.size() + hazards.size()) - memory;
      this.scored = scored;
      activeMillis = millis;
    }

    /**
     * Extra picks enlarge the denominator, so guessing is penalised. In the example, 6/7 rounds to
     * 86; one extra wrong cell would give 6/8 = 75. If both total and extra are zero, the result
     * is 0 rather than a division by zero.
     */
    public int accuracy() {
      return total + extra == 0 ? 0
          : (int) Math.round(100.0 * correct / (total + extra));
    }
  }

  /**
   * Callers pass the current time to every mutator. clock runs first, so elapsed counts only time
   * that is unpaused and outside REVIEW. A value of -1 in priority or retreat means no choice has
   * been made yet.
   */
  public static final class Run {
    public final Scene scene;
    private final Set<Integer> players = new LinkedHashSet<Integer>();
    private final Set<Integer> hazards = new LinkedHashSet<Integer>();
    private Phase phase = Phase.PREVIEW;
    private boolean paused;
    private boolean practised;
    private long last;
    private long elapsed;
    private Result result;
    private int priority = -1;
    private int retreat = -1;

    public Run(Scene scene, long now) {
      if (scene == null || now < 0L) {
        throw new IllegalArgumentException("scene/time");
      }
      this.scene = scene;
      this.last = now;
    }

    public Phase phase() {
      return phase;
    }
    public boolean paused() {
      return paused;
    }
    public boolean practised() {
      return practised;
    }
    public boolean selected(int cell, boolean hazard) {
      return (hazard ? hazards : players).contains(cell);
    }
    public Result result() {
      return result;
    }
    public int decision(boolean escape) {
      return escape ? retreat : priority;
    }

    /**
     * The escape flag selects which decision to set. The cell is only range-checked, so any grid
     * cell is accepted and scoring judges it later.
     */
    public boolean choose(int cell, boolean escape, long now) {
      clock(now);
      if (paused || phase != Phase.RECALL || !scene.decisionsAvailable()
          || cell < 0 || cell >= CELLS) {
        return false;
      }
      if (escape) {
        this.retreat = cell;
      } else {
        this.priority = cell;
      }
      return true;
    }

    /**
     * A restart marks the run as practised, so any later Result has scored set to false.
     */
    public void restart(long now) {
      clock(now);
      players.clear();
      hazards.clear();
      priority = -1;
      retreat = -1;
      phase = Phase.PREVIEW;
      paused = false;
      practised = true;
      result = null;
      elapsed = 0L;
    }

    /**
     * The clock never runs backwards: an earlier timestamp leaves last unchanged. Each call adds
     * at most 60 s, so with last = 1000 and now = 100000 only 60000 is added.
     */
    private void clock(long now) {
      long next = Math.max(last, now);
      if (!paused && phase != Phase.REVIEW) {
        elapsed += Math.min(60000L, next - last);
      }
      last = next;
    }

    public void pause(long now) {
      clock(now);
      if (phase != Phase.REVIEW) {
        // clock runs before the flag flips. Pausing therefore counts time up to now, and unpausing
        // discards the paused interval.
        paused = !paused;
      }
    }

    public boolean recall(long now) {
      clock(now);
      if (paused || phase != Phase.PREVIEW) {
        return false;
      }
      phase = Phase.RECALL;
      return true;
    }

    public boolean toggle(int cell, boolean hazard, long now) {
      clock(now);
      if (paused || phase != Phase.RECALL || cell < 0 || cell >= CELLS
          || (hazard && scene.hazards.isEmpty())) {
        return false;
      }
      Set<Integer> picked = hazard ? hazards : players;
      // A second toggle on the same cell removes it again.
      if (!picked.remove(cell)) {
        picked.add(cell);
      }
      return true;
    }

    /**
     * A second look at the scene clears all picks and stops the run from being scored.
     */
    public boolean previewAgain(long now) {
      clock(now);
      if (paused || phase != Phase.RECALL) {
        return false;
      }
      practised = true;
      players.clear();
      hazards.clear();
      retreat = -1;
      priority = -1;
      phase = Phase.PREVIEW;
      return true;
    }

    public Result answer(long now) {
      clock(now);
      // Outside RECALL, or while paused, the previous result is returned unchanged; before the
      // first answer that result is null.
      if (paused || phase != Phase.RECALL) {
        return result;
      }
      result = new Result(scene, players, hazards, priority, retreat, !practised, elapsed);
      phase = Phase.REVIEW;
      return result;
    }
  }

  private static int intersection(Set<Integer> a, Set<Integer> b) {
    int n = 0;
    for (Integer cell : a) {
      if (b.contains(cell)) {
        n += 1;
      }
    }
    return n;
  }

  /**
   * Example: cells 40 (column 4, row 4) and 20 (column 2, row 2) are 2 + 2 = 4 apart.
   */
  private static int distance(int a, int b) {
    return Math.abs(a % SIDE - b % SIDE) + Math.abs(a / SIDE - b / SIDE);
  }

  /**
   * The practice scene has two opponents, one teammate and two hazards around self cell 40. Its
   * expected answers are traced in priorityCells and retreatCells.
   */
  public static Scene practice() {
    List<Marker> players = new ArrayList<Marker>();
    players.add(new Marker("A", 20, Role.OPPONENT));
    players.add(new Marker("B", 33, Role.OPPONENT));
    players.add(new Marker("C", 57, Role.TEAMMATE));
    Set<Integer> hazards = new LinkedHashSet<Integer>();
    hazards.add(14);
    hazards.add(67);
    return new Scene("Trainingsszene / Practice scene",
        "Vorgegebene Übungsdaten / Prepared practice data", true, 40, players, hazards);
  }

  private OverviewQuiz() {
  }
}
