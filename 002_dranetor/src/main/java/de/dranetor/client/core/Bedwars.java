package de.dranetor.client.core;

import de.dranetor.client.module.general.EchtReplayPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.EnumChatFormatting;

/**
 * BedWars state parsed out of the sidebar scoreboard and the tab-list team prefixes.
 * <ul>
 *   <li>{@link #isBedwars(Minecraft)} - the game detection.</li>
 *   <li>{@link #teamName(char)} / {@link #teamColor(char)} - team letter to name
 *       and colour. R/B/G/Y/A/W/P/S = Red/Blue/Green/Yellow/Aqua/White/Pink/Gray.</li>
 *   <li>{@link #teams(Minecraft)} - per team: bed still standing, players left,
 *       eliminated.</li>
 *   <li>{@link #cleanMapName(String)} - map name without icons and decorative glyphs.</li>
 * </ul>
 * Sidebar results are cached, so repeated calls share one parse.
 */
public final class Bedwars {
    /** The team letters in sidebar order - a team's identity everywhere. */
    public static final String LETTERS = "RBGYAWPS";

    /**
     * German display names, parallel to LETTERS by index.
     */
    private static final String[] NAMES = {"Rot", "Blau", "Grün", "Gelb", "Aqua", "Weiß", "Pink", "Grau"};

    /** Team colour codes, parallel to {@link #LETTERS}. */
    private static final String[] COLORS = {"§c", "§9", "§a", "§e", "§b", "§f", "§d", "§8"};

    /**
     * An English sidebar team line such as "Red: ✓ YOU".
     * Group 1 = team name, group 2 = state, group 3 = the rest of the line.
     */
    private static final Pattern TEAM_LINE =
            Pattern.compile("(Red|Blue|Green|Yellow|Aqua|White|Pink|Gray|Grey)\\s*:\\s*(\\S+)(.*)$");

    /**
     * Language-independent team line: a leading symbol, a team name before the colon,
     * then a bed mark or a player count. Groups as in {@link #TEAM_LINE}.
     */
    private static final Pattern TEAM_LINE_ANY =
            Pattern.compile("^(\\S)\\s+[^:]{2,20}:\\s*([✓✔✗✘❌]|\\d{1,2}(?!\\S))(.*)$");

    /** Marker for the own team in several languages. */
    private static final Pattern YOU =
            Pattern.compile("\\b(YOU|DU|TOI|TÚ|TU|JIJ|TY|VOCÊ|VOCE)\\b");

    /** Sidebar data is reused until the world changes or this many nanoseconds pass. */
    private static final long CACHE_NS = 50_000_000L;

    /**
     * Only refresh() fills these fields; cacheRaw holds the formatted form of cacheLines at the
     * same index.
     */
    private static Object cacheWorld;
    private static long cacheAt;
    private static boolean cacheIsBw;
    private static List<String> cacheLines = Collections.emptyList();
    private static List<String> cacheRaw = Collections.emptyList();
    private static Map<Character, TeamStatus> cacheTeams = Collections.emptyMap();
    /** Colour-blind mode: team colours are preceded by a team shape. */
    public static boolean colorblind;

    private Bedwars() {
    }

    /** Rebuilds the cached sidebar data. Order matters: teams are derived from the lines. */
    private static void refresh(final Minecraft mc) {
        final long now = System.nanoTime();
        // A different world object, including null after leaving, forces a rebuild. Otherwise the
        // data is reused for 50 ms. Subtracting nanoTime values stays correct across wraparound.
        if (mc.field_71441_e == cacheWorld && now - cacheAt < CACHE_NS) {
            return;
        }
        cacheWorld = mc.field_71441_e;
        cacheAt = now;
        // cacheIsBw, cacheLines and cacheRaw must be set before computeTeams, which reads them
        // rather than the scoreboard.
        cacheIsBw = computeIsBedwars(mc);
        final List<String> raw = new ArrayList<>();
        cacheLines = Collections.unmodifiableList(computeSidebarLines(mc, raw));
        cacheRaw = raw;
        cacheTeams = Collections.unmodifiableMap(computeTeams(mc));
    }

    /** The German team name of a team letter ("?" for unknown). */
    public static String teamName(final char letter) {
        final int i = LETTERS.indexOf(letter);
        return i < 0 ? "?" : NAMES[i];
    }

    // One distinct shape per team, shown in colour-blind mode.
    private static final String[] SYMBOLS = {"■", "●", "▲", "★", "◆", "○", "♥", "✚"};
    /**
     * Colour-code characters parallel to LETTERS: "§a" finds 'a' at index 2, which gives 'G'.
     */
    private static final String TEAM_COLORS = "c9aebfd8";

