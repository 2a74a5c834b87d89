/*
 * Shared helpers that drive the test game and record its output. run feeds console lines to the
 * game. shown temporarily replaces three static printer hooks so chat, drawn text and sent
 * messages land in one list. The other helpers build on run and shown: they set up rounds,
 * sidebars, tab lists, keys and clicks. Some of them wait in real time for work the client does
 * later or in the background.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.Setting;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.main.Main;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Feeds console lines of the start to the test game and returns what it showed: chat lines (formatting kept, resets left out),
 * what the player sent ("[to server] ...") and drawn text. */
final class ConsoleRun {
    private ConsoleRun() {}

    static List<String> run(String... lines) {
        return shown(() -> {
            try (PrintStream quiet = new PrintStream(PrintStream.nullOutputStream())) {
                // Output from the console command itself is discarded; only what the game shows
                // reaches the list built by shown.
                for (String line : lines) Main.line(line, quiet);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** What the game showed while the action ran. */
    static List<String> shown(Runnable action) {
        // Makes sure the game is running before its printer hooks are replaced.
        TestGame.get();
        List<String> shown = new ArrayList<>();
        // The previous hooks are kept so the finally block can restore them. When shown calls are
        // nested, the inner list collects the lines and the outer list gets none of them until the
        // inner call returns.
        Consumer<String> chat = GuiNewChat.printer, font = FontRenderer.printer, sent = EntityPlayerSP.printer;
        // Chat lines drop every reset code; other formatting codes stay in the text.
        GuiNewChat.printer = line -> shown.add(line.replace("§r", ""));
        FontRenderer.printer = shown::add;
        EntityPlayerSP.printer = line -> shown.add("[to server] " + line);
        try {
            action.run();
        } finally {
            GuiNewChat.printer = chat;
            FontRenderer.printer = font;
            EntityPlayerSP.printer = sent;
        }
        return shown;
    }

    /** The names of the sounds that the game plays (none muted) while the action runs. */
    static List<String> sounds(Runnable action) {
        List<String> played = new ArrayList<>();
        Object ear = new Object() {
            // LOWEST priority runs this listener after all the others, so a sound another listener
            // muted already has a null result and is skipped.
            @SubscribeEvent(priority = EventPriority.LOWEST)
            public void heard(PlaySoundEvent e) {
                if (e.result != null) played.add(e.name);
            }
        };
        MinecraftForge.EVENT_BUS.register(ear);
        try {
            action.run();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(ear);
        }
        return played;
    }

    /** A Bed Wars round's sidebar: map Lighthouse, your team Red and team Blue, both with beds. */
    static final String BEDWARS = "§e§lBED WARS|Map: §aLighthouse|§cR §fRed: §a✓ §7YOU|§9B §fBlue: §a✓";

    /** The server shows this sidebar ("" takes it away); the client reads the sidebar anew after 50 ms. */
    static void sidebar(String sidebar) {
        Scoreboard board = TestGame.get().field_71441_e.func_96441_U();
        // An empty string removes the current sidebar objective if there is one; with no sidebar
        // shown, nothing happens.
        if (sidebar.isEmpty() && board.func_96518_b("sidebar") != null) board.func_96519_k(board.func_96518_b("sidebar"));
        if (!sidebar.isEmpty()) run("sidebar " + sidebar);
        try {
            // 60 ms is longer than the client's 50 ms delay before it reads the sidebar again, so
            // the caller sees the new sidebar.
            Thread.sleep(60);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Puts something back as it was. */
    interface Restore extends AutoCloseable {
        /**
         * close declares no exception, so try-with-resources on a Restore needs no catch.
         */
        @Override
        void close();
    }

    /** The training menu's "To the training island": the training world is launched and the player waits there until the temple stands. */
    static void island() {
        // Returns at once if the training world is already running, so calling island again
        // neither reopens it nor waits again.
        if (TrainingWorld.active()) return;
        TrainingWorld.open(null);
        run("tick 60");
    }

    /** The key held down for one tick and released in the next, as the client reads a key with Keyboard.isKeyDown. */
    static void hold(int key) {
        Keyboard.addEvent(key, (char) 0, true);
        run("tick");
        Keyboard.addEvent(key, (char) 0, false);
        run("tick");
    }

    /** Menu and HUD in the game's font, whose text the stand-in shows, until closed. */
    static Restore gameFonts() {
        String menu = ClientModule.FONT_MENU.get(), hud = ClientModule.FONT_HUD.get();
        ClientModule.FONT_MENU.set("Minecraft");
        ClientModule.FONT_HUD.set("Minecraft");
        // The fonts saved above are put back when the returned Restore is closed, typically at the
        // end of a try-with-resources block.
        return () -> {
            ClientModule.FONT_MENU.set(menu);
            ClientModule.FONT_HUD.set(hud);
        };
    }

    /** Presses the module's button in its settings, as a click on it in the menu does; what the game showed then. */
    static List<String> press(String module, String button) {
        for (Setting<?> setting : ModuleManager.byId(module).settings())
            if (setting.id.equals(button)) return shown(((ButtonSetting) setting)::press);
        throw new IllegalArgumentException(module + " has no button " + button);
    }

    /** The server adds the players to the tab list, each with the version 4 UUID an online server gives, fixed by the name. */
    static void tab(String... names) {
        tabList(S38PacketPlayerListItem.Action.ADD_PLAYER, names);
    }

    /** The server takes the players out of the tab list. */
    static void untab(String... names) {
        tabList(S38PacketPlayerListItem.Action.REMOVE_PLAYER, names);
    }

    private static void tabList(S38PacketPlayerListItem.Action action, String... names) {
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        buf.func_150787_b(action.ordinal());
        buf.func_150787_b(names.length);
        for (String name : names) {
            UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            // nameUUIDFromBytes gives a version 3 UUID. Clearing the version nibble with ~0xF000
            // and setting 0x4000 turns it into version 4. The same name always yields the same
            // UUID, so untab removes exactly what tab added.
            buf.func_179252_a(new UUID(id.getMostSignificantBits() & ~0xF000L | 0x4000L, id.getLeastSignificantBits()));
            // REMOVE_PLAYER entries carry only the UUID. ADD_PLAYER entries go on with the name,
            // three numbers and a false flag.
            if (action == S38PacketPlayerListItem.Action.REMOVE_PLAYER) continue;
            buf.func_180714_a(name);
            buf.func_150787_b(0);
            buf.func_150787_b(0);
            buf.func_150787_b(20);
            buf.writeBoolean(false);
        }
        S38PacketPlayerListItem list = new S38PacketPlayerListItem();
        list.func_148837_a(buf);
        // The packet is filled from the buffer and passed straight to the client's handler, as if
        // the server had sent it.
        TestGame.get().func_147114_u().handlePlayerListItem(list);
    }

    /** A new Bed Wars round starts: a fresh world, Alex and Steve in the tab list, the round's sidebar. */
    static void roundStart() {
        // Whatever game ran before is over.
        sidebar("");
        // A fresh join gives a new world, so nothing from the previous round is left when the tab
        // list and sidebar are set up.
        run("tick", "join localhost");
        tab("Alex", "Steve");
        sidebar(BEDWARS);
        run("tick");
    }

    /** The round ends with its results; what the chat showed up to 2 s later. */
    static List<String> roundEnd() {
        // tick 40 stands for the 2 s named above. Only this run's output is returned, so the later
        // sidebar removal adds nothing to it.
        List<String> shown = run("receive 1st Killer - Player - 1", "tick 40");
        sidebar("");
        run("tick");
        return shown;
    }

    /** Clicks the drawn text where the given part of it begins (a link inside a chat line), as a user's click there; what the game showed then. */
    static List<String> clickOn(String part) {
        Minecraft mc = TestGame.get();
        // Drawn entries read "x,y: text".
        for (String entry : run("render")) {
            String text = EnumChatFormatting.func_110646_a(entry.substring(entry.indexOf(": ") + 2));
            int at = text.indexOf(part), comma = entry.indexOf(',');
            // Entries without the part are skipped, and so are entries that have no comma before
            // the first ": ", which therefore carry no position.
            if (at < 0 || comma < 0 || comma > entry.indexOf(": ")) continue;
            ScaledResolution res = new ScaledResolution(mc);
            // The click lands 2 pixels into the part: its x is the entry's x plus the width of the
            // text before the part. The y is 4 pixels below the entry's top.
            int x = Integer.parseInt(entry.substring(0, comma)) + mc.field_71466_p.func_78256_a(text.substring(0, at)) + 2;
            int y = Integer.parseInt(entry.substring(comma + 1, entry.indexOf(": "))) + 4;
            // Scaled coordinates are converted to window coordinates using the ratio of the window
            // size to the ScaledResolution size. The y is counted from the opposite edge, as
            // LWJGL's Mouse counts up from the bottom. For example, at scale 2 with a window 480
            // high, y 100 becomes 480 - 1 - 200 = 279.
            int windowX = x * mc.field_71443_c / res.func_78326_a(), windowY = mc.field_71440_d - 1 - y * mc.field_71440_d / res.func_78328_b();
            Mouse.addEvent(0, true, windowX, windowY, 0);
            // A press followed by a release at the same spot makes one click; the next tick then
            // handles it.
            Mouse.addEvent(0, false, windowX, windowY, 0);
            return run("tick");
        }
        throw new IllegalStateException("\"" + part + "\" is not drawn");
    }

    /** A ten-minute round that the AI coach keeps in the round archive, with these chat lines during it. */
    static void archivedRound(String... chat) {
        int before = RoundArchive.list().size();
        // The coach's previous enabled state is saved so the finally block can restore it even if
        // the wait is interrupted.
        boolean coach = ModuleManager.byId("aicoach").isEnabled();
        ModuleManager.byId("aicoach").setEnabled(true);
        try {
            roundStart();
            for (String line : chat) run("receive " + line);
            // The round began ten minutes ago.
            AiCoach.currentRound().start -= 600_000;
            roundEnd();
            // The coach closes the round 2.5 s after its end and saves it in the background.
            Thread.sleep(2600);
            run("tick");
            // Polls up to 50 times every 100 ms, at most 5 s, until the archive grows; if it never
            // grows, the method simply returns.
            for (int i = 0; i < 50 && RoundArchive.list().size() == before; i++) Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ModuleManager.byId("aicoach").setEnabled(coach);
        }
    }
}
