/*
 * Turns a finished Fight's counters into a graded coaching report. Report.of gathers candidate
 * findings, each scored by how far a measured value passes its trigger, and sorts them highest
 * score first. The private constructor keeps the top ones, between 1 and 3 depending on config. It
 * also collects strengths and computes points and a grade from all candidates, not only the kept
 * ones. shortLines and longLines then render the report as chat lines with § colour codes, using
 * the shared formatters pct, dec1 and hearts.
 */
package de.dranetor.client.coach.fight;

import de.dranetor.client.coach.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Fight report: up to three tips with reasons and concrete fixes,
 * plus what went well and a grade.
 */
public final class Report
{
    /**
     * One candidate tip paired with a measured sentence for this fight and a score; for most tips
     * a score of 1.0 means the metric sits exactly at its trigger threshold and larger means
     * further past it, and the score both orders findings and lowers points.
     */
    public static final class Finding
    {
        public final Tip tip;
        public final String what; // concrete, measured for this fight
        public final double score;

        Finding(Tip tip, String what, double score)
        {
            this.tip = tip;
            this.what = what;
            this.score = score;
        }
    }

    /**
     * GRADES, GRADE_COL and GRADE_TEXT are parallel arrays indexed by grade 0..4, so all three
     * must keep five entries in the same order.
     */
    public static final String[] GRADES = {"A", "B", "C", "D", "E"};
    public static final String[] GRADE_COL = {"§g", "§s", "§i", "§u", "§h"};
    public static final String[] GRADE_TEXT = {"Stark", "Gut", "Okay", "Schwach", "Schlecht"};

    public final long time;
    public final Fight fight;
    /**
     * Index into the three grade arrays, derived from points in the constructor.
     */
    public final int grade; // 0=A .. 4=E
    /**
     * Score clamped to 0..100 by points().
     */
    public final int points;
    /**
     * Parallel to tips: tips.get(i) is always findings.get(i).tip, since the constructor fills
     * both in the same loop.
     */
    public final List<Finding> findings = new ArrayList<>(); // top <= tipsPerFight
    public final List<Tip> tips = new ArrayList<>();
    public final List<String> strengths;

    private Report(Fight f, List<Finding> all)
    {
        this.time = System.currentTimeMillis();
        this.fight = f;

        // Clamps the configured count to 1..3, so tipsPerFight 0 still keeps one finding and 5
        // keeps three; with no candidates the loop adds nothing.
        int max = Math.max(1, Math.min(3, ModConfig.tipsPerFight));
        for (int i = 0; i < all.size() && i < max; i++)
        {
            findings.add(all.get(i));
            tips.add(all.get(i).tip);
        }

        this.strengths = strengths(f);
        // Uses every candidate, so findings cut off by the tip limit still lower the grade.
        this.points = points(f, all);
        // 85+ is A, 70–84 B, 55–69 C, 40–54 D, below 40 E; for example 72 points gives index 1,
        // "B".
        this.grade = points >= 85 ? 0 : points >= 70 ? 1 : points >= 55 ? 2 : points >= 40 ? 3 : 4;
    }

    public static Report of(Fight f)
    {
        List<Finding> c = candidates(f);
        // Sorts descending by score; Collections.sort is stable, so equal scores keep the order in
        // which candidates() added them.
        Collections.sort(c, (a, b) -> Double.compare(b.score, a.score));
        return new Report(f, c);
    }

    public String gradeLabel()
    {
        // For example grade 1 yields "§s§lB": the grade colour, then bold, then the letter.
        return GRADE_COL[grade] + "§l" + GRADES[grade];
    }

    private static int points(Fight f, List<Finding> all)
    {
        // Starts at 70; the hit difference counts 3 points each, capped at ±20, and a win adds 10
        // while a loss takes 10. Example: 8 given, 5 taken, a win and one finding of score 1.5
        // gives 70 + 9 + 10 − 9 = 80, grade B.
        double p = 70.0;
        p += Math.max(-20, Math.min(20, (f.hitsGiven - f.hitsTaken) * 3));
        if (f.result == Fight.Result.WIN) p += 10.0;
        else if (f.result == Fight.Result.LOSS) p -= 10.0;

        for (Finding x : all)
        {
            // Each finding costs 6 points per unit of score, capped at 12 per finding, so one
            // extreme finding cannot sink the grade alone.
            p -= 6.0 * Math.min(2.0, x.score);
        }

        return (int) Math.max(0, Math.min(100, Math.round(p)));
    }

