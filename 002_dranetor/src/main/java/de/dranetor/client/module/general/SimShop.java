/*
 * Holds the catalogue of shop offers and team-upgrade prices, builds the item stacks that two
 * chest-style menus show and sell, and charges players by removing resource items from their
 * inventory. open() sends a 54-slot window and installs a ShopContainer. After every click in the
 * top six rows, the container sends the click to clickShop or clickUpgrade and then rebuilds its
 * display stacks. Shop purchases go through buy(): it checks challenge blocks, ownership and
 * space, then calls pay(), then hands over the stack from product(). Upgrade and trap purchases
 * call pay() and then change the shared BedwarsSim.st, which price(), display() and product() read
 * for tool tiers, sharpness, team colour and owned gear.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S29PacketSoundEffect;
import net.minecraft.network.play.server.S2DPacketOpenWindow;
import net.minecraft.potion.Potion;
import net.minecraft.util.ChatComponentText;

/**
 * Shop data: offers and prices, purchase logic and the chest GUIs for the
 * item shop and the team upgrades.
 */
final class SimShop {
    /**
     * Resource indices used as the res field of offers and as indexes into RES, RES_C and
     * RES_ITEM, so all four arrays must stay in this order.
     */
    static final int IRON = 0, GOLD = 1, DIAMOND = 2, EMERALD = 3;
    static final String[] RES = {"Iron", "Gold", "Diamond", "Emerald"};
    /**
     * Chat colour prefixes, one per resource index, used for the cost line in display().
     */
    static final String[] RES_C = {"§f", "§6", "§b", "§2"};
    /**
     * Items that count as each resource; count() and pay() compare inventory stacks against these
     * by identity.
     */
    static final Item[] RES_ITEM = {Items.field_151042_j, Items.field_151043_k,
            Items.field_151045_i, Items.field_151166_bC};
    /**
     * Selects how product() builds the stack, whether buy() checks for inventory space, and which
     * ownership rules apply.
     */
    enum Kind { STACK, WOOL, CLAY, GLASS, SWORD, KB, ARMOR, PICK, AXE, SHEARS, BOW, POTION, SPECIAL }

    /**
     * One catalogue entry; tier means different things per kind: required armor level, bow
     * enchantment count, or row in the potion effect table.
     */
    static final class Offer {
        final String id, name; final Kind kind; final Item item; final int meta, amount, res, price, tier; final String[] desc;
        Offer(String id, String name, Kind kind, Item item, int meta, int amount, int res, int price, int tier, String... desc) {
            this.id = id; this.name = name; this.kind = kind; this.item = item; this.meta = meta;
            this.amount = amount; this.res = res; this.price = price; this.tier = tier; this.desc = desc;
        }
    }

    /**
     * Insertion order follows the static block, so priceFor scans offers in declared order and
     * returns the first match.
     */
    private static final Map<String, Offer> OFFERS = new LinkedHashMap<>();
    /**
     * Registers an offer under its id; a repeated id would replace the earlier entry but keep its
     * original position in the map.
     */
    private static void o(String id, String name, Kind k, Item item, int meta, int amount, int res, int price, int tier, String... desc) {
        OFFERS.put(id, new Offer(id, name, k, item, meta, amount, res, price, tier, desc));
    }
    /**
     * Converts a block to its item form for offers and icons that sell or show blocks.
     */
    private static Item it(Block b) { return Item.func_150898_a(b); }

    /**
     * Returns null for an unknown id; clickShop and refresh pass the result straight on, so every
     * id in CATS must be registered.
     */
    static Offer offer(String id) { return OFFERS.get(id); }

