// Stand-in for Minecraft 1.8.9's net.minecraft.block.Block: the block types with their game ids and names, states by metadata, material, hardness, bounds.
package net.minecraft.block;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockState;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.RegistryNamespaced;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumWorldBlockLayer;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class Block {
    public static final RegistryNamespaced<Block> field_149771_c = new RegistryNamespaced<>("air");

    /** The 1.8.9 block names, indexed by block id. */
    private static final String[] NAMES = ("air stone grass dirt cobblestone planks sapling bedrock flowing_water water flowing_lava lava sand gravel"
            + " gold_ore iron_ore coal_ore log leaves sponge glass lapis_ore lapis_block dispenser sandstone noteblock bed golden_rail detector_rail"
            + " sticky_piston web tallgrass deadbush piston piston_head wool piston_extension yellow_flower red_flower brown_mushroom red_mushroom"
            + " gold_block iron_block double_stone_slab stone_slab brick_block tnt bookshelf mossy_cobblestone obsidian torch fire mob_spawner"
            + " oak_stairs chest redstone_wire diamond_ore diamond_block crafting_table wheat farmland furnace lit_furnace standing_sign wooden_door"
            + " ladder rail stone_stairs wall_sign lever stone_pressure_plate iron_door wooden_pressure_plate redstone_ore lit_redstone_ore"
            + " unlit_redstone_torch redstone_torch stone_button snow_layer ice snow cactus clay reeds jukebox fence pumpkin netherrack soul_sand"
            + " glowstone portal lit_pumpkin cake unpowered_repeater powered_repeater stained_glass trapdoor monster_egg stonebrick"
            + " brown_mushroom_block red_mushroom_block iron_bars glass_pane melon_block pumpkin_stem melon_stem vine fence_gate brick_stairs"
            + " stone_brick_stairs mycelium waterlily nether_brick nether_brick_fence nether_brick_stairs nether_wart enchanting_table brewing_stand"
            + " cauldron end_portal end_portal_frame end_stone dragon_egg redstone_lamp lit_redstone_lamp double_wooden_slab wooden_slab cocoa"
            + " sandstone_stairs emerald_ore ender_chest tripwire_hook tripwire emerald_block spruce_stairs birch_stairs jungle_stairs command_block"
            + " beacon cobblestone_wall flower_pot carrots potatoes wooden_button skull anvil trapped_chest light_weighted_pressure_plate"
            + " heavy_weighted_pressure_plate unpowered_comparator powered_comparator daylight_detector redstone_block quartz_ore hopper quartz_block"
            + " quartz_stairs activator_rail dropper stained_hardened_clay stained_glass_pane leaves2 log2 acacia_stairs dark_oak_stairs slime"
            + " barrier iron_trapdoor prismarine sea_lantern hay_block carpet hardened_clay coal_block packed_ice double_plant standing_banner"
            + " wall_banner daylight_detector_inverted red_sandstone red_sandstone_stairs double_stone_slab2 stone_slab2 spruce_fence_gate"
            + " birch_fence_gate jungle_fence_gate dark_oak_fence_gate acacia_fence_gate spruce_fence birch_fence jungle_fence dark_oak_fence"
            + " acacia_fence spruce_door birch_door jungle_door acacia_door dark_oak_door").split(" ");

    private static final Set<String> DYED = set("wool stained_glass stained_hardened_clay stained_glass_pane carpet");
    private static final Set<String> TILE = set("chest ender_chest trapped_chest furnace lit_furnace standing_sign wall_sign skull beacon mob_spawner"
            + " enchanting_table brewing_stand standing_banner wall_banner hopper dispenser dropper noteblock jukebox unpowered_comparator"
            + " powered_comparator daylight_detector daylight_detector_inverted command_block piston_extension flower_pot end_portal");
    private static final Set<String> TRANSLUCENT = set("stained_glass stained_glass_pane ice water flowing_water slime");

    private String name = "";
    private int id;
    protected final Material field_149764_J;
    private final BlockState blockState;
    private float hardness, height = 1.0F;
    private int lightValue;
    private boolean fullCube = true, translucent;
    public SoundType field_149762_H;

    public Block(Material material) { this(material, Collections.emptyList()); }

    protected Block(Material material, List<IProperty> properties) {
        this.field_149764_J = material;
        this.blockState = new BlockState(this, properties);
    }

    public static void func_149671_p() {
        if (field_149771_c.func_148741_d(RegistryNamespaced.key("stone"))) return;
        for (int id = 0; id < NAMES.length; id++) register(id, NAMES[id], create(NAMES[id]));
    }

    static { func_149671_p(); }

    private static Set<String> set(String names) { return new HashSet<>(Arrays.asList(names.split(" "))); }

    private static Block create(String n) {
        if (n.equals("bed")) return new BlockBed();
        if (n.endsWith("stairs")) return new BlockStairs(n.startsWith("oak") || n.startsWith("spruce") || n.startsWith("birch")
                || n.startsWith("jungle") || n.startsWith("acacia") || n.startsWith("dark_oak") ? Material.field_151575_d : Material.field_151576_e);
        if (n.equals("ladder")) return new BlockLadder();
        if (n.endsWith("button")) return new BlockButton();
        if (n.endsWith("door") && !n.contains("trap")) return new BlockDoor(n.equals("iron_door") ? Material.field_151573_f : Material.field_151575_d);
        if (n.equals("log") || n.equals("log2")) return new BlockLog();
        if (n.equals("leaves") || n.equals("leaves2")) return new BlockLeaves();
        if (n.endsWith("water")) return new BlockLiquid(Material.field_151586_h);
        if (n.endsWith("lava")) return new BlockLiquid(Material.field_151587_i);
        if (n.endsWith("fence_gate") || n.contains("pumpkin") && !n.endsWith("stem")) return new BlockDirectional(n.contains("pumpkin") ? Material.field_151585_k : Material.field_151575_d);
        return new Block(material(n));
    }

    private static Material material(String n) {
        if (n.equals("air")) return Material.field_151579_a;
        if (n.equals("web")) return Material.field_151569_G;
        if (n.equals("fire")) return Material.field_151581_o;
        if (n.equals("vine")) return Material.field_151582_l;
        if (n.equals("tnt")) return Material.field_151590_u;
        if (n.equals("cactus")) return Material.field_151570_A;
        if (n.equals("clay")) return Material.field_151571_B;
        if (n.equals("snow_layer")) return Material.field_151597_y;
        if (n.equals("snow")) return Material.field_151596_z;
        if (n.equals("packed_ice")) return Material.field_151598_x;
        if (n.equals("ice")) return Material.field_151588_w;
        if (n.equals("grass") || n.equals("mycelium")) return Material.field_151577_b;
        if (n.equals("dirt") || n.equals("farmland") || n.equals("soul_sand")) return Material.field_151578_c;
        if (n.equals("sand") || n.equals("gravel")) return Material.field_151595_p;
        if (n.equals("carpet")) return Material.field_151593_r;
        if (n.equals("wool")) return Material.field_151580_n;
        if (n.equals("anvil")) return Material.field_151574_g;
        if (n.contains("glass") || n.equals("glowstone") || n.equals("sea_lantern") || n.equals("beacon")) return Material.field_151592_s;
        if (n.startsWith("leaves")) return Material.field_151584_j;
        if (n.matches(".*(sapling|tallgrass|deadbush|flower|mushroom$|reeds|wheat|carrots|potatoes|nether_wart|double_plant|waterlily|stem|cocoa).*"))
            return Material.field_151585_k;
        if (n.matches(".*(rail|torch|redstone_wire|lever|pressure_plate|repeater|comparator|tripwire|sign|banner|skull|flower_pot|daylight).*"))
            return Material.field_151594_q;
        if (n.matches(".*(iron_block|gold_block|diamond_block|emerald_block|iron_bars|iron_trapdoor|cauldron|hopper|brewing_stand|lapis_block|redstone_block).*"))
            return Material.field_151573_f;
        if (n.equals("ender_chest") || n.startsWith("nether_brick")) return Material.field_151576_e;
        if (n.matches(".*(planks|log|wood|fence|chest|bookshelf|crafting_table|noteblock|jukebox|trapdoor|mushroom_block|banner).*"))
            return Material.field_151575_d;
        return Material.field_151576_e;
    }

    private static void register(int id, String name, Block b) {
        b.id = id;
        b.name = name;
        b.hardness = hardness(name, b.field_149764_J);
        b.field_149762_H = SoundType.of(b.field_149764_J);
        b.translucent = TRANSLUCENT.contains(name) || !b.field_149764_J.func_76220_a() || b.field_149764_J == Material.field_151592_s
                || b.field_149764_J == Material.field_151584_j || b.field_149764_J == Material.field_151588_w;
        b.fullCube = !name.matches(".*(stairs|slab|fence|pane|iron_bars|door|ladder|button|bed|carpet|snow_layer|chest|cake|skull|wall|trapdoor|anvil|enchanting_table|end_portal_frame|hopper|cauldron|brewing_stand|flower_pot|daylight|repeater|comparator|cactus|soul_sand|farmland|lever|torch|rail|sign|banner|pressure_plate|tripwire|cocoa|waterlily).*")
                && b.field_149764_J.func_76220_a() || name.equals("double_stone_slab") || name.equals("double_wooden_slab") || name.equals("double_stone_slab2");
        b.height = name.endsWith("_slab") || name.equals("stone_slab2") ? 0.5F : name.equals("carpet") ? 0.0625F : name.equals("bed") ? 0.5625F
                : name.endsWith("chest") ? 0.875F : name.equals("enchanting_table") ? 0.75F : name.equals("end_portal_frame") ? 0.8125F : 1.0F;
        // Portal and lit_furnace give 15 here, where the game gives 11 and 13; lit_redstone_ore
        // gives 0 here but 9 in the game.
        b.lightValue = name.matches("glowstone|sea_lantern|lit_pumpkin|fire|beacon|lava|flowing_lava|lit_redstone_lamp|end_portal|portal|lit_furnace") ? 15
                : name.equals("torch") ? 14 : name.equals("redstone_torch") ? 7 : name.equals("ender_chest") ? 7 : name.equals("brewing_stand") ? 1 : 0;
        field_149771_c.register(id, name, b);
    }

    /**
     * Gravel gives 0.5 here, through sand's material, and netherrack 3.0, through rock's; in the
     * game they are 0.6 and 0.4. The gold block is 5.0 here but 3.0 in the game.
     */
    private static float hardness(String n, Material m) {
        switch (n) {
            case "bedrock": case "barrier": case "end_portal": case "portal": case "end_portal_frame": case "command_block": return -1.0F;
            case "obsidian": return 50.0F;
            case "ender_chest": return 22.5F;
            case "end_stone": case "beacon": return 3.0F;
            case "iron_block": case "gold_block": case "diamond_block": case "emerald_block": case "iron_door": case "anvil": case "mob_spawner": return 5.0F;
            case "chest": case "trapped_chest": case "crafting_table": return 2.5F;
            case "stained_hardened_clay": case "hardened_clay": return 1.25F;
            case "wool": return 0.8F;
            case "ladder": return 0.4F;
            case "bed": case "leaves": case "leaves2": case "snow_layer": return 0.2F;
            case "web": return 4.0F;
            case "sandstone": case "red_sandstone": return 0.8F;
            case "stonebrick": case "stone": return 1.5F;
            case "cobblestone": case "mossy_cobblestone": case "brick_block": case "nether_brick": case "prismarine": return 2.0F;
            case "glowstone": case "sea_lantern": case "glass": case "stained_glass": case "glass_pane": case "stained_glass_pane": return 0.3F;
            case "slime": case "tnt": return 0.0F;
        }
        // These material defaults stand in for per-block values in the game: wooden doors and
        // trapdoors get 2.0 here but 3.0 there, bookshelves 2.0 against 1.5, and rails 0.0 against
        // 0.7.
        if (m == Material.field_151575_d) return 2.0F;
        if (m == Material.field_151576_e || m == Material.field_151573_f) return 3.0F;
        if (m == Material.field_151577_b) return 0.6F;
        if (m == Material.field_151578_c || m == Material.field_151595_p || m == Material.field_151588_w || m == Material.field_151598_x) return 0.5F;
        if (m == Material.field_151586_h || m == Material.field_151587_i) return 100.0F;
        return 0.0F;
    }

    public static int func_149682_b(Block block) { return block == null ? 0 : block.id; }
    public static Block func_149729_e(int id) { return field_149771_c.byId(id); }
    public static int func_176210_f(IBlockState state) { return state == null ? 0 : func_149682_b(state.func_177230_c()) + (BlockState.meta(state) << 12); }
    public static IBlockState func_176220_d(int stateId) { return func_149729_e(stateId & 4095).func_176203_a(stateId >> 12 & 15); }

    public IBlockState func_176223_P() { return blockState.state(0); }
    public IBlockState func_176203_a(int meta) { return blockState.state(meta); }
    public int func_176201_c(IBlockState state) { return BlockState.meta(state); }

    public Material func_149688_o() { return field_149764_J; }
    public boolean func_149686_d() { return fullCube; }
    public boolean func_149662_c() { return fullCube && !translucent; }
    public int func_149750_m() { return lightValue; }
    /**
     * Signs and banners give 3 here; the game draws them with tile entity renderers and returns -1
     * for them.
     */
    public int func_149645_b() { return this.id == 0 ? -1 : field_149764_J.func_76224_d() ? 1 : name.endsWith("chest") ? 2 : 3; }
    /**
     * Glass, plants and leaves come out SOLID here; the game puts them in its cutout layers.
     */
    public EnumWorldBlockLayer func_180664_k() { return TRANSLUCENT.contains(name) ? EnumWorldBlockLayer.TRANSLUCENT : EnumWorldBlockLayer.SOLID; }
    /**
     * White for every block here; in the game grass and leaves return their grass and foliage
     * colours.
     */
    public int func_180644_h(IBlockState state) { return 0xFFFFFF; }
    /** Forge: the tool kind that mines this block best, or null. */
    public String getHarvestTool(IBlockState state) {
        if (field_149764_J == Material.field_151576_e || field_149764_J == Material.field_151573_f || field_149764_J == Material.field_151574_g) return "pickaxe";
        if (field_149764_J == Material.field_151575_d) return "axe";
        if (field_149764_J == Material.field_151578_c || field_149764_J == Material.field_151595_p || field_149764_J == Material.field_151577_b) return "shovel";
        return null;
    }

    public boolean hasTileEntity(IBlockState state) { return TILE.contains(name); }
    public boolean isSideSolid(IBlockAccess world, BlockPos pos, EnumFacing side) { return fullCube && field_149764_J.func_76220_a(); }

    public MapColor func_180659_g(IBlockState state) {
        if (DYED.contains(name)) return new MapColor(EnumDyeColor.func_176764_b(func_176201_c(state)).mapColor());
        return field_149764_J.func_151565_r();
    }

    /** The English name, made from the registry name. */
    public String func_149732_F() {
        // The name comes from the registry name, so web gives Web; the game translates the block's
        // key and shows Cobweb.
        StringBuilder b = new StringBuilder();
        for (String part : name.split("_")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    public boolean func_176209_a(IBlockState state, boolean hitIfLiquid) {
        // Liquids take hits here at any level whenever hitIfLiquid is set; the game's liquids only
        // take them for source blocks, level 0.
        return id != 0 && (!field_149764_J.func_76224_d() || hitIfLiquid);
    }

    /**
     * Does nothing; in the game, shaped blocks such as slabs, doors and fences set their bounds
     * here from their state and neighbours.
     */
    public void func_180654_a(IBlockAccess world, BlockPos pos) { }

    public AxisAlignedBB func_180646_a(World world, BlockPos pos) {
        return new AxisAlignedBB(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                pos.func_177958_n() + 1, pos.func_177956_o() + height, pos.func_177952_p() + 1);
    }

    public AxisAlignedBB func_180640_a(World world, BlockPos pos, IBlockState state) {
        // Fences and walls get a box one block high here; in the game they collide up to 1.5
        // blocks.
        return field_149764_J.func_76230_c() ? func_180646_a(world, pos) : null;
    }

    public float func_176195_g(World world, BlockPos pos) { return hardness; }

    /** The share of the block a player breaks per tick with the held item. */
    public float func_180647_a(EntityPlayer player, World world, BlockPos pos) {
        if (hardness < 0.0F) return 0.0F;
        ItemStack held = player.func_70694_bm();
        // Only the held item's speed counts here; the game's break speed also weighs efficiency,
        // haste, mining fatigue, being under water and being off the ground.
        float speed = held == null ? 1.0F : held.func_150997_a(this);
        boolean harvest = !toolRequired() || held != null && held.func_150998_b(this);
        return hardness == 0.0F ? 1.0F : speed / hardness / (harvest ? 30.0F : 100.0F);
    }

    /** Whether only the right tool gets drops from this block. */
    private boolean toolRequired() {
        return field_149764_J == Material.field_151576_e || field_149764_J == Material.field_151573_f || field_149764_J == Material.field_151574_g
                || field_149764_J == Material.field_151569_G || field_149764_J == Material.field_151597_y || field_149764_J == Material.field_151596_z;
    }

    @Override public String toString() { return "Block{minecraft:" + name + "}"; }

    /** A block's sounds: the sound name with its volume and pitch. */
    public static class SoundType {
        private final String name;
        private final float volume, frequency;

        public SoundType(String name, float volume, float frequency) {
            this.name = name;
            this.volume = volume;
            this.frequency = frequency;
        }

        static SoundType of(Material m) {
            if (m == Material.field_151575_d) return new SoundType("wood", 1.0F, 1.0F);
            if (m == Material.field_151580_n || m == Material.field_151593_r) return new SoundType("cloth", 1.0F, 1.0F);
            // Glass breaks with dig.stone here; the game's glass sound breaks with dig.glass.
            if (m == Material.field_151592_s || m == Material.field_151588_w) return new SoundType("stone", 1.0F, 1.0F);
            if (m == Material.field_151577_b || m == Material.field_151585_k || m == Material.field_151584_j) return new SoundType("grass", 1.0F, 1.0F);
            if (m == Material.field_151578_c) return new SoundType("gravel", 1.0F, 1.0F);
            if (m == Material.field_151595_p) return new SoundType("sand", 1.0F, 1.0F);
            if (m == Material.field_151597_y || m == Material.field_151596_z) return new SoundType("snow", 1.0F, 1.0F);
            // Metal falls through to plain stone here; the game gives metal blocks the stone sound
            // at pitch 1.5.
            return new SoundType("stone", 1.0F, 1.0F);
        }

        public float func_150497_c() { return volume; }
        public float func_150494_d() { return frequency; }
        public String func_150496_b() { return "dig." + name; }
    }
}
