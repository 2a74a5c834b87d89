// Stand-in for Minecraft 1.8.9's net.minecraft.item.Item: the item types with their game ids and names, stack size, durability, use and mining speed.
package net.minecraft.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.RegistryNamespaced;
import net.minecraft.world.World;

public class Item {
    public static final RegistryNamespaced<Item> field_150901_e = new RegistryNamespaced<>(null);
    private static final Map<Block, Item> BLOCK_ITEMS = new HashMap<>();

    /** The 1.8.9 item names from id 256 on; "-" marks an unused id. */
    private static final String[] NAMES = ("iron_shovel iron_pickaxe iron_axe flint_and_steel apple bow arrow coal diamond iron_ingot gold_ingot"
            + " iron_sword wooden_sword wooden_shovel wooden_pickaxe wooden_axe stone_sword stone_shovel stone_pickaxe stone_axe diamond_sword"
            + " diamond_shovel diamond_pickaxe diamond_axe stick bowl mushroom_stew golden_sword golden_shovel golden_pickaxe golden_axe string"
            + " feather gunpowder wooden_hoe stone_hoe iron_hoe diamond_hoe golden_hoe wheat_seeds wheat bread leather_helmet leather_chestplate"
            + " leather_leggings leather_boots chainmail_helmet chainmail_chestplate chainmail_leggings chainmail_boots iron_helmet iron_chestplate"
            + " iron_leggings iron_boots diamond_helmet diamond_chestplate diamond_leggings diamond_boots golden_helmet golden_chestplate"
            + " golden_leggings golden_boots flint porkchop cooked_porkchop painting golden_apple sign wooden_door bucket water_bucket lava_bucket"
            + " minecart saddle iron_door redstone snowball boat leather milk_bucket brick clay_ball reeds paper book slime_ball chest_minecart"
            + " furnace_minecart egg compass fishing_rod clock glowstone_dust fish cooked_fish dye bone sugar cake bed repeater cookie filled_map"
            + " shears melon pumpkin_seeds melon_seeds beef cooked_beef chicken cooked_chicken rotten_flesh ender_pearl blaze_rod ghast_tear"
            + " gold_nugget nether_wart potion glass_bottle spider_eye fermented_spider_eye blaze_powder magma_cream brewing_stand cauldron"
            + " ender_eye speckled_melon spawn_egg experience_bottle fire_charge writable_book written_book emerald item_frame flower_pot carrot"
            + " potato baked_potato poisonous_potato map golden_carrot skull carrot_on_a_stick nether_star pumpkin_pie fireworks firework_charge"
            + " enchanted_book comparator netherbrick quartz tnt_minecart hopper_minecart prismarine_shard prismarine_crystals rabbit cooked_rabbit"
            + " rabbit_stew rabbit_foot rabbit_hide armor_stand iron_horse_armor golden_horse_armor diamond_horse_armor lead name_tag"
            + " command_block_minecart mutton cooked_mutton banner - spruce_door birch_door jungle_door acacia_door dark_oak_door").split(" ");

    /** Blocks with no item of their own. */
    private static final String NO_ITEM = " air flowing_water water flowing_lava lava bed piston_head piston_extension redstone_wire wheat"
            + " standing_sign wooden_door wall_sign iron_door lit_redstone_ore unlit_redstone_torch reeds portal cake unpowered_repeater"
            + " powered_repeater pumpkin_stem melon_stem nether_wart brewing_stand cauldron end_portal lit_redstone_lamp double_wooden_slab cocoa"
            + " tripwire flower_pot carrots potatoes skull unpowered_comparator powered_comparator fire lit_furnace daylight_detector_inverted"
            + " standing_banner wall_banner double_stone_slab double_stone_slab2 spruce_door birch_door jungle_door acacia_door dark_oak_door ";