    /**
     * Matches a free-text purchase name to an offer by normalized equality or containment either
     * way, and returns [resource, price] or null if nothing matches.
     */
    static int[] priceFor(String purchased) {
        String p = normalize(purchased);
        for (Offer o : OFFERS.values()) {
            String n = normalize(o.name);
            if (n.equals(p) || p.contains(n) || n.contains(p)) return new int[]{o.res, o.price};
        }
        return null;
    }
    /**
     * Lower-cases, drops parenthesised parts and turns non-letters into spaces; e.g. "Speed II
     * Potion (45 seconds)" becomes "speed ii potion".
     */
    private static String normalize(String s) {
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("\\(.*?\\)", "")
                .replaceAll("[^a-z ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Opens either the item shop or the upgrades menu for a server player.
     */
    static void open(EntityPlayerMP sp, boolean upgrades) {
        // Closes any non-inventory container first so two containers are not open at once.
        if (sp.field_71070_bA != sp.field_71069_bz) sp.func_71053_j();
        // Advances the player's window id before it is read for the packet and for the container.
        sp.func_71117_bO();
        ShopContainer c = new ShopContainer(sp, upgrades);
        // Announces a 54-slot chest-style window titled by menu type; 54 matches the container's
        // six rows of nine shop slots.
        sp.field_71135_a.func_147359_a((Packet) new S2DPacketOpenWindow(sp.field_71139_cq, "minecraft:container",
                new net.minecraft.util.ChatComponentText(upgrades ? "Upgrades & Traps" : "Item Shop"), 54));
        // The container is set and given the same window id as the packet so the client's clicks
        // reach this container.
        sp.field_71070_bA = c;
        c.field_75152_c = sp.field_71139_cq;
        // Registering the player on the container pushes its initial contents, so refresh() in the
        // constructor must already have filled the slots.
        c.func_75132_a(sp);
    }

    // --- shop container ---------------------------------------------------

    static final String[] CAT_NAMES = {"Quick Buy", "Blocks", "Melee", "Armor", "Tools", "Ranged", "Potions", "Utility"};
    /**
     * Offer ids per category, indexed like CAT_NAMES; each list is laid out into ITEM_SLOTS in
     * order, and Quick Buy's 21 ids fill all 21 slots.
     */
    private static final String[][] CATS = {
            {"wool", "stonesword", "chain", "pick", "bow", "speed", "tnt",
                    "wood", "ironsword", "ironarmor", "shears", "arrow",
                    "invis", "water", "endstone",
                    "kbstick", "gapple", "axe", "fireball", "pearl", "egg"},
            {"wool", "clay", "glass", "endstone", "ladder", "wood", "obsidian"},
            {"stonesword", "ironsword", "diasword", "kbstick"},
            {"chain", "ironarmor", "diaarmor"},
            {"shears", "pick", "axe"},
            {"arrow", "bow", "bowpower", "bowpunch"},
            {"speed", "jump", "invis"},
            {"gapple", "bedbug", "golem", "fireball", "tnt", "pearl", "water", "egg", "sponge", "tower"}};
    /**
     * Three rows of seven chest slots (columns 1 to 7 of rows 2 to 4) where a category's offers
     * appear; clickShop maps a clicked slot back through this array.
     */
    private static final int[] ITEM_SLOTS = {19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43};

    // tool tiers 1..4; index 0 is unused
    static final Item[] PICKS = {null, Items.field_151039_o, Items.field_151035_b, Items.field_151005_D, Items.field_151046_w};
    /**
     * Tool items per tier, indexed like PICKS; findTool treats any of them as the slot of the
     * current tool.
     */
    static final Item[] AXES = {null, Items.field_151053_p, Items.field_151049_t, Items.field_151036_c, Items.field_151056_x};
    private static final String[] PICK_N = {"", "Wooden Pickaxe", "Iron Pickaxe", "Golden Pickaxe", "Diamond Pickaxe"};
    private static final String[] AXE_N = {"", "Wooden Axe", "Stone Axe", "Iron Axe", "Diamond Axe"};
    // [resource, price] per tool tier
    private static final int[][] TOOL_COST = {new int[0], {IRON, 10}, {IRON, 10}, {GOLD, 3}, {GOLD, 6}};
    /**
     * Index 0 holds "0" so a tier number can index it directly.
     */
    static final String[] ROMAN = {"0", "I", "II", "III", "IV", "V"};
    /**
     * Diamond cost of the next Reinforced Armor level, indexed by the current level 0 to 3.
     */
    static final int[] PROT_COST = {2, 4, 8, 16};
    static final int[] HASTE_COST = {2, 4};
    static final int[] FORGE_COST = {2, 4, 6, 8};
    /**
     * Diamond cost of the next trap, indexed by how many traps are already queued: 1, then 2, then
     * 4.
     */
    static final int[] TRAP_COST = {1, 2, 4};
    static final String[] FORGE_N = {"", "Iron Forge", "Golden Forge", "Emerald Forge", "Molten Forge"};
    /**
     * Descriptions of the next forge level, shown in the forge icon's lore, indexed like FORGE_N.
     */
    static final String[] FORGE_D = {"", "+50% Resources", "+100% Resources", "Spawn emeralds in your team's",
            "+200% Resources"};

    static {
        // id, name, kind, item, meta, amount, resource, price, tier, desc
        o("wool", "Wool", Kind.WOOL, it(Blocks.field_150325_L), 0, 16, IRON, 4, 0, "Great for bridging across", "islands. Turns into your team's", "color.");
        // Amount is stack size per purchase, e.g. 16 clay for 12 iron.
        o("clay", "Hardened Clay", Kind.CLAY, it(Blocks.field_150406_ce), 0, 16, IRON, 12, 0, "Basic block to defend your bed.");
        o("glass", "Blast-Proof Glass", Kind.GLASS, it(Blocks.field_150399_cn), 0, 4, IRON, 12, 0, "Immune to explosions.");
        o("endstone", "End Stone", Kind.STACK, it(Blocks.field_150377_bs), 0, 12, IRON, 24, 0, "Solid block to defend your bed.");
        o("ladder", "Ladder", Kind.STACK, it(Blocks.field_150468_ap), 0, 8, IRON, 4, 0, "Useful to save cats stuck in", "trees.");
        o("wood", "Oak Wood Planks", Kind.STACK, it(Blocks.field_150344_f), 0, 16, GOLD, 4, 0, "Good block to defend your bed.", "Strong against pickaxes.");
        o("obsidian", "Obsidian", Kind.STACK, it(Blocks.field_150343_Z), 0, 4, EMERALD, 4, 0, "Extreme protection for your bed.");
        // Swords carry tier 1 to 3, but price() and buy() use only resource and price for them.
        o("stonesword", "Stone Sword", Kind.SWORD, Items.field_151052_q, 0, 1, IRON, 10, 1);
        o("ironsword", "Iron Sword", Kind.SWORD, Items.field_151040_l, 0, 1, GOLD, 7, 2);
        o("diasword", "Diamond Sword", Kind.SWORD, Items.field_151048_u, 0, 1, EMERALD, 4, 3);
        o("kbstick", "Stick (Knockback I)", Kind.KB, Items.field_151055_y, 0, 1, GOLD, 5, 0);
        // For armor, the tier is compared with st.armor: the offer counts as owned once st.armor
        // is at least this tier.
        o("chain", "Permanent Chainmail Armor", Kind.ARMOR, Items.field_151029_X, 0, 1, IRON, 24, 1, "Chainmail leggings and boots", "which you will always spawn", "with.");
        o("ironarmor", "Permanent Iron Armor", Kind.ARMOR, Items.field_151167_ab, 0, 1, GOLD, 12, 2, "Iron leggings and boots which", "you will always spawn with.");
        o("diaarmor", "Permanent Diamond Armor", Kind.ARMOR, Items.field_151175_af, 0, 1, EMERALD, 6, 3, "Diamond leggings and boots", "which you will always spawn", "with.");
        o("shears", "Permanent Shears", Kind.SHEARS, Items.field_151097_aZ, 0, 1, IRON, 20, 0, "Great to get rid of wool. You", "will always spawn with these", "shears.");
        // Pickaxe and axe prices and names come from TOOL_COST, PICK_N and AXE_N by current tier,
        // not from these price fields.
        o("pick", "Pickaxe", Kind.PICK, Items.field_151039_o, 0, 1, IRON, 10, 0, "This is an upgradable item.", "It will lose 1 tier upon", "death!");
        o("axe", "Axe", Kind.AXE, Items.field_151053_p, 0, 1, IRON, 10, 0, "This is an upgradable item.", "It will lose 1 tier upon", "death!");
        o("arrow", "Arrow", Kind.STACK, Items.field_151032_g, 0, 8, GOLD, 2, 0);
        o("bow", "Bow", Kind.BOW, Items.field_151031_f, 0, 1, GOLD, 12, 0);
        o("bowpower", "Bow (Power I)", Kind.BOW, Items.field_151031_f, 0, 1, GOLD, 20, 1);
        o("bowpunch", "Bow (Power I, Punch I)", Kind.BOW, Items.field_151031_f, 0, 1, EMERALD, 6, 2);
        // For potions the tier selects a row of the effect table in product(): 0 speed, 1 jump, 2
        // invisibility.
        o("speed", "Speed II Potion (45 seconds)", Kind.POTION, Items.field_151068_bn, 8194, 1, EMERALD, 1, 0);
        o("jump", "Jump V Potion (45 seconds)", Kind.POTION, Items.field_151068_bn, 8203, 1, EMERALD, 1, 1);
        o("invis", "Invisibility Potion (30 seconds)", Kind.POTION, Items.field_151068_bn, 8206, 1, EMERALD, 2, 2, "Complete invisibility.");
        o("gapple", "Golden Apple", Kind.STACK, Items.field_151153_ao, 0, 1, GOLD, 3, 0, "Well-rounded healing.");
        o("fireball", "Fireball", Kind.STACK, Items.field_151059_bz, 0, 1, IRON, 40, 0, "Right-click to launch! Great to", "knock back enemies walking on", "thin bridges.");
        o("tnt", "TNT", Kind.STACK, it(Blocks.field_150335_W), 0, 1, GOLD, 4, 0, "Instantly ignites, appropriate", "to explode things!");
        o("pearl", "Ender Pearl", Kind.STACK, Items.field_151079_bi, 0, 1, EMERALD, 4, 0, "The quickest way to invade", "enemy bases.");
        o("water", "Water Bucket", Kind.STACK, Items.field_151131_as, 0, 1, GOLD, 3, 0, "Great to slow down approaching", "enemies. Can also protect", "against TNT.");
        o("egg", "Bridge Egg", Kind.STACK, Items.field_151110_aK, 0, 1, EMERALD, 1, 0, "This egg creates a bridge in", "its trail after being thrown.");
        o("sponge", "Sponge", Kind.STACK, it(Blocks.field_150360_v), 0, 4, GOLD, 3, 0, "Great for soaking up water.");
        // Special items are tagged with their id in product() and carry the meta given here.
        o("golem", "Dream Defender", Kind.SPECIAL, Items.field_151063_bx, 99, 1, IRON, 120, 0, "Iron Golem to help defend your", "base. Lasts 4 minutes!");
        o("bedbug", "Bedbug", Kind.SPECIAL, Items.field_151126_ay, 0, 1, IRON, 24, 0, "Spawns silverfish where the", "snowball lands to distract your", "enemies. Lasts 15 seconds.");
        o("tower", "Compact Pop-up Tower", Kind.SPECIAL, it(Blocks.field_150486_ae), 0, 1, IRON, 24, 0, "Place a pop-up defense!");
    }

    /**
     * Server-side container with 54 shop slots over an InventoryBasic followed by the player's
     * inventory; its shop slots only display stacks and never hand items to the player.
     */
    static final class ShopContainer extends Container {
        /**
         * Display-only inventory that refresh() rebuilds from scratch on every click.
         */
        final InventoryBasic inv = new InventoryBasic("Shop", true, 54);
        final EntityPlayerMP sp;
        final boolean upgrades;
        /**
         * Index into CAT_NAMES and CATS of the category shown; it starts at 0 (Quick Buy) and is
         * changed only by clickShop.
         */
        int cat;

        /**
         * Slot ids 0 to 53 are shop slots, 54 to 80 map to player inventory indexes 9 to 35, and
         * 81 to 89 to the hotbar 0 to 8.
         */
        ShopContainer(EntityPlayerMP sp, boolean upgrades) {
            this.sp = sp;
            this.upgrades = upgrades;
            // six rows of shop slots, then the player's main inventory and hotbar
            for (int r = 0; r < 6; r++) {
                // Slot index c + r * 9 makes the container slot id equal the shop inventory index,
                // which func_75144_a and clickShop rely on.
                for (int c = 0; c < 9; c++) func_75146_a(new Slot(inv, c + r * 9, 8 + c * 18, 18 + r * 18));
            }
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 9; c++) func_75146_a(new Slot(sp.field_71071_by, c + r * 9 + 9, 8 + c * 18, 139 + r * 18));
            }
            for (int c = 0; c < 9; c++) func_75146_a(new Slot(sp.field_71071_by, c, 8 + c * 18, 197));
            // Fills the shop slots before open() shows them.
            refresh();
        }

        /**
         * Whether the container stays usable depends only on BedwarsSim.running().
         */
        public boolean func_75145_c(EntityPlayer p) { return BedwarsSim.running(); }

        /**
         * Always returning null means a shift-click transfer moves nothing.
         */
        public ItemStack func_82846_b(EntityPlayer p, int index) { return null; }

        /**
         * Returns false only for slots backed by the shop inventory.
         */
        public boolean func_94530_a(ItemStack stack, Slot slot) { return slot.field_75224_c != inv; }

        /**
         * Clicks on shop slots never move items: they may trigger a purchase, then the display is
         * rebuilt and changes are sent, and null is returned.
         */
        @Override
        public ItemStack func_75144_a(int id, int button, int mode, EntityPlayer p) {
            if (id >= 0 && id < 54) {
                // Click modes above 2 still refresh the menu but buy nothing.
                if (mode <= 2) {
                    if (upgrades) clickUpgrade(id);
                    else clickShop(id);
                }
                // Rebuilding after every click updates costs, affordability colours and tiers
                // after a purchase or a category switch.
                refresh();
                func_75142_b();
                return null;
            }
            // no shift-clicking from the player's inventory
            if (mode == 1) return null;
            // Other clicks on the player's own slots behave as in a normal container.
            return super.func_75144_a(id, button, mode, p);
        }

        /**
         * Clears all 54 slots first so stacks from a previous category or state never remain.
         */
        void refresh() {
            for (int i = 0; i < 54; i++) inv.func_70299_a(i, null);
            if (upgrades) {
                fillUpgrades();
                return;
            }
            // Category icons in slots 0 to 7, in CAT_NAMES order.
            Item[] icons = {Items.field_151156_bN, it(Blocks.field_150406_ce), Items.field_151010_B,
                    Items.field_151029_X, Items.field_151050_s, Items.field_151031_f, Items.field_151067_bt,
                    it(Blocks.field_150335_W)};
            for (int i = 0; i < icons.length; i++) {
                // Damage value 1 is used only for the Blocks icon; the others use 0.
                ItemStack s = new ItemStack(icons[i], 1, i == 1 ? 1 : 0);
                name(s, "§a" + CAT_NAMES[i], "§eClick to view!");
                inv.func_70299_a(i, s);
                // green pane under the selected category, gray otherwise
                ItemStack pane = new ItemStack(Blocks.field_150397_co, 1, i == cat ? 13 : 7);
                name(pane, "§8⬆ §7Categories", "§8⬇ §7Items");
                inv.func_70299_a(9 + i, pane);
            }
            // Slot 17 gets a gray pane too; with eight categories slots 9 to 16 are covered by the
            // loop, so this completes the divider row.
            ItemStack pane = new ItemStack(Blocks.field_150397_co, 1, 7);
            name(pane, "§8⬆ §7Categories", "§8⬇ §7Items");
            inv.func_70299_a(17, pane);
            String[] ids = CATS[cat];
            // The bound on ITEM_SLOTS drops any ids past the 21st, which also keeps clickShop's
            // lookup consistent.
            for (int i = 0; i < ids.length && i < ITEM_SLOTS.length; i++) {
                inv.func_70299_a(ITEM_SLOTS[i], display(sp, OFFERS.get(ids[i])));
            }
        }

        /**
         * Slots 0 to 7 switch the category; a click on an item slot buys the offer shown there;
         * any other slot does nothing.
         */
        private void clickShop(int slot) {
            if (slot < CAT_NAMES.length) {
                // The click sound plays only when the category actually changes.
                if (cat != slot) {
                    cat = slot;
                    sound(sp, "random.click", 1f);
                }
                return;
            }
            // Looks up the clicked slot among the positions used by this category; e.g. in Melee
            // only slots 19 to 22 hold offers.
            String[] ids = CATS[cat];
            for (int i = 0; i < ids.length && i < ITEM_SLOTS.length; i++) {
                if (ITEM_SLOTS[i] == slot) {
                    buy(sp, OFFERS.get(ids[i]));
                    return;
                }
            }
        }

        /**
         * Builds the upgrades menu from the shared state: five upgrade icons, four traps, a
         * divider row in slots 27 to 35 and the trap queue in slots 39 to 41.
         */
        private void fillUpgrades() {
            BedwarsSim.State st = BedwarsSim.st;
            for (int i = 27; i < 36; i++) {
                ItemStack pane = new ItemStack(Blocks.field_150397_co, 1, 7);
                name(pane, "§8⬆ §7Purchasable", "§8⬇ §7Traps Queue");
                inv.func_70299_a(i, pane);
            }
            // Sharpened Swords has one level, so its cost is 4 until st.sharp is set and -1
            // (unlocked) after.
            inv.func_70299_a(10, upgradeIcon(Items.field_151040_l, "Sharpened Swords", st.sharp ? -1 : 4, 1, 1,
                    "Your team permanently gains", "Sharpness I on all swords and", "axes!"));
            // With st.prot at 2, the cost is PROT_COST[2] = 8 and the icon shows tier 3, i.e.
            // "Reinforced Armor III"; at 4 the cost is -1 and the icon shows the max tier.
            inv.func_70299_a(11, upgradeIcon(Items.field_151030_Z, "Reinforced Armor",
                    st.prot < 4 ? PROT_COST[st.prot] : -1, st.prot + 1, 4,
                    "Your team permanently gains", "Protection on all armor pieces!"));
            inv.func_70299_a(12, upgradeIcon(Items.field_151005_D, "Maniac Miner",
                    st.haste < 2 ? HASTE_COST[st.haste] : -1, st.haste + 1, 2,
                    "All players on your team", "permanently gain Haste."));
            // The title names the next forge, e.g. st.forge 0 gives "Iron Forge" for 2 diamonds;
            // at level 4 it keeps the last name and the cost becomes -1.
            ItemStack forge = upgradeIcon(it(Blocks.field_150460_al),
                    st.forge < 4 ? FORGE_N[st.forge + 1] : FORGE_N[4],
                    st.forge < 4 ? FORGE_COST[st.forge] : -1, st.forge + 1, 4,
                    "Upgrade resource spawning on", "your island.", "",
                    "§7Next: §a" + (st.forge < 4 ? FORGE_D[st.forge + 1] : "max"));
            inv.func_70299_a(19, forge);
            inv.func_70299_a(20, upgradeIcon(it(Blocks.field_150461_bJ), "Heal Pool", st.heal ? -1 : 1, 1, 1,
                    "Creates a Regeneration field", "around your base!"));

            // traps: cost depends on how many are already queued, -1 when the queue is full
            int cost = st.traps.size() >= 3 ? -1 : TRAP_COST[st.traps.size()];
            Item[] icons = {it(Blocks.field_150479_bC), Items.field_151008_G,
                    it(Blocks.field_150429_aA), Items.field_151035_b};
            String[][] desc = {{"Inflicts Blindness and Slowness", "for 8 seconds."},
                    {"Grants Speed I and Jump Boost II", "for 15 seconds to allied players."},
                    {"Reveals invisible players as", "well as their name and team."},
                    {"Inflict Mining Fatigue for", "10 seconds."}};
            // Positions of the four traps; clickUpgrade maps these same slots back to trap indexes
            // 0 to 3, so both must change together.
            int[] slots = {14, 15, 16, 23};
            for (int i = 0; i < 4; i++) {
                ItemStack s = new ItemStack(icons[i]);
                List<String> lore = new ArrayList<>();
                lore.add("§7" + desc[i][0]);
                lore.add("§7" + desc[i][1]);
                lore.add("");
                // All four traps share one cost, so the full-queue case applies to every icon.
                if (cost < 0) {
                    lore.add("§cTrap queue full!");
                } else {
                    lore.add("§7Cost: §b" + cost + " Diamond" + (cost == 1 ? "" : "s"));
                    lore.add("");
                    lore.add(count(sp, DIAMOND) >= cost ? "§eClick to purchase!" : "§cYou don't have enough Diamonds!");
                }
                // The title is yellow only when the queue has room and the player holds enough
                // diamonds.
                name(s, (cost >= 0 && count(sp, DIAMOND) >= cost ? "§e" : "§c") + BedwarsSim.TRAP_N[i],
                        lore.toArray(new String[0]));
                inv.func_70299_a(slots[i], s);
            }
            // Three queue positions: a filled one shows the icon of the queued trap, an empty one
            // shows a pane.
            for (int q = 0; q < 3; q++) {
                // Queued values are trap indexes 0 to 3 and index the icons array.
                ItemStack s = q < st.traps.size() ? new ItemStack(icons[st.traps.get(q).intValue()])
                        : new ItemStack(Blocks.field_150397_co, 1, 8);
                name(s, q < st.traps.size()
                                ? "§aTrap #" + (q + 1) + ": " + BedwarsSim.TRAP_N[st.traps.get(q).intValue()]
                                : "§cTrap #" + (q + 1) + ": No Trap!",
                        "§7The first enemy to walk into", "§7your base will trigger this trap!");
                inv.func_70299_a(39 + q, s);
            }
        }

        /**
         * Each purchase checks the level cap first, calls pay(), and changes st only if payment
         * succeeded.
         */
        private void clickUpgrade(int slot) {
            BedwarsSim.State st = BedwarsSim.st;
            // Maps trap slots to trap indexes, matching the slots array in fillUpgrades; -1 for
            // any other slot.
            int trap = slot == 14 ? 0 : slot == 15 ? 1 : slot == 16 ? 2 : slot == 23 ? 3 : -1;
            if (trap >= 0) {
                if (st.traps.size() >= 3) {
                    msg(sp, "§cTrap queue full!");
                    sound(sp, "mob.endermen.portal", 1f);
                } else if (pay(sp, DIAMOND, TRAP_COST[st.traps.size()], BedwarsSim.TRAP_N[trap])) {
                    st.traps.add(Integer.valueOf(trap));
                }
                return;
            }
            switch (slot) {
                case 10:
                    // The && order means pay() is called only when the upgrade is still available,
                    // so a maxed upgrade is never charged.
                    if (!st.sharp && pay(sp, DIAMOND, 4, "Sharpened Swords")) {
                        st.sharp = true;
                        BedwarsSim.applyUpgrades(sp);
                    }
                    break;
                case 11:
                    // The message names the level being bought, e.g. st.prot 0 gives "Reinforced
                    // Armor I" for 2 diamonds.
                    if (st.prot < 4 && pay(sp, DIAMOND, PROT_COST[st.prot], "Reinforced Armor " + ROMAN[st.prot + 1])) {
                        st.prot++;
                        BedwarsSim.applyUpgrades(sp);
                        AcademyPractice.onTeamUpgrade(sp);
                    }
                    break;
                case 12:
                    if (st.haste < 2 && pay(sp, DIAMOND, HASTE_COST[st.haste], "Maniac Miner " + ROMAN[st.haste + 1])) {
                        st.haste++;
                        BedwarsSim.applyUpgrades(sp);
                    }
                    break;
                case 19:
                    // The forge level only changes st; no applyUpgrades call follows.
                    if (st.forge < 4 && pay(sp, DIAMOND, FORGE_COST[st.forge], FORGE_N[st.forge + 1])) {
                        st.forge++;
                    }
                    break;
                case 20:
                    if (!st.heal && pay(sp, DIAMOND, 1, "Heal Pool")) {
                        st.heal = true;
                    }
                    break;
                // Clicks on panes, queue slots or empty slots do nothing.
                default:
                    return;
            }
        }

        /** A cost below zero marks the upgrade as fully unlocked. */
        private ItemStack upgradeIcon(Item item, String name, int cost, int tier, int maxTier, String... desc) {
            // Name and lore depend on cost: cost below zero gives an UNLOCKED icon with the max
            // tier; otherwise the cost and affordability are shown for the given tier.
            ItemStack s = new ItemStack(item);
            List<String> lore = new ArrayList<>();
            for (String d : desc) lore.add("§7" + d);
            lore.add("");
            // Any negative cost is treated as unlocked.
            boolean have = cost < 0;
            // Single-level upgrades (maxTier 1) get no tier line and no numeral in the title.
            if (maxTier > 1) {
                lore.add("§7Tier " + (have ? ROMAN[maxTier] : ROMAN[tier]) + (have ? " §a(max)" : ""));
            }
            if (have) {
                lore.add("§aUNLOCKED");
                name(s, "§a" + name + (maxTier > 1 ? " " + ROMAN[maxTier] : ""), lore.toArray(new String[0]));
                return s;
            }
            lore.add("§7Cost: §b" + cost + " Diamond" + (cost == 1 ? "" : "s"));
            lore.add("");
            boolean ok = count(sp, DIAMOND) >= cost;
            lore.add(ok ? "§eClick to purchase!" : "§cYou don't have enough Diamonds!");
            name(s, (ok ? "§e" : "§c") + name + (maxTier > 1 ? " " + ROMAN[tier] : ""), lore.toArray(new String[0]));
            return s;
        }
    }