    /**
     * One-line chat summary.
     */
    public List<String> shortLines()
    {
        String sep = " §8| ";
        // Shows the title of the top-scored finding; with no findings, grade A or B gets praise
        // and anything worse a neutral remark.
        String tip = findings.isEmpty() ? (grade <= 1 ? "§gStarker Kampf!" : "§7Keine klaren Fehler") :
            "§eTipp: §f" + findings.get(0).tip.title;
        return Collections.singletonList(
            "§6[Coach] §r§7vs §e" + fight.opponentName + sep + fight.result.label
                + sep + "§7Note " + gradeLabel() + sep + tip);
    }

    public List<String> longLines()
    {
        List<String> l = new ArrayList<>();
        String sep = " §8| ";
        l.add("§6[Coach] §r§7vs §e" + fight.opponentName + sep + fight.result.label
            + sep + "§7Note " + gradeLabel() + " §7(" + GRADE_TEXT[grade] + ")"
            + sep + "§7" + dec1(fight.durationMs() / 1000.0) + "s");

        // A negative accuracy is printed as a dash instead of a percentage, and the CPS part is
        // only appended when cps() is positive.
        double acc = fight.accuracy();
        l.add("§7Treffer §g" + fight.hitsGiven + "§7:§h" + fight.hitsTaken
            + sep + "§7Quote §f" + (acc < 0 ? "–" : pct(acc))
            + sep + "§7Beste Combo §f" + fight.bestCombo
            + (fight.cps() > 0 ? sep + "§7CPS §f" + dec1(fight.cps()) : ""));

        for (String s : strengths)
        {
            l.add("§g✔ §7" + s);
        }

        // Each kept finding produces two lines: title with the measured sentence, then the tip's
        // how text.
        for (Finding x : findings)
        {
            l.add("§e» " + x.tip.title + ": §7" + x.what);
            l.add("  §8So geht's: §7" + x.tip.how);
        }

        if (findings.isEmpty())
        {
            l.add(grade <= 1 ? "§g✔ Starker Kampf – Sprint, Abstand und Treffer passen."
                : "§7Keine klaren Fehler erkannt – der Gegner war hier einfach stärker.");
        }

        return l;
    }

    // ---------------------------------------------------------------------
    // candidate tips, each with a score for sorting
    // ---------------------------------------------------------------------

