/*
 * Formats HUD text. coordinates() and clock() build lines of the form label, double space, value,
 * joined by newlines. lines() splits such text and, when labels are off, keeps only the part after
 * each line's first double space.
 */
package de.dranetor.modern.core;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class HudTextValues {
	private static final String[] DIRECTIONS = {"Süd (+Z)","West (-X)","Nord (-Z)","Ost (+X)"};
	private static final DateTimeFormatter[] TIME = {DateTimeFormatter.ofPattern("HH:mm"),DateTimeFormatter.ofPattern("HH:mm:ss"),DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)};
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EE, dd.MM.", Locale.GERMANY);
	private HudTextValues() {}

	public static List<String> lines(String value, boolean labels) {
		if(value.isEmpty()) return List.of();
		// With labels off, "X  12" becomes "12"; a line with no double space is kept whole.
		return Arrays.stream(value.split("\n")).map(line -> { int split=line.indexOf("  "); return labels||split<0?line:line.substring(split+2); }).toList();
	}
	public static String coordinates(double x, double y, double z, float yaw, boolean oneLine, boolean direction) {
		int ix=(int) Math.floor(x), iy=(int) Math.floor(y), iz=(int) Math.floor(z); String result=oneLine?"XYZ  "+ix+" "+iy+" "+iz:"X  "+ix+"\nY  "+iy+"\nZ  "+iz;
		// Rounds the yaw to quarter turns: 90 gives 1+0.5, floor 1, West; the &3 wraps negatives,
		// so -90 gives -0.5, floor -1, and -1&3 = 3, Ost.
		return direction?result+"\nRichtung  "+DIRECTIONS[(int) Math.floor(yaw*4f/360f+.5)&3]:result;
	}
	/**
	 * Shifts the yaw by 180 and wraps it into 0..360: -190 gives -10, % 360 stays -10, +360 gives
	 * 350.
	 */
	public static float heading(float yaw) { return ((yaw+180f)%360f+360f)%360f; }
	/**
	 * A format index out of range is clamped to the first or last pattern.
	 */
	public static String clock(ZonedDateTime now, int format, boolean date) { String result="Uhr  "+TIME[Math.max(0,Math.min(TIME.length-1,format))].format(now); return date?result+"\nDatum  "+DATE.format(now):result; }
}