    /**
     * [resource, price] for an offer, or null once a tool is at its highest
     * tier.
     */
    static int[] price(Offer o, BedwarsSim.State st) {
        // With st.pick 0 the next pickaxe costs TOOL_COST[1], 10 iron; at tier 4 null means
        // nothing more to buy.
        if (o.kind == Kind.PICK) return st.pick >= 4 ? null : TOOL_COST[st.pick + 1];
        if (o.kind == Kind.AXE) return st.axe >= 4 ? null : TOOL_COST[st.axe + 1];
        return new int[]{o.res, o.price};
    }

    /**
     * For tools, the name of the next tier, capped at tier 4 so a maxed tool still shows its last
     * name.
     */
    private static String title(Offer o, BedwarsSim.State st) {
        if (o.kind == Kind.PICK) return PICK_N[Math.min(4, st.pick + 1)];
        if (o.kind == Kind.AXE) return AXE_N[Math.min(4, st.axe + 1)];
        return o.name;
    }

    /**
     * Builds the menu stack for an offer: the stack product() would give, a cost line, tool tier,
     * description and a buy state, with green, yellow or red in name and lore.
     */
    static ItemStack display(EntityPlayerMP sp, Offer o) {
        BedwarsSim.State st = BedwarsSim.st;
        ItemStack s = product(o, st, true);
        int[] p = price(o, st);
        List<String> lore = new ArrayList<>();
        // Owned means a maxed tool, armor at or above this tier, or shears already bought.
        boolean owned = p == null
                || (o.kind == Kind.ARMOR && st.armor >= o.tier)
                || (o.kind == Kind.SHEARS && st.shears);
        // Only Diamond and Emerald get a plural "s", e.g. 4 emeralds reads "4 Emeralds" while 10
        // iron stays "10 Iron".
        if (p != null) lore.add("§7Cost: " + RES_C[p[0]] + p[1] + " " + RES[p[0]] + (p[0] >= DIAMOND && p[1] != 1 ? "s" : ""));
        if (o.kind == Kind.PICK || o.kind == Kind.AXE) {
            lore.add("§7Tier: §e" + ROMAN[Math.min(4, (o.kind == Kind.PICK ? st.pick : st.axe) + 1)]);
        }
        if (o.desc.length > 0) {
            lore.add("");
            for (String d : o.desc) lore.add("§7" + d);
        }
        lore.add("");
        // Affordable needs a price and at least p[1] of that resource in the main inventory.
        boolean ok = p != null && count(sp, p[0]) >= p[1];
        if (owned) lore.add("§aUNLOCKED");
        else lore.add(ok ? "§eClick to purchase!" : "§cYou don't have enough " + RES[p[0]] + "!");
        // Owned and affordable offers both show a green title; only unaffordable ones are red.
        name(s, (owned ? "§a" : ok ? "§a" : "§c") + title(o, st), lore.toArray(new String[0]));
        // The tag exists here because name() creates it before writing the display data.
        s.func_77978_p().func_74768_a("HideFlags", 63);       // hide all tooltip info
        return s;
    }