    private static List<Finding> candidates(Fight f)
    {
        // Every check runs independently, so one fight can yield many candidates; the constructor
        // later keeps only the best scored.
        List<Finding> out = new ArrayList<>();
        int given = f.hitsGiven;
        int noSprint = given - f.hitsSprinting;

        // Example: 10 hits given, 5 while sprinting, gives noSprint 5 ≥ 4, so NO_SPRINT fires with
        // score 5 / 4 = 1.25.
        if (given >= 3 && noSprint >= 2 && noSprint >= given * 0.4)
        {
            out.add(new Finding(Tip.NO_SPRINT, noSprint + " von " + given + " Treffern waren ohne Sprint.",
                (double) noSprint / (given * 0.4)));
        }

        // only when most hits were sprint hits
        if (f.comboFollowUps >= 4 && f.sprintResets == 0 && noSprint < given * 0.4)
        {
            out.add(new Finding(Tip.NO_RESET, "Bei " + f.comboFollowUps + " Treffern hintereinander hast du den Sprint nie neu gestartet.",
                (double) f.comboFollowUps / 4.0));
        }

        if (f.sprintLost >= 2 && f.sprintLost >= f.comboFollowUps * 0.3)
        {
            // The score denominator never drops below 2, so few follow-ups do not inflate the
            // score.
            out.add(new Finding(Tip.SPRINT_LOST, f.sprintLost + "x war dein Sprint beim nächsten Treffer weg.",
                (double) f.sprintLost / Math.max(2.0, f.comboFollowUps * 0.3)));
        }

        if (given >= 3 && f.hitsAir >= given * 0.5)
        {
            double share = (double) f.hitsAir / given;
            out.add(new Finding(Tip.AIR_HITS, pct(share) + " deiner Treffer kamen in der Luft.", share / 0.5));
        }

        // At least 40 ticks of data are needed before the retreat share is trusted.
        if (f.ticks >= 40 && f.retreatShare() >= 0.35)
        {
            out.add(new Finding(Tip.RETREAT, pct(f.retreatShare()) + " der Kampfzeit bist du vom Gegner weggelaufen.",
                f.retreatShare() / 0.35));
        }

        double acc = f.accuracy();
        double cps = f.cps();
        boolean spam = cps >= 13.0 && acc >= 0 && acc < 0.45; // fast clicking with few hits
        if (spam)
        {
            // Score grows with both click speed and missed share, e.g. 15.6 CPS at 30 % accuracy
            // gives 1.2 + 0.15 = 1.35.
            out.add(new Finding(Tip.CLICK_SPAM,
                dec1(cps) + " Klicks pro Sekunde, aber nur " + pct(acc) + " davon haben getroffen.",
                cps / 13.0 + (0.45 - acc)));
        }
        else if (f.clicks >= 8 && acc >= 0 && acc < 0.40)
        {
            // The 0.05 floor caps the score at 8 for near-zero accuracy; 20 % accuracy scores 0.40
            // / 0.20 = 2.0.
            out.add(new Finding(Tip.LOW_ACCURACY, "Nur " + pct(acc) + " deiner Klicks haben den Gegner getroffen.",
                0.40 / Math.max(0.05, acc)));
        }

        // Only fires when the player also lost the hit trade and the fight lasted at least 3
        // seconds; the 1.0 floor caps the score at 5.
        if (cps > 0 && cps < 5.0 && f.hitsTaken > given && f.durationMs() >= 3000)
        {
            out.add(new Finding(Tip.CLICK_SLOW, "Nur " + dec1(cps) + " Klicks pro Sekunde – der Gegner war schneller.",
                5.0 / Math.max(1.0, cps)));
        }

        double jr = f.jumpResetShare();
        // Example: 8 chances with 1 reset gives jr 0.125 and score 2 × 0.875 = 1.75.
        if (f.jumpResetChances >= 4 && jr >= 0 && jr < 0.20 && f.hitsTaken >= given)
        {
            out.add(new Finding(Tip.JUMP_RESET,
                "Von " + f.jumpResetChances + " Treffern am Boden hast du nur " + f.jumpResets + " mit einem Sprung abgefedert.",
                (f.jumpResetChances / 4.0) * (1.0 - jr)));
        }

        if (f.worstTakenStreak >= 4)
        {
            // Dividing by 3.5 puts the minimum streak of 4 at about 1.14.
            out.add(new Finding(Tip.COMBOED, "Der Gegner hat dich " + f.worstTakenStreak + "-mal hintereinander getroffen.",
                f.worstTakenStreak / 3.5));
        }

        if (f.hitsTaken >= 4 && given >= 1 && f.counterHits == 0 && f.worstTakenStreak < 4)
        {
            // a streak of 4+ is already reported as COMBOED
            out.add(new Finding(Tip.NO_COUNTER, "Nach seinen " + f.hitsTaken + " Treffern hast du nie sofort zurückgeschlagen.",
                f.hitsTaken / 4.0));
        }

        // Needs at least 60 ticks and a player not ahead on hits; the 0.02 floor caps the score at
        // 6.
        if (f.ticks >= 60 && f.strafeShare() < 0.12 && f.hitsTaken >= 4 && f.hitsTaken >= given)
        {
            out.add(new Finding(Tip.NO_STRAFE, "Du bist nur " + pct(f.strafeShare()) + " der Zeit seitlich ausgewichen.",
                0.12 / Math.max(0.02, f.strafeShare())));
        }

        // Void death, low starting health and gear are only blamed for a lost fight.
        if (f.result == Fight.Result.LOSS)
        {
            if (f.voidDeath)
            {
                out.add(new Finding(Tip.VOID_DEATH, "Du bist in die Leere gestoßen worden.", 1.6));
            }

            // Health 8 equals four hearts; starting at 6 health scores 1.2 + 2 / 8 = 1.45.
            if (f.healthStart <= 8.0f)
            {
                out.add(new Finding(Tip.LOW_HP, "Du bist mit nur " + hearts(f.healthStart) + " Herzen in den Kampf gegangen.",
                    1.2 + (8.0f - f.healthStart) / 8.0));
            }

            // Takes the larger of the armor and sword tier gaps; the message names armor whenever
            // the opponent's armor is higher, otherwise the sword pair.
            int gearDiff = Math.max(f.oppArmor - f.ownArmor, f.oppSword - f.ownSword);
            if (gearDiff >= 1)
            {
                String what = f.oppArmor > f.ownArmor
                    ? "Er hatte " + ARMOR[f.oppArmor] + ", du " + ARMOR[f.ownArmor] + "."
                    : "Er hatte " + SWORD[f.oppSword] + ", du " + SWORD[f.ownSword] + ".";
                out.add(new Finding(Tip.GEAR, what, 1.0 + 0.5 * gearDiff));
            }
        }

        if (given >= 3 && f.avgDistance() > 3.2)
        {
            out.add(new Finding(Tip.DISTANCE, "Du hast im Schnitt aus " + dec1(f.avgDistance()) + " Blöcken geschlagen.",
                f.avgDistance() / 3.2));
        }

        // Needs at least 5 hits taken, more than were given, and a block share under 5 %.
        if (f.hitsTaken >= 5 && f.hitsTaken > given && f.blockShare() < 0.05)
        {
            out.add(new Finding(Tip.NO_BLOCK, f.hitsTaken + " Treffer kassiert und fast nie geblockt.",
                f.hitsTaken / 5.0));
        }

        return out;
    }

