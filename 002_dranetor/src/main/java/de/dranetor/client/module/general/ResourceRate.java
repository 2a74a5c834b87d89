/*
 * Counts the resource items the player picks up during the current Bedwars round and shows
 * per-resource totals and per-minute rates on a text HUD. Each end-of-tick the handler sums the
 * inventory and adds any increase over the previous tick to the totals. When a round starts it
 * instead resets the totals and the start time. lines reads the same static arrays to build the
 * display, and decreases such as spending never lower a total.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Counts the round's resource pickups (by diffing the inventory each tick)
 * and shows running totals plus per-minute rates. Stats reset automatically
 * whenever you enter a game.
 */
public final class ResourceRate extends Module {
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

	private static final Item[] RES = {Items.field_151042_j, Items.field_151043_k, Items.field_151045_i, Items.field_151166_bC};
	private static final String[] COL = {"§f", "§6", "§b", "§2"};
	/**
	 * last holds the previous tick's counts and total the round's accumulated gains, both indexed
	 * like RES and COL.
	 */
	private static final int[] last = new int[4], total = new int[4];
	static int[] totals() { return total.clone(); }
	/**
	 * Stays at -1 until the first round begins, and lines returns nothing before then.
	 */
	private static long start = -1;
	private static boolean was;

    public ResourceRate() {
        super("resrate", "Ressourcen-Tempo", "Wie viel du diese Runde gesammelt hast – und wie viel pro Minute", Category.HUD);
    }

	@Override public String icon() { return "gauge"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
	    // The second supplier gives fixed sample lines, used as the preview, in place of live
	    // data.
	    addHud(new TextHud("resrate", "Ressourcen-Tempo", 0.97f, 0.30f, ResourceRate::lines,
			    () -> Arrays.asList(line(0, 212, 24.5), line(1, 48, 5.1), line(2, 6, 0.7)), ON::on, () -> -1,
			    () -> true, () -> true));
	    SafeEvents.register(this);
    }

	private static String line(int r, int n, double perMin) {
		String[] names = Lang.english() ? new String[]{"Iron", "Gold", "Diamond", "Emerald"} : new String[]{"Eisen", "Gold", "Diamant", "Smaragd"};
		return COL[r] + names[r] + " §f" + n + " §7(" + String.format(Locale.ROOT, "%.1f", perMin) + "/min)";
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null) return;
		boolean in = Bedwars.inGame(mc);
		int[] now = new int[4];
		for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
			for (int r = 0; r < 4; r++) if (s != null && s.func_77973_b() == RES[r]) now[r] += s.field_77994_a;
		// On the round's first tick the totals are zeroed without adding a gain, because last
		// still holds counts from before the round.
		if (in && !was) { Arrays.fill(total, 0); start = System.currentTimeMillis(); }
		// With last iron 10 and now 14, 4 is added; a drop to 6 after buying adds nothing.
		if (in && was) for (int r = 0; r < 4; r++) if (now[r] > last[r]) total[r] += now[r] - last[r];
		System.arraycopy(now, 0, last, 0, 4);
		was = in;
	}

	private static List<String> lines() {
		if (start < 0 || !was) return Collections.emptyList();
		// Elapsed minutes are floored at 0.5 so early rates stay sane: 3 iron after 10 seconds
		// gives 3 / 0.5 = 6.0/min, not 18.
		double min = Math.max(0.5, (System.currentTimeMillis() - start) / 60000.0);
		List<String> out = new ArrayList<>();
		// Iron and gold rows always appear; diamond and emerald appear only once some were
		// collected.
		for (int r = 0; r < 4; r++) if (r < 2 || total[r] > 0) out.add(line(r, total[r], total[r] / min));
		return out;
	}
}
