// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.block.model.ItemCameraTransforms: an item model's transforms by view.
package net.minecraft.client.renderer.block.model;

public class ItemCameraTransforms {
    public static final ItemCameraTransforms DEFAULT = new ItemCameraTransforms(ItemTransformVec3f.DEFAULT);
    public final ItemTransformVec3f field_178356_c;

    public ItemCameraTransforms(ItemTransformVec3f firstPerson) {
        this.field_178356_c = firstPerson;
    }

    /**
     * The game also has HEAD, GUI and FIXED views.
     */
    public enum TransformType { NONE, THIRD_PERSON, FIRST_PERSON, GROUND }
}
