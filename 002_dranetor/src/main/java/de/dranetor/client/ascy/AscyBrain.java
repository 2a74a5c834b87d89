/*
 * Drives the mascot's face from wall-clock time: which expression shows and until when, the blend
 * from the previous expression, a speech bubble that fades in and out, a decaying ring spin and a
 * short spin on each tap. The input methods click, hold, react, show, after and learnedReaction
 * only set timestamps and targets. update, called once per frame with an AscyPose, handles expired
 * timers, starts idle and happy reactions, writes the results into the pose and returns the
 * tap-spin angle. Expressions 9 and above act as emotes that block taps, and 8 followed by 5 forms
 * the sulk after rapid tapping.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.ProfileRewards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AscyBrain {
    /**
     * expression is the pose currently shown. previous is kept so update can blend from it, exprAt
     * marks the moment of change, and exprUntil marks when update may fall back to 0.
     */
    private int expression = 0;
    private int previous = 0;
    private long exprAt;
    private long exprUntil;
    /**
     * Target red tint for the current expression: 1 after an angry line and 0.35 while sulking.
     * update eases p.red toward it.
     */
    private float red;
    private String bubble = "";
    private long bubbleAt, bubbleUntil;
    
    private long spinAt = -1;
    /**
     * update adds ringVel/60 to ringSpin on each call and then multiplies ringVel by 0.95. A tap's
     * 900 therefore adds 15 degrees, then 14.25 and so on, about 300 degrees in total (15 / 0.05).
     */
    private float ringSpin, ringVel;
    /**
     * Ring buffer of the last 8 tap times, with clickN as the write counter taken modulo 8; unused
     * zero entries count as old taps.
     */
    private final long[] clicks = new long[8];
    private int clickN;
    private long sulkUntil;
    private long lastPetLine;
    private long happyAt;
    private boolean petting;
    private boolean learnedExpression; // set while a learned pose shows; clicks may interrupt it
    private long lastLearned;
    private long lastIdle = System.currentTimeMillis();
    
    public String bubble() {
        return bubble;
    }
    
    /**
     * Fades in over 200 ms and out over the last 400 ms. For a 3800 ms bubble, alpha is 0.5 at 100
     * ms after start, 1 in the middle, and 0.25 when 100 ms remain.
     */
    public float bubbleAlpha() {
        long now = System.currentTimeMillis();
        if (bubble.isEmpty() || now > bubbleUntil) {
            return 0.0f;
        }
        return Math.min(1.0f, Math.min((now - bubbleAt) / 200.0f, (bubbleUntil - now) / 400.0f));
    }
    
    /**
     * Null or empty text leaves the current bubble untouched; each accepted line fires the
     * "plaudertasche" reward event.
     */
    public void say(String text, long ms) {
        if (text == null || text.isEmpty()) {
            return;
        }
        bubble = text;
        ProfileRewards.event("plaudertasche");
        bubbleAt = System.currentTimeMillis();
        bubbleUntil = bubbleAt + ms;
    }
    
    /**
     * Showing the same expression again only extends exprUntil; exprAt is kept, so the blend does
     * not restart. The learned flag is cleared here, so only learned() can leave it set.
     */
    public void show(int ex, long ms) {
        this.learnedExpression = false;
        long now = System.currentTimeMillis();
        if (ex != expression) {
            previous = expression;
            expression = ex;
            exprAt = now;
        }
        exprUntil = now + ms;
    }
    
    private int nextExpr = -1;
    private long nextMs;
    
    /**
     * Holds a single queued expression that update shows once the current one expires; a second
     * call replaces the first.
     */
    public void after(int ex, long ms) {
        nextExpr = ex;
        nextMs = ms;
    }
    
    public void react(String situation, String... vars) {
        if (System.currentTimeMillis() < sulkUntil) return; // spam refused in silence
        show(AscyLines.expression(situation), 2600);
        red = AscyLines.angry(situation) ? 1.0f : 0.0f;
        say(AscyLines.line(situation, vars), 3800);
    }
    
    public void click() {
        long now = System.currentTimeMillis();
        // a running emote owns the face: taps are ignored until it ends
        if (now < exprUntil && expression >= 9 && !learnedExpression) {
            return;
        }
        // Taps ignored by the emote guard above are not recorded. Taps made while sulking are
        // recorded and counted against the last 2500 ms.
        clicks[clickN++ % clicks.length] = now;
        int recent = 0;
        for (long c : clicks) {
            recent += (now - c) < 2500 ? 1 : 0;
        }
        if (now < sulkUntil) {
            say(AscyLines.line("zu_viele_klicks"), 2200);  // refusal while sulking
            return;
        }
        // Six or more taps within 2.5 s show expression 8 for 1800 ms with a faster spin.
        // sulkUntil covers another 2600 ms, during which update swaps 8 for 5. Clearing the buffer
        // makes the count start fresh after the sulk.
        if (recent >= 6) {
            show(8, 1800);      // too many clicks: sulks for a spin plus cooldown
            red = 0.0f;
            spinAt = now;
            ringVel = 1400.0f;
            sulkUntil = now + 1800 + 2600;
            say(AscyLines.line("zu_viele_klicks"), 3600);
            UiSound.play("ascy_traurig", 0.8f);
            Arrays.fill(clicks, 0L);
            return;
        }
        show(1, 1800);
        red = 0.0f;
        spinAt = now;
        ringVel = 900.0f;
        String wegSit = AscyPath.situation();
        String wetterSit = AscyWeather.situation();
        // an unlocked equipped line overrides the pool
        AscyProgress progress = AscyState.progress();
        // Priority of the tap line: first an equipped unlocked line, then the learned path line
        // (at most once per 20 s and not while a pose is equipped), then the old line during one
        // second in four, and otherwise the general pool.
        AscyProgress.Reward line =
                AscyProgress.find(progress.equipped("line"));
        if (progress.unlocked(line)) {
            say(progress.line(line, Lang.english()), 3800);
        } else if (AscyPath.current() != 0 && now - lastLearned > 20000
                && !equippedPose(progress)) {
            // the learned path line and pose, with a cooldown
            learned(AscyPath.current(), progress, now);
        } else if (Geheim.isOldAscy() && now / 1000 % 4 == 0) {
            // Der alte Ascy erinnert sich
            say(Geheim.altLine(), 3600);
        } else {
            // path and weather lines join the general pool
            List<String> pool = new ArrayList<>(Arrays.asList(
                    "begruessung", "lobby", "easter_egg", "coach_tipp", "danke"));
            if (!wegSit.isEmpty()) pool.add(wegSit);
            if (!wetterSit.isEmpty()) pool.add(wetterSit);
            // Picks the line by time, not at random: the index is now/7 modulo the pool size, so
            // with 7 entries it moves on every 7 ms.
            say(AscyLines.line(pool.get((int) (now / 7 % pool.size()))), 3600);
        }
        UiSound.play("ascy_freude");
    }
    
    /** Long press: Ascy feels petted. */
    public void hold(long ms) {
        // The local now here means "held longer than 600 ms". The face is kept for only 600 ms
        // past each call, so hold has to be called repeatedly while the press lasts. The petting
        // line plays at most once every 6 s.
        boolean now = ms > 600;
        if (now && !petting) {
            long t = System.currentTimeMillis();
            show(1, 1500);
            if (t - lastPetLine > 6000) {
                say(AscyLines.line("gestreichelt"), 3000);
                lastPetLine = t;
                UiSound.play("ascy_kichern");
            }
        }
        if (now) exprUntil = System.currentTimeMillis() + 600;  // keep the face while petted
        petting = now;
    }
    
    public boolean petting() {
        return petting;
    }
    
    public void spun() {
        // Reacts to a spin only if the current bubble started more than 4 s ago, so spins do not
        // stack lines.
        if (System.currentTimeMillis() - bubbleAt > 4000) {
            react("gedreht");
        }
    }
    
    public float update(AscyPose p) {
        return update(p, true);
    }
    
    /**
     * With live false, the idle and happy triggers are skipped. A queued expression is applied
     * before the expiry check, so show pushes exprUntil ahead and the fallback to 0 does not fire
     * on the same call.
     */
    public float update(AscyPose p, boolean live) {
        long now = System.currentTimeMillis();
        if (now > exprUntil && nextExpr >= 0) {
            show(nextExpr, nextMs);
            nextExpr = -1;
        }
        if (now > exprUntil && expression != 0) {
            if (now < sulkUntil && expression == 8) {
                previous = expression;
                expression = 5;
                exprAt = now;
                exprUntil = sulkUntil;
                red = 0.35f;
            } else {
                previous = expression;
                expression = 0;
                exprAt = now;
                red = 0.0f;
            }
        }
        // idle for a minute: show a learned reaction
        if (live && !p.shared && p.motion && now - lastIdle > 60000
                && now > bubbleUntil && nextExpr < 0
                && !petting && now > exprUntil && expression == 0) {
            lastIdle = now;
            learnedReaction(AscyPath.current());
        }
        // quiet joy: a fed, well-loved Ascy beams occasionally
        if (live && p.motion && now > exprUntil && expression == 0
                && nextExpr < 0 && p.hunger > 75 && p.mood > 75
                && now - happyAt > 25000) {
            happyAt = now;
            show(1, 1400);
            ringVel = 500.0f;
        }
        p.previous = previous;
        p.expression = expression;
        // Blend ramps from 0 to 1 over the first 250 ms after each change of expression.
        p.blend = Math.min(1.0f, (now - exprAt) / 250.0f);
        // Moves the tint 15 percent of the remaining gap per call toward the target, or toward 0
        // on the neutral face.
        p.red += ((expression == 0 ? 0.0f : red) - p.red) * 0.15f;
        ringSpin += ringVel / 60.0f;
        ringVel *= 0.95f;
        // Only the value passed to the pose wraps into 0 to 360; the internal ringSpin keeps
        // growing.
        p.ringSpin = p.motion ? ringSpin % 360.0f : 0.0f;
        // While petting with motion, petGlow cycles 0 to 3 every 160 ms, and it stays 0 without
        // motion; -1 means not petting.
        p.petGlow = petting ? (p.motion ? (now / 160 % 4) : 0.0f) : -1.0f;
        // Tap spin uses a 650 ms cubic ease-out. At k = 0.5, e = 1 - 0.125 = 0.875, which gives
        // 315 degrees. Once the spin ends, spinAt is cleared and 0 is returned.
        if (spinAt >= 0 && p.motion) {
            float k = (now - spinAt) / 650.0f;
            if (k >= 1.0f) {
                spinAt = -1;
                return 0.0f;
            }
            float e = 1.0f - (1.0f - k) * (1.0f - k) * (1.0f - k);
            return e * 360.0f;
        } else {
            return 0.0f;
        }
    }
    
    /**
     * Shows the line and pose learned on a path (1 to 3). Rate-limited and
     * only when nothing else owns the face or the bubble.
     */
    public boolean learnedReaction(int path) {
        long now = System.currentTimeMillis();
        // The 20 s cooldown shares lastLearned with the learned branch in click, so a tap and a
        // mastery event cannot both show a learned line within that window.
        if (path < 1 || path > 3
                || now < exprUntil || now < bubbleUntil || nextExpr >= 0
                || petting || now - lastLearned < 20000) {
            return false;
        }
        AscyProgress progress = AscyState.progress();
        // an equipped quest line/pose owns the face — learning stays silent meanwhile
        if (progress.unlocked(AscyProgress.find(progress.equipped("line")))
                || equippedPose(progress)) {
            return false;
        }
        learned(path, progress, now);
        return true;
    }
    
    // An equipped, unlocked quest pose owns the face.
    private static boolean equippedPose(AscyProgress progress) {
        return progress.unlocked(AscyProgress.find(progress.equipped("pose")));
    }
    
    private void learned(int path, AscyProgress progress, long now) {
        // The flag is set after show because show clears it. In the other order the flag would
        // stay false, and a learned pose of 9 or above would block taps.
        show(progress.personalityPose(path), 2000);
        learnedExpression = true;
        say(progress.personalityLine(path, Lang.english()), 3800);
        lastLearned = now;
    }
}
