/*
 * Fixed table of cosmetic roles, each with German and English names, a symbol and a colour. The
 * lookups by id return null, an empty string or white for unknown ids.
 */
package de.dranetor.modern.social;

import java.awt.Color;
import java.util.List;

public final class Roles {
    public record Role(String id, String de, String en, String symbol, int rgb) {}

    public static final List<Role> ALL = List.of(
            new Role("ascend", "Gründer", "Founder", "✦", 0x22D3EE),
            new Role("admin", "Admin", "Admin", "⚑", 0xEF4444),
            new Role("mod", "Moderator", "Moderator", "⛨", 0xF59E0B),
            new Role("creator", "Creator", "Creator", "▶", 0xA855F7),
            new Role("tester", "Tester", "Tester", "⚙", 0x22C55E),
            new Role("vip", "VIP", "VIP", "★", 0xFACC15),
            new Role("supporter", "Unterstützer", "Supporter", "♥", 0xF472B6)
    );

    private Roles() {}

    public static Role get(String id) {
        return ALL.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
    }

    public static String known(String id) {
        return get(id) == null ? "" : id;
    }

    public static String label(String id, boolean english) {
        Role r = get(id);
        return r == null ? "" : r.symbol() + " " + (english ? r.en() : r.de());
    }

    public static int color(String id, long now, boolean reducedMotion) {
        Role r = get(id);
        if (r == null) return 0xFFFFFF;
        if (!r.id().equals("ascend") || reducedMotion) return r.rgb();
        // Only "ascend" is animated, and reduced motion falls back to its fixed rgb. The hue goes
        // once around the wheel every 4,000 ms, so now = 1,000 gives hue 0.25. The alpha byte from
        // HSBtoRGB is masked off.
        return Color.HSBtoRGB(Math.floorMod(now, 4_000L) / 4_000f, 0.55f, 1f) & 0xFFFFFF;
    }

    public static int ratingFloor() {
        return 0;
    }
}
