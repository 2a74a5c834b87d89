// Stand-in for Minecraft 1.8.9's net.minecraft.world.World: a plain block map kept in chunks (air where nothing is set), its entities and players,
// time, weather, scoreboard and rules. Block changes are told to the world's listeners; its update runs each entity's tick (no
// lighting, weather or block ticks).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.profiler.Profiler;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.tileentity.TileEntityEnderChest;
import net.minecraft.tileentity.TileEntitySkull;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public abstract class World implements IBlockAccess {
    public final boolean field_72995_K;
    public final List<Entity> field_72996_f = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    public final WorldProvider field_73011_w;
    public float field_73003_n, field_73004_o, field_73018_p, field_73017_q;
    protected final ISaveHandler field_73019_z;
    protected WorldInfo field_72986_A;
    protected IChunkProvider field_73020_y;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<BlockPos, TileEntity> tileEntities = new HashMap<>();
    protected final List<IWorldAccess> field_73021_x = new ArrayList<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final WorldBorder worldBorder = new WorldBorder();

    protected World(ISaveHandler saveHandler, WorldInfo info, WorldProvider provider, Profiler profiler, boolean client) {
        this.field_73019_z = saveHandler;
        this.field_72986_A = info;
        this.field_73011_w = provider;
        this.field_72995_K = client;
        provider.func_76558_a(this);
        this.field_73020_y = func_72970_h();
    }

    /** The world's chunks, made on first use. */
    protected IChunkProvider func_72970_h() {
        return new IChunkProvider() {
            @Override public boolean func_73149_a(int x, int z) { return chunks.containsKey(ChunkCoordIntPair.func_77272_a(x, z)); }
            @Override public Chunk func_73154_d(int x, int z) { return func_72964_e(x, z); }
        };
    }

    /**
     * This is always true, where Minecraft asks the chunk provider whether the chunk exists; as a
     * result, func_72866_a never posts CanUpdate here.
     */
    protected boolean func_175680_a(int x, int z, boolean allowEmpty) { return true; }

    public IChunkProvider func_72863_F() { return field_73020_y; }
    public ISaveHandler func_72860_G() { return field_73019_z; }
    public WorldInfo func_72912_H() { return field_72986_A; }
    public GameRules func_82736_K() { return field_72986_A.func_82574_x(); }
    public Scoreboard func_96441_U() { return scoreboard; }
    public WorldBorder func_175723_af() { return worldBorder; }
    public EnumDifficulty func_175659_aa() { return field_72986_A.func_176130_y(); }
    public WorldType func_175624_G() { return WorldType.field_77137_b; }
    public BiomeGenBase func_180494_b(BlockPos pos) { return BiomeGenBase.field_76772_c; }
    public boolean func_72806_N() { return false; }
    public int func_152379_p() { return 10; }

    public Chunk func_72964_e(int x, int z) {
        return chunks.computeIfAbsent(ChunkCoordIntPair.func_77272_a(x, z), k -> new Chunk(this, x, z));
    }

    public Chunk func_175726_f(BlockPos pos) { return func_72964_e(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4); }
    public boolean func_175667_e(BlockPos pos) { return true; }
    public boolean func_175668_a(BlockPos pos, boolean allowEmpty) { return true; }

    @Override
    public IBlockState func_180495_p(BlockPos pos) { return func_175726_f(pos).func_177435_g(pos); }

    @Override
    public boolean func_175623_d(BlockPos pos) { return func_180495_p(pos).func_177230_c().func_149688_o() == Material.field_151579_a; }

    /** Stores the state, keeps the tile entity in step and tells the listeners; false outside the height range. */
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (pos.func_177956_o() < 0 || pos.func_177956_o() > 255) return false;
        IBlockState old = func_175726_f(pos).func_177436_a(pos, state);
        if (old.func_177230_c() != state.func_177230_c()) {
            TileEntity t = tileEntities.remove(pos);
            if (t != null) t.func_145843_s();
            TileEntity made = tileEntity(state.func_177230_c());
            if (made != null) {
                made.func_145834_a(this);
                made.func_174878_a(pos);
                tileEntities.put(pos, made);
            }
        }
        // The flags argument is ignored: listeners are always told and neighbours never are, where
        // Minecraft tells listeners only with bit 2 and neighbours only with bit 1.
        for (IWorldAccess a : new ArrayList<>(field_73021_x)) a.func_174960_a(pos);
        return true;
    }

    private static TileEntity tileEntity(Block b) {
        if (!b.hasTileEntity(b.func_176223_P())) return null;
        if (b == Blocks.field_150486_ae || b == Blocks.field_150447_bR) return new TileEntityChest();
        if (b == Blocks.field_150477_bB) return new TileEntityEnderChest();
        return b == Blocks.field_150465_bP ? new TileEntitySkull() : new TileEntity();
    }

    public boolean func_175656_a(BlockPos pos, IBlockState state) { return func_180501_a(pos, state, 3); }
    public boolean func_175698_g(BlockPos pos) { return func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3); }

    @Override public TileEntity func_175625_s(BlockPos pos) { return tileEntities.get(pos); }

    /** The position above the highest block of the column. */
    public BlockPos func_175645_m(BlockPos pos) {
        return new BlockPos(pos.func_177958_n(), func_175726_f(pos).func_76611_b(pos.func_177958_n() & 15, pos.func_177952_p() & 15), pos.func_177952_p());
    }

    /** The position above the highest block that blocks movement or is a liquid. */
    public BlockPos func_175672_r(BlockPos pos) {
        for (int y = func_175645_m(pos).func_177956_o() - 1; y >= 0; y--) {
            BlockPos p = new BlockPos(pos.func_177958_n(), y, pos.func_177952_p());
            Material m = func_180495_p(p).func_177230_c().func_149688_o();
            // Leaves and liquids stop the search here; Minecraft passes over both and stops only
            // at blocks that block movement.
            if (m.func_76230_c() || m.func_76224_d()) return p.func_177984_a();
        }
        return new BlockPos(pos.func_177958_n(), 0, pos.func_177952_p());
    }

    public BlockPos func_175694_M() {
        return new BlockPos(field_72986_A.func_76079_c(), field_72986_A.func_76075_d(), field_72986_A.func_76074_e());
    }

    public void func_175652_B(BlockPos pos) { field_72986_A.func_176143_a(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); }

    /** Light without a light engine: full sky light, no block light. */
    public int func_175642_b(EnumSkyBlock type, BlockPos pos) { return type.field_77198_c; }
    public int func_175671_l(BlockPos pos) { return 15; }
    public float func_175724_o(BlockPos pos) { return 1.0F; }
    @Override public int func_175626_b(BlockPos pos, int lightValue) { return 15 << 20 | lightValue << 4; }
    public boolean func_180500_c(EnumSkyBlock type, BlockPos pos) { return false; }
    public int func_72967_a(float partial) { return 0; }
    @Override public int func_175627_a(BlockPos pos, EnumFacing direction) { return 0; }

    @Override
    public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean def) {
        // The def argument is never returned; Forge's World returns it for positions outside the
        // world or in missing or empty chunks.
        return func_180495_p(pos).func_177230_c().isSideSolid(this, pos, side);
    }

    public long func_82737_E() { return field_72986_A.func_82573_f(); }
    public long func_72820_D() { return field_72986_A.func_76073_f(); }
    public void func_72877_b(long time) { field_72986_A.func_76068_b(time); }

    /** 0 at sunrise, going once round per day of 24000 ticks. */
    public float func_72826_c(float partial) {
        float f = ((int) (func_72820_D() % 24000L) + partial) / 24000.0F - 0.25F;
        if (f < 0.0F) f++;
        if (f > 1.0F) f--;
        float g = f;
        f = 1.0F - (float) ((Math.cos(f * Math.PI) + 1.0D) / 2.0D);
        return g + (f - g) / 3.0F;
    }

    public int func_72853_d() { return (int) (func_72820_D() / 24000L % 8L + 8L) % 8; }

    public float func_72971_b(float partial) {
        float f = 1.0F - (float) (Math.cos(func_72826_c(partial) * Math.PI * 2.0D) * 2.0D + 0.2D);
        f = 1.0F - Math.max(0.0F, Math.min(1.0F, f));
        // Rain and thunder do not dim it here; Minecraft first multiplies by 1 − strength × 5/16
        // for each.
        return f * 0.8F + 0.2F;
    }

    public float func_72867_j(float partial) { return field_73003_n + (field_73004_o - field_73003_n) * partial; }
    public void func_72894_k(float strength) { field_73003_n = field_73004_o = strength; }
    public void func_147442_i(float strength) { field_73018_p = field_73017_q = strength; }

    /** Adds the entity unless Forge's join event is cancelled. */
    public boolean func_72838_d(Entity entity) {
        // A cancelled join event turns players away here too, where Minecraft still spawns players
        // and forced spawns.
        if (field_72996_f.contains(entity) || MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this))) return false;
        entity.field_70170_p = this;
        field_72996_f.add(entity);
        if (entity instanceof EntityPlayer) field_73010_i.add((EntityPlayer) entity);
        for (IWorldAccess a : new ArrayList<>(field_73021_x)) a.func_72703_a(entity);
        return true;
    }

    public void func_72900_e(Entity entity) {
        entity.func_70106_y();
        // The entity is removed at once and riders stay mounted; Minecraft only marks it dead and
        // lets the next update pass remove it.
        field_72996_f.remove(entity);
        field_73010_i.remove(entity);
        for (IWorldAccess a : new ArrayList<>(field_73021_x)) a.func_72709_b(entity);
    }

    public Entity func_73045_a(int id) {
        for (Entity e : field_72996_f) if (e.func_145782_y() == id) return e;
        return null;
    }

    public EntityPlayer func_72924_a(String name) {
        for (EntityPlayer p : field_73010_i) if (name.equals(p.func_70005_c_())) return p;
        return null;
    }

    public EntityPlayer func_152378_a(UUID id) {
        for (EntityPlayer p : field_73010_i) if (id.equals(p.func_110124_au())) return p;
        return null;
    }

    public <T extends Entity> List<T> func_72872_a(Class<? extends T> type, AxisAlignedBB box) {
        List<T> found = new ArrayList<>();
        for (Entity e : field_72996_f) if (type.isInstance(e) && intersects(e.func_174813_aQ(), box)) found.add(type.cast(e));
        return found;
    }

    public List<Entity> func_72839_b(Entity except, AxisAlignedBB box) {
        List<Entity> found = func_72872_a(Entity.class, box);
        found.remove(except);
        return found;
    }

    /** The boxes of the blocks that block movement inside the box. */
    public List<AxisAlignedBB> func_72945_a(Entity entity, AxisAlignedBB box) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (BlockPos p : blocksIn(box)) {
            IBlockState s = func_180495_p(p);
            // Each block gives one box, with none for the layer below or for other entities;
            // Minecraft lets each block add its boxes, starts a layer lower for fences and adds
            // the boxes of nearby entities.
            AxisAlignedBB b = s.func_177230_c().func_180640_a(this, p, s);
            if (b != null && intersects(b, box)) boxes.add(b);
        }
        return boxes;
    }

    private static boolean intersects(AxisAlignedBB a, AxisAlignedBB b) {
        return a.field_72336_d > b.field_72340_a && a.field_72340_a < b.field_72336_d && a.field_72337_e > b.field_72338_b
                && a.field_72338_b < b.field_72337_e && a.field_72334_f > b.field_72339_c && a.field_72339_c < b.field_72334_f;
    }

    private static List<BlockPos> blocksIn(AxisAlignedBB box) {
        List<BlockPos> list = new ArrayList<>();
        for (int x = (int) Math.floor(box.field_72340_a); x < Math.ceil(box.field_72336_d); x++)
            for (int y = (int) Math.floor(box.field_72338_b); y < Math.ceil(box.field_72337_e); y++)
                for (int z = (int) Math.floor(box.field_72339_c); z < Math.ceil(box.field_72334_f); z++) list.add(new BlockPos(x, y, z));
        return list;
    }

    public boolean func_72953_d(AxisAlignedBB box) {
        for (BlockPos p : blocksIn(box)) if (func_180495_p(p).func_177230_c().func_149688_o().func_76224_d()) return true;
        return false;
    }

    public boolean func_72875_a(AxisAlignedBB box, Material material) {
        for (BlockPos p : blocksIn(box)) if (func_180495_p(p).func_177230_c().func_149688_o() == material) return true;
        return false;
    }

    public MovingObjectPosition func_72933_a(Vec3 from, Vec3 to) { return func_147447_a(from, to, false, false, false); }

    /**
     * Walks the blocks the line passes through and returns the first one whose box it meets; liquids only with
     * stopOnLiquid, blocks without collision box skipped when asked.
     */
    public MovingObjectPosition func_147447_a(Vec3 from, Vec3 to, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLast) {
        double dx = to.field_72450_a - from.field_72450_a, dy = to.field_72448_b - from.field_72448_b, dz = to.field_72449_c - from.field_72449_c;
        int x = (int) Math.floor(from.field_72450_a), y = (int) Math.floor(from.field_72448_b), z = (int) Math.floor(from.field_72449_c);
        int ex = (int) Math.floor(to.field_72450_a), ey = (int) Math.floor(to.field_72448_b), ez = (int) Math.floor(to.field_72449_c);
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
        double tx = step(from.field_72450_a, dx, x), ty = step(from.field_72448_b, dy, y), tz = step(from.field_72449_c, dz, z);
        double ddx = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), ddy = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy), ddz = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        EnumFacing face = null;
        double t = 0;
        for (int i = 0; i < 200; i++) {
            BlockPos p = new BlockPos(x, y, z);
            IBlockState s = func_180495_p(p);
            Block b = s.func_177230_c();
            // The start block is never hit here, because face is still null there; Minecraft tests
            // that block first.
            if ((!ignoreNoBox || b.func_180640_a(this, p, s) != null) && b.func_176209_a(s, stopOnLiquid) && face != null) {
                // The line hits the block where it meets the block's box (a slab's lower half, ...).
                MovingObjectPosition hit = b.func_180646_a(this, p).func_72327_a(from, to);
                if (hit != null) return new MovingObjectPosition(MovingObjectPosition.MovingObjectType.BLOCK, hit.field_72307_f, hit.field_178784_b, p);
            }
            // The returnLast argument is never read, and a miss gives null; Minecraft, when asked,
            // gives the last block passed without a box, as a MISS.
            if (x == ex && y == ey && z == ez) return null;
            if (tx <= ty && tx <= tz) { t = tx; tx += ddx; x += sx; face = sx > 0 ? EnumFacing.WEST : EnumFacing.EAST; }
            else if (ty <= tz) { t = ty; ty += ddy; y += sy; face = sy > 0 ? EnumFacing.DOWN : EnumFacing.UP; }
            else { t = tz; tz += ddz; z += sz; face = sz > 0 ? EnumFacing.NORTH : EnumFacing.SOUTH; }
            if (t > 1) return null;
        }
        return null;
    }

    private static double step(double start, double d, int cell) {
        if (d == 0) return Double.MAX_VALUE;
        return d > 0 ? (cell + 1 - start) / d : (start - cell) / -d;
    }

    public void func_72954_a(IWorldAccess access) { field_73021_x.add(access); }
    public void func_72848_b(IWorldAccess access) { field_73021_x.remove(access); }

    /** An explosion: its blocks and entities are found and hit, then its blocks break. */
    public Explosion func_72885_a(Entity exploder, double x, double y, double z, float strength, boolean flaming, boolean smoking) {
        Explosion explosion = new Explosion(this, exploder, x, y, z, strength, flaming, smoking);
        // No ExplosionEvent.Start is posted first, so nothing can cancel the explosion; Forge's
        // World posts it and skips both halves when it is cancelled.
        explosion.func_77278_a();
        explosion.func_77279_a(true);
        return explosion;
    }

    public void func_72960_a(Entity entity, byte state) { }
    /**
     * Updates the entity; when forced, only where the chunks within 32 blocks are loaded, unless Forge's CanUpdate event lets
     * it update anyway.
     */
    public void func_72866_a(Entity entity, boolean force) {
        int x = (int) Math.floor(entity.field_70165_t) >> 4, z = (int) Math.floor(entity.field_70161_v) >> 4;
        boolean canUpdate = true;
        for (int cx = x - 2; cx <= x + 2 && force; cx++) for (int cz = z - 2; cz <= z + 2; cz++) canUpdate &= func_175680_a(cx, cz, true);
        if (!canUpdate) {
            EntityEvent.CanUpdate event = new EntityEvent.CanUpdate(entity);
            MinecraftForge.EVENT_BUS.post(event);
            canUpdate = event.canUpdate;
        }
        // The entity ticks even when force is false; Minecraft calls onUpdate only when forced,
        // and then also saves last-tick positions, counts ticksExisted and uses updateRidden for
        // riders.
        if (canUpdate) entity.func_70071_h_();
    }

    /** Each entity's update (see func_72866_a); dead ones leave the world. */
    public void func_72939_s() {
        for (Entity e : new ArrayList<>(field_72996_f)) {
            if (!e.field_70128_L) func_72866_a(e, true);
            if (e.field_70128_L) func_72900_e(e);
        }
    }
    /**
     * These methods are empty here; Minecraft hands sounds, aux effects, break progress and
     * particles to each IWorldAccess.
     */
    public void func_72908_a(double x, double y, double z, String sound, float volume, float pitch) { }
    public void func_72956_a(Entity entity, String sound, float volume, float pitch) { }
    public void func_175718_b(int type, BlockPos pos, int data) { }
    public void func_175715_c(int breakerId, BlockPos pos, int progress) { }
    public void func_175688_a(EnumParticleTypes type, double x, double y, double z, double dx, double dy, double dz, int... params) { }
}
