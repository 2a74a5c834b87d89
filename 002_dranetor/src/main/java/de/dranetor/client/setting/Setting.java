package de.dranetor.client.setting;

import com.google.gson.JsonElement;

import de.dranetor.client.core.HudCacheClock;
import de.dranetor.client.core.SettingsHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** A configurable option. The value is either backed directly by a field ({@link #Setting(String,String,Object)})
    or delegated via getter/setter ({@link #Setting(String, String, Supplier, Consumer)}) to an existing field.
    Settings serialize themselves; {@link #persist} excludes session-only settings and action buttons. */
public abstract class Setting<T> {

    public final String id;
    /** Settings-page tab this setting belongs to, or null for the module's primary page. */
    private String tab;
    public final String name;
    private String[] description = new String[0];

    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private T value;
    private final T defaultValue;
    private boolean persist = true;
    /** Hidden from the settings UI. */
    private boolean hidden = false;
    /** Indented as a child of the control above it. */
    private boolean sub = false;
    private BooleanSupplier visible = () -> true;
    private final List<Runnable> listeners = new ArrayList<>();

    // ---- Explain metadata ----
    // Detail tiers.
    public static final String BASIC = "basic";
    public static final String BEHAVIOR = "beh";
    public static final String ADVANCED = "adv";

    // Topic groups: KAMPF (Fight), OPTIK (Look), KOMFORT (Comfort), LEISTUNG (Performance).
    public static final String FIGHT = "KAMPF";
    public static final String LOOK = "OPTIK";
    public static final String COMFORT = "KOMFORT";
    public static final String PERF = "LEISTUNG";

    private String group;
    private String explain;
    private String how;
    private String tip;
    private String[] impact = new String[0];
    private Setting<Boolean> requires;
    private BooleanSupplier lock;
    private String lockHint;

    protected Setting(String id, String name, T defaultValue) {
        this.id = id;
        this.name = name;
        this.getter = null;
        this.setter = null;
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    protected Setting(String id, String name, Supplier<T> getter, Consumer<T> setter) {
        this.id = id;
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        // A delegated setting's default is whatever the getter returns once, here at construction;
        // the value field stays null and is never read.
        this.defaultValue = getter == null ? null : getter.get();
    }

    public T get() {
        return getter != null ? getter.get() : value;
    }

    public void set(T v) {
        // null is ignored, so set can never clear a value.
        if (v == null) return;
        // Read before the write so history records the old and new value.
        T before = get();
        // Only a real change may drop downstream caches.
        if (!Objects.equals(get(), v)) HudCacheClock.invalidate();
        if (setter != null) setter.accept(v);
        else value = v;
        // History records the value as read back after setting.
        SettingsHistory.changed(this, before, get());
        // Listeners run after history, in registration order, on every non-null set, even when the
        // value is unchanged.
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (RuntimeException ex) {
                // A failing change-hook must never break settings application (e.g. imports).
            }
        }
    }

    /** The value a fresh config has — captured at construction, so later state moves don't drift it. */
    public T getDefault() {
        return defaultValue;
    }

    public <S extends Setting<T>> S desc(String... lines) {
        this.description = lines;
        // Unchecked cast: the type the caller assigns to must match the runtime class, or a
        // ClassCastException follows at the call site.
        return (S) this;
    }

    public <S extends Setting<T>> S noSave() {
        this.persist = false;
        return (S) this;
    }

    /** Hide this setting from the settings UI. */
    public <S extends Setting<T>> S hidden() {
        this.hidden = true;
        return (S) this;
    }

    /** Show this row only while the condition holds (indented child rows, weapon-only settings, …). */
    public <S extends Setting<T>> S visibleIf(BooleanSupplier cond) {
        this.visible = cond;
        return (S) this;
    }

    /** Mark this row as a child of the control above it (listed indented). */
    public <S extends Setting<T>> S sub() {
        this.sub = true;
        return (S) this;
    }

    public boolean isSub() {
        return sub;
    }

    /** Run a callback whenever this value is set (e.g. apply to a module field). */
    public <S extends Setting<T>> S onChange(Runnable r) {
        // Listeners are only added, never removed.
        listeners.add(r);
        return (S) this;
    }

    /** Place this setting on a tab of the module GUI. */
    public <S extends Setting<T>> S tab(String tab) {
        this.tab = tab;
        return (S) this;
    }

    public String tab() {
        return tab;
    }

    // ---- Explain metadata. All optional. ----

    /** Attach explanation metadata: {@code group} the tier or topic group; {@code desc} the short role
        line; {@code how} the full mechanism; {@code tip} a usage hint; {@code impact} what a change here
        can affect. */
    public <S extends Setting<T>> S explain(String group, String desc, String how, String tip,
            String... impact) {
        this.group = group;
        this.explain = desc;
        this.how = how;
        this.tip = tip;
        this.impact = impact;
        return (S) this;
    }

    /** This setting is only effective while {@code other} is on. */
    public <S extends Setting<T>> S requires(Setting<Boolean> other) {
        this.requires = other;
        return (S) this;
    }

    public String group() {
        return group;
    }

    public String explainText() {
        return explain;
    }

    public String how() {
        return how;
    }

    public String tip() {
        return tip;
    }

    public String[] impact() {
        return impact;
    }

    public Setting<Boolean> requirement() {
        return requires;
    }

    /** While {@code cond} holds, this setting counts as locked; {@code hint} explains why. */
    public <S extends Setting<T>> S lockedIf(BooleanSupplier cond, String hint) {
        this.lock = cond;
        this.lockHint = hint;
        return (S) this;
    }

    public boolean locked() {
        return lock != null && lock.getAsBoolean();
    }

    public String lockHint() {
        return lockHint;
    }

    /** True when the {@link #requires} condition holds and the setting is not {@link #locked}. */
    public boolean requirementMet() {
        // The required setting must read exactly TRUE; a null value counts as unmet.
        return (requires == null || Boolean.TRUE.equals(requires.get())) && !locked();
    }

    /** True when the live value differs from the value a fresh config has (numeric-tolerant). */
    public boolean changed() {
        T v = get(), d = getDefault();
        // A null value or default never counts as changed.
        if (v == null || d == null) return false;
        if (v instanceof Number && d instanceof Number)
            return Math.abs(((Number) v).doubleValue() - ((Number) d).doubleValue()) > 1e-6;
        return !v.equals(d);
    }

    public void reset() {
        T d = getDefault();
        // With a null default, reset does nothing.
        if (d != null) set(d);
    }

    /** Display text for a value (used by the settings UI). */
    public String display(T v) {
        // Booleans display as "an" or "aus".
        if (v instanceof Boolean) return (Boolean) v ? "an" : "aus";
        return String.valueOf(v);
    }

    public String[] description() {
        return description;
    }

    /** Whether this setting belongs in a preset / in saved config. */
    public boolean persists() {
        return persist;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** True if this setting should be listed right now (honors its visibility condition; false = hidden). */
    public boolean isVisible() {
        try {
            return !hidden && visible.getAsBoolean();
        } catch (RuntimeException e) {
            // A throwing visibility condition shows the row rather than hiding it.
            return true;
        }
    }

    /** Whether this setting matches a (already lowered) search query — by name or description. */
    public boolean matches(String query) {
        // The query must already be lowercased with Locale.ROOT, since only name and description
        // are lowered here; an empty query matches everything.
        if (query.isEmpty()) return true;
        if (name.toLowerCase(Locale.ROOT).contains(query)) return true;
        for (String d : description) if (d.toLowerCase(Locale.ROOT).contains(query)) return true;
        return false;
    }

    public abstract JsonElement toJson();

    public abstract void fromJson(JsonElement e);
}
