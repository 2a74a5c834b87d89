/*
 * Resolves each cosmetic setting through a fixed precedence: suppression, then wardrobe preview,
 * then a thread-bound SharedLook, then the local value. bindAll fills two maps that translate
 * between setting objects and their string keys, and a look's values are looked up by those keys.
 * Callers bracket shared rendering with enter and leave so the look applies only on the current
 * thread and nested looks restore correctly. Accent and custom colour lookups follow the same
 * rule: the shared look, if present, overrides the local theme.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Global view of cosmetic settings. While a {@link SharedLook} is entered on
 * the current thread, lookups see the values of that look instead of the
 * local settings.
 *
 * Keys have the form {@code module.option} and are bound in {@link #bindAll()}.
 */
public final class CosmeticView {
    /**
     * Insertion-ordered, so iteration follows the bind order in bindAll.
     */
    final static Map<String, Setting<?>> SETTINGS = new LinkedHashMap<>();
    /**
     * Identity-keyed: only the exact setting instance passed to bind finds its key, even if
     * another setting compares equal.
     */
    private final static Map<Setting<?>, String> KEYS = new IdentityHashMap<>();
    private final static ThreadLocal<SharedLook> CURRENT = new ThreadLocal<>();
    private static boolean bound;

    private CosmeticView() {
    }

    /**
     * Synchronized together with the bound flag so that concurrent first calls bind each key once;
     * later calls return at once.
     */
    static synchronized void bindAll() {
        if (bound)
            return;
        bound = true;
        bind("capes.enabledState", Capes.ON);
        bind("capes.design", Capes.DESIGN);
        bind("hats.enabledState", Hats.ON);
        bind("hats.hat", Hats.HAT);
        bind("wings.enabledState", Wings.ON);
        bind("wings.style", Wings.STYLE);
        bind("wings.size", Wings.SIZE);
        bind("halo.enabledState", Halo.ON);
        bind("halo.color", Halo.COLOR);
        bind("backitem.enabledState", BackItem.ON);
        bind("backitem.style", BackItem.STYLE);
        bind("swords.enabledState", SwordCosmetics.ON);
        bind("swords.style", SwordCosmetics.STYLE);
        bind("tail.enabledState", Tail.ON);
        bind("tail.style", Tail.STYLE);
        bind("orbit.enabledState", Orbit.ON);
        bind("orbit.style", Orbit.STYLE);
        bind("orbit.count", Orbit.COUNT);
        bind("aura.enabledState", Aura.ON);
        bind("aura.style", Aura.STYLE);
        bind("aura.color", Aura.COLOR);
        bind("pets.enabledState", Pets.ON);
        bind("pets.pet", Pets.PET);
        bind("trail.enabledState", Trail.ON);
        bind("trail.type", Trail.TYPE);
        bind("trail.amount", Trail.AMOUNT);
        bind("footprints.enabledState", Footprints.ON);
        bind("footprints.style", Footprints.STYLE);
        bind("customcosmetics.enabledState", CustomCosmetics.ON);
    }

    private static void bind(String key, Setting<?> s) {
        SETTINGS.put(key, s);
        KEYS.put(s, key);
    }

    static String key(Setting<?> s) {
        return KEYS.get(s);
    }

    static SharedLook current() {
        return CURRENT.get();
    }

    /**
     * Returns the previous look so callers can write old = enter(look) and then leave(old) in a
     * finally block; a null look clears the slot instead of storing null.
     */
    static SharedLook enter(SharedLook look) {
        SharedLook old = CURRENT.get();
        if (look == null)
            CURRENT.remove();
        else
            CURRENT.set(look);
        return old;
    }

    static void leave(SharedLook old) {
        if (old == null)
            CURRENT.remove();
        else
            CURRENT.set(old);
    }

    /**
     * Drops the current thread's look whatever enter and leave have stacked.
     */
    static void clear() {
        CURRENT.remove();
    }

    /**
     * Clean-visuals capture and shop suppression force false even over a preview. Without a shared
     * look the local flag must also pass the purchase check; with one, a missing or non-Boolean
     * value counts as false.
     */
    public static boolean flag(final BoolSetting s, final boolean local) {
        SharedLook l = current();
        if (PovCapture.cleanVisuals() || ShopCosmetics.suppresses(s))
            return false;
        // a wardrobe preview value takes precedence over local and shared values
        Object preview = WardrobePreview.value(s);
        if (preview instanceof Boolean)
            return (Boolean) preview;
        if (l == null)
            return local && CosmeticPurchases.allowedFlag(s);
        Object v = l.settings.get(KEYS.get(s));
        return v instanceof Boolean && (Boolean) v;
    }

    /**
     * Unlike flag, no suppression check applies. A shared look with a missing or non-String value
     * yields the first option.
     */
    public static String text(final ModeSetting s, final String local) {
        Object preview = WardrobePreview.value(s);
        if (preview instanceof String)
            return (String) preview;
        SharedLook l = current();
        if (l == null)
            return local;
        Object v = l.settings.get(KEYS.get(s));
        return v instanceof String ? (String) v : s.options[0];
    }

    /**
     * Any value not among the options maps to 0: with options {"a","b"} and a shared value "c",
     * text returns "c" and the loop finds no match.
     */
    public static int index(final ModeSetting s) {
        String value = text(s, s.get());
        for (int i = 0; i < s.options.length; i++)
            if (s.options[i].equals(value))
                return i;
        return 0;
    }

    /**
     * Thumbnails always use the default, ignoring both local and shared values; a shared Integer 3
     * becomes 3.0, a non-Number becomes the default.
     */
    public static double number(final SliderSetting s, final double local) {
        if (WardrobePreview.thumbnail())
            return s.getDefault().doubleValue();
        SharedLook l = current();
        if (l == null)
            return local;
        Object v = l.settings.get(KEYS.get(s));
        return v instanceof Number ? ((Number) v).doubleValue() : s.getDefault().doubleValue();
    }

    public static int accent() {
        SharedLook l = current();
        // The OR forces full alpha: a shared accent 0x336699 becomes 0xff336699.
        return l == null ? Theme.accent() : 0xff000000 | l.accent;
    }

    public static int accent2() {
        SharedLook l = current();
        return l == null ? Theme.accent2() : 0xff000000 | l.accent2;
    }

    /**
     * -1 means no look or no entry for the id, so a stored value of -1 looks the same as none.
     */
    public static int customColor(final String id) {
        SharedLook l = current();
        if (l == null)
            return -1;
        Integer v = l.colors.get(id);
        return v == null ? -1 : v;
    }

    /**
     * Custom pack models to render: the wardrobe preview list, else the shared
     * look's list, else the local active models without retired ascy items
     * and models that are not allowed.
     */
    static List<String> models() {
        List<String> preview = WardrobePreview.models();
        if (preview != null)
            return preview;
        SharedLook l = current();
        // The shared look's list is handed out as is, not copied.
        if (l != null)
            return l.models;
        List<String> out = new ArrayList<>();
        for (String n : CustomCosmetics.activeNames()) {
            ShopItems item = ShopItems.get(CosmeticPurchases.model(n));
            if (item != null && item.retiredAscy())
                continue;
            if (!CosmeticPurchases.allowed(CosmeticPurchases.model(n)))
                continue;
            out.add(n);
        }
        return out;
    }
}
