/*
 * Holds the per-tick controls of one FakePlayer: movement fields that callers set directly, plus a
 * map of ATTACK, USE and JUMP actions, each with its own countdown, interval and remaining count.
 * FakePlayer.tickFake calls onUpdate while the player has health. onUpdate first hands back a
 * hotbar slot borrowed by placeBlock, then copies the movement into the player and fires each
 * action whose countdown ran out. Attacks ray-trace for a living entity within reach, and
 * otherwise dig the aimed block over several calls, keeping progress in the shared mining fields.
 * placeBlock sets a block straight from the hotbar and schedules the slot restore.
 */
package de.dranetor.client.module.general.fake;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

/**
 * Drives one fake player's actions: attack, use and jump run once,
 * continuously or at an interval, and the movement input is applied every tick.
 */
public final class ActionPack {

    /**
     * Keys of the action map; EnumMap iterates in declaration order, so within one onUpdate ATTACK
     * fires before USE, and USE before JUMP.
     */
    public enum Type {
        ATTACK,
        USE,
        JUMP
    }

    /** One active action. */
    static final class Action {

        int limit;    // remaining activations, -1 = forever
        int interval; // ticks between activations
        int next;     // ticks until the next activation

        /**
         * interval is clamped to at least 1, so an interval of 0 behaves like 1. initial 0 makes
         * the first decrement in onUpdate give -1, so the action fires on the next onUpdate. After
         * that it fires every interval calls: with interval 5, next becomes 5 and reaches 0 on the
         * fifth call.
         */
        Action(int interval, int limit, int initial) {
            this.interval = Math.max(1, interval);
            this.limit = limit;
            this.next = initial;
        }
    }

    private final FakePlayer player;
    /**
     * Holds one Action per type, so scheduling a type again replaces its Action and restarts its
     * countdown and limit.
     */
    private final Map<Type, Action> actions = new EnumMap<>(Type.class);

    public float forward;
    public float strafe;
    public boolean sneak;
    public boolean sprint;
    /**
     * reach limits entity hits only; placeReach limits the block ray traces in attack and use, and
     * the distance check in placeBlock.
     */
    public double reach = 3.0;
    public double placeReach = 4.5;
    /** Whether attacks may dig the block in sight when no entity is hit. */
    public boolean attackBlocks = true;

    /**
     * Cleared when an attack hits an entity, swings at nothing, or finishes a break, so progress
     * never carries over to another block.
     */
    private BlockPos mining;     // block currently being dug
    private float mineProgress;

    // counters for hits, swings and placed blocks
    public int hits;
    public int swings;
    public int placed;
    /**
     * -1 means no slot is waiting to be restored; placeBlock records a slot only when none is
     * pending.
     */
    private int restoreSlot = -1; // hand slot to give back after a placement
    private int restoreIn;        // ticks until that slot is restored

    ActionPack(FakePlayer player) {
        this.player = player;
    }

    /**
     * Limit 1: onUpdate removes the entry right after it fires once.
     */
    public ActionPack once(Type type) {
        actions.put(type, new Action(1, 1, 0));
        return this;
    }

    /**
     * Limit -1 never matches the limit > 0 test in onUpdate, so the entry stays until stop or
     * stopAll.
     */
    public ActionPack continuous(Type type) {
        actions.put(type, new Action(1, -1, 0));
        return this;
    }

    public ActionPack interval(Type type, int ticks) {
        actions.put(type, new Action(ticks, -1, 0));
        return this;
    }

    /**
     * Clearing the jump flag directly stops the jump now, instead of waiting for the next onUpdate
     * to clear it.
     */
    public ActionPack stop(Type type) {
        actions.remove(type);
        if (type == Type.JUMP) {
            player.func_70637_d(false);
        }
        return this;
    }

    /**
     * Also drops the mining target and hands back a borrowed hotbar slot right away, instead of
     * waiting for the onUpdate countdown.
     */
    public void stopAll() {
        actions.clear();
        strafe = 0;
        forward = 0;
        sprint = false;
        sneak = false;
        player.func_70637_d(false);
        mining = null;
        if (restoreSlot >= 0) {
            player.field_71071_by.field_70461_c = restoreSlot;
            restoreSlot = -1;
        }
        restoreIn = 0;
    }

