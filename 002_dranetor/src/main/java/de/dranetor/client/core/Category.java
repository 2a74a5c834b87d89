/*
 * Fixed set of menu categories, each with a display title, an icon key and a packed colour. Every
 * colour constant has 0xFF as its top byte, the rest giving red, green and blue, e.g. 0xFF3B82F6
 * for STATS.
 */
package de.dranetor.client.core;

public enum Category
{
	STATS("Stats", "stats", 0xFF3B82F6),
	KAMPF("Kampf", "sword", 0xFFEF4444),
	TRAINING("Training", "target", 0xFFF97316),
	ANTICHEAT("Anticheat", "shield", 0xFF14B8A6),
	WELT("Welt", "world", 0xFF22C55E),
	HUD("HUD", "hud", 0xFF8B5CF6),
	OPTIK("Visuals", "eye", 0xFFEC4899),
	KOSMETIK("Kosmetik", "palette", 0xFFF472B6),
	ALLGEMEIN("Allgemein", "bolt", 0xFFEAB308),
	CHAT("Chat", "chat", 0xFF38BDF8),
	SOZIAL("Sozial", "apps", 0xFFFB923C),
	LEISTUNG("Leistung", "gauge", 0xFF84CC16),
	KI("KI", "robot", 0xFF22D3EE),
	FORTSCHRITT("Fortschritt", "trophy", 0xFFF59E0B),
	GESUNDHEIT("Gesundheit", "heart", 0xFFF43F5E),
	STREAMER("Streamer", "camera", 0xFFA855F7),
	CLIENT("Client", "gear", 0xFF64748B);

	public final String title;
	public final String icon;
	public final int color;

	Category(final String title, final String icon, final int color)
	{
		this.title = title;
		this.icon = icon;
		this.color = color;
	}
}
