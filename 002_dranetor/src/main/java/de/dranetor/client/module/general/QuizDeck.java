/*
 * Loads quiz questions from a bundled JSON resource and builds five-question rounds from them. The
 * constructor reads knowledge questions with four answers per language. It turns each shop goal
 * into one price question per mode, and rejects duplicate ids and decks too small to fill a round.
 * round draws four knowledge questions and one shop question from a Random seeded by the caller,
 * so the same seed and learned counts give the same round. Round then steps through its entries
 * with answer followed by next, collecting the ids answered correctly.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Lang;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Shipped question deck and seeded round construction. */
final class QuizDeck {
  static final int LENGTH = 5;
  private static final String[] RESOURCE_DE = {"Eisen", "Gold", "Diamant", "Smaragd"};
  /**
   * Both arrays are indexed by Price.resource, which comes from goal[1].
   */
  private static final String[] RESOURCE_EN = {"Iron", "Gold", "Diamond", "Emerald"};

  private final List<Question> knowledge = new ArrayList<>();
  private final List<Question> shop = new ArrayList<>();
  /** Unique prices per mode (solo/doubles, then 3s/4s). */
  private final List<List<Price>> prices = new ArrayList<>();

  static QuizDeck load() throws Exception {
    try (InputStreamReader reader = new InputStreamReader(QuizDeck.class.getResourceAsStream(
        "/assets/bwclient/quiz/questions.json"), StandardCharsets.UTF_8)) {
      // The shop goals come from ShopPlanner.quizGoals; their layout is read in the loop below.
      return new QuizDeck(new JsonParser().parse(reader).getAsJsonObject(),
          ShopPlanner.quizGoals());
    }
  }

  /** Builds and validates the deck from the question data and the shop goals. */
  QuizDeck(JsonObject data, Object[][] goals) {
    Set<String> ids = new HashSet<>();
    for (JsonElement entry : data.getAsJsonArray("fragen")) {
      JsonObject row = entry.getAsJsonObject();
      // Knowledge questions have a null price and mode 0; prompt() uses the null price to tell
      // them apart from shop questions.
      Question q = new Question(row.get("id").getAsString(),
          row.get("de").getAsString(), row.get("en").getAsString(),
          answers(row, "antworten_de"), answers(row, "antworten_en"), null, 0);
      if (!ids.add(q.id)) throw new IllegalArgumentException("Duplicate quiz ID " + q.id);
      knowledge.add(q);
    }
    // A round takes four distinct knowledge questions without replacement, so fewer than four
    // could not fill one.
    if (knowledge.size() < 4) throw new IllegalArgumentException("Too few knowledge questions");
    JsonObject english = data.getAsJsonObject("shop_en");
    for (int mode = 0; mode < 2; mode++) {
      List<Price> modePrices = new ArrayList<>();
      for (Object[] goal : goals) {
        String item = (String) goal[0];
        // Goals are laid out as item name, resource index, then the amount for mode 0 and for mode
        // 1. A goal {item, 0, 4, 8} gives price 4 of resource 0 in mode 0 and 8 in mode 1.
        Price price = new Price((Integer) goal[mode + 2], (Integer) goal[1]);
        // Repeated prices are kept once so decoys stay distinct. Each mode needs at least four
        // unique prices: the real one plus three decoys.
        if (!modePrices.contains(price)) modePrices.add(price);
        JsonElement translated = english.get(item);
        // When no English name is given, the German item name is used for both languages.
        String nameEn = translated == null ? item : translated.getAsString();
        // The mode is part of the id, so the same item is tracked separately per mode in the
        // learned counts.
        String id = "shop:" + item + ":" + mode;
        if (!ids.add(id)) throw new IllegalArgumentException("Duplicate quiz ID " + id);
        shop.add(new Question(id, item, nameEn, null, null, price, mode));
      }
      if (modePrices.size() < 4)
        throw new IllegalArgumentException("Too few unique shop prices");
      prices.add(modePrices);
    }
  }

  private static String[] answers(JsonObject row, String key) {
    JsonArray array = row.getAsJsonArray(key);
    if (array.size() != 4) throw new IllegalArgumentException("Expected four quiz answers");
    String[] result = new String[4];
    Set<String> unique = new HashSet<>();
    for (int i = 0; i < result.length; i++) {
      result[i] = array.get(i).getAsString();
      // Emptiness is checked on trimmed text, but uniqueness compares the answers as written.
      if (result[i].trim().isEmpty() || !unique.add(result[i]))
        throw new IllegalArgumentException("Empty or duplicate quiz answer");
    }
    return result;
  }

