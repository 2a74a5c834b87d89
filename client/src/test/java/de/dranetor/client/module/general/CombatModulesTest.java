/*
 * Runs combat-watching modules against one prepared Bed Wars round and checks the text they show.
 * Before each test, round() joins with Steve, shows a sidebar, puts the local player in team red
 * and Steve in team blue, and spawns Steve. Each test enables one module through on(), which
 * remembers it so off() can disable it afterwards. Results are read back through Console's hud,
 * chat, drawn and setting helpers.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.InfoSetting;

import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Modules that watch the other players of a Bed Wars round: Steve of team Blue stands ten blocks away. */
class CombatModulesTest {
    private final Minecraft mc = TestGame.get();
    private EntityOtherPlayerMP steve;
    private Module module;

    @BeforeEach
    void round() throws InterruptedException {
        // The expected texts below are the German ones, so every test runs with Lang.force(false),
        // and off() clears that again with null.
        Lang.force(false);
        Console.run("join localhost Steve", "sidebar BED WARS|Red: \u2713 YOU|Blue: \u2713");
        Scoreboard board = mc.field_71441_e.func_96441_U();
        // The local player joins red, the team the sidebar marks with YOU, and Steve joins blue,
        // so the modules count Steve as an enemy.
        team(board, "red", "\u00a7cR ", mc.field_71439_g.func_70005_c_());
        team(board, "blue", "\u00a79B ", "Steve");
        steve = new EntityOtherPlayerMP(mc.field_71441_e, mc.func_147114_u().func_175104_a("Steve").func_178845_a());
        // Steve stands at the player's position with the first coordinate raised by 10, which is
        // the distance the threat warning later shows as (10).
        steve.func_70080_a(mc.field_71439_g.field_70165_t + 10, mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, 0, 0);
        mc.field_71441_e.func_73027_a(100, steve);
        // Waits 60 ms because the client reads the sidebar anew only after 50 ms (see
        // ConsoleRun.sidebar).
        Thread.sleep(60);
    }

    private static void team(Scoreboard board, String name, String prefix, String player) {
        ScorePlayerTeam team = board.func_96527_f(name);
        team.func_96666_b(prefix);
        board.func_151392_a(player, name);
    }

    @AfterEach
    void off() {
        // Only the module a test switched on through on() is switched off here, so modules enabled
        // elsewhere keep their state.
        if (module != null) module.setEnabled(false);
        Lang.force(null);
    }

    @AfterAll
    static void alone() {
        // After the last test, joins again without Steve so later test classes do not meet him.
        Console.run("join localhost");
    }

    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    @Test
    void threatWarningNamesEnemyWeapons() {
        Module m = on("threatwarn");
        steve.func_70062_b(0, new ItemStack(Items.field_151059_bz));
        Console.run("tick 4");
        // The HUD line holds the enemy's name, the German item name and the distance of ten blocks
        // set up in round().
        assertEquals(List.of("\u2739 Steve Feuerball (10)"), Console.hud(m));
    }

    @Test
    void invisNoticeReportsAnEnemyTurningInvisible() {
        Module m = on("invisnotice");
        // This first tick lets the module see Steve while he is still visible, so the next tick
        // has a change to report.
        Console.run("tick");
        steve.func_82142_c(true);
        List<String> chat = Console.chat("tick");
        assertEquals(List.of("\u00bb \u26a0 Steve ist unsichtbar geworden"), chat);
        // The HUD holds the same notice as the chat line without its first two characters, the
        // chat marker and its space.
        assertEquals(chat.get(0).substring(2), Console.hud(m).get(0));
    }

    @Test
    void combatTimingRatesHits() {
        Module m = on("combattiming");
        ((de.dranetor.client.setting.ButtonSetting) (Object) Console.setting(m, "reset")).press();
        mc.field_71442_b.func_78764_a(mc.field_71439_g, steve);
        steve.field_70737_aN = 9;
        // The second hit lands while Steve's field_70737_aN is 9, and the last HUD line rates it
        // as too early; with two hits rated, the first line shows 50%.
        mc.field_71442_b.func_78764_a(mc.field_71439_g, steve);
        steve.field_70737_aN = 0;
        List<String> hud = Console.hud(m);
        assertTrue(hud.get(0).startsWith("Timing 50%"), hud.toString());
        assertEquals("\u2718 zu fr\u00fch", hud.get(1));
    }

    @Test
    void bedTagsShowTheBedOverEnemies() {
        on("bedtags");
        String font = ClientModule.FONT_HUD.get();
        // The HUD font is set to Minecraft so the tag's text is captured by Console.drawn; the old
        // font is put back before asserting.
        ClientModule.FONT_HUD.set("Minecraft");
        List<String> drawn = Console.drawn(() -> MinecraftForge.EVENT_BUS.post(
                new RenderPlayerEvent.Post(steve, (RenderPlayer) mc.func_175598_ae().func_78713_a(steve), 1F, 10, 0, 0)));
        ClientModule.FONT_HUD.set(font);
        // The tag ends with the bed mark because Blue still has its bed in the sidebar from
        // round().
        assertTrue(drawn.stream().anyMatch(t -> t.endsWith("\u2714 Bett")), drawn.toString());
    }

    @Test
    void comboHolderAnalysesTheBrokenCombo() {
        Module m = on("comboholder");
        for (int hit = 0; hit < 3; hit++) {
            // Resetting field_70737_aN to 0 before each hit lets every one of the three hits
            // count, so the combo reaches 3.
            steve.field_70737_aN = 0;
            mc.field_71442_b.func_78764_a(mc.field_71439_g, steve);
            steve.func_70057_ab();
            Console.run("tick");
        }
        // The same call on the local player ends Steve's combo after three hits, which the stats
        // and the combo HUD then report.
        mc.field_71439_g.func_70057_ab();
        Console.run("tick");
        mc.field_71439_g.field_70737_aN = 0;
        List<String> stats = ((InfoSetting) (Object) Console.setting(m, "stats")).lines();
        // The number of combos may differ from run to run, so only the longest combo, 3, is
        // matched exactly.
        assertTrue(stats.get(0).matches("\u00a77Combos \\(3\\+\\): \u00a7f\\d+   \u00a77L\u00e4ngste: \u00a7f3"), stats.get(0));
        List<String> drawn = Console.drawnHud(m.hudElements().get(1));
        assertTrue(drawn.stream().anyMatch(t -> t.contains("Combo 3 vorbei")), drawn.toString());
    }
}
