/*
 * Checks the texture-pack rotator. The test writes two pack files, one inside a subfolder,
 * activates one pack and presses the switch-now button. It then feeds round logs to the rotator to
 * see when it switches again. The helper reads the names of the active packs from the game's
 * repository. Everything the test creates or activates is undone in the finally block, including
 * the copy of the subfolder pack that the rotator installed.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.TexturePacks;
import de.dranetor.client.setting.ButtonSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackRepository;
import org.junit.jupiter.api.Test;

class TexturePackRotatorTest {
    private static final byte[] ZIP = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns the active pack names in the repository's order, so two snapshots can be compared
     * with equals.
     */
    private static List<String> active() {
        return TestGame.get().func_110438_M().func_110613_c().stream().map(ResourcePackRepository.Entry::func_110515_d).toList();
    }

    @Test
    void switchesToAnotherPackAfterTheSetRoundsIncludingPacksInSubfolders() throws Exception {
        Minecraft mc = TestGame.get();
        File dir = mc.func_110438_M().func_110612_e();
        File sub = new File(dir, "Faithful");
        sub.mkdirs();
        Files.write(new File(sub, "32x.zip").toPath(), ZIP);
        Files.write(new File(dir, "Other.zip").toPath(), ZIP);
        List<String> before = active();
        Module m = Console.module("texturepackrotator");
        m.setEnabled(true);
        // Two rounds per switch, so the next rotation is expected on the second counted round.
        TexturePackRotator.ROUNDS.set(2.0);
        try {
            TexturePacks.setActive("Other.zip", true);
            ((ButtonSetting) (Object) Console.setting(m, "switchNow")).press();
            // another pack, alone; the pack in the subfolder now stands in the pack folder too
            List<String> now = active();
            assertTrue(now.size() == 1 && !now.contains("Other.zip"), now.toString());
            // The subfolder pack is copied into the pack folder under a name that joins folder and
            // file with an underscore.
            assertTrue(TexturePacks.installed().contains("Faithful_32x.zip"));
            AiCoach.RoundLog sim = new AiCoach.RoundLog();
            sim.sim = true;
            // A simulated round is not counted: the packs change only after the two real rounds
            // that follow.
            TexturePackRotator.afterRound(sim);
            TexturePackRotator.afterRound(new AiCoach.RoundLog());
            // After one counted round of two, the active packs are unchanged.
            assertEquals(now, active());
            TexturePackRotator.afterRound(new AiCoach.RoundLog());
            assertTrue(active().size() == 1 && !active().equals(now), active().toString());
            // The round counter is back at zero after the switch, which starts the next cycle.
            assertEquals(0.0, TexturePackRotator.SOFAR.value());
        } finally {
            TexturePackRotator.ROUNDS.reset();
            m.setEnabled(false);
            for (String pack : active()) TexturePacks.setActive(pack, false);
            // Deletes the installed copy as well as the written file, since the rotator put the
            // copy there under its own name.
            for (String pack : List.of("Other.zip", "Faithful_32x.zip")) TexturePacks.delete(pack);
            for (String pack : before) TexturePacks.setActive(pack, true);
            new File(sub, "32x.zip").delete();
            sub.delete();
        }
    }
}
