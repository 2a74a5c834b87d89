/*
 * Shows the local player's latency as a single HUD line. lines() looks up the player's own
 * tab-list entry, hands its latency to PingMeter.get, which prefers its own recent samples, and
 * formats the result through text(). preview() formats a fixed 42 ms, and the two settings control
 * the colour and the unit suffix.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;

/** Ping-Anzeige. */
public final class Ping extends SimpleHudModule {
    private final BoolSetting quality = new BoolSetting("quality", "Farbe nach Qualität", false);
    private final BoolSetting unit = new BoolSetting("unit", "Einheit ms anzeigen", true);

    public Ping() {
        super("ping", "Ping-Anzeige", "Deine Verbindung zum Server in ms", true, 0.03F, 0.10F);
    }

    @Override
    protected void extraSettings() {
        add(quality.desc("Grün bis 80 ms, Gelb bis 150 ms, darüber Rot; ersetzt die Wertfarbe"));
        add(unit.desc("Aus: nur die Zahl, ohne Beschriftung und ms"));
    }

    private String text(int ms) {
        // Both bounds are inclusive: 80 gives "§a", 81 to 150 give "§e", and anything above gives
        // "§c". With quality off, no code is added, so the normal value colour stays.
        String c = !quality.on() ? "" : ms <= 80 ? "§a" : ms <= 150 ? "§e" : "§c";
        // With the unit off, "§r" resets formatting in place of the label. For example, 42 ms with
        // the unit on and quality off renders as label("Ping") + "42 ms".
        return (unit.on() ? label("Ping") : "§r") + c + ms + (unit.on() ? " ms" : "");
    }

    @Override
    protected List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        // In singleplayer, or with no connection or player, the empty list means nothing is drawn.
        if (mc.func_147114_u() == null || mc.field_71439_g == null || mc.func_71356_B()) return Collections.emptyList();
        NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        // A missing entry passes 0, so PingMeter returns -1 unless it has fresh samples of its
        // own.
        int ms = PingMeter.get(info == null ? 0 : info.func_178853_c());
        // A negative value means no measurement yet, so a grey ellipsis stands in for the number.
        return Collections.singletonList(ms < 0
                ? (unit.on() ? label("Ping") : "§r") + "§7…" : text(ms));
    }

    @Override
    protected List<String> preview() {
        return Collections.singletonList(text(42));
    }
}
