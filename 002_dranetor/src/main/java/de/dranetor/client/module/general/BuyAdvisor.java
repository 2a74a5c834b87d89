/*
 * Turns inventory and equipment into HUD advice: a purchase the current resources already cover
 * and, optionally, the next armor or sword goal with progress and an estimated wait. Every tenth
 * client tick during a round, onTick calls track, which logs rises in iron, gold and emerald
 * counts into INCOME; rate and eta read that list, so the wait comes from the last minute of
 * income. advise picks both texts from first-match rule chains, lines formats them, and onTick
 * reuses advise to play a sound on a new suggestion. Leaving a round resets the tracking baseline.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Schlägt nach einem festen Upgrade-Ablauf die nächste sinnvolle Investition vor. */
public final class BuyAdvisor extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting(
            "enabledState", "Aktiv", false).hidden();
    static final BoolSetting SAVE = new BoolSetting(
            "save", "Sparziel zeigen", true);
    static final BoolSetting TEAMS = new BoolSetting(
            "teams", "3er/4er-Preise", false);
    static final BoolSetting SOUND = new BoolSetting(
            "sound", "Ton bei neuer Empfehlung", false);
    static final BoolSetting ETA = new BoolSetting(
            "eta", "Countdown bis zum Sparziel", true);

    // Einnahmen der letzten Minute {ms, 0=Eisen 1=Gold 2=Smaragd, Betrag}
    private static final java.util.List<long[]> INCOME = new ArrayList<>();
    /**
     * Counts seen at the previous track call; -1 means no baseline, so the first sample after a
     * reset records no income instead of treating the whole stock as earned.
     */
    private static int lastIron = -1, lastGold = -1, lastEm = -1;

    public BuyAdvisor() {
        super("buyadvisor", "Kauf-Berater", "Zeigt, was sich mit deinen Ressourcen am meisten lohnt",
                Category.HUD);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SAVE.desc("Zeigt auch, worauf du sparen solltest"));
        add(TEAMS.desc("Preise für 3er/4er-Runden"));
        add(SOUND.desc("Ton bei neuer Empfehlung"));
        add(ETA.desc("Wann du dir das Sparziel leisten kannst – aus deinem Tempo der letzten Minute (z.B. ~0:35)"));
        addHud(new TextHud("buyadvisor", "Kauf-Berater", 0.50F, 0.70F, this::lines,
                () -> Arrays.asList("§g§lKaufen: §fEisenrüstung §7(12 Gold)",
                        "§7Sparen auf: §fDiamantrüstung §7(2/6 Smaragd)"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    /**
     * Adds field_77994_a over every non-null stack whose func_77973_b is exactly the given item;
     * an empty inventory gives 0.
     */
    private static int count(Item item) {
        int total = 0;
        for (ItemStack s : Minecraft.func_71410_x().field_71439_g.field_71071_by.field_70462_a) {
            if (s != null && s.func_77973_b() == item) total += s.field_77994_a;
        }
        return total;
    }

    private static boolean has(Predicate<ItemStack> match) {
        for (ItemStack s : Minecraft.func_71410_x().field_71439_g.field_71071_by.field_70462_a) {
            if (s != null && match.test(s)) return true;
        }
        return false;
    }

    /**
     * Maps the armor from func_82169_q(1) onto the scale advise compares against: 0 for none or a
     * non-ItemArmor, 2 chain, 3 iron, 4 diamond, 1 for any other material.
     */
    private static int armorTier() {
        ItemStack legs = Minecraft.func_71410_x().field_71439_g.func_82169_q(1);
        if (legs == null || !(legs.func_77973_b() instanceof ItemArmor)) return 0;
        switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
            case CHAIN:
                return 2;
            case IRON:
                return 3;
            case DIAMOND:
                return 4;
            default:
                return 1;
        }
    }

    private static int swordTier() {
        int best = 0;
        for (ItemStack s : Minecraft.func_71410_x().field_71439_g.field_71071_by.field_70462_a) {
            if (s == null || !(s.func_77973_b() instanceof ItemSword)) continue;
            String m = ((ItemSword) s.func_77973_b()).func_150932_j();
            // Material names other than EMERALD, IRON or STONE all fall to 1; with no ItemSword at
            // all the result stays 0.
            int tier = "EMERALD".equals(m) ? 4 : "IRON".equals(m) ? 3 : "STONE".equals(m) ? 2 : 1;
            best = Math.max(best, tier);
        }
        return best;
    }

    /** {Kaufempfehlung, Sparziel} – nach Bedwars-Logik. */
    private String[] advise() {
        int iron = count(Items.field_151042_j);
        int gold = count(Items.field_151043_k);
        int dia = count(Items.field_151045_i);
        int em = count(Items.field_151166_bC);
        int armor = armorTier();
        int sword = swordTier();
        int blocks = BlockCounter.blocks();
        boolean gapple = has(s -> s.func_77973_b() == Items.field_151153_ao);
        boolean pick = has(s -> s.func_77973_b() instanceof ItemPickaxe);
        boolean kb = has(s -> s.func_77973_b() == Items.field_151055_y
                && EnchantmentHelper.func_77506_a(Enchantment.field_180313_o.field_77352_x, s) > 0);
        // Emerald price of the diamond sword (3 with team prices, otherwise 4), shared by the buy
        // rule and the goal.
        int dSword = TEAMS.on() ? 3 : 4;

        String buy = "";
        // The first matching condition wins, so the order is the priority: with 5 blocks, 30 iron
        // and no armor, wool is chosen over chain armor. No match leaves the empty string, which
        // lines and onTick treat as no suggestion.
        if (blocks < 8 && iron >= 4) buy = "Wolle §7(4 Eisen)";
        else if (armor < 2 && iron >= 24) buy = "Kettenrüstung §7(24 Eisen)";
        else if (armor < 3 && gold >= 12) buy = "Eisenrüstung §7(12 Gold)";
        else if (sword < 3 && gold >= 7) buy = "Eisenschwert §7(7 Gold)";
        else if (armor < 4 && em >= 6) buy = "Diamantrüstung §7(6 Smaragd)";
        else if (!gapple && gold >= 3) buy = "Goldener Apfel §7(3 Gold)";
        else if (sword < 4 && em >= dSword) buy = "Diamantschwert §7(" + dSword + " Smaragd)";
        else if (dia >= 2) buy = "Team-Upgrade §7(Diamanten: Schärfe / Rüstungsschutz)";
        else if (!pick && iron >= 10) buy = "Holzspitzhacke §7(10 Eisen)";
        else if (!kb && gold >= 5 && armor >= 3) buy = "Rückstoß-Stock §7(5 Gold)";

        // The goal climbs the armor ladder before the sword; progress is capped at the price, so
        // 30 iron at armor tier 1 shows 24/24, and eta gets a negative missing amount and adds
        // nothing.
        String save = "";
        if (armor < 2) save = "Kettenrüstung §7(" + Math.min(iron, 24) + "/24 Eisen)" + eta(0, 24 - iron);
        else if (armor < 3) save = "Eisenrüstung §7(" + Math.min(gold, 12) + "/12 Gold)" + eta(1, 12 - gold);
        else if (armor < 4) save = "Diamantrüstung §7(" + Math.min(em, 6) + "/6 Smaragd)" + eta(2, 6 - em);
        else if (sword < 4) save = "Diamantschwert §7(" + Math.min(em, dSword) + "/" + dSword + " Smaragd)"
                + eta(2, dSword - em);
        return new String[] { buy, save };
    }

    /** Einnahmen pro Sekunde aus der letzten Minute einer Ressource (0=Eisen 1=Gold 2=Smaragd). */
    static double rate(int kind) {
        // The window is the last minute, or less if tracking started later; with no tracking start
        // or under 10 s of data the rate is 0, so eta shows nothing instead of a noisy guess.
        long now = System.currentTimeMillis();
        long span = Math.min(60000L, now - trackSince);
        if (trackSince == 0L || span < 10000L) return 0;
        long sum = 0;
        synchronized (INCOME) {
            for (long[] e : INCOME) if (e[1] == kind && now - e[0] <= 60000L) sum += e[2];
        }
        // Dividing by the real span keeps early rates right: 60 iron over 30 s of tracking gives
        // 2.0 per second.
        return sum / (span / 1000.0);
    }

    private static String eta(int kind, int missing) {
        if (!ETA.on() || missing <= 0) return "";
        double r = rate(kind);
        if (r <= 0.01) return "";
        // Rounds up and drops waits over 10 minutes: 14 iron missing at 0.5 per second gives 28 s,
        // shown as ~0:28.
        int s = (int) Math.ceil(missing / r);
        return s > 600 ? "" : " §8· §e~" + (s / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", s % 60);
    }

    private static long trackSince;

    private static void track(Minecraft mc) {
        int iron = count(Items.field_151042_j), gold = count(Items.field_151043_k);
        int em = count(Items.field_151166_bC);
        long now = System.currentTimeMillis();
        if (trackSince == 0) trackSince = now;
        int[] last = { lastIron, lastGold, lastEm }, cur = { iron, gold, em };
        synchronized (INCOME) {
            for (int k = 0; k < 3; k++) {
                // Only rises count; spending lowers the count and is ignored, and the next rise is
                // measured from the lowered value.
                if (last[k] >= 0 && cur[k] > last[k]) INCOME.add(new long[] { now, k, cur[k] - last[k] });
            }
            INCOME.removeIf(e -> now - e[0] > 60000L);
        }
        lastIron = iron; lastGold = gold; lastEm = em;
    }

    /** Test-Helfer: liefert die ETA-Ausgabe samt aktueller Rate. */
    public static String debugEta(int kind, int missing) {
        return eta(kind, missing) + " rate=" + rate(kind);
    }

    /**
     * Fills the history with 30 entries one second apart over a 30 s span, so rate(0) returns
     * exactly ironPerSec.
     */
    public static void debugIncome(int ironPerSec) {
        long now = System.currentTimeMillis();
        trackSince = now - 30000L;
        synchronized (INCOME) {
            INCOME.clear();
            for (int i = 0; i < 30; i++) INCOME.add(new long[] { now - i * 1000L, 0, ironPerSec });
        }
    }

    private String lastBuy = "";

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null) return;
        // Runs only when field_70173_aa is a multiple of 10, which also spaces the income samples.
        if (mc.field_71439_g.field_70173_aa % 10 != 0) return;
        if (!Bedwars.inGame(mc)) {
            // Reset-Hygiene: neue Runde, neue Tempo-Messung
            trackSince = 0;
            lastIron = lastGold = lastEm = -1;
            return;
        }
        track(mc);
        // Income is tracked even with the sound off, since the goal countdown needs it.
        if (!SOUND.on()) return;
        String buy = advise()[0];
        // An empty suggestion still overwrites lastBuy, so the same purchase becoming possible
        // again later plays the sound again.
        if (buy.isEmpty() || buy.equals(lastBuy)) {
            lastBuy = buy;
            return;
        }
        lastBuy = buy;
        mc.func_147118_V().func_147682_a(new net.minecraft.client.audio.PositionedSoundRecord(
                new ResourceLocation("random.orb"), 0.5F, 1.5F,
                (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u,
                (float) mc.field_71439_g.field_70161_v));
    }

    private List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || !Bedwars.inGame(mc)) return Collections.emptyList();
        String[] advice = advise();
        List<String> out = new ArrayList<>();
        if (!advice[0].isEmpty()) out.add("§g§lKaufen: §f" + advice[0]);
        // Hides the goal when the purchase starts with the goal's first six characters, meaning
        // the same item: buy Eisenrüstung (12 Gold) and goal Eisenrüstung (12/12 Gold) share
        // Eisenr.
        if (SAVE.on() && !advice[1].isEmpty() && !advice[0].startsWith(advice[1].substring(0,
                Math.min(6, advice[1].length())))) {
            out.add("§7Sparen auf: §f" + advice[1]);
        }
        return out;
    }
}
