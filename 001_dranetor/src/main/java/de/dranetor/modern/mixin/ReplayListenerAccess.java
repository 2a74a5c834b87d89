/*
 * A Mixin accessor interface exposing two class_634 fields through ascend$-prefixed getters:
 * field_3693, a map from UUID to class_640, and field_40489, a set of class_640.
 */
package de.dranetor.modern.mixin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_634;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_634.class) public interface ReplayListenerAccess {
  @Accessor("field_3693") Map<UUID, class_640> ascend$players();
  @Accessor("field_40489") Set<class_640> ascend$listed();
}
