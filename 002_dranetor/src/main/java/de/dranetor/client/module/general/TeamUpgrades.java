/*
 * Builds a Bedwars HUD panel of team upgrades from two sources. Chat purchase announcements set
 * the forge tier, the Heal Pool and Dragon Buff flags and a trap queue. The player's own gear and
 * potion effects are read each time the panel is drawn. The upgrade state sits in static fields
 * shared by onChat and lines, and both call resetIfNewWorld first, so values from an earlier world
 * are dropped before use. Queued traps leave oldest first when a chat line reports one set off or
 * triggered.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class TeamUpgrades extends Module {

    /**
     * Hidden setting that holds the module's on/off state; init binds it as the enabled flag and
     * also hands it to the HUD.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting TRAPS = new BoolSetting("traps", "Fallen-Warteschlange", true);

    /**
     * Matches "<name> purchased <item>" with an optional trailing "!", the name being 1 to 16 word
     * characters; the lazy group 2 leaves the "!" out, e.g. "Player1 purchased Alarm Trap!" gives
     * Player1 and Alarm Trap.
     */
    private static final Pattern PURCHASE = Pattern.compile("^(\\w{1,16}) purchased (.+?)!?$");
    /**
     * Ordered by tier: an item starting with entry i raises forge to at least i + 1, so 1 is Iron
     * and 4 is Molten, matching the forgeNames table in lines.
     */
    private static final String[] FORGES =
            {"Iron Forge", "Golden Forge", "Emerald Forge", "Molten Forge"};
    private static final String[] TRAP_NAMES =
            {"It's a Trap", "Counter-Offensive Trap", "Alarm Trap", "Miner Fatigue Trap"};

    private static int forge;
    private static boolean healPool, dragonBuff;
    /**
     * FIFO queue of bought trap names, newest appended at the end, with triggers removing index 0.
     */
    private static final List<String> traps = new ArrayList<>();
    /**
     * Last seen mc.field_71441_e, compared by reference to notice a change.
     */
    private static Object world;

    public TeamUpgrades() {
        super("teamupgrades", "Team-Upgrades", "Upgrades und Fallen deines Teams auf einen Blick", Category.HUD);
    }

    @Override
    public String icon() {
        return "gauge";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(TRAPS.desc("Gekaufte Fallen in Auslöse-Reihenfolge"));
        // The second list is a fixed sample in the same format that lines builds.
        addHud(new TextHud("teamupgrades", "Team-Upgrades", 0.97F, 0.22F,
                TeamUpgrades::lines,
                () -> Arrays.asList("§b§l" + GameplayModules.tr("TEAM-UPGRADES", "TEAM UPGRADES"),
                        "§7" + GameplayModules.tr("Schärfe", "Sharpness") + " §a✔",
                        "§7" + GameplayModules.tr("Schutz", "Protection") + " §fII",
                        "§7" + GameplayModules.tr("Schmiede", "Forge") + " §6Gold",
                        "§7" + GameplayModules.tr("Fallen", "Traps") + ": §fAlarm, It's a Trap"),
                () -> ON.on(), () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    /**
     * Clears forge, both flags and the trap queue whenever mc.field_71441_e is not the object seen
     * last time, including a change to or from null.
     */
    private static void resetIfNewWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            forge = 0;
            healPool = false;
            dragonBuff = false;
            traps.clear();
        }
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Type-2 and null messages are ignored without touching state.
        if (event.type == 2 || event.message == null) {
            return;
        }
        resetIfNewWorld();
        // Formatting codes are stripped and the text trimmed, so the regex and keyword tests see
        // plain text.
        String msg = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();
        Matcher m = PURCHASE.matcher(msg);
        // A line naming "You" as buyer is not counted as a purchase and falls through to the
        // trigger check below.
        if (m.matches() && !"You".equals(m.group(1))) {
            String what = m.group(2);
            for (int i = 0; i < FORGES.length; i++) {
                if (what.startsWith(FORGES[i])) {
                    // Math.max keeps the highest tier, so a lower forge message after a higher one
                    // never lowers the display.
                    forge = Math.max(forge, i + 1);
                }
            }
            if (what.startsWith("Heal Pool")) {
                healPool = true;
            } else if (what.startsWith("Dragon Buff")) {
                dragonBuff = true;
            }
            for (String t : TRAP_NAMES) {
                if (what.startsWith(t)) {
                    // " Trap" is cut from the shown name, e.g. "Alarm Trap" becomes "Alarm".
                    traps.add(t.replace(" Trap", ""));
                }
            }
            // Purchase lines return here so they are never also read as a trigger.
            return;
        }
        String low = msg.toLowerCase(java.util.Locale.ROOT);
        // A trigger is any line containing "trap" plus "set off" or "triggered", case-insensitive,
        // and each such line drops only the oldest queued trap.
        if (!traps.isEmpty() && low.contains("trap")
                && (low.contains("set off") || low.contains("triggered"))) {
            traps.remove(0);
        }
    }

    private static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer p = mc.field_71439_g;
        if (p == null || !Bedwars.inGame(mc)) {
            return Collections.emptyList();
        }
        resetIfNewWorld();
        List<String> out = new ArrayList<>();
        out.add("§b§l" + GameplayModules.tr("TEAM-UPGRADES", "TEAM UPGRADES"));
        int sharp = 0;
        // Sharpness shows a tick when any sword stack in p.field_71071_by.field_70462_a has
        // Enchantment.field_180314_l above level 0; the level itself is not shown.
        for (ItemStack s : p.field_71071_by.field_70462_a) {
            if (s != null && s.func_77973_b() instanceof ItemSword) {
                sharp = Math.max(sharp, EnchantmentHelper.func_77506_a(
                        Enchantment.field_180314_l.field_77352_x, s));
            }
        }
        int prot = 0;
        // Protection takes the highest level of Enchantment.field_180310_c over every non-null
        // stack in field_70460_b, shown in roman numerals.
        for (ItemStack s : p.field_71071_by.field_70460_b) {
            if (s != null) {
                prot = Math.max(prot, EnchantmentHelper.func_77506_a(
                        Enchantment.field_180310_c.field_77352_x, s));
            }
        }
        PotionEffect haste = p.func_70660_b(Potion.field_76422_e);
        String no = "§8–";
        out.add("§7" + GameplayModules.tr("Schärfe", "Sharpness") + " " + (sharp > 0 ? "§a✔" : no));
        out.add("§7" + GameplayModules.tr("Schutz", "Protection") + " " + (prot > 0 ? "§f" + roman(prot) : no));
        // The amplifier is zero-based, so amplifier 1 shows as II.
        out.add("§7" + GameplayModules.tr("Eile", "Haste") + " "
                + (haste != null ? "§f" + roman(haste.func_76458_c() + 1) : no));
        String[] forgeNames = Lang.english()
                ? new String[]{"Iron", "Gold", "Emerald", "Molten"}
                : new String[]{"Eisen", "Gold", "Smaragd", "Geschmolzen"};
        out.add("§7" + GameplayModules.tr("Schmiede", "Forge") + " "
                + (forge > 0 ? "§6" + forgeNames[forge - 1] : no));
        // Heal Pool and Dragon Buff share one line, which appears only if at least one was bought.
        if (healPool || dragonBuff) {
            out.add("§7" + (healPool ? GameplayModules.tr("Heilquelle §a✔ ", "Heal Pool §a✔ ") : "")
                    + (dragonBuff ? "§7" + GameplayModules.tr("Drache §a✔", "Dragon §a✔") : ""));
        }
        if (TRAPS.on()) {
            out.add("§7" + GameplayModules.tr("Fallen", "Traps") + ": " + (traps.isEmpty()
                    ? "§c" + GameplayModules.tr("keine", "none")
                    : "§f" + String.join(", ", traps)));
        }
        return out;
    }

    /**
     * Maps 0 to 5 to "0" through "V"; other values, e.g. 7 or -1, fall back to decimal.
     */
    private static String roman(int n) {
        String[] r = {"0", "I", "II", "III", "IV", "V"};
        return n >= 0 && n < r.length ? r[n] : String.valueOf(n);
    }
}
