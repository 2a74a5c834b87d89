/*
 * Seeds the records file with chain armour at 600 s and 14 kills, then starts a bed wars round.
 * The livebests HUD lines are checked first against those records, then after chain armour is put
 * on and a kill is reported. Beating the armour record must play the level-up sound, star the line
 * and write the new time to the file. The test reads that time back and compares it with the HUD.
 * The armour slot and sidebar are cleared and the module disabled in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

class LiveBestsTest {
    @Test
    void roundValuesAgainstRecordsAndANewRecordIsKept() throws Exception {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        LiveBests module = (LiveBests) ModuleManager.byId("livebests");
        TextHud hud = (TextHud) module.hudElements().get(0);
        // Records so far: chain armour after 10 minutes, 14 kills.
        Files.writeString(ClientConfig.dataFile("bestwerte.json").toPath(), "{\"armor\":600,\"kills\":14}");
        module.setEnabled(true);
        try {
            ConsoleRun.run("join localhost");
            ConsoleRun.tab("Alex");
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            ConsoleRun.run("tick 10");
            // With no armour yet the value is a dash, followed by the record in brackets.
            assertEquals("§7Kettenrüstung §f– §8(Rekord 10:00)", hud.lines(false).get(0));
            // Chain armour right at the start and a kill.
            mc.field_71439_g.field_71071_by.field_70460_b[1] = new ItemStack(Items.field_151022_W);
            // ConsoleRun.sounds collects the sounds played while the commands run; the new armour
            // record must give exactly one level-up sound, and no other sound.
            List<String> played = ConsoleRun.sounds(() -> ConsoleRun.run("receive Alex was killed by Player.", "tick 10"));
            assertEquals(List.of("random.levelup"), played);
            List<String> lines = hud.lines(false);
            // The round time is wall-clock time: a few seconds at most under load.
            assertTrue(lines.get(0).matches("§7Kettenrüstung §g0:0\\d §e★"), lines.get(0));
            assertEquals("§7Kills §f1 §8(Rekord 14)", lines.get(3));
            // The new record is kept: the round time the HUD shows, not the old 10:00.
            double armor = JsonParser.parseString(Files.readString(ClientConfig.dataFile("bestwerte.json").toPath()))
                    .getAsJsonObject().get("armor").getAsDouble();
            // The stored armour value is in seconds; rounding and zero padding turn, say, 3.4 into
            // "0:03", so the file and the HUD must agree.
            assertEquals(String.format("§7Kettenrüstung §g0:%02d §e★", Math.round(armor)), lines.get(0));
        } finally {
            mc.field_71439_g.field_71071_by.field_70460_b[1] = null;
            ConsoleRun.sidebar("");
            module.setEnabled(false);
            Lang.force(null);
        }
    }
}
