/*
 * Turns observations into coaching text without side effects. live maps one Context snapshot to at
 * most three tips ordered by priority, and review turns a finished RoundData into the report lines
 * that StrategyModule stores. The thresholds are fixed constants, and the fallback tip is added
 * only when no other rule fires.
 */
package de.dranetor.modern.strategy;

import de.dranetor.modern.game.RoundData;
import de.dranetor.modern.training.TrainingRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class StrategyRules {
	public record Context(boolean participating, boolean partial, boolean bedLost, double health, int blocks,
			int iron, int gold, int diamonds, int emeralds, int armor, double enemyDistance, long elapsed,
			int deaths, int beds) {
		/**
		 * Rejects NaN or infinite health or distance and negative counts or time; enemyDistance
		 * may be negative, meaning no enemy was measured, and deaths and beds are not checked.
		 */
		public Context {
			if (!(Double.isFinite(health) && Double.isFinite(enemyDistance) && health >= 0 && blocks >= 0
					&& iron >= 0 && gold >= 0 && diamonds >= 0 && emeralds >= 0 && armor >= 0 && elapsed >= 0))
				throw new IllegalArgumentException("Taktik-Beobachtung");
		}
	}
	/**
	 * A higher priority sorts earlier, and practice links the tip to a training drill.
	 */
	public record Tip(String key, String title, String evidence, String action, int priority, TrainingRules.Drill practice) {}
	/**
	 * Each rule adds its tip independently. For example, bedLost with health 6 and 3 blocks yields
	 * priorities 95, 90 and 80, which fill all three slots, so a diamond tip at 65 would be cut.
	 */
	public static List<Tip> live(Context c) {
		if (!c.participating) return List.of();
		List<Tip> tips = new ArrayList<>();
		if (c.bedLost) tips.add(new Tip("lastlife","Ohne eigenes Bett","Die Rundenerkennung hat den Verlust deines Bettes bestätigt.","Vermeide einen unnötigen Tausch. Sichere deinen Rückweg und nutze mitgeführte Rohstoffe.",95,TrainingRules.Drill.SPARRING));
		// The threshold of 8 is measured against the 20-point scale named in the text.
		if (c.health <= 8) tips.add(new Tip("health","Wenig Leben",String.format(Locale.ROOT,"Aktuell %.1f von 20 Lebenspunkten; zusätzliche Herzen sind nicht eingerechnet.",c.health),"Suche Deckung und prüfe Heilung. Ein neuer Kampf ist mit wenig Leben riskanter.",90,TrainingRules.Drill.SPARRING));
		// The first condition excludes the -1 value meaning that no enemy was measured.
		if (c.enemyDistance >= 0 && c.enemyDistance < 6) tips.add(new Tip("near","Gegner in Sichtweite",String.format(Locale.ROOT,"Nächster sichtbarer Spieler eines bestätigten anderen Teams: %.1f Blöcke.",c.enemyDistance),"Prüfe Ausrüstung, Leben und Fluchtweg. Die Messung sagt nichts über die Absicht des Gegners.",85,TrainingRules.Drill.DUO));
		if (c.blocks < 8) tips.add(new Tip("blocks","Wenig Baublöcke",c.blocks+" Wollblöcke im Inventar.","Fülle Baublöcke auf, bevor du einen längeren Weg über die Leere gehst.",80,TrainingRules.Drill.REPAIR));
		if (c.diamonds >= 4) tips.add(new Tip("diamonds","Diamanten sichern",c.diamonds+" Diamanten im Inventar.","Prüfe die Team-Upgrades oder lagere sie sicher. Preise und vorhandene Upgrades hängen vom Server ab.",65,TrainingRules.Drill.STRAIGHT));
		if (c.emeralds >= 2) tips.add(new Tip("emeralds","Smaragde nutzen",c.emeralds+" Smaragde im Inventar.","Plane eine passende Anschaffung und den sicheren Rückweg. Der Coach kennt den tatsächlichen Shoppreis nicht.",64,TrainingRules.Drill.PEARL));
		if (c.gold >= 12 && c.armor < 12) tips.add(new Tip("gear","Ausrüstung prüfen",c.gold+" Gold und Rüstungswert "+c.armor+" beobachtet.","Prüfe im Shop, ob ein Rüstungs-Upgrade sinnvoll und bezahlbar ist.",55,TrainingRules.Drill.SPARRING));
		if (c.deaths >= 3) tips.add(new Tip("route","Wegwahl überprüfen",c.deaths+" beobachtete Tode in dieser Runde.","Vergleiche die letzten Situationen: War ein anderer Weg, ein Teamangriff oder ein gesicherter Rückweg möglich?",50,TrainingRules.Drill.PARKOUR));
		// 180000 ms is the three minutes named in the evidence text.
		if (c.elapsed > 180_000 && c.beds == 0) tips.add(new Tip("pressure","Rundenziel prüfen","Mehr als drei Minuten beobachtet; kein eigener Bettabbau bestätigt.","Überlege mit deinem Team, ob Verteidigung, Ressourcen oder Druck auf ein Bett gerade mehr helfen. Fehlender Bettabbau allein ist kein Fehler.",25,TrainingRules.Drill.BEDBREAK));
		// Priority 1 keeps the fallback last, and it is only added when the list is empty.
		if (tips.isEmpty()) tips.add(new Tip("plan","Nächsten Schritt bewusst wählen",c.partial ? "Diese Runde wurde nur teilweise beobachtet." : "Aktuell kein dringender Hinweis aus den beobachteten Daten.","Prüfe Bett, Team, Ressourcen und Rückweg. Nicht sichtbare Kartenbereiche und Gegnerabsichten bleiben unbekannt.",1,TrainingRules.Drill.SPARRING));
		tips.sort(Comparator.comparingInt(Tip::priority).reversed());
		// The subList bound copes with fewer than three tips, and List.copyOf returns an
		// unmodifiable list.
		return List.copyOf(tips.subList(0, Math.min(3, tips.size())));
	}
	/**
	 * Always writes two header lines and a closing disclaimer with up to six conditional lines
	 * between them, so at most 9 lines, well within the 64 that validate allows; a blank map name
	 * is shown as "Karte unbekannt".
	 */
	public static List<String> review(RoundData r) {
		List<String> out = new ArrayList<>();
		out.add((r.map.isBlank()?"Karte unbekannt":r.map)+" · "+r.mode+" · "+r.outcome+" · "+r.seconds()+" s");
		out.add(r.kills+" Kills · "+r.finals+" Finals · "+r.beds+" Betten · "+r.deaths+" Tode");
		if (r.partial) out.add("Nur teilweise beobachtet: keine vollständige Rundenbewertung.");
		if (r.ownBedLost) out.add("Eigenes Bett verloren: Vergleiche sichere Rückwege und risikoreiche Kämpfe nach diesem Zeitpunkt.");
		if (r.deaths>0) out.add("Nächste Übung: sichere Wege und kontrollierte Kämpfe. Todesursachen einzeln im Rundenprotokoll prüfen.");
		if (r.beds>0) out.add("Bestätigter Beitrag: "+r.beds+" Bettzerstörungen.");
		if (r.finals>0) out.add("Bestätigter Beitrag: "+r.finals+" finale Kills.");
		if (r.hitsTaken>r.hitsGiven && r.hitsTaken>0) out.add("Beobachtete Trefferbilanz negativ. Der Kampf-Coach erklärt die einzelnen Kontakte; fehlende Spielerquellen können die Bilanz verzerren.");
		out.add("Keine Aussage über unbemerkte Gegner, Teamabsprachen, Rückstoßursachen oder tatsächliche Shopkäufe.");
		return List.copyOf(out);
	}
	private StrategyRules() {}
}
