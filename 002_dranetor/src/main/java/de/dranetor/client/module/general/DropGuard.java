/*
 * Holds back the drop key while a guarded item is in hand: the first press only shows a hint and
 * starts a 600 ms window, and a press inside that window hands the held-back presses on to the
 * game. Settings choose which item kinds are guarded, and the hidden ON setting carries the
 * module's enabled state.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.item.ItemTool;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;

public final class DropGuard extends Module
{
	/**
	 * Hidden because init binds it as the module's enabled state.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	static final BoolSetting SWORDS = new BoolSetting("swords", "Schwerter", true);
	static final BoolSetting TOOLS = new BoolSetting("tools", "Spitzhacke & Axt", true);
	static final BoolSetting BOWS = new BoolSetting("bows", "Bogen", true);
	static final BoolSetting VALUABLES = new BoolSetting("valuables", "Diamanten & Smaragde", false);

	/**
	 * Time of the arming press; it is reset to 0 after a confirmed drop, so the next press arms
	 * again.
	 */
	private long armedAt;

	public DropGuard()
	{
		super("dropguard", "Drop-Schutz", "Q wirft wichtige Items erst beim zweiten Drücken weg", Category.ALLGEMEIN);
	}

	@Override
	public String icon()
	{
		return "shield";
	}

	@Override
	public void init()
	{
		bindEnabled(ON::get, ON::set);
		add(SWORDS);
		add(TOOLS);
		add(BOWS);
		add(VALUABLES.desc("Auch Diamanten und Smaragde schützen"));
		SafeEvents.register(this);
	}

	/** Liegt in der Hand etwas (und ist die Klasse aktiv), das nicht aus Versehen fliegen soll? */
	private static boolean guarded(ItemStack s)
	{
		if (s == null)
			return false;
		Item i = s.func_77973_b();
		// Since && binds tighter than ||, an item is guarded when any enabled category matches it.
		return SWORDS.on() && i instanceof ItemSword
			|| TOOLS.on() && i instanceof ItemTool
			|| BOWS.on() && i instanceof ItemBow
			|| VALUABLES.on() && (i == Items.field_151045_i || i == Items.field_151166_bC);
	}

	@SubscribeEvent
	public void onKey(InputEvent.KeyInputEvent event)
	{
		Minecraft mc = Minecraft.func_71410_x();
		// With the module off, no player, an open screen or an unguarded item, presses reach the
		// game untouched.
		if (!ON.on() || mc.field_71439_g == null || mc.field_71462_r != null
			|| !guarded(mc.field_71439_g.func_70694_bm()))
			return;
		// Alle Drücke der Drop-Taste abfangen; erst ein zweites Drücken
		// innerhalb von 600ms gibt sie an das Spiel weiter.
		KeyBinding kb = mc.field_71474_y.field_74316_C;
		int presses = 0;
		// Draining the binding takes every queued press away from the game for now.
		while (kb.func_151468_f())
			presses++;
		if (presses == 0)
			return;
		long now = System.currentTimeMillis();
		// A first press at 1000 ms arms the guard; a press at 1400 ms (400 < 600) drops, while one
		// at 1700 ms arms again; the starting value 0 always arms.
		if (now - armedAt < 600)
		{
			armedAt = 0; // zweites Drücken im Fenster: wirklich droppen
			for (int i = 0; i < presses; i++)
				KeyBinding.func_74507_a(kb.func_151463_i());
		}
		else
		{
			armedAt = now;
			mc.field_71456_v.func_110326_a(GameplayModules.tr("§eNochmal §fQ§e zum Wegwerfen", "§ePress §fQ§e again to drop"), false);
		}
	}
}
