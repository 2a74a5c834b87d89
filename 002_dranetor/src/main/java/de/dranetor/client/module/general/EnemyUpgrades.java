/*
 * Tracks which team upgrades the other Bedwars teams have by reading the enchantments and haste
 * effect of visible enemy players, and shows one hud row per team next to a comparison with your
 * own gear. Every tenth client tick, onTick filters the loaded players down to living,
 * non-teammate, non-NPC opponents with a known team letter and passes their levels to see. see
 * raises the per-team maxima in the shared TEAMS map and fires news for each increase. lines turns
 * TEAMS into hud text, and debug fills TEAMS with fixed values to exercise both steps.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * "Gegner-Upgrades" – erkennt Teamupgrades der anderen Mannschaften an den
 * Verzauberungen ihrer Spieler, eine Zeile je Team in der Hud, Vergleich
 * zu deinen eigenen Werten und Meldung, sobald ein Team aufrüstet.
 */
public final class EnemyUpgrades extends Module {

    /**
     * Hidden from the settings list; init binds the module's enabled state to this value, and
     * onTick and the hud condition read it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting NEWS = new BoolSetting("news", "Neue Upgrades melden", true);
    static final BoolSetting VOICE = new BoolSetting("voice", "Jarvis sagt Schärfe-Upgrades an", false);
    static final BoolSetting ADVICE = new BoolSetting("advice", "Tipp je Team", true);
    /**
     * Each array holds the highest level ever seen per kind; the index order matches NAMES,
     * NAMES_EN and the colour array in lines. The TreeMap keeps hud rows sorted by team letter.
     * The map is shared by the tick handler, lines and debug, and is emptied on a world change and
     * by debug.
     */
    private static final Map<Character, int[]> TEAMS = new TreeMap<>(); // Teambuchstabe → [schutz, schärfe, feder, eile]
    private static final String[] NAMES = {"Schutz", "Schärfe", "Federfall", "Eile"};
    private static final String[] NAMES_EN = {"Protection", "Sharpness", "Feather Falling", "Haste"};
    /**
     * Compared only by identity against the current world, so any new world instance clears TEAMS.
     */
    private static Object world; // zum Zurücksetzen bei Weltwechsel

    public EnemyUpgrades() {
        super("enemyupgrades", "Gegner-Upgrades", "Schutz, Schärfe, Federfall und Eile der anderen Teams – mit Vergleich zu dir", Category.HUD);
    }