    private static final String SUBTYPES = " stone dirt planks sapling sand log leaves sponge sandstone tallgrass wool red_flower stone_slab"
            + " stained_glass monster_egg stonebrick wooden_slab cobblestone_wall quartz_block stained_hardened_clay stained_glass_pane leaves2 log2"
            + " prismarine carpet double_plant red_sandstone stone_slab2 anvil coal golden_apple dye fish cooked_fish potion spawn_egg skull banner ";

    private String name = "";
    private int id;
    protected int field_77777_bU = 64;
    private int maxDamage;
    protected boolean field_77787_bX;

    static {
        // Here items register when this class first loads, so any use of Item fills the registry;
        // Minecraft registers them only when Bootstrap calls its registration.
        for (int id = 0; id < 198; id++) {
            Block b = Block.func_149729_e(id);
            String n = Block.field_149771_c.func_177774_c(b).func_110623_a();
            if (!NO_ITEM.contains(" " + n + " ")) register(id, n, new ItemBlock(b));
        }
        for (int i = 0; i < NAMES.length; i++) if (!NAMES[i].equals("-")) register(256 + i, NAMES[i], create(NAMES[i]));
    }

    private static Item create(String n) {
        ToolMaterial tool = n.startsWith("wooden_") ? ToolMaterial.WOOD : n.startsWith("stone_") ? ToolMaterial.STONE : n.startsWith("iron_") ? ToolMaterial.IRON
                : n.startsWith("diamond_") ? ToolMaterial.EMERALD : n.startsWith("golden_") ? ToolMaterial.GOLD : null;
        if (tool != null && n.endsWith("_sword")) return new ItemSword(tool);
        if (tool != null && n.endsWith("_pickaxe")) return new ItemPickaxe(tool);
        if (tool != null && n.endsWith("_axe")) return new ItemAxe(tool);
        if (tool != null && n.endsWith("_shovel")) return new ItemTool(tool, Material.field_151578_c, Material.field_151595_p, Material.field_151577_b, Material.field_151597_y, Material.field_151596_z);
        String[] armor = {"_helmet", "_chestplate", "_leggings", "_boots"};
        for (int type = 0; type < 4; type++) {
            if (!n.endsWith(armor[type]) || n.contains("horse")) continue;
            String m = n.substring(0, n.length() - armor[type].length());
            return new ItemArmor(ItemArmor.ArmorMaterial.valueOf(m.equals("chainmail") ? "CHAIN" : m.equals("golden") ? "GOLD" : m.toUpperCase()), type);
        }
        switch (n) {
            case "bow": return new ItemBow();
            case "ender_pearl": return new ItemEnderPearl();
            case "shears": return new ItemShears();
            case "potion": return new ItemPotion();
            case "golden_apple": return new ItemFood(4, 1.2F).setSubtypes();
            case "apple": return new ItemFood(4, 0.3F);
            case "bread": case "cooked_fish": case "baked_potato": return new ItemFood(5, 0.6F);
            // Pumpkin pie gets 0.8 here; Minecraft gives it 0.3.
            case "cooked_porkchop": case "cooked_beef": case "pumpkin_pie": return new ItemFood(8, 0.8F);
            // Minecraft gives cooked mutton 0.8, and there rabbit stew is a single-stack soup
            // worth 10; here it is plain food worth 6.
            case "cooked_chicken": case "cooked_mutton": case "rabbit_stew": return new ItemFood(6, 0.6F);
            case "golden_carrot": return new ItemFood(6, 1.2F);
            case "carrot": return new ItemFood(3, 0.6F);
            case "rotten_flesh": return new ItemFood(4, 0.1F);
            case "spider_eye": return new ItemFood(2, 0.8F);
            case "poisonous_potato": return new ItemFood(2, 0.3F);
            // Minecraft gives raw porkchop, beef and rabbit 3, potato 1, and cookie and raw fish
            // 0.1 saturation; here all are 2 at 0.3.
            case "fish": case "porkchop": case "beef": case "chicken": case "mutton": case "rabbit": case "melon": case "cookie": case "potato":
                return new ItemFood(2, 0.3F);
        }
        // Other names get a plain Item, so hoes stack to 64 with no durability here, while
        // Minecraft's ItemHoe stacks to 1 and wears out.
        Item item = new Item();
        if (n.matches("ender_pearl|snowball|egg|sign|bucket|banner|written_book|armor_stand")) item.field_77777_bU = 16;
        if (n.matches(".*(bucket|door|minecart|saddle|boat|bed|cake|filled_map|fishing_rod|flint_and_steel|carrot_on_a_stick|mushroom_stew|rabbit_stew|writable_book|enchanted_book|horse_armor)")
                && !n.equals("bucket")) item.field_77777_bU = 1;
        if (n.equals("fishing_rod") || n.equals("flint_and_steel") || n.equals("carrot_on_a_stick")) item.maxDamage = n.equals("carrot_on_a_stick") ? 25 : 64;
        return item;
    }

