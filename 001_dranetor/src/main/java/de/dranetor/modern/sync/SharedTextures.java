/*
 * Keeps a static, least-recently-used cache of textures keyed by hash, limited to 96 entries and a
 * 32 MiB byte estimate. install registers an image under an id derived from its hash, first
 * evicting the oldest entries and passing their ids to the manager. texture looks ids up, and
 * clear drops every entry.
 */
package de.dranetor.modern.sync;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class SharedTextures {
	private record Texture(class_2960 id, int bytes) { }

	private static final int MAX_TEXTURES = 96, MAX_BYTES = 32 * 1024 * 1024;
	// Access order, so iteration starts at the least recently used texture.
	private static final LinkedHashMap<String, Texture> TEXTURES = new LinkedHashMap<>(32, 0.75F, true);
	/**
	 * Running total of the byte estimates of all entries in TEXTURES.
	 */
	private static int bytes;

	public static Set<String> loaded() { return Set.copyOf(TEXTURES.keySet()); }
	public static class_2960 texture(String hash) { var texture = TEXTURES.get(hash); return texture == null ? null : texture.id; }

	public static void install(String hash, byte[] png) throws IOException {
		// containsKey does not count as an access, so a repeated install leaves the entry's
		// eviction order unchanged.
		if (TEXTURES.containsKey(hash)) return;
		class_1011 image = class_1011.method_4309(new ByteArrayInputStream(png));
		// Four bytes per pixel: a 64 by 32 image counts 8192 bytes.
		int size = image.method_4307() * image.method_4323() * 4;
		class_1060 manager = class_310.method_1551().method_1531();
		Iterator<Texture> old = TEXTURES.values().iterator();
		// Eviction stops once the map is empty, so a single image larger than the budget is still
		// installed.
		while ((TEXTURES.size() >= MAX_TEXTURES || bytes + size > MAX_BYTES) && old.hasNext()) {
			var texture = old.next();
			manager.method_4615(texture.id);
			bytes -= texture.bytes;
			old.remove();
		}
		var id = class_2960.method_60655("bwclient", "shared/" + hash);
		manager.method_4616(id, new class_1043(() -> "Ascend shared cosmetic", image));
		TEXTURES.put(hash, new Texture(id, size));
		bytes += size;
	}

	public static void clear() {
		class_1060 manager = class_310.method_1551().method_1531();
		TEXTURES.values().forEach(texture -> manager.method_4615(texture.id));
		TEXTURES.clear();
		bytes = 0;
	}

	private SharedTextures() { }
}