    /**
     * Tier names indexed by the Fight's armor and sword values, 0 for none up to 4 for diamond.
     */
    private static final String[] ARMOR = {"keine Rüstung", "Leder", "Kette", "Eisen", "Diamant"};
    private static final String[] SWORD = {"kein Schwert", "ein Holzschwert", "ein Steinschwert", "ein Eisenschwert", "ein Diamantschwert"};

    /**
     * Independent checks; the add order is the display order of the ✔ lines in longLines.
     */
    private static List<String> strengths(Fight f)
    {
        List<String> s = new ArrayList<>();
        if (f.sprintResets >= 3)
        {
            s.add("W-Tap sitzt: " + f.sprintResets + "x den Sprint neu gestartet");
        }
        double jr = f.jumpResetShare();
        if (f.jumpResetChances >= 3 && jr >= 0.5)
        {
            s.add("Jump-Reset sitzt: " + f.jumpResets + " von " + f.jumpResetChances + " Treffern abgefedert");
        }
        if (f.bestCombo >= 5)
        {
            s.add("Starke Combo: " + f.bestCombo + " Treffer am Stück");
        }
        if (f.counterHits >= 3)
        {
            s.add("Gute Konter: " + f.counterHits + "x direkt zurückgeschlagen");
        }
        // Requires at least 4 hits with 80 % or more while sprinting.
        if (f.hitsGiven >= 4 && f.hitsSprinting >= f.hitsGiven * 0.8)
        {
            s.add("Fast nur Sprint-Treffer (" + pct((double) f.hitsSprinting / f.hitsGiven) + ")");
        }
        return s;
    }

    public static String pct(double v)
    {
        // Rounds to a whole percent, e.g. 0.456 becomes "46%".
        return Math.round(v * 100.0) + "%";
    }

    public static String dec1(double v)
    {
        // Uses the German locale, so 12.5 prints as "12,5" with a comma.
        return String.format(java.util.Locale.GERMANY, "%.1f", v);
    }

    public static String hearts(float hp)
    {
        // Health points are halved into hearts with negatives clamped to 0, so 7 health prints
        // "3,5".
        return dec1(Math.max(0.0f, hp) / 2.0);
    }
}
