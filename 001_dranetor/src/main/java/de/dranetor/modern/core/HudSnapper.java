/*
 * Snaps a dragged HUD box to the nearest edge or centre line of the screen or of other boxes.
 * snap() compares the box's left, middle and right, and its top, middle and bottom, with the same
 * three lines of each target. Per axis it keeps the closest match within the threshold and returns
 * the snapped position plus the matched guide line, or NaN when there is none.
 */
package de.dranetor.modern.core;

import java.util.ArrayList;
import java.util.List;

public final class HudSnapper {
	public record Bounds(float x, float y, float width, float height) {
		public boolean contains(double px, double py) { return px>=x&&px<=x+width&&py>=y&&py<=y+height; }
		public boolean overlaps(Bounds other) { return x<other.x+other.width&&x+width>other.x&&y<other.y+other.height&&y+height>other.y; }
	}
	public record Result(float x, float y, float guideX, float guideY) {}

	private HudSnapper(){}
	public static Result snap(Bounds moving, float screenWidth, float screenHeight, List<Bounds> others, float threshold) {
		// Starting the best distance at threshold+1 lets only distances up to the threshold win;
		// the screen is tried first, and a later match must be strictly closer, so the screen wins
		// ties.
		float x=moving.x, y=moving.y, guideX=Float.NaN, guideY=Float.NaN, bestX=threshold+1, bestY=threshold+1;
		float[] mine={0,moving.width/2f,moving.width}, mineY={0,moving.height/2f,moving.height};
		var targets=new ArrayList<Bounds>(); targets.add(new Bounds(0,0,screenWidth,screenHeight)); targets.addAll(others);
		for(Bounds target:targets) {
			float[] anchorsX={target.x,target.x+target.width/2f,target.x+target.width}, anchorsY={target.y,target.y+target.height/2f,target.y+target.height};
			// For example, with a box at x 95, width 40 and threshold 6, its right edge 135 is 5
			// from a target's left edge 140, so x becomes 100 and guideX 140.
			for(float to:anchorsX) for(float from:mine) { float distance=Math.abs(to-(moving.x+from)); if(distance<=threshold&&distance<bestX) { bestX=distance; x=to-from; guideX=to; } }
			for(float to:anchorsY) for(float from:mineY) { float distance=Math.abs(to-(moving.y+from)); if(distance<=threshold&&distance<bestY) { bestY=distance; y=to-from; guideY=to; } }
		}
		// The position is clamped onto the screen, and the guides keep the matched line even when
		// clamping moves the box off it.
		return new Result(Math.max(0,Math.min(Math.max(0,screenWidth-moving.width),x)),Math.max(0,Math.min(Math.max(0,screenHeight-moving.height),y)),guideX,guideY);
	}
}
