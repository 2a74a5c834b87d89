// Stand-in for Minecraft 1.8.9's net.minecraft.entity.Entity: position, motion, rotation and bounding box in step; it moves as far as
// the world's solid blocks let it, and counts its fall.
package net.minecraft.entity;

import java.util.Random;
import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public abstract class Entity implements ICommandSender {
    private static int nextEntityId;
    private int entityId = nextEntityId++;

    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70169_q, field_70167_r, field_70166_s;
    public double field_70142_S, field_70137_T, field_70136_U;
    public double field_70159_w, field_70181_x, field_70179_y;
    public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
    public boolean field_70122_E, field_70123_F, field_70124_G, field_70133_I, field_70128_L, field_70145_X, field_70158_ak;
    public float field_70130_N = 0.6F, field_70131_O = 1.8F;
    public float field_70138_W, field_70140_Q, field_70141_P, field_70143_R;
    public int field_70172_ad, field_70173_aa;
    public int field_70176_ah, field_70164_aj, field_71093_bK;
    public int field_70118_ct, field_70117_cu, field_70116_cv;
    public Entity field_70153_n, field_70154_o;
    protected Random field_70146_Z = new Random();
    protected UUID field_96093_i = UUID.randomUUID();
    private AxisAlignedBB boundingBox = new AxisAlignedBB(0, 0, 0, 0, 0, 0);
    private final DataWatcher dataWatcher = new DataWatcher();
    private NBTTagCompound entityData;
    private String customName = "";
    private boolean alwaysRenderName, invulnerable, silent;

    public Entity(World world) {
        this.field_70170_p = world;
        func_70107_b(0, 0, 0);
        // Only the status byte is registered; the game also watches air, custom name and its
        // visibility, and silence under ids 1 to 4.
        dataWatcher.func_75682_a(0, (byte) 0);
        func_70088_a();
    }

    /** Only for subclasses made before a world exists. */
    protected Entity() { this(null); }

    protected void func_70088_a() { }
    protected void func_70037_a(NBTTagCompound tag) { }
    protected void func_70014_b(NBTTagCompound tag) { }

    public int func_145782_y() { return entityId; }
    public void func_145769_d(int id) { entityId = id; }
    public UUID func_110124_au() { return field_96093_i; }
    public DataWatcher func_70096_w() { return dataWatcher; }

    /** Forge's per-entity persistent data. */
    public NBTTagCompound getEntityData() {
        if (entityData == null) entityData = new NBTTagCompound();
        return entityData;
    }

    /**
     * Without a custom name this is the simple class name less a leading "Entity" (EntityPig gives
     * Pig), where the game gives the translated registry name.
     */
    public String func_70005_c_() { return func_145818_k_() ? customName : getClass().getSimpleName().replaceFirst("^Entity", ""); }
    public IChatComponent func_145748_c_() { return new ChatComponentText(func_70005_c_()); }
    /** Chat sent to a plain entity goes nowhere. */
    public void func_145747_a(IChatComponent message) { }
    public String func_95999_t() { return customName; }
    public void func_96094_a(String name) { customName = name == null ? "" : name; }
    public boolean func_145818_k_() { return !customName.isEmpty(); }
    public void func_174805_g(boolean always) { alwaysRenderName = always; }
    public boolean func_174833_aM() { return alwaysRenderName; }

    protected void func_70105_a(float width, float height) {
        field_70130_N = width;
        field_70131_O = height;
        func_70107_b(field_70165_t, field_70163_u, field_70161_v);
    }

    /** Sets the position and moves the bounding box with it. */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x; field_70163_u = y; field_70161_v = z;
        // Chunk coordinates follow every position set here, e.g. x = -1.5 floors to -2 and -2 >> 4
        // is chunk -1; the game changes them only when the world moves the entity between chunks.
        field_70176_ah = (int) Math.floor(x) >> 4;
        field_70164_aj = (int) Math.floor(z) >> 4;
        double w = field_70130_N / 2.0;
        boundingBox = new AxisAlignedBB(x - w, y, z - w, x + w, y + field_70131_O, z + w);
    }

    public void func_70080_a(double x, double y, double z, float yaw, float pitch) {
        field_70169_q = field_70142_S = x;
        field_70167_r = field_70137_T = y;
        field_70166_s = field_70136_U = z;
        field_70126_B = field_70177_z = yaw;
        field_70127_C = field_70125_A = pitch;
        func_70107_b(x, y, z);
    }

    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        func_70080_a(x, y, z, yaw, pitch);
    }

    public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        func_70107_b(x, y, z);
        field_70177_z = yaw;
        field_70125_A = pitch;
    }

    public void func_70634_a(double x, double y, double z) {
        func_70012_b(x, y, z, field_70177_z, field_70125_A);
    }

    /** One tick of the entity; a moving one moves in its subclass. */
    public void func_70071_h_() { func_70030_z(); }

    /** The entity's base tick: its previous place and rotation catch up, it ages, and far below the world it is gone. */
    public void func_70030_z() {
        // The last-tick position is set here, not in the world's update as in the game; fire,
        // water, lava and portals go unhandled.
        field_70169_q = field_70142_S = field_70165_t;
        field_70167_r = field_70137_T = field_70163_u;
        field_70166_s = field_70136_U = field_70161_v;
        field_70126_B = field_70177_z;
        field_70127_C = field_70125_A;
        field_70173_aa++;
        if (field_70163_u < -64.0D) func_70076_C();
    }

    public void func_70016_h(double x, double y, double z) {
        field_70159_w = x; field_70181_x = y; field_70179_y = z;
    }

    /** Far below the world the entity is gone. */
    protected void func_70076_C() { func_70106_y(); }

    /**
     * Moves by the given offset as far as the world's solid blocks let it (first up or down, then along x, then along z),
     * stopping the motion on each blocked axis; what it stands on then counts as ground, where a fall ends.
     */
    public void func_70091_d(double dx, double dy, double dz) {
        // Unlike the game's move there is no stepping up ledges, no web slowdown, no holding a
        // sneaker at edges and no walk distance, sounds or block contact.
        if (field_70145_X || field_70170_p == null) {
            func_70107_b(field_70165_t + dx, field_70163_u + dy, field_70161_v + dz);
            return;
        }
        double wantX = dx, wantY = dy, wantZ = dz;
        AxisAlignedBB box = boundingBox;
        java.util.List<AxisAlignedBB> blocks = field_70170_p.func_72945_a(this, box.func_72321_a(dx, dy, dz));
        for (AxisAlignedBB b : blocks) dy = b.func_72323_b(box, dy);
        box = box.func_72317_d(0, dy, 0);
        for (AxisAlignedBB b : blocks) dx = b.func_72316_a(box, dx);
        box = box.func_72317_d(dx, 0, 0);
        for (AxisAlignedBB b : blocks) dz = b.func_72322_c(box, dz);
        func_70107_b(field_70165_t + dx, field_70163_u + dy, field_70161_v + dz);
        field_70123_F = wantX != dx || wantZ != dz;
        field_70124_G = wantY != dy;
        field_70122_E = field_70124_G && wantY < 0;
        if (wantX != dx) field_70159_w = 0;
        if (wantY != dy) field_70181_x = 0;
        if (wantZ != dz) field_70179_y = 0;
        updateFallState(dy, field_70122_E);
    }

    /** Stand-in plumbing for the game's fall state: the fall is counted, and landing ends it with a fall of that height. */
    protected void updateFallState(double dy, boolean onGround) {
        if (onGround) {
            if (field_70143_R > 0.0F) func_180430_e(field_70143_R, 1.0F);
            field_70143_R = 0.0F;
        } else if (dy < 0) field_70143_R -= dy;
    }

    /** A player touches the entity: nothing happens for a plain entity. */
    public void func_70100_b_(EntityPlayer player) { }

    /** A fall of this height ends: nothing happens to a plain entity. */
    public void func_180430_e(float distance, float multiplier) { }

    public void func_70024_g(double x, double y, double z) {
        field_70159_w += x; field_70181_x += y; field_70179_y += z;
    }

    public void func_70082_c(float yaw, float pitch) {
        field_70177_z += yaw * 0.15F;
        field_70125_A = Math.max(-90.0F, Math.min(90.0F, field_70125_A - pitch * 0.15F));
        field_70126_B += yaw * 0.15F;
        field_70127_C = Math.max(-90.0F, Math.min(90.0F, field_70127_C - pitch * 0.15F));
    }

    public void func_70034_d(float yaw) { }

    public AxisAlignedBB func_174813_aQ() { return boundingBox; }
    public float func_70111_Y() { return 0.1F; }
    public boolean func_70067_L() { return false; }

    public float func_70047_e() { return field_70131_O * 0.85F; }
    public Vec3 func_174791_d() { return new Vec3(field_70165_t, field_70163_u, field_70161_v); }
    public BlockPos func_180425_c() { return new BlockPos(field_70165_t, field_70163_u + 0.5, field_70161_v); }

    public Vec3 func_174824_e(float partial) {
        if (partial == 1.0F) return new Vec3(field_70165_t, field_70163_u + func_70047_e(), field_70161_v);
        return new Vec3(field_70169_q + (field_70165_t - field_70169_q) * partial,
                field_70167_r + (field_70163_u - field_70167_r) * partial + func_70047_e(),
                field_70166_s + (field_70161_v - field_70166_s) * partial);
    }

    public Vec3 func_70040_Z() { return func_70676_i(1.0F); }

    public Vec3 func_70676_i(float partial) {
        float pitch = partial == 1.0F ? field_70125_A : field_70127_C + (field_70125_A - field_70127_C) * partial;
        float yaw = partial == 1.0F ? field_70177_z : field_70126_B + (field_70177_z - field_70126_B) * partial;
        return direction(pitch, yaw);
    }

    static Vec3 direction(float pitch, float yaw) {
        double y = Math.toRadians(-yaw) - Math.PI, p = Math.toRadians(-pitch);
        double h = -Math.cos(p);
        return new Vec3(Math.sin(y) * h, Math.sin(p), Math.cos(y) * h);
    }

    public MovingObjectPosition func_174822_a(double distance, float partial) {
        Vec3 eye = func_174824_e(partial), look = func_70676_i(partial);
        Vec3 end = eye.func_72441_c(look.field_72450_a * distance, look.field_72448_b * distance, look.field_72449_c * distance);
        return field_70170_p.func_147447_a(eye, end, false, false, true);
    }

    public EnumFacing func_174811_aO() {
        int i = (int) Math.floor(field_70177_z * 4.0F / 360.0F + 0.5D) & 3;
        return i == 0 ? EnumFacing.SOUTH : i == 1 ? EnumFacing.WEST : i == 2 ? EnumFacing.NORTH : EnumFacing.EAST;
    }

    public float func_70032_d(Entity e) { return (float) Math.sqrt(func_70068_e(e)); }
    public double func_70068_e(Entity e) { return func_70092_e(e.field_70165_t, e.field_70163_u, e.field_70161_v); }

    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x, dy = field_70163_u - y, dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_70011_f(double x, double y, double z) { return Math.sqrt(func_70092_e(x, y, z)); }
    public double func_174818_b(BlockPos pos) { return func_70092_e(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); }
    public double func_174831_c(BlockPos pos) { return func_70092_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5); }

    public void func_70106_y() { field_70128_L = true; }
    public boolean func_70089_S() { return !field_70128_L; }

    /** Bit of the status byte (index 0): 0 burning, 1 sneaking, 3 sprinting, 4 eating, 5 invisible. */
    protected boolean getFlag(int flag) { return (dataWatcher.func_75683_a(0) & 1 << flag) != 0; }

    protected void setFlag(int flag, boolean set) {
        byte b = dataWatcher.func_75683_a(0);
        dataWatcher.func_75692_b(0, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }

    public boolean func_70093_af() { return getFlag(1); }
    public void func_70095_a(boolean sneak) { setFlag(1, sneak); }
    public boolean func_70051_ag() { return getFlag(3); }
    public void func_70031_b(boolean sprint) { setFlag(3, sprint); }
    public boolean func_82150_aj() { return getFlag(5); }
    public void func_82142_c(boolean invisible) { setFlag(5, invisible); }
    /**
     * Ignores the viewer, where the game lets a spectator see an invisible entity.
     */
    public boolean func_98034_c(EntityPlayer viewer) { return func_82150_aj(); }
    public boolean func_70115_ae() { return field_70154_o != null; }
    /**
     * Reads only status bit 0, where the game counts fire ticks, uses the bit only on the client
     * and never burns a fire-immune entity.
     */
    public boolean func_70027_ad() { return getFlag(0); }
    public void func_70066_B() { setFlag(0, false); }
    public boolean func_70113_ah() { return getFlag(4); }
    /**
     * Water and lava are tested on the whole box now; the game shrinks the box and reads water
     * from a flag its tick sets.
     */
    public boolean func_70090_H() { return inMaterial(net.minecraft.block.material.Material.field_151586_h); }
    public boolean func_180799_ab() { return inMaterial(net.minecraft.block.material.Material.field_151587_i); }

    private boolean inMaterial(net.minecraft.block.material.Material m) {
        return field_70170_p != null && field_70170_p.func_72875_a(boundingBox, m);
    }

    boolean invulnerable() { return invulnerable; }
    public boolean func_70097_a(DamageSource source, float amount) { return false; }
    public void func_70057_ab() { }
    public void func_70103_a(byte status) { }
    /**
     * Plays nothing, where the game plays the sound at the entity unless it is silent.
     */
    public void func_85030_a(String sound, float volume, float pitch) { }

    /** Writes id and data when the entity is alive and registered; false otherwise. */
    public boolean func_70039_c(NBTTagCompound tag) {
        String id = EntityList.func_75621_b(this);
        if (field_70128_L || id == null || field_70153_n != null) return false;
        tag.func_74778_a("id", id);
        func_70109_d(tag);
        return true;
    }

    public void func_70109_d(NBTTagCompound tag) {
        // Position, motion and rotation go under single keys, where the game writes Pos, Motion
        // and Rotation lists; fire, air, dimension and portal cooldown are left out.
        tag.func_74780_a("PosX", field_70165_t); tag.func_74780_a("PosY", field_70163_u); tag.func_74780_a("PosZ", field_70161_v);
        tag.func_74780_a("MotionX", field_70159_w); tag.func_74780_a("MotionY", field_70181_x); tag.func_74780_a("MotionZ", field_70179_y);
        tag.func_74776_a("Yaw", field_70177_z); tag.func_74776_a("Pitch", field_70125_A);
        tag.func_74776_a("FallDistance", field_70143_R);
        tag.func_74757_a("OnGround", field_70122_E);
        tag.func_74757_a("Invulnerable", invulnerable);
        tag.func_74772_a("UUIDMost", field_96093_i.getMostSignificantBits());
        tag.func_74772_a("UUIDLeast", field_96093_i.getLeastSignificantBits());
        tag.func_74778_a("CustomName", customName);
        tag.func_74757_a("CustomNameVisible", alwaysRenderName);
        tag.func_74757_a("Silent", silent);
        if (entityData != null) tag.func_74782_a("ForgeData", entityData);
        func_70014_b(tag);
    }

    public void func_70020_e(NBTTagCompound tag) {
        // Only the single keys written above are read, not the game's lists.
        field_70159_w = tag.func_74769_h("MotionX"); field_70181_x = tag.func_74769_h("MotionY"); field_70179_y = tag.func_74769_h("MotionZ");
        field_70126_B = field_70177_z = tag.func_74760_g("Yaw");
        field_70127_C = field_70125_A = tag.func_74760_g("Pitch");
        field_70169_q = field_70142_S = tag.func_74769_h("PosX");
        field_70167_r = field_70137_T = tag.func_74769_h("PosY");
        field_70166_s = field_70136_U = tag.func_74769_h("PosZ");
        func_70107_b(field_70169_q, field_70167_r, field_70166_s);
        field_70143_R = tag.func_74760_g("FallDistance");
        field_70122_E = tag.func_74767_n("OnGround");
        invulnerable = tag.func_74767_n("Invulnerable");
        if (tag.func_150297_b("UUIDMost", 4)) field_96093_i = new UUID(tag.func_74763_f("UUIDMost"), tag.func_74763_f("UUIDLeast"));
        customName = tag.func_74779_i("CustomName");
        alwaysRenderName = tag.func_74767_n("CustomNameVisible");
        silent = tag.func_74767_n("Silent");
        if (tag.func_150297_b("ForgeData", 10)) entityData = tag.func_74775_l("ForgeData");
        func_70037_a(tag);
    }
}
