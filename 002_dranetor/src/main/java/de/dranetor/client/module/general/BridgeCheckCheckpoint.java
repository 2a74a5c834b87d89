/*
 * Snapshots a practice scene at the point an attempt ended and later restores it into another
 * scene, as one NBT compound. capture records the player, the first foe if there is one, and the
 * block indices whose state differs from the original scene, stored as flat index/state pairs.
 * apply reverses that onto a scene: it replaces the player and foes and overwrites the listed
 * blocks. Every value read back is range-checked, and any bad value raises
 * IllegalArgumentException. Both actor helpers use the same tag names, so they must change
 * together.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.module.general.fake.FakePlayers;

import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.PotionEffect;

final class BridgeCheckCheckpoint {
    /**
     * Caps the number of changed block positions a checkpoint may hold. capture gives up past this
     * cap and apply rejects longer arrays, so both agree on 4096 pairs, which is 8192 ints.
     */
    private static final int MAX_EDITS = 4096;

    private BridgeCheckCheckpoint() {
    }

    static NBTTagCompound capture(ReplayPractice.Scene original, BridgeCheck.Feedback feedback) {
        // Runs that began at the start, have no exercise scene or ended in a goal get no
        // checkpoint, and the caller receives null.
        if (feedback.fromStart || feedback.exercise == null || feedback.reason == BridgeCheck.Reason.GOAL) return null;

        ReplayPractice.Scene exercise = feedback.exercise;
        // Sized for at most 4096 changed positions, or fewer when the scene itself is smaller;
        // each change takes two slots.
        int[] changes = new int[Math.min(exercise.blocks.length, MAX_EDITS) * 2];
        int used = 0;
        // Indices walk the exercise array and read the original at the same index, so both block
        // arrays must have the same length.
        for (int index = 0; index < exercise.blocks.length; index++)
            if (exercise.blocks[index] != original.blocks[index]) {
                // More changes than the buffer holds yields no checkpoint at all rather than a
                // partial one.
                if (used == changes.length) return null;
                changes[used++] = index;
                changes[used++] = exercise.blocks[index];
            }

        NBTTagCompound data = new NBTTagCompound();
        data.func_74782_a("Player", actor(exercise.self));
        // Only the first foe is kept, matching apply, which rebuilds at most one.
        if (!exercise.foes.isEmpty()) data.func_74782_a("Bot", actor(exercise.foes.get(0)));
        // Trims the buffer to the pairs actually used; for example, three changed blocks give a
        // six-int array.
        data.func_74783_a("Blocks", Arrays.copyOf(changes, used));
        return data;
    }

    static void apply(ReplayPractice.Scene scene, NBTTagCompound data) {
        // The stored actor carries no profile, so the scene's current player profile is reused,
        // and a player who was not on the ground cannot be resumed from.
        scene.self = actor(data.func_74775_l("Player"), scene.self.profile);
        if (!scene.self.ground) throw new IllegalArgumentException("Missing foothold");
        scene.foes.clear();
        // Type 10 is a compound tag; the foe list is cleared first so the scene never keeps its
        // earlier foes.
        if (data.func_150297_b("Bot", 10)) scene.foes.add(actor(data.func_74775_l("Bot"), FakePlayers.profile("SilberBot")));

        int[] changes = data.func_74759_k("Blocks");
        // Pairs must be complete and no more numerous than capture could write.
        if (changes.length % 2 != 0 || changes.length > MAX_EDITS * 2) throw new IllegalArgumentException("Invalid block edits");
        for (int index = 0; index < changes.length; index += 2) {
            int position = changes[index], state = changes[index + 1];
            // Each position must lie inside the scene, and each state id must fit in 16 bits and
            // map to a known block state.
            if (position < 0 || position >= scene.blocks.length || state < 0 || state > 0xFFFF
                    || Block.func_176220_d(state) == null) throw new IllegalArgumentException("Invalid block edit");
            scene.blocks[position] = state;
        }

        // The player must stand on a full block inside the 49-wide room.
        int x = (int) Math.floor(scene.self.x) + 24;
        // The 0.05 drop selects the block just under the feet: at y 100.0, floor(99.95) is 99,
        // which gives layer 15. x and z are already limited by the actor check to -24 up to 25, so
        // adding 24 maps them to 0..48.
        int standY = (int) Math.floor(scene.self.y - 0.05) - 100 + 16;
        int z = (int) Math.floor(scene.self.z) + 24;
        int side = 49;
        // Layers run 0..32, so a y between 84 and 84.05 lands on -1 and is refused. The index is
        // layer-major, then z, then x, over a side of 49, and the block there must be a full cube.
        // This check runs after the edits so that an edited block can count as support.
        if (standY < 0 || standY > 32 || !Block.func_176220_d(scene.blocks[(standY * side + z) * side + x]).func_177230_c().func_149686_d())
            throw new IllegalArgumentException("Missing support block");
    }

    /**
     * Writes one actor under the tag names the reading overload expects; the profile is not
     * stored.
     */
    private static NBTTagCompound actor(ReplayPractice.Actor value) {
        NBTTagCompound data = new NBTTagCompound();
        data.func_74780_a("X", value.x); data.func_74780_a("Y", value.y); data.func_74780_a("Z", value.z);
        data.func_74776_a("Yaw", value.yaw); data.func_74776_a("Pitch", value.pitch);
        data.func_74776_a("Health", value.health); data.func_74768_a("Food", value.food); data.func_74768_a("Slot", value.slot);
        data.func_74757_a("Ground", value.ground);
        data.func_74782_a("Items", items(value.items));
        data.func_74782_a("Armor", items(value.armor));

        NBTTagList effects = new NBTTagList();
        for (PotionEffect effect : value.effects) effects.func_74742_a(effect.func_82719_a(new NBTTagCompound()));
        data.func_74782_a("Effects", effects);
        return data;
    }

    /**
     * Only filled slots are written, each tagged with its array index so readItems can put it back
     * in the same place.
     */
    private static NBTTagList items(ItemStack[] source) {
        NBTTagList result = new NBTTagList();
        for (int slot = 0; slot < source.length; slot++)
            if (source[slot] != null) {
                NBTTagCompound item = source[slot].func_77955_b(new NBTTagCompound());
                item.func_74768_a("Slot", slot);
                result.func_74742_a(item);
            }
        return result;
    }

    /**
     * Rejects positions outside the room, non-finite angles, health outside 0.01 up to 21, a
     * hotbar slot outside 0..8 and food outside 0..20.
     */
    private static ReplayPractice.Actor actor(NBTTagCompound data, GameProfile profile) {
        ReplayPractice.Actor result = new ReplayPractice.Actor();
        result.profile = profile;
        result.x = data.func_74769_h("X"); result.y = data.func_74769_h("Y"); result.z = data.func_74769_h("Z");
        result.yaw = data.func_74760_g("Yaw"); result.pitch = data.func_74760_g("Pitch");
        result.health = data.func_74760_g("Health"); result.food = data.func_74762_e("Food");
        result.slot = data.func_74762_e("Slot"); result.ground = data.func_74767_n("Ground");
        if (!inRange(result.x, -24.0, 25.0)
                || !inRange(result.z, -24.0, 25.0)
                || !inRange(result.y, 84.0, 117.0)
                || !Float.isFinite(result.yaw) || !Float.isFinite(result.pitch) || !inRange(result.health, 0.01, 21.0)
                || result.slot < 0 || result.slot >= 9 || result.food < 0 || result.food > 20)
            throw new IllegalArgumentException("Invalid actor");

        readItems(data.func_150295_c("Items", 10), result.items);
        readItems(data.func_150295_c("Armor", 10), result.armor);
        NBTTagList effects = data.func_150295_c("Effects", 10);
        // At most 32 effects are read; entries the PotionEffect reader cannot decode are skipped
        // rather than failing the load.
        if (effects.func_74745_c() > 32) throw new IllegalArgumentException("Too many effects");
        for (int index = 0; index < effects.func_74745_c(); index++) {
            PotionEffect effect = PotionEffect.func_82722_b(effects.func_150305_b(index));
            if (effect != null) result.effects.add(effect);
        }
        return result;
    }

    /**
     * Fills target in place. Each stored slot must be in range and used only once, and each stack
     * must decode with a count of 1..64; a slot that is already filled counts as a duplicate.
     */
    private static void readItems(NBTTagList data, ItemStack[] target) {
        if (data.func_74745_c() > target.length) throw new IllegalArgumentException("Too many items");
        for (int index = 0; index < data.func_74745_c(); index++) {
            NBTTagCompound item = data.func_150305_b(index);
            int slot = item.func_74762_e("Slot");
            if (slot < 0 || slot >= target.length || target[slot] != null) throw new IllegalArgumentException("Invalid slot");
            ItemStack stack = ItemStack.func_77949_a(item);
            if (stack == null || stack.field_77994_a < 1 || stack.field_77994_a > 64) throw new IllegalArgumentException("Invalid item");
            target[slot] = stack;
        }
    }

    /**
     * The range is half-open: min is allowed and max is not, so x = 25.0 fails while 24.99 passes.
     */
    private static boolean inRange(double value, double min, double max) {
        return value >= min && value < max;
    }
}
