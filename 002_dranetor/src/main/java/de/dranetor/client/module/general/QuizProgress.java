/*
 * Keeps per-player quiz progress in a JSON file named after the player's UUID and starts
 * weekly-seeded rounds. state caches the State read for the most recently requested file; best,
 * start and Game.next share it under the class lock. start loads the deck lazily once and wraps a
 * seeded round in a Game. When the last question is advanced, Game.next writes the updated State
 * through record and replaces the cached one.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Per-UUID quiz progress storage and round start. */
public final class QuizProgress {
  public static final int LENGTH = 5;
  private static QuizDeck deck;
  private static File cachedFile;
  private static State cachedState;

  private QuizProgress() {
  }

  /** Also works before the profile file exists. */
  public static String hubLine() {
    // A best of -1, meaning no profile or no finished round yet, shows the intro text; otherwise
    // the text reads as best out of LENGTH.
    int best = best();
    return best < 0 ? Lang.tr("5 Fragen mit Ascy", "5 questions with Ascy")
        : Lang.tr("Bestwert ", "Best ") + best + "/" + LENGTH;
  }

  public static synchronized int best() {
    State state = state(profileFile());
    return state == null ? -1 : state.best;
  }

  public static synchronized Game start() throws Exception {
    File file = profileFile();
    State state = state(file);
    if (state == null) throw new IOException("Quiz profile unavailable");
    if (deck == null) deck = QuizDeck.load();
    // The week key is the epoch day of the Monday on or before today in a fixed time zone, so the
    // seed changes once a week.
    long week = LocalDate.now(ZoneId.of("Europe/Berlin")).with(
        TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay();
    // The saved correct-answer counts become the learned weights, making often-solved questions
    // less likely.
    return new Game(file, deck.round(seed(week, file.getName(), state.rounds),
        state.correct));
  }

  static long seed(long monday, String profile, long rounds) {
    // The week, the file name hash and the number of completed rounds are mixed together, so each
    // replay within a week gets a different round.
    return (monday * 0x9E3779B97F4A7C15L) ^ profile.hashCode() ^
        (rounds * 0x5851F42D4C957F2DL);
  }

  private static File profileFile() {
    Minecraft mc = Minecraft.func_71410_x();
    if (mc == null || ClientConfig.dir() == null) return null;
    String uuid = FriendsOnline.myUuid(mc);
    // Only a 32-character lowercase hex UUID gives a file. Otherwise null follows, making best()
    // return -1 and start() throw.
    return uuid.matches("[a-f0-9]{32}") ? ClientConfig.dataFile("quiz/" + uuid + ".json")
        : null;
  }

  private static State state(File file) {
    if (file == null) return null;
    // The file is read only when it differs from the cached one. A failed read leaves null cached
    // until another file is requested.
    if (!file.equals(cachedFile)) {
      cachedFile = file;
      try {
        cachedState = State.load(file);
      } catch (Exception e) {
        cachedState = null;
        BwLog.LOG.warn("Quiz progress could not be read", e);
      }
    }
    return cachedState;
  }

  static final class State {
    final Map<String, Integer> correct = new HashMap<>();
    int best = -1;
    long rounds;

    static State load(File file) throws IOException {
      State state = new State();
      // A missing file gives a fresh state with best -1 and no rounds.
      if (!file.exists()) return state;
      if (file.length() > 64L * 1024L) throw new IOException("Quiz storage limit");
      JsonObject json = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
      state.best = json.get("best").getAsInt();
      state.rounds = json.get("rounds").getAsLong();
      // Rejecting Long.MAX_VALUE keeps rounds + 1 in record from overflowing.
      if (state.best < -1 || state.best > LENGTH || state.rounds < 0 ||
          state.rounds == Long.MAX_VALUE) throw new IOException("Invalid quiz scores");
      for (Map.Entry<String, JsonElement> entry :
          json.getAsJsonObject("correct").entrySet()) {
        int count = entry.getValue().getAsInt();
        // Non-positive counts are dropped and larger ones capped at 20, the same cap that record
        // applies.
        if (count > 0) state.correct.put(entry.getKey(), Math.min(20, count));
      }
      return state;
    }

    /**
     * A new State is built instead of changing this one. If the write throws, the caller keeps the
     * old state.
     */
    State record(QuizDeck.Round round, File file) throws IOException {
      State next = new State();
      next.best = Math.max(best, round.score());
      next.rounds = rounds + 1;
      next.correct.putAll(correct);
      for (String id : round.learned())
        next.correct.merge(id, 1, (a, b) -> Math.min(20, a + b));
      JsonObject counts = new JsonObject();
      next.correct.forEach(counts::addProperty);
      JsonObject json = new JsonObject();
      json.addProperty("best", next.best);
      json.addProperty("rounds", next.rounds);
      json.add("correct", counts);
      JsonFiles.writeAtomic(file, json.toString());
      return next;
    }
  }

  public static final class Game {
    private final File file;
    private final QuizDeck.Round round;

    private Game(File file, QuizDeck.Round round) {
      this.file = file;
      this.round = round;
    }

    public String prompt() {
      return round.current().prompt();
    }

    public String answerText(int index) {
      return round.current().answer(index);
    }

    public int correct() {
      return round.current().correct();
    }

    public int selected() {
      return round.selected();
    }

    public int number() {
      return round.number();
    }

    public int score() {
      return round.score();
    }

    public boolean finished() {
      return round.finished();
    }

    public boolean answer(int choice) {
      return round.answer(choice);
    }

    public void next() throws IOException {
      if (finished() || selected() < 0) return;
      // Only advancing past the last question saves progress; earlier questions just move on.
      if (number() == LENGTH) {
        synchronized (QuizProgress.class) {
          // If the player's profile file changed since start(), nothing is written, so progress
          // cannot land in another player's file.
          if (!file.equals(profileFile()))
            throw new IOException("Quiz profile changed");
          State current = state(file);
          if (current == null) throw new IOException("Quiz profile unavailable");
          // The cache is replaced before the round advances. If record throws, the round stays on
          // its last question and next can be called again.
          cachedState = current.record(round, file);
          round.next();
        }
      } else round.next();
    }
  }
}
