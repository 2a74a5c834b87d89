/*
 * Registers an "itemphysics" module in Category.OPTIK whose enabled state is stored in a hidden
 * BoolSetting. It adds a size slider shown with "%" and a spin slider, then registers
 * PhysicsItemRenderer as the rendering handler for EntityItem during init.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

public final class ItemPhysics extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final SliderSetting SIZE = new SliderSetting("size", "Item-Größe", 50, 150, 5, 100);
    static final SliderSetting SPIN = new SliderSetting("spin", "Drehen beim Fallen", 0, 40, 2, 16);

    public ItemPhysics() {
        super("itemphysics", "Item-Physik", "Items liegen flach auf dem Boden statt zu schweben", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SIZE.suffix("%").desc("Größe der Items auf dem Boden"));
        // Values below 1 are shown as "aus" and anything else as a rounded whole number, so 16.0
        // displays as "16".
        add(SPIN.format(v -> v < 1 ? "aus" : String.valueOf(Math.round(v))).desc("Wie schnell Items in der Luft trudeln"));
        RenderingRegistry.registerEntityRenderingHandler(EntityItem.class,
                manager -> new PhysicsItemRenderer(manager, Minecraft.func_71410_x().func_175599_af()));
    }
}