    /**
     * Checks run in order: challenge block, already owned, inventory space, then payment; each
     * failure sends a message and a sound and returns before any item moves.
     */
    static void buy(EntityPlayerMP sp, Offer o) {
        BedwarsSim.State st = BedwarsSim.st;
        int[] p = price(o, st);
        // With no active challenge nothing is blocked; otherwise a non-null reason from
        // SimChallenge stops the purchase.
        String no = BedwarsSim.challenge == null ? null
                : SimChallenge.blocked(BedwarsSim.challenge, o);
        if (no != null) {
            msg(sp, "§c" + no);
            sound(sp, "mob.endermen.portal", 1f);
            return;
        }
        // A null price for a maxed tool also takes this path, so p is known non-null at the pay()
        // call.
        if (p == null || (o.kind == Kind.ARMOR && st.armor >= o.tier)
                || (o.kind == Kind.SHEARS && st.shears)) {
            msg(sp, "§cYou already have this item!");
            sound(sp, "mob.endermen.portal", 1f);
            return;
        }
        // Most goods need a free slot or a stack that can take them;
        // armor, shears and tools skip the space check.
        boolean stack = o.kind == Kind.STACK || o.kind == Kind.SPECIAL
                || o.kind == Kind.WOOL || o.kind == Kind.CLAY
                || o.kind == Kind.GLASS || o.kind == Kind.POTION
                || o.kind == Kind.BOW || o.kind == Kind.SWORD || o.kind == Kind.KB;
        // The space check uses the exact stack to be given, so team-coloured blocks are checked
        // against stacks of the same colour.
        if (stack && !fits(sp, product(o, st, false))) {
            msg(sp, "§cYou don't have enough inventory space!");
            sound(sp, "mob.endermen.portal", 1f);
            return;
        }
        // pay() removes resources and reports the purchase before delivery; if it fails nothing is
        // handed over.
        if (!pay(sp, p[0], p[1], title(o, st))) return;
        switch (o.kind) {
            case ARMOR:
                st.armor = o.tier;
                BedwarsSim.equipArmor(sp);
                break;
            case SHEARS:
                st.shears = true;
                sp.field_71071_by.func_70441_a(product(o, st, false));
                break;
            case PICK:
            case AXE:
                // The slot is found before the tier is raised so the old tool, of any tier, is
                // replaced in place; e.g. a wooden pickaxe in slot 3 becomes the next tier in slot
                // 3.
                boolean pick = o.kind == Kind.PICK;
                int slot = findTool(sp, pick ? PICKS : AXES);
                // Raising the tier here means both the new stack and later prices use the next
                // level.
                if (pick) st.pick++; else st.axe++;
                ItemStack t = BedwarsSim.tool(pick, pick ? st.pick : st.axe);
                if (slot >= 0) sp.field_71071_by.func_70299_a(slot, t);
                else sp.field_71071_by.func_70441_a(t);
                break;
            case SWORD:
                // a new sword replaces the wooden one in place
                for (int i = 0; i < sp.field_71071_by.field_70462_a.length; i++) {
                    // Only a wooden sword is replaced; other swords stay and the new one is added
                    // elsewhere.
                    ItemStack s = sp.field_71071_by.field_70462_a[i];
                    if (s != null && s.func_77973_b() == Items.field_151041_m) {
                        sp.field_71071_by.func_70299_a(i, product(o, st, false));
                        // This path returns early, so it makes the same notification and sync
                        // calls as the end of the method.
                        AcademyPractice.onShopPurchase(sp, o.id);
                        sp.field_71069_bz.func_75142_b();
                        return;
                    }
                }
                // Without a wooden sword the new sword goes to any free space, which the earlier
                // fit check confirmed.
                sp.field_71071_by.func_70441_a(product(o, st, false));
                break;
            default:
                sp.field_71071_by.func_70441_a(product(o, st, false));
        }
        // Notifies AcademyPractice with the offer id and syncs the player's inventory container
        // after any delivery.
        AcademyPractice.onShopPurchase(sp, o.id);
        sp.field_71069_bz.func_75142_b();
    }