    public static String teamColor(final char letter) {
        final int i = LETTERS.indexOf(letter);
        if (i < 0) return "§7";
        // The colour is repeated after the shape so text that follows keeps the team colour.
        return colorblind ? COLORS[i] + SYMBOLS[i] + " " + COLORS[i] : COLORS[i];
    }

    /** The team shape as a coloured glyph with trailing blank in colour-blind mode,
     * otherwise "" (also for unknown teams). */
    public static String teamSymbol(final char letter) {
        final int i = LETTERS.indexOf(letter);
        return colorblind && i >= 0 ? COLORS[i] + SYMBOLS[i] + " " : "";
    }

    // --- Scoreboard read ---------------------------------------------------

    private static ScoreObjective sidebar(final Minecraft mc) {
        // Without a world there is no sidebar, and every caller then sees null.
        return mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U().func_96539_a(1);
    }

    public static boolean isBedwars(final Minecraft mc) {
        refresh(mc);
        return cacheIsBw;
    }

    private static boolean computeIsBedwars(final Minecraft mc) {
        final ScoreObjective obj = sidebar(mc);
        if (obj == null) {
            return false;
        }
        final String t = EnumChatFormatting.func_110646_a(obj.func_96678_d());
        // Locale.ROOT keeps upper-casing independent of the user's locale, for example a Turkish
        // dotless i.
        return t != null && t.toUpperCase(Locale.ROOT).contains("BED WARS");
    }

    /** The sidebar title without formatting codes, trimmed ("" if there is none). */
    public static String sidebarTitle(final Minecraft mc) {
        final ScoreObjective obj = sidebar(mc);
        final String t = obj == null ? null : EnumChatFormatting.func_110646_a(obj.func_96678_d());
        return t == null ? "" : t.trim();
    }

    /**
     * The sidebar lines in scoreboard order, formatting codes stripped and trimmed.
     * Returns the shared, unmodifiable cached list.
     */
    public static List<String> sidebarLines(final Minecraft mc) {
        refresh(mc);
        return cacheLines;
    }

    private static List<String> computeSidebarLines(final Minecraft mc, final List<String> raw) {
        final ScoreObjective obj = sidebar(mc);
        if (obj == null) {
            return Collections.emptyList();
        }
        final Scoreboard sb = mc.field_71441_e.func_96441_U();
        final List<String> out = new ArrayList<>();
        for (Score s : sb.func_96534_i(obj)) {
            final String entry = s.func_96653_e();
            if (entry == null || entry.startsWith("#")) {
                continue;
            }
            // A line is added to both lists or to neither, so the indexes of out and raw stay
            // aligned.
            final String formatted = ScorePlayerTeam.func_96667_a(sb.func_96509_i(entry), entry);
            final String plain = EnumChatFormatting.func_110646_a(formatted);
            if (plain != null) {
                out.add(plain.trim());
                raw.add(formatted);
            }
        }
        return out;
    }

    /** The team letter of the first colour code in a formatted line. */
    private static char letterOfColor(final String formatted) {
        // The loop stops one character early, so a trailing '§' with no code character is ignored.
        // Non-colour codes such as "§l" are skipped.
        for (int i = 0; formatted != null && i + 1 < formatted.length(); i++) {
            if (formatted.charAt(i) == '§') {
                final int k = TEAM_COLORS.indexOf(Character.toLowerCase(formatted.charAt(i + 1)));
                if (k >= 0) return LETTERS.charAt(k);
                // The first colour is not a team colour: no team letter.
                if ("0123456789abcdef".indexOf(Character.toLowerCase(formatted.charAt(i + 1))) >= 0) return '?';
            }
        }
        return '?';
    }

    // --- Per-team state -------------------------------------------------

    /** The state of a team from the sidebar. */
    public static final class TeamStatus {
        public final char letter;
        /** Bed still standing. */
        public final boolean bed;
        /** The player count behind the team name - or {@code -1} when unknown. */
        public final int alive;
        /** The team is eliminated. */
        public final boolean eliminated;
        /** The line marks the own team. */
        public final boolean you;

        TeamStatus(final char letter, final boolean bed, final int alive,
                   final boolean eliminated, final boolean you) {
            this.letter = letter;
            this.bed = bed;
            this.alive = alive;
            this.eliminated = eliminated;
            this.you = you;
        }
    }

