/*
 * Defines the fight-coach module as a menu over the static fields of ModConfig. Every setting here
 * reads and writes a ModConfig field through a getter/setter pair, including the enabled state.
 * The statistics panel is rebuilt from CoachStats when shown. The buttons open the coach window,
 * repeat FightTracker's last report in chat, or clear the statistics. init also adds both HUD
 * elements and registers CoachHistory and FightTracker for events. On disable, the shared
 * FightTracker is reset.
 */
package de.dranetor.client.module;

import de.dranetor.client.coach.config.ModConfig;
import de.dranetor.client.coach.fight.CoachHistory;
import de.dranetor.client.coach.fight.FightTracker;
import de.dranetor.client.coach.hud.CoachCard;
import de.dranetor.client.coach.hud.CoachHud;
import de.dranetor.client.coach.stats.CoachStats;
import de.dranetor.client.coach.util.Chat;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CoachScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

public final class CoachModule extends Module {

    /** Taste zum Öffnen des Coach-Fensters. */
    public static final KeyBinding OPEN_KEY = new KeyBinding("Coach-Fenster öffnen", 37, "Ascend");
    /**
     * The position of each label is the number stored in ModConfig.reportMode, so reordering this
     * array changes what saved values mean.
     */
    private static final String[] REPORT_MODES = {"Karte + 1 Zeile", "Ausführlich im Chat", "Nur Karte"};

    public CoachModule() {
        super("coach", "Kampf-Coach", "Wertet deine Kämpfe aus und gibt Tipps", Category.TRAINING);
    }

    @Override
    public void init() {
        bindEnabled(() -> ModConfig.enabled, v -> ModConfig.enabled = v);
        add(new BoolSetting("onlyInBedwars", "Nur in Bedwars", () -> ModConfig.onlyInBedwars,
                v -> ModConfig.onlyInBedwars = v).desc("Nur aktiv, wenn die Sidebar 'BED WARS' zeigt"));
        add(SliderSetting.ofInt("minHitsForReport", "Min. Treffer für Auswertung", 1, 20, 1,
                () -> ModConfig.minHitsForReport, v -> ModConfig.minHitsForReport = v)
                .desc("Kämpfe mit weniger Treffern werden ignoriert"));
        add(SliderSetting.ofInt("fightTimeoutSec", "Kampfende nach", 1, 30, 1, () -> ModConfig.fightTimeoutSec,
                v -> ModConfig.fightTimeoutSec = v).suffix(" s").desc("Sekunden ohne Treffer, bis ein Kampf als beendet gilt"));
        // The getter clamps reportMode into 0..2, so an out-of-range saved value still maps to a
        // label: 5 shows "Nur Karte" and -1 shows the first entry. The setter stores the label's
        // array position via indexOf.
        add(new ModeSetting("reportMode", "Auswertung zeigen", REPORT_MODES,
                () -> REPORT_MODES[Math.max(0, Math.min(2, ModConfig.reportMode))],
                v -> ModConfig.reportMode = Arrays.asList(REPORT_MODES).indexOf(v))
                .desc("Meldung nach dem Kampf:", "Karte + 1 Zeile: Note und Top-Tipp",
                        "Ausführlich: alle Tipps im Chat", "Nur Karte: kein Chat (Coach-Fenster: K)"));
        // Bound to ModConfig.chatTidy like the others, but flagged with hidden().
        add(new BoolSetting("chatTidy", "Chat aufgeräumt", () -> ModConfig.chatTidy,
                v -> ModConfig.chatTidy = v).hidden());
        add(new BoolSetting("showCard", "Auswertungs-Karte", () -> ModConfig.showCard, v -> ModConfig.showCard = v)
                .desc("Kurze Karte mit Note und Tipp nach jedem Kampf"));
        // The card duration is shown only while showCard is true, as a sub-entry beneath it.
        add(SliderSetting.ofInt("cardSeconds", "Karte anzeigen für", 2, 15, 1, () -> ModConfig.cardSeconds,
                v -> ModConfig.cardSeconds = v).suffix(" s").visibleIf(() -> ModConfig.showCard).sub());
        add(SliderSetting.ofInt("tipsPerFight", "Tipps pro Kampf", 1, 3, 1, () -> ModConfig.tipsPerFight,
                v -> ModConfig.tipsPerFight = v).desc("Tipps pro Kampf (wichtigste zuerst)"));
        add(new BoolSetting("roundSummary", "Rundenzusammenfassung", () -> ModConfig.roundSummary,
                v -> ModConfig.roundSummary = v).desc("Rundenende: Kämpfe, Ø Note und woran du arbeiten kannst"));
        add(new BoolSetting("showHud", "Combo-Anzeige", () -> ModConfig.showHud, v -> ModConfig.showHud = v)
                .desc("Combo und Treffer während eines Kampfes"));

        add(new InfoSetting("summary", "Statistik", () -> {
            CoachStats.Data d = CoachStats.get();
            if (d.fights == 0) return Collections.singletonList("§7Noch keine ausgewerteten Kämpfe.");
            // Win rate counts only fights with a result, so fights that are neither win nor loss
            // do not lower it; 6 wins and 2 losses gives 75%.
            int decided = d.wins + d.losses;
            String quote = decided == 0 ? "–" : Math.round(d.wins * 100.0 / decided) + "%";
            // Accuracy is non-missed clicks over all clicks, so 50 clicks with 10 misses gives
            // 80%. With zero clicks it shows –.
            String acc = d.clicks == 0 ? "–" : Math.round((d.clicks - d.missClicks) * 100.0 / d.clicks) + "%";
            // The combo average divides bestComboSum by fights, which was checked non-zero above.
            // The German locale prints 2.5 as 2,5.
            return Arrays.asList(
                    "§7Kämpfe §f" + d.fights + " §8| §7Siege §a" + d.wins + " §8| §7Niederlagen §c" + d.losses,
                    "§7Siegquote §f" + quote + " §8| §7Trefferquote §f" + acc + " §8| §7Ø Combo §f"
                            + String.format(Locale.GERMANY, "%.1f", (double) d.bestComboSum / d.fights));
        }));
        add(new ButtonSetting("openWindow", "Coach-Fenster öffnen (Taste K)",
                () -> Minecraft.func_71410_x().func_147108_a(new CoachScreen())));
        add(new ButtonSetting("lastReport", "Letzte Auswertung im Chat", () -> {
            // Shows a fallback line when FightTracker holds no finished report, and otherwise
            // sends every stored line.
            List<String> last = FightTracker.get().lastReport();
            if (last.isEmpty()) Chat.send("§6[Coach] §r§7Noch kein Kampf ausgewertet.");
            else Chat.sendAll(last);
        }));
        add(new ButtonSetting("resetStats", "Statistik löschen", () -> {
            CoachStats.reset();
            Chat.send("§6[Coach] §r§aStatistik gelöscht.");
        }).confirm());

        // Both HUDs and both listeners are attached once in init. FightTracker.get() here is the
        // same instance that the lastReport button and onDisable use.
        addHud(new CoachHud());
        addHud(new CoachCard());
        SafeEvents.register(CoachHistory.get());
        SafeEvents.register(FightTracker.get());
    }

    @Override
    protected void onDisable() {
        // Turning the module off resets the shared tracker through the same singleton used
        // elsewhere in this class.
        FightTracker.get().reset();
    }

}