    /**
     * Checks the total first and removes nothing if it is short, so a failed payment leaves the
     * inventory unchanged.
     */
    static boolean pay(EntityPlayerMP sp, int res, int amount, String what) {
        int have = count(sp, res);
        // E.g. having 3 iron for a 10-iron item sends "Need 7 more!".
        if (have < amount) {
            msg(sp, "§cYou don't have enough " + RES[res] + "! Need " + (amount - have) + " more!");
            sound(sp, "mob.endermen.portal", 1f);
            return false;
        }
        // Takes from main inventory stacks in index order until the amount is covered, e.g. 10
        // iron from stacks of 4 and 8 empties the first and leaves 2 in the second.
        int left = amount;
        for (int i = 0; i < sp.field_71071_by.field_70462_a.length && left > 0; i++) {
            ItemStack s = sp.field_71071_by.field_70462_a[i];
            if (s == null || s.func_77973_b() != RES_ITEM[res]) continue;
            int take = Math.min(left, s.field_77994_a);
            s.field_77994_a -= take;
            left -= take;
            // Emptied stacks are set to null so they do not stay behind with size zero.
            if (s.field_77994_a <= 0) sp.field_71071_by.field_70462_a[i] = null;
        }
        msg(sp, "§aYou purchased §6" + what);
        sound(sp, "note.pling", 2f);
        // pay itself makes no sync call; buy() syncs afterwards, and a click in the menu is
        // followed by the container's own sync.
        BedwarsSim.onPurchase(what);
        return true;
    }

