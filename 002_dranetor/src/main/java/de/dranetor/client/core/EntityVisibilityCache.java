/*
 * Caches per-entity frustum results, so that a visible entity whose position, bounds, tick, angles
 * and render manager are unchanged skips the manager's test. beginFrame() runs on the single LIVE
 * instance. It clears the cache when the world, the func_175606_aa() view or the enabled state
 * changes, and marks it active only if the previous frame began less than MAX_AGE ago.
 * shouldRender() then sends each entity through test() or straight to the manager, and combines
 * the result with SceneOcclusion.visible. checks and reuses count fresh tests and cache hits.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;
import de.dranetor.client.module.general.StudioScenePlayer;
import de.dranetor.client.module.general.VideoRender;

import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;

public final class EntityVisibilityCache {

	/**
	 * MAX_AGE is five milliseconds in System.nanoTime units, and it bounds both the gap between
	 * frames and the age of an entry.
	 */
	static final long MAX_AGE = 5_000_000L;
	private static final EntityVisibilityCache LIVE = new EntityVisibilityCache();

	private final IdentityHashMap<Entity, Entry> entries = new IdentityHashMap<>(256);
	private Object world, view;
	private boolean active;
	private long previousFrame;
	public static long checks, reuses;

	static void beginFrame() {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null) {
			LIVE.entries.clear();
			LIVE.active = false;
			LIVE.previousFrame = 0L;
			return;
		}
		long now = System.nanoTime();
		long gap = now - LIVE.previousFrame;
		boolean enabled = PerformanceModules.visibilityCache() && mc.field_71441_e != null
				&& mc.field_71462_r == null && !VideoRender.filmExportActive()
				&& !StudioScenePlayer.exporting();
		if (LIVE.world != mc.field_71441_e || LIVE.view != mc.func_175606_aa() || !enabled) {
			LIVE.entries.clear();
		}
		LIVE.world = mc.field_71441_e;
		LIVE.view = mc.func_175606_aa();
		// The very first frame (previousFrame 0) is active. A gap of 5 ms or more, such as a 16 ms
		// frame, leaves the cache inactive for that frame, and a negative gap does the same.
		LIVE.active = enabled && (LIVE.previousFrame == 0L || (gap >= 0L && gap < MAX_AGE));
		LIVE.previousFrame = now;
	}

	public static boolean shouldRender(RenderManager manager, Entity entity, ICamera camera, double x,
			double y, double z) {
		if (!LIVE.active || entity instanceof EntityPlayer) {
			return manager.func_178635_a(entity, camera, x, y, z) && SceneOcclusion.visible(entity);
		}
		// The start time of the frame is passed as now, so every entity tested in one frame gets
		// the same stamp.
		return LIVE.test(manager, entity, camera, x, y, z, LIVE.previousFrame) && SceneOcclusion.visible(entity);
	}

	boolean test(RenderManager manager, Entity entity, ICamera camera, double x, double y, double z,
			long now) {
		// Players, armor stands with func_145818_k_() true, entities with field_70128_L set, a
		// null camera, and any camera whose class is not exactly Frustum all take the uncached
		// test.
		if (entity instanceof EntityPlayer || entity instanceof EntityArmorStand && entity.func_145818_k_()
				|| entity.field_70128_L || camera == null || camera.getClass() != Frustum.class) {
			return manager.func_178635_a(entity, camera, x, y, z);
		}

		AxisAlignedBB bounds = entity.func_174813_aQ();
		Entry entry = entries.get(entity);
		// Only a cached true is reused, and a cached false is always tested again. Bounds is
		// compared by reference, so a new box object forces a retest even when its coordinates are
		// equal.
		if (entry != null && entry.visible && now >= entry.at && now - entry.at < MAX_AGE
				&& entry.manager == manager && entry.world == entity.field_70170_p
				&& entry.tick == entity.field_70173_aa && entry.bounds == bounds && entry.x == x
				&& entry.y == y && entry.z == z && entry.yaw == manager.field_78735_i
				&& entry.pitch == manager.field_78732_j
				&& entry.ignoreFrustum == entity.field_70158_ak) {
			reuses++;
			return true;
		}

		checks++;
		boolean visible = manager.func_178635_a(entity, camera, x, y, z);
		if (entry == null) {
			// Invisible entities without an entry get none. Once the map holds 4096 entries it is
			// emptied all at once rather than evicting single ones.
			if (!visible) return false;
			if (entries.size() >= 4096) entries.clear();
			entry = new Entry();
			entries.put(entity, entry);
		}
		entry.visible = visible;
		entry.at = now;
		entry.manager = manager;
		entry.world = entity.field_70170_p;
		entry.tick = entity.field_70173_aa;
		entry.bounds = bounds;
		entry.x = x;
		entry.y = y;
		entry.z = z;
		entry.yaw = manager.field_78735_i;
		entry.pitch = manager.field_78732_j;
		entry.ignoreFrustum = entity.field_70158_ak;
		return visible;
	}

	private static final class Entry {
		long at;
		int tick;
		Object world;
		RenderManager manager;
		AxisAlignedBB bounds;
		double x, y, z;
		float yaw, pitch;
		boolean visible;
		boolean ignoreFrustum;
	}
}
