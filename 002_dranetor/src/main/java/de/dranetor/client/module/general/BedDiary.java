/*
 * Keeps a per-account diary of finished rounds as JSON pages, newest first and capped at 500.
 * data() loads and caches the state for the current account file. record builds a page from a
 * round, open marks everything read and favorite toggles a flag; each saves the whole state
 * atomically and undoes its in-memory change when saving fails or the file was unreadable. Page
 * text is produced on demand by filling the bundled template chosen when the page was made, and
 * share renders that text onto a square image card.
 */
package de.dranetor.client.module.general;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Local diary of finished rounds, written from bundled text templates and
 * stored per account. Pages can be marked read or favorite and shared as
 * graphics.
 */
public final class BedDiary {
    private static final int LIMIT = 500;
    private static final String[] TEAM_EN = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
    private static final Gson GSON = new Gson();
    /**
     * Matches the whole chat line and captures a 1-16 character name of letters, digits and
     * underscores after " by "; "BED DESTRUCTION > Your Bed was broken by Steve_1!" gives Steve_1.
     */
    private static final Pattern BREAKER = Pattern.compile(
            "BED DESTRUCTION > Your Bed .* by ([A-Za-z0-9_]{1,16})[!.]?$");
    /**
     * Loaded once at class initialization; a missing or malformed bundle makes loadTexts throw, so
     * the class fails to initialize.
     */
    private static final JsonObject TEXTS = loadTexts();