    /**
     * Sums the sizes of all stacks of the resource item; only the array field_70462_a is scanned.
     */
    static int count(EntityPlayer p, int res) {
        int n = 0;
        // Zero when the player holds none, which makes any positive price unaffordable.
        for (ItemStack s : p.field_71071_by.field_70462_a) {
            if (s != null && s.func_77973_b() == RES_ITEM[res]) n += s.field_77994_a;
        }
        return n;
    }

    /**
     * True at the first empty slot or at a stack that matches the item and its tag, can stack, and
     * can take the whole amount without passing its maximum size.
     */
    private static boolean fits(EntityPlayerMP sp, ItemStack s) {
        for (ItemStack m : sp.field_71071_by.field_70462_a) {
            if (m == null) return true;
            // E.g. 40 wool plus 16 more is 56, which fits a stack of at most 64; 50 plus 16 does
            // not, and the search goes on.
            if (m.func_77969_a(s) && ItemStack.func_77970_a(m, s) && m.func_77985_e()
                    && m.field_77994_a + s.field_77994_a <= m.func_77976_d()) return true;
        }
        return false;
    }

    /**
     * Returns the first main inventory index holding any item in tiers, or -1 if none; the null at
     * index 0 matches no real stack.
     */
    private static int findTool(EntityPlayerMP sp, Item[] tiers) {
        List<Item> l = Arrays.asList(tiers);
        for (int i = 0; i < sp.field_71071_by.field_70462_a.length; i++) {
            ItemStack s = sp.field_71071_by.field_70462_a[i];
            if (s != null && l.contains(s.func_77973_b())) return i;
        }
        return -1;
    }