    /**
     * True when the own team is still in the game and every other sidebar team
     * is eliminated (needs at least two teams).
     */
    public static boolean onlyOwnTeamLeft(final Minecraft mc) {
        final Map<Character, TeamStatus> t = teams(mc);
        // With fewer than two sidebar teams, a win cannot be told apart from an unparsed board.
        if (t.size() < 2) {
            return false;
        }
        char mine = '?';
        // If several lines carry the marker, the last one wins. The tab-list prefix is only the
        // fallback.
        for (TeamStatus s : t.values()) {
            if (s.you) {
                mine = s.letter;
            }
        }
        if (mine == '?') {
            mine = selfTeamLetter(mc);
        }
        final TeamStatus own = t.get(mine);
        if (own == null || own.eliminated) {
            return false;
        }
        for (TeamStatus s : t.values()) {
            if (s.letter != mine && !s.eliminated) {
                return false;
            }
        }
        return true;
    }

    /**
     * The current placing as {@code [place, team count]}: one plus the number of other
     * teams not yet eliminated. {@code null} with fewer than two teams or when the own
     * team is unknown or eliminated.
     */
    public static int[] placeNow(final Minecraft mc) {
        final Map<Character, TeamStatus> t = teams(mc);
        if (t.size() < 2) {
            return null;
        }
        char mine = '?';
        for (TeamStatus s : t.values()) {
            if (s.you) {
                mine = s.letter;
            }
        }
        if (mine == '?') {
            mine = selfTeamLetter(mc);
        }
        final TeamStatus own = t.get(mine);
        if (own == null || own.eliminated) {
            return null;
        }
        // Teams with an unknown player count (-1) still count as not eliminated.
        int alive = 0;
        for (TeamStatus s : t.values()) {
            if (s.letter == mine || s.eliminated) {
                continue;
            }
            alive++;
        }
        // Four teams, with two others still in, gives {3, 4}.
        return new int[] {alive + 1, t.size()};
    }

    /** The own team letter from the own tab-list prefix - '<tt>?</tt>' when it does not parse. */
    private static char selfTeamLetter(final Minecraft mc) {
        if (mc.field_71439_g == null || mc.func_147114_u() == null) {
            return '?';
        }
        final NetworkPlayerInfo me =
                mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        if (me == null || me.func_178850_i() == null) {
            return '?';
        }
        String p = EnumChatFormatting.func_110646_a(me.func_178850_i().func_96668_e());
        p = p == null ? "" : p.trim();
        // The prefix must be a lone letter or a letter followed by a space: "R Steve" gives 'R',
        // "Red" gives '?'.
        return p.length() >= 1 && LETTERS.indexOf(p.charAt(0)) >= 0 && (p.length() == 1 || p.charAt(1) == ' ')
                ? p.charAt(0) : '?';
    }

    // --- Teammate state -------------------------------------------------

    /**
     * The team letter of a tab-list entry: from a team prefix starting with a team
     * letter, otherwise from the prefix's first colour code; '<tt>?</tt>' when
     * neither matches.
     */
    public static char teamOf(final NetworkPlayerInfo info) {
        if (info == null || info.func_178850_i() == null) {
            return '?';
        }
        final String prefix = EnumChatFormatting.func_110646_a(info.func_178850_i().func_96668_e());
        if (prefix == null) {
            return '?';
        }
        final String p = prefix.trim();
        if (p.length() >= 1 && LETTERS.indexOf(p.charAt(0)) >= 0 && (p.length() == 1 || p.charAt(1) == ' ')) {
            return p.charAt(0);
        }
        final String c = colorOf(info);
        // colorOf returns a lower-cased code, so indexOf matches TEAM_COLORS directly.
        final int i = c == null ? -1 : TEAM_COLORS.indexOf(c.charAt(1));
        return i >= 0 ? LETTERS.charAt(i) : '?';
    }

    /**
     * Is this player our teammate? Checks the scoreboard team first, then the team
     * letters ({@link #teamOf}), then a matching prefix colour (white and grey do not
     * count). For the local player itself (or without one) only {@code p == player} counts.
     */
    public static boolean isTeammate(final Minecraft mc, final EntityPlayer p) {
        if (mc.field_71439_g == null || p == null || p == mc.field_71439_g) {
            return p == mc.field_71439_g;
        }
        if (mc.field_71439_g.func_142014_c(p)) {
            return true;
        }
        if (mc.func_147114_u() == null) {
            return false;
        }
        final NetworkPlayerInfo own = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        final NetworkPlayerInfo other = mc.func_147114_u().func_175102_a(p.func_110124_au());
        final char a = teamOf(own);
        final char b = teamOf(other);
        // When both letters are known, they decide alone and prefix colours are never compared.
        if (a != '?' && b != '?') {
            return a == b;
        }
        final String ca = colorOf(own);
        final String cb = colorOf(other);
        // White and grey are not team colours.
        return ca != null && ca.equals(cb) && !"§f".equals(ca) && !"§7".equals(ca);
    }

