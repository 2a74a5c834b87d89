package de.dranetor.client.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Lang;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** A keybind. LWJGL code: keyboard {@code 1..0xFF}, mouse stored as {@code button - 100}
    (so mouse 0 ⇒ -100, mouse 31 ⇒ -69). {@code 0} ⇒ unbound. Only settings that enable
    {@link #mouse()} accept negative codes; loading one on a setting that does not keeps the
    current key instead of replacing it. */
public class KeySetting extends Setting<Integer> {

    private boolean mouseAllowed;
    private boolean nativeBinding;
    private KeyBinding nativeKey;

    /** The live Minecraft {@link KeyBinding} behind a {@link #binding} setting, or null for plain
        module keybinds. */
    public KeyBinding nativeKey() {
        return nativeKey;
    }

    /** The setting accepts mouse binds. */
    public KeySetting mouse() {
        this.mouseAllowed = true;
        return this;
    }

    public boolean supportsMouse() {
        return mouseAllowed;
    }

    /** True for a setting backed by a live vanilla {@link KeyBinding} (see {@link #binding}). */
    public boolean isNativeBinding() {
        return nativeBinding;
    }

    public KeySetting(String id, String name, int def) {
        super(id, name, def);
    }

    private KeySetting(String id, String name, Supplier<Integer> getter, Consumer<Integer> setter) {
        super(id, name, getter, setter);
    }

    /** A keybind editor bound directly to a live vanilla {@link KeyBinding}, not to a module field.
        {@link #get}/{@link #set} go straight through the binding and Minecraft's own key options, so
        the binding is the single source of truth and this setting is not saved separately. Mouse binds
        are allowed. */
    public static KeySetting binding(String id, String name, KeyBinding binding) {
        // Each set writes straight into the binding and the game options, which is why the setting
        // is marked noSave below.
        KeySetting s = new KeySetting(id, name, binding::func_151463_i, key -> {
            binding.func_151462_b(key);
            KeyBinding.func_74508_b();
            Minecraft.func_71410_x().field_71474_y.func_74303_b();
        }) {
            @Override
            public Integer getDefault() {
                return binding.func_151469_h();
            }
        };
        s.nativeBinding = true;
        s.nativeKey = binding;
        return (KeySetting) s.mouse().noSave();
    }

    public int key() {
        Integer k = get();
        // A null value counts as 0, i.e. unbound.
        return k == null ? 0 : k;
    }

    public String keyName() {
        return name(key());
    }

    /** Human name of any stored LWJGL code. */
    public static String name(int k) {
        // Mouse buttons are shown 1-based: -100 becomes "Maus 1" (or "Mouse 1").
        if (k < 0 && valid(k)) return Lang.tr("Maus ", "Mouse ") + (k + 101);
        // Both 0 and out-of-range codes display as unbound.
        if (k == 0 || !valid(k)) return "Keine";
        String n = Keyboard.getKeyName(k);
        // A key without an LWJGL name shows as "#" plus its code.
        return n == null ? "#" + k : n;
    }

    public static boolean valid(int key) {
        // Accepts -100..255, which admits mouse codes for buttons 0..99.
        return key >= -100 && key < 256;
    }

    /** Stored code for a mouse button (0 ⇒ -100, 31 ⇒ -69). */
    public static int mouseCode(int button) {
        return button - 100;
    }

    /** Live press query for a stored code. */
    public static boolean down(int key) {
        // Button index key + 100 must also be below the mouse's reported button count.
        if (key < 0) return valid(key) && Mouse.isCreated() && key + 100 < Mouse.getButtonCount()
                && Mouse.isButtonDown(key + 100);
        // Keyboard codes are 1..255; 0 (unbound) is never down.
        return key > 0 && key < 256 && Keyboard.isCreated() && Keyboard.isKeyDown(key);
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(key());
    }

    @Override
    public void fromJson(JsonElement e) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            int k = e.getAsInt();
            // Out-of-range numbers are ignored as well, keeping the current key.
            if (valid(k) && (k >= 0 || mouseAllowed)) set(k);
        }
    }
}
