package de.dranetor.modern.utility;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Setzt einen temporären Optionswert und merkt sich dessen Vorzustand. Manuelle Änderungen
 * desselben Werts werden beim Freigeben nicht durch das Backup überschrieben.
 */
public final class OptionLease<T> {
	private final Supplier<T> get;
	private final Consumer<T> set;
	private T base, last;
	private boolean active;

	public OptionLease(Supplier<T> get, Consumer<T> set) { this.get = get; this.set = set; }

	public void apply(T wanted) {
		// A null value ends the lease.
		if (wanted == null) { release(); return; }
		T current = get.get();
		if (!active) { base = current; active = true; }
		else if (!Objects.equals(current, last)) base = current; // Von außen geänderter Wert wird zur neuen Basis.
		if (!Objects.equals(current, wanted)) set.accept(wanted);
		// Reads the value back, so later comparisons use what is actually in effect.
		last = get.get();
	}

	public void release() {
		if (!active) return;
		// Restores only if nothing changed the value since the lease set it.
		if (Objects.equals(get.get(), last) && !Objects.equals(get.get(), base)) set.accept(base);
		active = false;
	}

	public boolean active() { return active; }
}