    @Override
    public String icon() {
        return "shield";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(NEWS.desc("Chat und Hinweis, sobald ein Team ein neues Upgrade hat"));
        add(VOICE.desc("Nur wenn Jarvis an ist"));
        add(ADVICE.desc("z.B. \"trifft härter als du\" oder \"schwer zu töten\""));
        add(new InfoSetting("info", "Hinweis", () -> Arrays.asList(
                "§7Erkannt an den Verzauberungen der Gegner, die du siehst.",
                "§7Team-Upgrades gelten fürs ganze Team – ein Spieler reicht.")));
        // Besides lines as the live content, a fixed sample list is passed, along with a condition
        // that requires the module to be on and at least one team to be known.
        addHud(new TextHud("enemyupgrades", "Gegner-Upgrades", 0.22f, 0.47f, EnemyUpgrades::lines,
                () -> Arrays.asList("§l" + tr("Gegner-Upgrades", "Enemy upgrades"), "§c§lR §fSchutz II §7Schärfe I §8→ §ctrifft härter", "§9§lB §fSchutz I", "§a§lG §8–"),
                () -> ON.on() && !TEAMS.isEmpty(), () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /**
     * Levels are capped at five: roman(7) gives "V", and zero or negative gives an empty string.
     */
    private static String roman(int n) {
        return n <= 0 ? "" : new String[]{"I", "II", "III", "IV", "V"}[Math.min(5, n) - 1];
    }

    /** Schutz-/Schärfe-/Feder-/Eile-Level eines Spielers (Rüstung, Waffe, Eile-Effekt). */
    static int[] levels(EntityPlayer p) {
        // Protection is the maximum over the four armour slots, while Feather Falling is read only
        // from slot 0.
        int prot = 0, feather = 0;
        for (int i = 0; i < 4; i++) {
            ItemStack a = p.func_82169_q(i);
            if (a != null) {
                prot = Math.max(prot, EnchantmentHelper.func_77506_a(Enchantment.field_180310_c.field_77352_x, a));
                if (i == 0) {
                    feather = EnchantmentHelper.func_77506_a(Enchantment.field_180309_e.field_77352_x, a);
                }
            }
        }
        ItemStack held = p.func_70694_bm();
        // Sharpness counts only for a held sword; any other held item, or none, gives 0.
        int sharp = held != null && held.func_77973_b() instanceof ItemSword
                ? EnchantmentHelper.func_77506_a(Enchantment.field_180314_l.field_77352_x, held) : 0;
        PotionEffect haste = p.func_70660_b(Potion.field_76422_e);
        // The effect's amplifier starts at 0, so amplifier 0 is reported as Haste 1 and no effect
        // as 0.
        return new int[]{prot, sharp, feather, haste == null ? 0 : haste.func_76458_c() + 1};
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Works only in the END phase and only when the player's tick counter is a multiple of 10.
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71441_e == null || mc.field_71439_g == null
                || mc.field_71439_g.field_70173_aa % 10 != 0) {
            return;
        }
        // The world check runs before the in-game check, so leaving a match into another world
        // also drops stale team data.
        if (world != mc.field_71441_e) {
            world = mc.field_71441_e;
            TEAMS.clear();
        }
        if (!Bedwars.inGame(mc) || mc.func_147114_u() == null) {
            return;
        }
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // Skips the local player (not an EntityOtherPlayerMP), players in the flagged state,
            // dead players, teammates and players that TabHandler marks as NPCs.
            if (!(p instanceof EntityOtherPlayerMP) || p.func_175149_v() || p.func_110143_aJ() <= 0 || Bedwars.isTeammate(mc, p)
                    || TabHandler.isNpc(p.func_110124_au(), p.func_70005_c_())) {
                continue;
            }
            NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(p.func_110124_au());
            char team = Bedwars.teamOf(info);
            // '?' marks a player whose tab entry gives no team, and such players are ignored.
            if (team == '?') {
                continue;
            }
            see(team, levels(p));
        }
    }

    /** Nimmt Sichtungen auf und meldet Zuwächse. */
    static void see(char team, int[] found) {
        // A team's first sighting creates an all-zero entry, so any non-zero level on first sight
        // is also reported as news.
        int[] known = TEAMS.get(team);
        boolean first = known == null;
        if (first) {
            TEAMS.put(team, known = new int[4]);
        }
        // Values only ever rise. With known {1,0,0,0} and found {2,1,0,0}, both entries increase
        // and news runs twice, once for each kind.
        for (int i = 0; i < 4; i++) {
            if (found[i] > known[i]) {
                known[i] = found[i];
                if (NEWS.on()) {
                    news(team, i, found[i]);
                }
            }
        }
    }

    private static void news(char team, int kind, int level) {
        Minecraft mc = Minecraft.func_71410_x();
        // kind indexes the name arrays, so it must be 0 to 3, for example "Sharpness II".
        String up = (Lang.english() ? NAMES_EN[kind] : NAMES[kind]) + " " + roman(level);
        String teamLabel = teamName(team);
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("§8» §6" + tr("Upgrade: ", "Upgrade: ") + color(team) + "§l" + teamLabel
                    + " §f" + tr("hat ", "has ") + up + (kind == 1 ? " §7– " + tr("Nahkampf vorsichtig angehen", "careful in melee") : "")));
        }
        // Sharpness gets its own toast colour; the other three kinds share one.
        ToastHud.notice(teamLabel + ": " + up, kind == 1 ? 0xFFEF4444 : 0xFFF59E0B);
        // Speech needs three things at once: the voice setting, a Sharpness increase and the
        // Jarvis module being on.
        if (VOICE.on() && kind == 1 && Jarvis.ON.on()) {
            Jarvis.say(tr("Achtung, Team " + teamLabel + " hat jetzt Schärfe " + level + ".",
                    "Careful, team " + teamLabel + " has sharpness " + level + " now."));
        }
    }

    private static String color(char team) {
        // The team letter's position in "RBGYAWPS" picks the formatting code at the same position
        // in the second string; an unknown letter falls back to §7.
        int i = "RBGYAWPS".indexOf(team);
        return i < 0 ? "§7" : "§" + "c9aebfd8".charAt(i);
    }

    private static String teamName(char team) {
        int i = "RBGYAWPS".indexOf(team);
        String[] german = {"Rot", "Blau", "Grün", "Gelb", "Aqua", "Weiß", "Pink", "Grau"};
        String[] en = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
        // Unknown letters are shown as the bare letter.
        return i < 0 ? String.valueOf(team) : Lang.english() ? en[i] : german[i];
    }

    /** Hud-Zeilen: je Team eine Zeile mit Upgrades und Tipp. */
    static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        if (TEAMS.isEmpty() || mc.field_71439_g == null) {
            return Collections.emptyList();
        }
        // Your own values come from levels, except that your sharpness is then raised to the best
        // sword anywhere in the main inventory, not just the one in hand.
        int[] mine = levels(mc.field_71439_g);
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (s != null && s.func_77973_b() instanceof ItemSword) {
                mine[1] = Math.max(mine[1], EnchantmentHelper.func_77506_a(Enchantment.field_180314_l.field_77352_x, s));
            }
        }
        List<String> out = new ArrayList<>();
        out.add("§l" + tr("Gegner-Upgrades", "Enemy upgrades"));
        for (Map.Entry<Character, int[]> entry : TEAMS.entrySet()) {
            int[] k = entry.getValue();
            StringBuilder line = new StringBuilder(color(entry.getKey()) + "§l" + entry.getKey() + " ");
            boolean any = false;
            String[] cols = {"§f", "§c", "§b", "§e"};
            for (int i = 0; i < 4; i++) {
                if (k[i] > 0) {
                    line.append(cols[i]).append(Lang.english() ? NAMES_EN[i] : NAMES[i]).append(' ').append(roman(k[i])).append(' ');
                    any = true;
                }
            }
            if (!any) {
                line.append("§8– ");
            }
            if (ADVICE.on()) {
                // The first match wins. With your Protection 0 and Sharpness 0, debug's R
                // {2,1,0,0} gives "hits harder" (1 > 0), Y {3,0,0,2} gives "hard to kill" (3 >=
                // 0+2), and B and G get no tip.
                if (k[1] > mine[0]) {
                    line.append("§8→ §c").append(tr("trifft härter", "hits harder"));
                } else if (k[0] >= mine[1] + 2) {
                    line.append("§8→ §e").append(tr("schwer zu töten", "hard to kill"));
                } else if (any && k[0] < mine[1] && k[1] <= mine[0]) {
                    line.append("§8→ §a").append(tr("du bist stärker", "you're stronger"));
                }
            }
            // trim removes the trailing space left by the last upgrade or the dash.
            out.add(line.toString().trim());
        }
        return out;
    }

    /** Selbsttest: Zuwächse erkennen und Hud-Zeilen aufbauen. */
    public static String debug() {
        // Replaces any real team data. If NEWS is on, every increase here also sends chat messages
        // and toasts.
        TEAMS.clear();
        see('R', new int[]{2, 1, 0, 0});
        see('B', new int[]{1, 0, 1, 0});
        see('G', new int[]{0, 0, 0, 0});
        see('Y', new int[]{3, 0, 0, 2});
        List<String> l = new ArrayList<>();
        for (String s : lines()) {
            // Formatting codes are stripped so the result is plain text joined with " | ".
            l.add(EnumChatFormatting.func_110646_a(s));
        }
        return String.join(" | ", l);
    }
}
