// Stand-in for Minecraft 1.8.9's net.minecraft.client.settings.KeyBinding: a named key with its code, held state and counted presses.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyBinding {
    private static final List<KeyBinding> field_74516_a = new ArrayList<>();
    private static final Map<Integer, KeyBinding> field_74514_b = new HashMap<>();

    private final String keyDescription;
    private final int keyCodeDefault;
    private final String keyCategory;
    private int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyDescription = description;
        this.keyCode = keyCode;
        this.keyCodeDefault = keyCode;
        this.keyCategory = category;
        // The category is not gathered into a shared set of categories here, as the game's
        // constructor does.
        field_74516_a.add(this);
        field_74514_b.put(keyCode, this);
    }

    /** A press of the key: counted once. */
    public static void func_74507_a(int keyCode) {
        if (keyCode == 0) return;
        KeyBinding binding = field_74514_b.get(keyCode);
        if (binding != null) binding.pressTime++;
    }

    public static void func_74510_a(int keyCode, boolean pressed) {
        if (keyCode == 0) return;
        KeyBinding binding = field_74514_b.get(keyCode);
        if (binding != null) binding.pressed = pressed;
    }

    /** Losing the game's focus: no key counts as held or pressed. */
    public static void func_74506_a() {
        for (KeyBinding binding : field_74516_a) {
            binding.pressed = false;
            binding.pressTime = 0;
        }
    }

    public static void func_74508_b() {
        field_74514_b.clear();
        for (KeyBinding binding : field_74516_a) field_74514_b.put(binding.keyCode, binding);
    }

    public boolean func_151470_d() { return pressed; }

    /** Consumes one counted press. */
    public boolean func_151468_f() {
        if (pressTime == 0) return false;
        pressTime--;
        return true;
    }

    public String func_151466_e() { return keyCategory; }
    public String func_151464_g() { return keyDescription; }
    public int func_151469_h() { return keyCodeDefault; }
    public int func_151463_i() { return keyCode; }
    public void func_151462_b(int keyCode) { this.keyCode = keyCode; }
}