    /** Whether a placement was done recently. */
    boolean placing() {
        // After placeBlock sets restoreIn to 3, this stays true until the third following
        // onUpdate, which counts 3 to 2 to 1 to 0 and restores the slot.
        return restoreIn > 0;
    }

    /** Faces the fake player into a horizontal direction and vertical pitch. */
    public void look(float yaw, float pitch) {
        // Java's remainder keeps the sign, so -450 becomes -90, not 270. The same yaw is copied
        // into field_70759_as. Pitch is clamped, so 120 becomes 90.
        player.field_70177_z = yaw % 360F;
        player.field_70125_A = MathHelper.func_76131_a(pitch, -90F, 90F);
        player.field_70759_as = player.field_70177_z;
    }

    /** Faces it directly at a point. */
    public void lookAt(double x, double y, double z) {
        // dy is measured from eye height, not from the feet. Example: target one block east (dx=1,
        // dz=0) gives atan2 0°, so yaw -90. A target one block up at horizontal distance 1 gives
        // pitch -45, so a negative pitch looks upward.
        double dx = x - player.field_70165_t;
        double dy = y - (player.field_70163_u + player.func_70047_e());
        double dz = z - player.field_70161_v;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        look((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0), (float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    /** Applies all actions once for this tick. */
    void onUpdate() {
        // The short-circuit only decrements a positive countdown, and restores the slot only on
        // the call that brings it to zero.
        if (restoreIn > 0 && --restoreIn == 0 && restoreSlot >= 0) {
            player.field_71071_by.field_70461_c = restoreSlot;
            restoreSlot = -1;
        }
        float slow = sneak ? 0.3F : 1.0F; // sneaking slows movement
        player.field_70701_bs = forward * slow;
        player.field_70702_br = strafe * slow;
        player.func_70095_a(sneak);
        // Sprint needs forward motion, no sneaking, and a func_71024_bL().func_75116_a() value
        // above 6. Otherwise sprint is turned off even if requested.
        player.func_70031_b(sprint && forward > 0 && !sneak && player.func_71024_bL().func_75116_a() > 6);

        // Starts false every tick, so the jump flag set at the end is true only on ticks where a
        // JUMP entry fired.
        boolean jump = false;
        Iterator<Map.Entry<Type, Action>> it = actions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Type, Action> entry = it.next();
            Action action = entry.getValue();
            // Counts down. The action fires once next reaches 0 or below, then is reset to
            // interval before it is dispatched.
            if (--action.next > 0) {
                continue;
            }
            action.next = action.interval;
            switch (entry.getKey()) {
                case ATTACK:
                    attack();
                    break;
                case USE:
                    use();
                    break;
                case JUMP:
                    jump = true;
                    break;
                default:
                    break;
            }
            // Entries with limit -1 are never removed. A finished limited entry must be removed
            // through the iterator, because changing the map during this loop would throw
            // ConcurrentModificationException.
            if (action.limit > 0 && --action.limit == 0) {
                it.remove();
            }
        }
        player.func_70637_d(jump); // jumps only on ticks where JUMP fired
    }

    /**
     * swings counts every call, and hits counts only entity hits. Order: an entity within reach
     * wins; otherwise either just swing (attackBlocks off) or dig the block within placeReach;
     * with no block in sight, swing at nothing.
     */
    private void attack() {
        swings++;
        Entity target = entityInSight(reach);
        if (target != null) {
            player.func_71038_i();
            player.func_71059_n(target);
            hits++;
            mining = null;
            return;
        }
        if (!attackBlocks) { // swing without digging
            player.func_71038_i();
            mining = null;
            return;
        }
        MovingObjectPosition block = blockInSight(placeReach);
        if (block != null) {
            mine(block.func_178782_a());
        } else {
            player.func_71038_i();
            mining = null;
        }
    }

    /** Accumulates break progress on the block and breaks it once complete. */
    private void mine(BlockPos pos) {
        // On a block whose material is Material.field_151579_a, nothing happens: no swing, and the
        // current mining target and progress are kept.
        Block block = player.field_70170_p.func_180495_p(pos).func_177230_c();
        if (block.func_149688_o() == Material.field_151579_a) {
            return;
        }
        // A different position starts over from zero progress; the same position keeps adding.
        if (!pos.equals(mining)) {
            mining = pos;
            mineProgress = 0F;
        }
        player.func_71038_i();
        // Progress builds up per attack, not per tick, so digging speed follows the ATTACK
        // interval. Example: 0.25 per call shows crack stages 2, 5 and 7, and the fourth call
        // reaches 1.0 and breaks the block. The crack stage is capped at 9 and then cleared with
        // -1.
        mineProgress += block.func_180647_a(player, player.field_70170_p, pos);
        player.field_70170_p.func_175715_c(player.func_145782_y(), pos, Math.min(9, (int) (mineProgress * 10)));
        if (mineProgress >= 1.0F) {
            player.field_71134_c.func_180237_b(pos); // server-side break: sound, drops, removal
            player.field_70170_p.func_175715_c(player.func_145782_y(), pos, -1);
            mining = null;
        }
    }

    /**
     * Placing or using against the aimed block comes first. Only when func_180236_a returns false,
     * or nothing is aimed at, is the held stack used on its own, and only if the stack is not
     * null.
     */
    private void use() {
        ItemStack stack = player.func_70694_bm();
        // place against the aimed face
        MovingObjectPosition block = blockInSight(placeReach);
        if (block != null) {
            Vec3 h = block.field_72307_f;
            BlockPos pos = block.func_178782_a();
            // Hit offsets are relative to the block's corner. For example, a hit at x 10.3 on
            // block x 10 passes 0.3.
            if (player.field_71134_c.func_180236_a(player, player.field_70170_p, stack, pos, block.field_178784_b,
                    (float) (h.field_72450_a - pos.func_177958_n()), (float) (h.field_72448_b - pos.func_177956_o()),
                    (float) (h.field_72449_c - pos.func_177952_p()))) {
                player.func_71038_i();
                placed++;
                player.statPlaced++;
                return;
            }
        }
        if (stack != null) {
            player.field_71134_c.func_73085_a(player, player.field_70170_p, stack);
        }
    }

    /**
     * Places one block from hotbar slot 0-8 at the given position:
     * the spot must be air, within the place reach, next to a solid non-liquid
     * block and free of living entities. The fake player turns to face it.
     *
     * @return true if the block went down
     */
    public boolean placeBlock(BlockPos pos) {
        // Takes the first of hotbar slots 0 to 8 holding a non-empty ItemBlock stack; the slot < 0
        // test ends the loop at the first match.
        int slot = -1;
        for (int i = 0; i < 9 && slot < 0; i++) {
            ItemStack s = player.field_71071_by.func_70301_a(i);
            if (s != null && s.field_77994_a > 0 && s.func_77973_b() instanceof ItemBlock) {
                slot = i;
            }
        }
        if (slot < 0 || !player.field_70170_p.func_175623_d(pos)) {
            return false;
        }
        // The target's y is lowered by the eye height before the squared distance is taken. It is
        // compared with placeReach squared: 4.5 gives 20.25.
        if (player.func_70092_e(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5 - player.func_70047_e(),
                pos.func_177952_p() + 0.5) > placeReach * placeReach) {
            return false;
        }
        boolean anchored = false;
        // Any one of the six neighbours is enough, and the loop stops at the first that is neither
        // Material.field_151579_a nor liquid.
        for (EnumFacing facing : EnumFacing.values()) {
            Block neighbour = player.field_70170_p.func_180495_p(pos.func_177972_a(facing)).func_177230_c();
            if (neighbour.func_149688_o() != Material.field_151579_a && !neighbour.func_149688_o().func_76224_d()) {
                anchored = true;
                break;
            }
        }
        // needs a solid neighbour and no living entity in the way
        if (!anchored || !player.field_70170_p.func_72872_a(EntityLivingBase.class, new AxisAlignedBB(pos, pos.func_177982_a(1, 1, 1))).isEmpty()) {
            return false;
        }
        ItemStack stack = player.field_71071_by.func_70301_a(slot);
        Block block = ((ItemBlock) stack.func_77973_b()).func_179223_d();
        IBlockState state = block.func_176203_a(stack.func_77960_j()); // item damage selects the block variant
        // A second placement while a restore is pending keeps the first saved slot, so the slot
        // handed back is the one held before any placement. The countdown still restarts at 3.
        if (restoreSlot < 0 && player.field_71071_by.field_70461_c != slot) {
            restoreSlot = player.field_71071_by.field_70461_c;
        }
        restoreIn = 3; // restore the previous slot after a few ticks
        player.field_71071_by.field_70461_c = slot;
        lookAt(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5);
        player.field_70170_p.func_180501_a(pos, state, 3);
        Block.SoundType snd = block.field_149762_H; // place sound
        player.field_70170_p.func_72908_a(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5,
                snd.func_150496_b(), (snd.func_150497_c() + 1.0F) / 2.0F, snd.func_150494_d() * 0.8F);
        player.func_71038_i();
        // Takes one item from the chosen slot's stack after placing.
        player.field_71071_by.func_70298_a(slot, 1);
        placed++;
        player.statPlaced++;
        return true;
    }

    private Vec3 eye() {
        return new Vec3(player.field_70165_t, player.field_70163_u + player.func_70047_e(), player.field_70161_v);
    }

    /**
     * Casts a ray from eye height along func_70676_i(1.0F) for dist blocks, and returns only block
     * hits; misses and other hit types give null.
     */
    MovingObjectPosition blockInSight(double dist) {
        Vec3 eye = eye();
        Vec3 look = player.func_70676_i(1.0F);
        MovingObjectPosition hit = player.field_70170_p.func_147447_a(eye, eye.func_72441_c(look.field_72450_a * dist, look.field_72448_b * dist, look.field_72449_c * dist), false, false, true);
        return hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK ? hit : null;
    }

    /**
     * The search ends at the first block on the ray, or at dist if none. Each living, collidable
     * entity's box is grown by its border size and intersected with the ray. An eye inside a box
     * counts as distance 0, and no intersection counts as MAX_VALUE. Because of <=, a closer or
     * equally close entity replaces the current one. Example: dist 3 with a wall at 2.0 rejects a
     * hit at 2.5 and keeps one at 1.2.
     */
    Entity entityInSight(double dist) {
        Vec3 eye = eye();
        Vec3 look = player.func_70676_i(1.0F);
        Vec3 end = eye.func_72441_c(look.field_72450_a * dist, look.field_72448_b * dist, look.field_72449_c * dist);
        // no reaching through walls: solid blocks in the way cancel the hit
        MovingObjectPosition wall = player.field_70170_p.func_147447_a(eye, end, false, false, true);
        double max = wall == null || wall.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK ? dist : wall.field_72307_f.func_72438_d(eye);
        Entity closest = null;
        // Only entities in the player's box stretched along the look vector by dist, and grown by
        // 1 on every side, are tested.
        List<Entity> candidates = player.field_70170_p.func_72839_b(player, player.func_174813_aQ().func_72321_a(look.field_72450_a * dist, look.field_72448_b * dist, look.field_72449_c * dist).func_72314_b(1, 1, 1));
        for (Entity entity : candidates) {
            if (!(entity instanceof EntityLivingBase) || !entity.func_70067_L()) {
                continue;
            }
            float border = entity.func_70111_Y();
            AxisAlignedBB box = entity.func_174813_aQ().func_72314_b(border, border, border);
            MovingObjectPosition hit = box.func_72327_a(eye, end);
            double distance = box.func_72318_a(eye) ? 0 : (hit == null ? Double.MAX_VALUE : eye.func_72438_d(hit.field_72307_f));
            if (distance <= max) {
                max = distance;
                closest = entity;
            }
        }
        return closest;
    }
}