    /**
     * Builds the stack for an offer from the current state; forDisplay only changes whether
     * potions get a custom name.
     */
    static ItemStack product(Offer o, BedwarsSim.State st, boolean forDisplay) {
        switch (o.kind) {
            case ARMOR:
                return unbreakable(new ItemStack(o.item));
            case SHEARS:
                return unbreakable(new ItemStack(Items.field_151097_aZ));
            case PICK:
                return BedwarsSim.tool(true, Math.min(4, st.pick + 1));
            case AXE:
                return BedwarsSim.tool(false, Math.min(4, st.axe + 1));
            case SWORD:
                ItemStack s = unbreakable(new ItemStack(o.item));
                if (st.sharp) s.func_77966_a(Enchantment.field_180314_l, 1);
                return s;
            // Damage value comes from the team's dye, so these blocks take the team colour.
            case WOOL: case CLAY: case GLASS:
                return new ItemStack(o.item, o.amount, st.team.dye.func_176765_a());
            case KB:
                ItemStack kb = new ItemStack(Items.field_151055_y);
                kb.func_77966_a(Enchantment.field_180313_o, 1);
                return kb;
            case BOW:
                ItemStack bw = unbreakable(new ItemStack(Items.field_151031_f));
                // Bows gain one enchantment per tier: tier 1 adds Power, tier 2 adds Punch as
                // well.
                if (o.tier >= 1) bw.func_77966_a(Enchantment.field_77345_t, 1);
                if (o.tier >= 2) bw.func_77966_a(Enchantment.field_77344_u, 1);
                return bw;
            case POTION:
                ItemStack ps = new ItemStack(Items.field_151068_bn, 1, o.meta);
                // Rows are {effect id, seconds, amplifier}, indexed by the offer's tier; amplifier
                // 1 is level II, matching "Speed II".
                int[][] eff = {{Potion.field_76424_c.field_76415_H, 45, 1},
                        {Potion.field_76430_j.field_76415_H, 45, 4},
                        {Potion.field_76441_p.field_76415_H, 30, 0}};
                // Only offers with tier 0 to 2 can reach this line without going past the table.
                int[] e = eff[o.tier];
                NBTTagList list = new NBTTagList();
                NBTTagCompound pe = new NBTTagCompound();
                pe.func_74774_a("Id", (byte) e[0]);
                pe.func_74774_a("Amplifier", (byte) e[2]);
                // Seconds times 20 ticks per second, e.g. 45 seconds gives 900 ticks.
                pe.func_74768_a("Duration", e[1] * 20);
                list.func_74742_a(pe);
                // The tag is created if missing, since the effect list is stored in it.
                if (!ps.func_77942_o()) ps.func_77982_d(new NBTTagCompound());
                ps.func_77978_p().func_74782_a("CustomPotionEffects", list);
                // The sold potion is named without the word "Potion", e.g. "Speed II (45
                // seconds)".
                if (!forDisplay) name(ps, "§f" + o.name.replace(" Potion", ""));
                return ps;
            case SPECIAL:
                // The meta from the offer is kept, e.g. 99 for the golem item.
                ItemStack sp2 = new ItemStack(o.item, o.amount, o.meta);
                name(sp2, "§a" + o.name);
                // name() has just created the tag, so it is non-null here; the offer id is stored
                // under bwsimItem.
                sp2.func_77978_p().func_74778_a("bwsimItem", o.id);
                return sp2;
            default:
                return new ItemStack(o.item, o.amount, o.meta);
        }
    }

