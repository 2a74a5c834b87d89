/*
 * Remembers what the player's own ender chest held and shows it later in a preview screen and in
 * ender chest tooltips. While a matching chest screen is open, the tick handler copies its 27
 * slots into the shared static items array and marks them dirty. persist() then writes them to a
 * file for the current account and world when recording stops, the context changes or the module
 * is disabled. load() reloads lazily whenever the computed context key differs from loaded, and
 * contents(), timestamp() and forget() call it first. items, seen and loaded are static and shared
 * by all these paths.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.EnderChestScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.StatCollector;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class EnderChestMemory extends Module {
	/**
	 * Hidden setting that holds the enabled state; init binds it to the module's enable toggle.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

	/**
	 * Context key whose data currently sits in items and seen; empty means there is no usable
	 * context, and then nothing is read or written.
	 */
	private static String loaded = "";
	private static ItemStack[] items = new ItemStack[27];
	/**
	 * Epoch milliseconds of the last copy from an open chest; 0 means nothing is recorded and
	 * selects the "not viewed yet" text.
	 */
	private static long seen;
	/**
	 * Identity of the chest screen last seen open; a new screen object sets dirty once, so a visit
	 * is saved even when no slot changed.
	 */
	private Object open;
	private boolean dirty;

	public EnderChestMemory() {
		super("enderchestmemory", "Enderchest-Gedächtnis", "Den zuletzt selbst gesehenen Inhalt mit Zeitpunkt ansehen",
				Category.ALLGEMEIN);
	}

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(new ButtonSetting("preview", "Letzten Inhalt ansehen",
				() -> Minecraft.func_71410_x()
						.func_147108_a(new EnderChestScreen(Minecraft.func_71410_x().field_71462_r))));
		add(new ButtonSetting("forget", "Gespeicherten Inhalt vergessen", EnderChestMemory::forget));
		add(new InfoSetting("scope", "Lokale Erinnerung",
				() -> Collections
						.singletonList(Lang.tr(
								"Nur selbst geöffnete Enderchests; getrennt nach Konto und Welt/Server.",
								"Only ender chests you opened; separate for each account and world/server.")))
						.boxed());
		SafeEvents.register(this);
	}

	/**
	 * SHA-256 of account and place, printed as 64 lowercase hex characters, which gives a file
	 * name free of path characters; the newline separator keeps uuid "ab" with server "c" apart
	 * from "a" with "bc".
	 */
	static String scope(String uuid, String server) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256")
					.digest((uuid + "\n" + server).getBytes(StandardCharsets.UTF_8));
			StringBuilder out = new StringBuilder();
			// Masking with 255 stops sign extension, so byte -1 prints as "ff" rather than eight
			// digits.
			for (byte b : h) out.append(String.format(Locale.ROOT, "%02x", b & 255));
			return out.toString();
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Returns "" without a player or world, or when neither the server branch nor the world branch
	 * applies; the server address is trimmed and lower-cased so differently typed spellings share
	 * one file, and the account name replaces a missing id.
	 */
	private static String context() {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null || mc.field_71441_e == null) return "";
		String place = mc.func_147104_D() != null
				? "server:" + mc.func_147104_D().field_78845_b.trim().toLowerCase(Locale.ROOT)
				: mc.func_71401_C() != null ? "world:" + mc.func_71401_C().func_71270_I() : "";
		UUID id = mc.func_110432_I().func_148256_e().getId();
		return place.isEmpty() ? ""
				: scope(id == null ? mc.func_110432_I().func_111285_a() : id.toString(), place);
	}

	private static File file(String key) {
		return ClientConfig.dataFile("enderchest/" + key + ".nbt");
	}

	/**
	 * Runs only when the key changed; state is cleared first, so a missing, oversized (over 1 MiB)
	 * or unreadable file leaves an empty memory.
	 */
	private static void load() {
		String key = context();
		if (key.equals(loaded)) return;
		loaded = key;
		items = new ItemStack[27];
		seen = 0;
		if (key.isEmpty()) return;
		try {
			File f = file(key);
			if (!f.isFile() || f.length() > 1048576L) return;
			NBTTagCompound root = CompressedStreamTools.func_74797_a(f);
			if (root == null) return;
			NBTTagList list = root.func_150295_c("Items", 10);
			seen = root.func_74763_f("Seen");
			for (int i = 0; i < Math.min(27, list.func_74745_c()); i++) {
				NBTTagCompound tag = list.func_150305_b(i);
				// Slot bytes are read unsigned and slots 27 and above are dropped, so a damaged
				// file cannot index past the array.
				int slot = tag.func_74771_c("Slot") & 255;
				if (slot < 27) items[slot] = ItemStack.func_77949_a(tag);
			}
		} catch (Exception ex) {
			BwLog.LOG.warn("Ender chest memory unavailable", ex);
			items = new ItemStack[27];
			seen = 0;
		}
	}

	public static ItemStack[] contents() {
		load();
		// A fresh array on each call, so callers cannot replace entries of the stored one.
		ItemStack[] out = new ItemStack[27];
		for (int i = 0; i < 27; i++) out[i] = items[i] == null ? null : items[i].func_77946_l();
		return out;
	}

	public static String timestamp() {
		load();
		return seen == 0 ? Lang.tr("Noch keine Enderchest angesehen.", "No ender chest viewed yet.")
				: Lang.tr("Zuletzt gesehen: ", "Last seen: ") + DateFormat.getDateTimeInstance(
						DateFormat.SHORT, DateFormat.SHORT).format(new Date(seen));
	}

	/**
	 * dirty is cleared before writing, so a failed write is not retried until something changes
	 * again. Writing a temp file in the same directory and then moving it over the target keeps a
	 * half-written file from replacing the old one; the finally removes the temp if the move did
	 * not happen.
	 */
	private void persist() {
		if (!dirty || loaded.isEmpty()) return;
		dirty = false;
		try {
			NBTTagCompound root = new NBTTagCompound();
			root.func_74772_a("Seen", seen);
			NBTTagList list = new NBTTagList();
			for (int i = 0; i < items.length; i++) if (items[i] != null) {
				NBTTagCompound tag = new NBTTagCompound();
				items[i].func_77955_b(tag);
				tag.func_74774_a("Slot", (byte) i);
				list.func_74742_a(tag);
			}
			root.func_74782_a("Items", list);
			File target = file(loaded);
			Files.createDirectories(target.toPath().getParent());
			Path tmp = Files.createTempFile(target.toPath().getParent(), "memory-", ".tmp");
			try {
				CompressedStreamTools.func_74795_b(root, tmp.toFile());
				Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(tmp);
			}
		} catch (IOException ex) {
			BwLog.LOG.warn("Ender chest memory could not be saved", ex);
		}
	}

	/**
	 * Loads first so that the current context's file is the one deleted; if deletion fails, the
	 * memory is kept so it still matches the file.
	 */
	private static void forget() {
		load();
		try {
			if (!loaded.isEmpty()) Files.deleteIfExists(file(loaded).toPath());
		} catch (IOException ex) {
			BwLog.LOG.warn("Ender chest memory could not be removed", ex);
			return;
		}
		items = new ItemStack[27];
		seen = 0;
	}

	@Override
	protected void onDisable() {
		// Saves pending changes before the tick handler stops recording.
		persist();
		open = null;
	}

	@SubscribeEvent
	public void tick(TickEvent.ClientTickEvent event) {
		// Any stop of recording (module off, no chest screen, no player) or a context change
		// flushes and reloads; persist must come before load, because load replaces loaded and
		// items.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.func_71410_x();
		if (!ON.on() || !(mc.field_71462_r instanceof GuiChest) || mc.field_71439_g == null
				|| !context().equals(loaded)) {
			persist();
			open = null;
			load();
		}
		if (!ON.on() || !(mc.field_71462_r instanceof GuiChest) || mc.field_71439_g == null
				|| !(mc.field_71439_g.field_71070_bA instanceof ContainerChest)) return;
		IInventory inv = ((ContainerChest) mc.field_71439_g.field_71070_bA).func_85151_d();
		// Nur die eigene Enderchest: 27 Slots und der übersetzte Containername.
		if (inv.func_70302_i_() != 27 || !inv.func_145748_c_().func_150260_c()
				.equals(StatCollector.func_74838_a("container.enderchest"))) return;
		if (open != mc.field_71462_r) {
			open = mc.field_71462_r;
			dirty = true;
		}
		for (int i = 0; i < 27; i++) {
			ItemStack value = inv.func_70301_a(i);
			if (!ItemStack.func_77989_b(items[i], value)) {
				items[i] = value == null ? null : value.func_77946_l();
				dirty = true;
			}
		}
		// Refreshed on every open tick; the save happens after closing, so the stored time is the
		// last tick the chest was open.
		seen = System.currentTimeMillis();
	}

	@SubscribeEvent
	public void tooltip(ItemTooltipEvent event) {
		// Skipped under StreamerPrivacy. At most 6 occupied slots are listed: 9 occupied slots
		// give 6 lines plus "+ 3 more slots".
		if (!ON.on() || StreamerPrivacy.active() || event.itemStack == null
				|| event.itemStack.func_77973_b() != Item.func_150898_a(Blocks.field_150477_bB)) return;
		event.toolTip.add("§b" + timestamp());
		int shown = 0;
		int occupied = 0;
		for (ItemStack stack : contents()) if (stack != null) {
			occupied++;
			if (shown++ < 6)
				event.toolTip.add("§7" + stack.field_77994_a + "× " + stack.func_82833_r());
		}
		if (occupied > 6) event.toolTip.add("§7+ " + (occupied - 6) + Lang.tr(" weitere Slots",
				" more slots"));
	}
}