  Round round(long seed, Map<String, Integer> learned) {
    Random random = new Random(seed);
    // The copy is shrunk as questions are picked, so no knowledge question repeats within a round
    // and the deck itself is untouched.
    List<Question> remaining = new ArrayList<>(knowledge);
    List<Entry> entries = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Question q = pick(remaining, learned, random);
      remaining.remove(q);
      entries.add(new Entry(q, q.answersDe, q.answersEn, random));
    }
    Question q = pick(shop, learned, random);
    // The real price is removed by Price.equals, leaving only decoys from the same mode.
    List<Price> alternatives = new ArrayList<>(prices.get(q.mode));
    alternatives.remove(q.price);
    Collections.shuffle(alternatives, random);
    // Decoys in the same resource as the real price come first; the seeded shuffle above
    // decides the order among them.
    alternatives.sort((a, b) -> Boolean.compare(b.resource == q.price.resource,
        a.resource == q.price.resource));
    String[] de = new String[4];
    String[] en = new String[4];
    for (int i = 0; i < 4; i++) {
      // The real price goes to index zero, which is what Entry.correct() relies on.
      Price p = i == 0 ? q.price : alternatives.get(i - 1);
      de[i] = p.amount + " " + RESOURCE_DE[p.resource];
      en[i] = p.amount + " " + RESOURCE_EN[p.resource];
    }
    entries.add(new Entry(q, de, en, random));
    // The final shuffle puts the shop question at a random position among the five.
    Collections.shuffle(entries, random);
    return new Round(entries);
  }

  /** Questions answered correctly less often are more likely to be drawn. */
  private static Question pick(List<Question> pool, Map<String, Integer> learned, Random random) {
    // The draw works as a roulette wheel. With learned counts 0 and 1 the weights are 1 and 1/3. A
    // draw of 1.0 leaves 0 after the first question, which is not below zero, and goes below zero
    // on the second, so the second is picked.
    double sum = 0;
    for (Question q : pool) sum += weight(q, learned);
    double draw = random.nextDouble() * sum;
    for (Question q : pool) {
      draw -= weight(q, learned);
      if (draw < 0) return q;
    }
    // This fallback covers rounding that leaves draw not quite below zero after the last weight.
    return pool.get(pool.size() - 1);
  }

  private static double weight(Question q, Map<String, Integer> learned) {
    // A count of 0 gives weight 1, a count of 1 gives 1/3, and the cap of 20 used by QuizProgress
    // gives 1/41.
    return 1.0 / (1 + 2 * learned.getOrDefault(q.id, 0));
  }

  private static final class Price {
    final int amount;
    final int resource;

    Price(int amount, int resource) {
      this.amount = amount;
      this.resource = resource;
    }

    @Override
    public boolean equals(Object value) {
      if (!(value instanceof Price)) return false;
      Price other = (Price) value;
      return amount == other.amount && resource == other.resource;
    }

    @Override
    public int hashCode() {
      return 31 * amount + resource;
    }
  }

  private static final class Question {
    final String id;
    final String de;
    final String en;
    final String[] answersDe;
    final String[] answersEn;
    final Price price;
    final int mode;

    Question(String id, String de, String en, String[] answersDe, String[] answersEn,
        Price price, int mode) {
      this.id = id;
      this.de = de;
      this.en = en;
      this.answersDe = answersDe;
      this.answersEn = answersEn;
      this.price = price;
      this.mode = mode;
    }
  }

  /** Answers are shown in shuffled order; the correct one is stored at index zero. */
  static final class Entry {
    private final Question question;
    private final String[] answersDe;
    private final String[] en;
    private final List<Integer> order = new ArrayList<>();

    Entry(Question question, String[] answersDe, String[] en, Random random) {
      this.question = question;
      this.answersDe = answersDe;
      this.en = en;
      // order maps each display slot to a stored index. With order [2, 0, 3, 1], answer(1) shows
      // stored answer 0 and correct() returns 1.
      for (int i = 0; i < 4; i++) order.add(i);
      Collections.shuffle(order, random);
    }

    String id() {
      return question.id;
    }

    String prompt() {
      // A knowledge question shows its own text; a shop question is built from a mode label and
      // the item name.
      if (question.price == null) return Lang.tr(question.de, question.en);
      String mode = question.mode == 0
          ? Lang.tr("Solo/Doppel", "Solos/Doubles")
          : Lang.tr("3er/4er", "3s/4s");
      return Lang.tr("Laut Ascend-Shop-Planer", "According to Ascend Shop Planner") +
          " (" + mode + ")" +
          Lang.tr(": Was kostet ", ": How much does ") +
          Lang.tr(question.de, question.en) + Lang.tr("?", " cost?");
    }

    String answer(int index) {
      return Lang.tr(answersDe[order.get(index)], en[order.get(index)]);
    }

    int correct() {
      return order.indexOf(0);
    }
  }

  static final class Round {
    private final List<Entry> entries;
    private final List<String> learned = new ArrayList<>();
    private int index;
    /**
     * A value of -1 means the current question has not been answered yet.
     */
    private int selected = -1;

    Round(List<Entry> entries) {
      this.entries = entries;
    }

    Entry current() {
      return entries.get(index);
    }

    int number() {
      return index + 1;
    }

    int selected() {
      return selected;
    }

    int score() {
      return learned.size();
    }

    List<String> learned() {
      return Collections.unmodifiableList(learned);
    }

    boolean finished() {
      return index == entries.size();
    }

    boolean answer(int choice) {
      // Each question takes one answer only; out-of-range choices and calls after the last
      // question are rejected with false.
      if (finished() || selected >= 0 || choice < 0 || choice >= 4) return false;
      selected = choice;
      // Only correct answers add their id, so score() is the number of correct answers in this
      // round.
      if (choice == current().correct()) learned.add(current().id());
      return true;
    }

    void next() {
      // Advancing requires an answer first. finished() turns true once index reaches the entry
      // count.
      if (finished() || selected < 0) return;
      selected = -1;
      index++;
    }
  }
}