    /**
     * Sets the Unbreakable flag in the stack's tag, creating the tag if needed, and returns the
     * same stack.
     */
    static ItemStack unbreakable(ItemStack s) {
        if (!s.func_77942_o()) s.func_77982_d(new NBTTagCompound());
        s.func_77978_p().func_74757_a("Unbreakable", true);
        return s;
    }

    /**
     * Writes the name and, if any lines are given, the lore into the display compound; with no
     * lore lines any existing lore is kept.
     */
    static void name(ItemStack s, String name, String... lore) {
        if (!s.func_77942_o()) s.func_77982_d(new NBTTagCompound());
        // The display compound is written back at the end, so changes stick even when a fresh
        // compound was returned here.
        NBTTagCompound disp = s.func_77978_p().func_74775_l("display");
        disp.func_74778_a("Name", name);
        if (lore.length > 0) {
            NBTTagList l = new NBTTagList();
            for (String line : lore) l.func_74742_a(new NBTTagString(line));
            disp.func_74782_a("Lore", l);
        }
        s.func_77978_p().func_74782_a("display", disp);
    }

    /**
     * Sends plain chat text; the § colour codes in the strings carry the colours.
     */
    static void msg(EntityPlayerMP sp, String m) { sp.func_145747_a(new net.minecraft.util.ChatComponentText(m)); }
    /**
     * Plays the sound only for this player, at the player's position and at volume 1.
     */
    static void sound(EntityPlayerMP sp, String name, float pitch) {
        sp.field_71135_a.func_147359_a((Packet) new S29PacketSoundEffect(name,
                sp.field_70165_t, sp.field_70163_u, sp.field_70161_v, 1f, pitch));
    }

    /**
     * True for any sword or axe; false for null.
     */
    static boolean isWeapon(ItemStack s) {
        return s != null && (s.func_77973_b() instanceof ItemSword || s.func_77973_b() instanceof ItemAxe);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private SimShop() {}
}