    /**
     * Account file the cached state belongs to; data() reloads whenever the resolved file differs.
     */
    private static File currentFile;
    private static State state;
    /** Set when the current file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    private static final class State {
        List<Page> pages = new ArrayList<>();
        /**
         * Id of the newest page when the diary was last opened; the diary counts as unread while
         * the newest id is larger.
         */
        long read;
    }

    /** One bundled text plus the round facts used by its template placeholders. */
    public static final class Page {
        /**
         * Round start in epoch milliseconds; serves as the duplicate key in record and as the read
         * marker.
         */
        long id;
        String day;
        String kind;
        String player;
        /**
         * variant and intro index the bundled template arrays, and intro stays -1 unless the page
         * was the first of its day; duration and lost are seconds, with lost negative when the bed
         * survived.
         */
        int variant, intro = -1, duration, lost, kills;
        /**
         * One of RBGYAWPS, or '?' when the team is unknown.
         */
        char breaker;
        public boolean favorite;

        /** ISO date of the round. */
        public String date() { return day; }

        /** Fills the template placeholders in the chosen language. */
        public String text(boolean english) {
            String text = BedDiary.template(kind, english, variant);
            if (intro >= 0) text = BedDiary.template("erste_runde_tag", english, intro) + " " + text;
            // Minutes are truncated, so duration 754 gives {minuten} 12, and a negative lost
            // prints as 0; for English the breaker's position in RBGYAWPS picks the TEAM_EN name
            // ('B' is index 1, Blue), while German and '?' go through Bedwars.teamName.
            return text.replace("{spieler}", player)
                    .replace("{minuten}", Integer.toString(duration / 60))
                    .replace("{bett_minute}", Integer.toString(Math.max(0, lost) / 60))
                    .replace("{kills}", Integer.toString(kills))
                    .replace("{zerstoerer_team}", english && breaker != '?'
                            ? TEAM_EN["RBGYAWPS".indexOf(breaker)] : Bedwars.teamName(breaker));
        }
    }

    private BedDiary() {}

    private static JsonObject loadTexts() {
        try (Reader r = new InputStreamReader(BedDiary.class
                .getResourceAsStream("/assets/bwclient/creative/tagebuch.json"),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject().getAsJsonObject("eintraege");
        } catch (Exception e) { throw new IllegalStateException("Bed diary templates", e); }
    }

    private static JsonArray templates(String category, boolean english) {
        // Each category holds parallel en and de arrays; indices chosen from de are used for both.
        return TEXTS.getAsJsonObject(category).getAsJsonArray(english ? "en" : "de");
    }

    private static String template(String category, boolean english, int index) {
        return templates(category, english).get(index).getAsString();
    }

    /** Extracts the breaker's name from the own-bed destruction message. */
    static String breakerName(String message) {
        Matcher match = BREAKER.matcher(message);
        return match.matches() ? match.group(1) : "";
    }

    /** Diary category for a finished round. */
    static String category(boolean won, int lost, int kills) {
        // Eight or more kills override the outcome; a lost round with the bed lost at 120 s is
        // verloren_frueh, but with lost -1 it is verloren_spaet, since only 0-299 counts as early.
        if (kills >= 8) return "viele_kills";
        if (won) return lost < 0 ? "sieg_bett_heil" : "sieg_bett_weg";
        return lost >= 0 && lost < 300 ? "verloren_frueh" : "verloren_spaet";
    }

    /** Builds a page, avoiding the previous page's variant and intro where possible. */
    static Page page(long id, String player, boolean won, int duration, int lost, int kills, char breaker,
            Page previous, boolean firstOfDay) {
        Page p = new Page();
        p.id = id;
        p.day = Instant.ofEpochMilli(id).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        p.player = player;
        p.kind = category(won, lost, kills);
        p.duration = duration;
        p.lost = lost;
        p.kills = kills;
        // Any other character is stored as '?', which later excludes templates naming the breaker
        // team.
        p.breaker = "RBGYAWPS".indexOf(breaker) >= 0 ? breaker : '?';
        List<Integer> choices = new ArrayList<>();
        for (int i = 0; i < templates(p.kind, false).size(); i++) {
            // Eligibility is decided on the German texts; templates with a bed-loss minute are
            // skipped when the bed never fell.
            if (lost < 0 && template(p.kind, false, i).contains("{bett_minute}")) continue;
            // Templates naming the breaker team need a known team.
            if (p.breaker == '?' && template(p.kind, false, i).contains("{zerstoerer_team}")) continue;
            choices.add(i);
        }
        // The Integer cast removes by value, not by position; this happens only when the kind
        // repeats and another choice remains.
        if (previous != null && p.kind.equals(previous.kind) && choices.size() > 1) choices.remove((Integer) previous.variant);
        p.variant = choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
        if (firstOfDay) {
            int count = templates("erste_runde_tag", false).size();
            // Adding 1 plus a random 0..count-2 skips the previous intro: with count 4 and
            // previous 2 the result is 3, 0 or 1.
            p.intro = previous != null && previous.intro >= 0 && count > 1
                    ? (previous.intro + 1 + ThreadLocalRandom.current().nextInt(count - 1)) % count
                    : ThreadLocalRandom.current().nextInt(count);
        }
        return p;
    }

    private static State data() {
        // One file per account profile id.
        File file = ClientConfig.dataFile("bed-diary/" + Minecraft.func_71410_x()
                .func_110432_I().func_148256_e().getId() + ".json");
        // State is cached per file, so switching accounts reloads it; an unreadable file starts an
        // empty diary and is not written over.
        if (!file.equals(currentFile)) {
            currentFile = file;
            state = new State();
            unreadable = false;
            if (file.isFile()) try {
                State stored = GSON.fromJson(JsonFiles.read(file), State.class);
                // A file that parses to null or has no pages keeps the fresh empty state without
                // being marked unreadable.
                if (stored != null && stored.pages != null) state = stored;
            } catch (Exception e) { unreadable = true; BwLog.LOG.warn("Bed diary could not be read", e); }
        }
        return state;
    }

    private static boolean save() {
        if (unreadable) return false;
        try { JsonFiles.writeAtomic(currentFile, GSON.toJson(state)); return true; }
        catch (Exception e) { BwLog.LOG.warn("Bed diary could not be saved", e); return false; }
    }

    /** Adds the round as the newest page unless already recorded; undone if saving fails. */
    static void record(AiCoach.RoundLog round, String self) {
        State diary = data();
        // Rounds are identified by start time, so recording the same round twice does nothing.
        for (Page p : diary.pages) if (p.id == round.start) return;
        Page previous = diary.pages.isEmpty() ? null : diary.pages.get(0);
        String day = Instant.ofEpochMilli(round.start).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        // The round opens a new day when no stored page has its date; the newest page is passed so
        // its variant and intro can be avoided.
        Page p = page(round.start, self, round.won, round.durationSec, round.bedLostSec,
                round.kills, round.bedBreakerTeam, previous, diary.pages.stream().noneMatch(old -> day.equals(old.day)));
        diary.pages.add(0, p);
        // Once the list exceeds 500, index LIMIT holds the oldest page; it is kept aside so a
        // failed save can restore the list exactly.
        Page trimmed = diary.pages.size() > LIMIT ? diary.pages.remove(LIMIT) : null;
        if (!save()) {
            diary.pages.remove(0);
            if (trimmed != null) diary.pages.add(trimmed);
        }
    }

    /** Opens the diary and marks all currently stored rounds as read. */
    public static List<Page> open() {
        State diary = data();
        if (unread()) {
            long before = diary.read;
            // unread() is false for an empty diary, so pages.get(0) exists here.
            diary.read = diary.pages.get(0).id;
            if (!save()) diary.read = before;
        }
        // Returns a copy of the list but the same Page objects, which favorite needs since
        // contains compares by identity.
        return new ArrayList<>(diary.pages);
    }

    public static boolean unread() {
        State diary = data();
        return !diary.pages.isEmpty() && diary.read < diary.pages.get(0).id;
    }

    public static void favorite(Page page) {
        if (!data().pages.contains(page)) return;
        page.favorite = !page.favorite;
        // Toggling back after a failed or skipped save keeps memory and file in step.
        if (!save()) page.favorite = !page.favorite;
    }

    public static void share(Page page) {
        boolean english = Lang.english();
        String text = page.text(english);
        // Text and language are fixed here; rendering is deferred to the supplier passed to
        // exportCreative.
        StatCards.exportCreative("bed-diary", () -> card(page.date(), text, english));
    }

    static BufferedImage card(String date, String text, boolean english) {
        BufferedImage image = new BufferedImage(1080, 1080, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(37, 28, 37)); g.fillRect(0, 0, 1080, 1080);
        g.setColor(new Color(245, 228, 191)); g.fillRoundRect(58, 58, 964, 964, 26, 26);
        g.setColor(new Color(179, 136, 83)); g.drawRoundRect(82, 82, 916, 916, 20, 20);
        g.setColor(new Color(80, 50, 42)); g.setFont(new Font(Font.SERIF, Font.BOLD, 64));
        g.drawString(english ? "Bed Diary" : "Bett-Tagebuch", 140, 230);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 32)); g.drawString(date, 142, 301);
        g.drawLine(142, 350, 938, 350); g.setFont(new Font(Font.SERIF, Font.PLAIN, 48));
        FontMetrics font = g.getFontMetrics();
        String line = ""; int y = 450;
        // Greedy wrap on single spaces: words join the line until it exceeds 800 px, then the line
        // is drawn and y moves down 62 px; a single word wider than 800 px still gets its own
        // line.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (font.stringWidth(next) > 800 && !line.isEmpty()) { g.drawString(line, 142, y); y += 62; line = word; }
            else line = next;
        }
        // The last partial line is drawn after the loop.
        g.drawString(line, 142, y);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26)); g.drawString("ASCEND", 142, 928);
        g.dispose();
        return image;
    }
}