    /** The first colour code of a tab-list entry's team prefix, or '<tt>null</tt>' without one. */
    private static String colorOf(final NetworkPlayerInfo info) {
        if (info == null || info.func_178850_i() == null) {
            return null;
        }
        final String p = info.func_178850_i().func_96668_e();
        for (int i = 0; p != null && i + 1 < p.length(); i++) {
            // Lower-casing makes "§C" and "§c" the same colour.
            final char c = Character.toLowerCase(p.charAt(i + 1));
            if (p.charAt(i) == '§' && "0123456789abcdef".indexOf(c) >= 0) {
                return "§" + c;
            }
        }
        return null;
    }

    /** Per-team state parsed from the sidebar, keyed by team letter. */
    public static Map<Character, TeamStatus> teams(final Minecraft mc) {
        refresh(mc);
        return cacheTeams;
    }

    private static Map<Character, TeamStatus> computeTeams(final Minecraft mc) {
        final Map<Character, TeamStatus> out = new LinkedHashMap<>();
        // Non-BedWars boards always yield an empty map, so inGame and the placing checks see no
        // teams.
        if (!cacheIsBw) {
            return out;
        }
        for (int i = 0; i < cacheLines.size(); i++) {
            final String line = cacheLines.get(i);
            Matcher m = TEAM_LINE.matcher(line);
            char letter;
            if (m.find()) {
                final String team = m.group(1);
                // Gray/Grey map to 'S'; Green keeps 'G'.
                letter = team.startsWith("Gr") && !team.equals("Green") ? 'S' : team.charAt(0);
            } else {
                // Language-independent line: the letter comes from the line's colour code,
                // kept in the parallel list of formatted lines.
                m = TEAM_LINE_ANY.matcher(line);
                if (!m.find()) {
                    continue;
                }
                // A missing formatted line gives '?' instead of an index error.
                letter = letterOfColor(i < cacheRaw.size() ? cacheRaw.get(i) : null);
                if (letter == '?') {
                    // Without a team colour, fall back to a leading team letter.
                    letter = LETTERS.indexOf(m.group(1).charAt(0)) >= 0 ? m.group(1).charAt(0) : '?';
                }
                // A language-independent line never replaces a team already found. An English line
                // for the same letter still overwrites it through put.
                if (letter == '?' || out.containsKey(letter)) {
                    continue;
                }
            }
            final String state = m.group(2);
            // The rest of the line is upper-cased so "you" and "Du" match. Word boundaries stop
            // names that merely contain "DU" from matching.
            final boolean you = YOU.matcher(m.group(3).toUpperCase(Locale.ROOT)).find();
            final boolean bed = state.contains("✓") || state.contains("✔");
            final boolean elim = state.contains("✗") || state.contains("✘") || state.contains("❌");
            // Without a number the player count stays -1 (unknown).
            int alive = -1;
            if (!bed && !elim) {
                // Any non-digits are removed, so "3" becomes 3. Lines from TEAM_LINE_ANY only ever
                // bring one or two digits here.
                final String digits = state.replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) {
                    try {
                        alive = Integer.parseInt(digits);
                    } catch (NumberFormatException e) {
                        // too long -> unknown team size
                    }
                }
            }
            // The first team line found fixes the team's position in the LinkedHashMap order.
            out.put(letter, new TeamStatus(letter, bed, alive, elim, you));
        }
        return out;
    }

    // --- Map name -------------------------------------------------------

    /**
     * Strips a map label down to letters, digits, spaces and " '-.&amp;",
     * collapsing repeated spaces.
     */
    public static String cleanMapName(final String s) {
        if (s == null) {
            return "";
        }
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            // Stepping by code point drops emoji outside the BMP whole, instead of leaving half a
            // surrogate pair.
            final int c = s.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '\'' || c == '-' || c == '.' || c == '&') {
                b.appendCodePoint(c);
            }
        }
        // Example: "★ Aquarium   II ✦" becomes "Aquarium II".
        return b.toString().trim().replaceAll(" {2,}", " ");
    }

    // --- Game state -----------------------------------------------------

    /**
     * Are we in a running BedWars game? Never during replay playback; true with sidebar
     * team lines, otherwise only in a BedWars game with a parsable own team prefix.
     */
    public static boolean inGame(final Minecraft mc) {
        // Replays show a recorded sidebar, so they are ruled out before any scoreboard check.
        if (EchtReplayPlayer.playing()) {
            return false;
        }
        // A non-empty team map already implies a BedWars sidebar title.
        if (!teams(mc).isEmpty()) {
            return true;
        }
        // Without sidebar team lines, require the own team letter from the tab list.
        return HypixelLocation.bedwarsGame() && selfTeamLetter(mc) != '?';
    }
}
