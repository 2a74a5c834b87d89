// Stand-in for the current Minecraft's game options (callers never name the class): option values and key bindings, plain.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import org.lwjgl.glfw.GLFW;

public class GameOptions {
    private static final class_304.class_11900 MOVEMENT = class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "movement"));
    /**
     * Every binding here sits in the movement category, the inventory, player list, perspective
     * and hotbar keys too; in the game those belong to the inventory, multiplayer and
     * miscellaneous categories.
     */
    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, GLFW.GLFW_KEY_W, MOVEMENT);
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, GLFW.GLFW_KEY_A, MOVEMENT);
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, GLFW.GLFW_KEY_S, MOVEMENT);
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, GLFW.GLFW_KEY_D, MOVEMENT);
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final class_304 field_1907 = new class_304("key.playerlist", class_3675.class_307.field_1668, GLFW.GLFW_KEY_TAB, MOVEMENT);
    public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, GLFW.GLFW_KEY_E, MOVEMENT);
    public final class_304 field_1824 = new class_304("key.togglePerspective", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F5, MOVEMENT);
    /** The hotbar keys 1-9: each selects its hotbar slot. */
    public final class_304[] field_1852 = new class_304[9];
    /** Every key binding: the game's own, then those mods registered. */
    public class_304[] field_1839;
    public boolean field_1842;
    public boolean field_1837 = true;
    public class_1157 field_1875 = class_1157.field_5653;
    private class_5498 perspective = class_5498.field_26664;
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Boolean> entityShadows = new class_7172<>(true);
    private final class_7172<Boolean> showSubtitles = new class_7172<>(false);
    private final class_7172<Boolean> sprintToggled = new class_7172<>(false);
    private final class_7172<Double> fovEffectScale = new class_7172<>(1d);
    private final class_7172<Double> gamma = new class_7172<>(.5);
    private final class_7172<class_4066> particles = new class_7172<>(class_4066.field_18199);
    private final class_7172<Integer> viewDistance = new class_7172<>(12);
    private final class_7172<Integer> simulationDistance = new class_7172<>(12);
    private final class_7172<Integer> maxFps = new class_7172<>(120);
    private final class_7172<class_4063> cloudRenderMode = new class_7172<>(class_4063.field_18162);
    private final class_7172<Integer> menuBackgroundBlurriness = new class_7172<>(5);

    /**
     * The options keep the fixed defaults above: no options file is read, whereas the game's
     * options load their saved values from options.txt when made.
     */
    public GameOptions() {
        for (int i = 0; i < 9; i++) field_1852[i] = new class_304("key.hotbar." + (i + 1), class_3675.class_307.field_1668, GLFW.GLFW_KEY_1 + i, MOVEMENT);
        List<class_304> all = new ArrayList<>(List.of(field_1894, field_1913, field_1881, field_1849, field_1903, field_1907, field_1822, field_1824));
        all.addAll(List.of(field_1852));
        all.addAll(KeyBindingHelper.registered());
        field_1839 = all.toArray(new class_304[0]);
    }

    public class_5498 method_31044() { return perspective; }
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }
    public class_7172<Integer> method_41808() { return fov; }
    public class_7172<Boolean> method_42435() { return entityShadows; }
    public class_7172<Boolean> method_42443() { return showSubtitles; }
    public class_7172<Boolean> method_42450() { return sprintToggled; }
    public class_7172<Double> method_42454() { return fovEffectScale; }
    public class_7172<Double> method_42473() { return gamma; }
    public class_7172<class_4066> method_42475() { return particles; }
    public class_7172<Integer> method_42503() { return viewDistance; }
    public class_7172<Integer> method_42510() { return simulationDistance; }
    public class_7172<Integer> method_42524() { return maxFps; }
    public class_7172<class_4063> method_42528() { return cloudRenderMode; }
    public class_7172<Integer> method_57702() { return menuBackgroundBlurriness; }
}
