/*
 * Shows a HUD popup of resources picked up. At the end of each client tick it totals iron, gold,
 * diamond and emerald across the player's inventory and compares the totals with the previous
 * tick. A rise while no screen is open counts as a pickup. It adds to the running amount if the
 * previous pickup was under 1.5 s ago and starts a new amount otherwise. The HUD lines list each
 * resource whose last pickup is younger than 1.5 s.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Shows picked-up resource amounts as a HUD popup, summing pickups within 1.5 seconds. */
public final class PickupPopup extends Module {

    /**
     * A hidden setting that `init` binds as the module's enabled state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * Index-aligned with `COL` and with the name arrays in `lines`, one entry for each of the four
     * resources.
     */
    private static final Item[] RES =
            {Items.field_151042_j, Items.field_151043_k, Items.field_151045_i, Items.field_151166_bC};
    private static final String[] COL = {"\u00a7f", "\u00a76", "\u00a7b", "\u00a7a"};
    /**
     * `last` holds the totals from the previous tick and `amount` the current summed pickup. `at`
     * holds the time in milliseconds of each resource's latest pickup.
     */
    private static final int[] last = new int[4], amount = new int[4];
    private static final long[] at = new long[4];
    /**
     * Stays false until one tick with a player has been recorded, so the first tick after joining
     * does not count the whole inventory as a pickup.
     */
    private static boolean ready;

    public PickupPopup() {
        super("pickup", "Aufsammel-Anzeige", "Zeigt '+12 Eisen' beim Aufsammeln von Ressourcen", Category.HUD);
    }

    @Override
    public String icon() {
        return "gauge";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        // The second supplier gives fixed sample lines for HUD preview, while `lines` supplies the
        // live ones.
        addHud(new TextHud("pickup", "Aufsammel-Anzeige", 0.6f, 0.47f, PickupPopup::lines,
                () -> Arrays.asList(new String[] {"\u00a7f+12 " + MoreProModules.tr("Eisen", "Iron"), "\u00a76+3 Gold"}),
                () -> ON.on(), () -> -1, () -> true, () -> false));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the END phase counts, so each tick is compared exactly once.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (mc.field_71439_g == null) {
            ready = false;
            return;
        }
        int[] now = new int[4];
        // Stacks of the same resource are added together, and empty slots are skipped.
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
            for (int r = 0; r < 4; r++)
                if (s != null && s.func_77973_b() == RES[r])
                    now[r] += s.field_77994_a;
        long t = System.currentTimeMillis();
        if (ready && mc.field_71462_r == null) // with a screen open (chests, furnaces) changes are no pickups
            for (int r = 0; r < 4; r++)
                if (now[r] > last[r]) {
                    // For example, 5 iron at t=1000 gives 5, 3 more at t=2000 gives 8, and 2 at
                    // t=4000 restarts at 2. Drops are ignored.
                    amount[r] = t - at[r] < 1500 ? amount[r] + (now[r] - last[r]) : now[r] - last[r];
                    at[r] = t;
                }
        // Updated every tick, even with a screen open, so items moved from chests are not counted
        // later as a pickup.
        System.arraycopy(now, 0, last, 0, 4);
        ready = true;
    }

    private static List<String> lines() {
        List<String> out = new ArrayList<>();
        String[] names = Lang.english() ? new String[] {"Iron", "Gold", "Diamond", "Emerald"}
                : new String[] {"Eisen", "Gold", "Diamant", "Smaragd"};
        long t = System.currentTimeMillis();
        // An entry disappears 1500 ms after its latest pickup, and later pickups push that time
        // back.
        for (int r = 0; r < 4; r++)
            if (t - at[r] < 1500 && amount[r] > 0)
                out.add(COL[r] + "+" + amount[r] + " " + names[r]);
        return out;
    }
}
