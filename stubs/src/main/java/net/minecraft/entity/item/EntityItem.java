// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityItem: a dropped stack (metadata index 10), its age; it falls, and players on
// the server pick it up.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class EntityItem extends Entity {
    private int pickupDelay;
    public float field_70290_d = (float) (Math.random() * Math.PI * 2.0D);

    public EntityItem(World world, double x, double y, double z) {
        super(world);
        func_70105_a(0.25F, 0.25F);
        func_70107_b(x, y, z);
        field_70177_z = (float) (Math.random() * 360.0D);
    }

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        this(world, x, y, z);
        func_92058_a(stack);
    }

    @Override
    protected void func_70088_a() { func_70096_w().func_82709_a(10, 5); }

    public ItemStack func_92059_d() { return func_70096_w().func_82710_f(10); }
    public void func_92058_a(ItemStack stack) { func_70096_w().func_75692_b(10, stack); }
    public int func_174872_o() { return field_70173_aa; }
    /** A dropped item waits half a second before it can be picked up. */
    public void func_174868_q() { pickupDelay = 10; }
    public boolean func_174874_s() { return pickupDelay > 0; }

    /** One tick: the pickup delay counts down, it falls and slides to rest, and it is gone after five minutes. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (pickupDelay > 0) pickupDelay--;
        field_70181_x -= 0.04D;
        func_70091_d(field_70159_w, field_70181_x, field_70179_y);
        // Ground friction is fixed here; Minecraft's item takes the slipperiness of the block
        // under it, so on ice it slides further.
        double friction = field_70122_E ? 0.6D * 0.98D : 0.98D;
        field_70159_w *= friction;
        field_70181_x *= 0.98D;
        field_70179_y *= friction;
        if (field_70122_E) field_70181_x *= -0.5D;
        // Forge's item expire event isn't posted here, so no listener can lengthen the item's
        // life.
        if (!field_70170_p.field_72995_K && field_70173_aa >= 6000) func_70106_y();
    }

    /**
     * A player on the server touches it: Forge's pickup event (cancelled: it stays), then as much of the stack as fits goes
     * into the inventory with FML's pickup event, and once empty it is gone.
     */
    @Override
    public void func_70100_b_(EntityPlayer player) {
        ItemStack stack = func_92059_d();
        if (field_70170_p.field_72995_K || stack == null || pickupDelay > 0) return;
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) return;
        // Unlike Minecraft, no pickup sound or collect animation follows here.
        if (!player.field_71071_by.func_70441_a(stack)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, this));
        if (stack.field_77994_a <= 0) func_70106_y();
    }
}