    private static void register(int id, String name, Item item) {
        item.id = id;
        item.name = name;
        if (SUBTYPES.contains(" " + name + " ")) item.field_77787_bX = true;
        field_150901_e.register(id, name, item);
        if (item instanceof ItemBlock) BLOCK_ITEMS.put(((ItemBlock) item).func_179223_d(), item);
    }

    public static int func_150891_b(Item item) { return item == null ? 0 : item.id; }
    public static Item func_150899_d(int id) { return field_150901_e.byId(id); }
    public static Item func_150898_a(Block block) { return BLOCK_ITEMS.get(block); }

    /** The item named (with or without the minecraft domain), or with that numeric id. */
    public static Item func_111206_d(String name) {
        Item item = field_150901_e.func_82594_a(RegistryNamespaced.key(name));
        if (item == null) {
            try { item = func_150899_d(Integer.parseInt(name)); } catch (NumberFormatException ignored) { }
        }
        return item;
    }

    Item setSubtypes() { field_77787_bX = true; return this; }
    /**
     * Also forces a stack of 1; Minecraft's setter only sets the damage.
     */
    protected Item setMaxDamage(int damage) { maxDamage = damage; field_77777_bU = 1; return this; }

    public boolean func_77614_k() { return field_77787_bX; }
    /**
     * Uses the registry name, e.g. item.iron_shovel; Minecraft's keys are set apart, such as
     * item.shovelIron.
     */
    public String func_77658_a() { return "item." + name; }
    public int func_82790_a(ItemStack stack, int renderPass) { return 0xFFFFFF; }

    int maxDamage() { return maxDamage; }
    public EnumAction func_77661_b(ItemStack stack) { return EnumAction.NONE; }
    public int func_77626_a(ItemStack stack) { return 0; }
    /** A right click with the item: one used over time (food, drink, bow, sword) starts being used. */
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        // Minecraft's base Item ignores a right click; there the food, bow and sword classes start
        // use themselves.
        if (func_77661_b(stack) != EnumAction.NONE) player.func_71008_a(stack, func_77626_a(stack));
        return stack;
    }

    public float func_150893_a(ItemStack stack, Block block) { return 1.0F; }
    public boolean func_150897_b(Block block) { return false; }

    /** The English name, made from the registry name. */
    String displayName(ItemStack stack) {
        // Minecraft translates its names instead, so reeds there reads Sugar Canes, not Reeds.
        StringBuilder b = new StringBuilder();
        for (String part : name.split("_")) {
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    @Override public String toString() { return "Item{minecraft:" + name + "}"; }

    /** The tool tiers: durability, mining speed and sword damage bonus. */
    public enum ToolMaterial {
        WOOD(59, 2.0F, 0.0F), STONE(131, 4.0F, 1.0F), IRON(250, 6.0F, 2.0F), EMERALD(1561, 8.0F, 3.0F), GOLD(32, 12.0F, 0.0F);

        final int maxUses;
        final float efficiency, damage;

        ToolMaterial(int maxUses, float efficiency, float damage) {
            this.maxUses = maxUses;
            this.efficiency = efficiency;
            this.damage = damage;
        }
    }
}
