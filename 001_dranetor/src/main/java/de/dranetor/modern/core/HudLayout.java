/*
 * Holds a HUD element's position as a fractional screen anchor plus a pixel offset, and a bitmask
 * of the contexts where it shows. left() and top() turn the anchor into clamped pixel coordinates,
 * and moveTo() does the reverse after a drag. toJson() and fromJson() persist the five values, and
 * reset() restores the constructor defaults.
 */
package de.dranetor.modern.core;

import com.google.gson.JsonObject;

public final class HudLayout {
	public static final int LOBBY = 1, GAME = 2, DEAD = 4, FOCUS = 8;
	private final float defaultX; private final float defaultY;
	private final int defaultOffsetX; private final int defaultOffsetY;
	public float fx; public float fy; public int ox; public int oy;
	public int visibility = LOBBY | GAME | DEAD;

	public HudLayout(float x, float y, int offsetX, int offsetY) {
		defaultX = x; defaultY = y; defaultOffsetX = offsetX; defaultOffsetY = offsetY; reset();
	}
	public void reset() { fx = defaultX; fy = defaultY; ox = defaultOffsetX; oy = defaultOffsetY; }
	/**
	 * The anchor x is the element's horizontal centre: with fx 0.5, ox 0, a screen of 800 and a
	 * width of 100, the left edge is 400+0-50 = 350, clamped so the box stays on screen.
	 */
	public float left(int screenWidth, float width) {
		return clamp(fx * screenWidth + ox - width / 2f, 0, Math.max(0, screenWidth - width));
	}
	public float top(int screenHeight, float height) {
		return clamp(fy * screenHeight + oy, 0, Math.max(0, screenHeight - height));
	}
	/**
	 * Stores the dragged box's centre and top edge as fractions and zeroes the offsets, so the
	 * position scales with later screen sizes; a zero screen size or a non-finite coordinate
	 * leaves the layout unchanged.
	 */
	public void moveTo(int screenWidth, int screenHeight, float left, float top, float width, float height) {
		if(screenWidth <= 0 || screenHeight <= 0 || !Float.isFinite(left) || !Float.isFinite(top)) return;
		float x = clamp(left, 0, Math.max(0, screenWidth - width)), y = clamp(top, 0, Math.max(0, screenHeight - height));
		fx = clamp((x + width / 2f) / screenWidth, 0f, 1f);
		fy = clamp(y / screenHeight, 0f, 1f);
		ox = 0; oy = 0;
	}
	/**
	 * With focus set, only the FOCUS bit is tested; otherwise the given context bits are tested.
	 */
	public boolean visible(int context, boolean focus) { return (visibility & (focus ? FOCUS : context)) != 0; }

	public JsonObject toJson() {
		JsonObject result = new JsonObject();
		result.addProperty("fx", fx); result.addProperty("fy", fy);
		result.addProperty("ox", ox); result.addProperty("oy", oy);
		result.addProperty("visibility", visibility);
		return result;
	}

	/**
	 * Missing keys keep the current values, offsets are held to ±2000 and unknown mask bits are
	 * dropped; any read failure or non-finite anchor resets to the defaults with the three
	 * non-focus flags.
	 */
	public void fromJson(JsonObject value) {
		try {
			float x = value.has("fx") ? value.get("fx").getAsFloat() : fx;
			float y = value.has("fy") ? value.get("fy").getAsFloat() : fy;
			if(!Float.isFinite(x) || !Float.isFinite(y)) throw new IllegalArgumentException("Non-finite HUD anchor");
			int offsetX = value.has("ox") ? value.get("ox").getAsInt() : ox;
			int offsetY = value.has("oy") ? value.get("oy").getAsInt() : oy;
			int mask = value.has("visibility") ? value.get("visibility").getAsInt() : visibility;
			fx = clamp(x, 0f, 1f); fy = clamp(y, 0f, 1f);
			ox = Math.max(-2000, Math.min(2000, offsetX)); oy = Math.max(-2000, Math.min(2000, offsetY));
			visibility = mask & (LOBBY | GAME | DEAD | FOCUS);
		}
		catch(RuntimeException error) { reset(); visibility = LOBBY | GAME | DEAD; }
	}

	private static float clamp(float value, float low, float high) { return Math.max(low, Math.min(high, value)); }
}
