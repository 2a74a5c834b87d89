/*
 * Runs a scripted capture tour one step per call. The caller passes a step counter g and waits the
 * returned number of ticks before the next call. Steps 0–19 handle the five maps in groups of
 * four: start a match, set a low view, set a high view, then stop. Steps 20–25 start, frame and
 * stop the void fight and bed bridge modes. Each framing step leaves the capture name in shot for
 * the caller.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldSettings;

/**
 * Weltbauer-Schnelltest: spielt die 5 Inseln sowie Voidfight und Bedbridge
 * durch und legt dabei Namen für Aufnahmen fest.
 */
public final class IslandTest {

    public static String shot;          // Name für die nächste Aufnahme
    private static final String[] MAPS = {"Kompakt", "Archipel", "Festung", "Gigant", "Ring"};

    private IslandTest() { }

    /** Ein Schritt je Aufruf; gibt die Wartezeit in Ticks zurück, -1 wenn fertig. */
    public static int step(Minecraft mc, int g) {
        // Without a client player or integrated server nothing is done, and 20 ticks are returned
        // as the wait.
        if (mc.field_71439_g == null || mc.func_71401_C() == null) return 20;
        // For example, g = 9 gives map 2 ("Festung") and sub 1, the low view.
        int map = g / 4, sub = g % 4;
        if (map < MAPS.length) {
            String name = MAPS[map];
            switch (sub) {
                case 0:
                    // The render-distance option is raised to 16 so the whole map is drawn.
                    mc.field_71474_y.field_151451_c = 16;
                    // Only map index 2 uses 8 teams; the others use 4.
                    BedwarsSim.debugMode(map == 2 ? "8 Teams" : "4 Teams", "Solo", "Klassisch");
                    BedwarsSim.debugMap(name, 0);
                    BedwarsSim.start();
                    return 240;
                case 1:
                    BedwarsSim.debugView(-14.0, -95.0, -8.0F);
                    shot = "insel_" + name.toLowerCase() + "_unten";
                    return 80;
                case 2:
                    BedwarsSim.debugView(45.0, -80.0, 35.0F);
                    shot = "insel_" + name.toLowerCase() + "_oben";
                    return 80;
                default:
                    BedwarsSim.stop();
                    return 90;
            }
        }
        // For example, g = 22 gives sub 2, which stops the void fight.
        sub = g - MAPS.length * 4;
        switch (sub) {
            case 0:
                TrainingPartner.debugSetup("Anfänger");
                FightModes.begin(FightModes.Mode.VOID);
                return 60;
            case 1:
                look(mc, -8.0, -16.0, -6.0F);
                shot = "insel_voidfight";
                return 10;
            case 2:
                FightModes.stop();
                return 40;
            case 3:
                ObjectiveFights.begin(ObjectiveFights.Mode.BEDBRIDGE);
                return 60;
            case 4:
                look(mc, -6.0, -26.0, -4.0F);
                shot = "insel_bedbridge";
                return 10;
            case 5:
                ObjectiveFights.stop();
                return 40;
            default:
                return -1; // fertig
        }
    }

    /** Versetzt den Server-Spieler als Zuschauer an eine Kameraposition relativ zu ihm. */
    private static void look(Minecraft mc, double dy, double dz, float pitch) {
        // Finds the server-side player whose UUID matches the client player.
        EntityPlayerMP sp =
                mc.func_71401_C().func_71203_ab().func_177451_a(mc.field_71439_g.func_110124_au());
        if (sp == null) return;
        // The position is captured now, before the queued task runs.
        double x = sp.field_70165_t, y = sp.field_70163_u, z = sp.field_70161_v;
        // The game-mode change and teleport are queued onto the server thread. The camera lands 4
        // blocks along +x, offset by dy and dz, with yaw 0.
        mc.func_71401_C().func_152344_a(() -> {
            sp.func_71033_a(WorldSettings.GameType.SPECTATOR);
            sp.field_71135_a.func_147364_a(x + 4.0, y + dy, z + dz, 0.0F, pitch);
        });
    }
}
