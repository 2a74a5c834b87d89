/*
 * Adds the local check's rows through the given consumer: a section heading marked noSave, a boxed
 * info row that takes its lines from statusLines, and a button that calls scanNow. Both are bound
 * to the shared instance from get(), so the rows show and start the same scans as the tick timer.
 */
package de.dranetor.client.localguard;

import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;

import java.util.function.Consumer;

/** Einstellungszeilen des lokalen Injektor-Checks: Stand und eine sofortige Prüfung. */
public final class LocalGuardSettings {
    private LocalGuardSettings() {
    }

    public static void addTo(Consumer<Setting<?>> add) {
        LocalInjectorGuard guard = LocalInjectorGuard.get();
        add.accept(new SectionSetting("localGuardSection", "Lokaler Vape-Check").noSave());
        add.accept(new InfoSetting("localGuardStatus", "Dieser PC", guard::statusLines).boxed()
                .desc("Vergleicht laufende Programme mit bekannten Injektoren.", "Prüft nur deinen eigenen PC."));
        add.accept(new ButtonSetting("localGuardScan", "Jetzt prüfen", guard::scanNow));
    }
}
