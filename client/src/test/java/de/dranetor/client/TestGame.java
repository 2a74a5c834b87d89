/*
 * Starts the shared in-process game and joins a server on the first call to get, then hands out
 * the same Minecraft instance to every later call.
 */
package de.dranetor.client;

import java.io.PrintStream;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Starts the 1.8.9 part once per test run in this JVM through the start (the game, the mod's construction, pre-init and init,
 * the title screen), on the stand-ins, in a temporary game folder, and joins a server, so there are a world and a player.
 * The coremod's transformers are not applied in-process.
 */
public final class TestGame {
    private static Minecraft game;

    private TestGame() {}

    /**
     * synchronized so that concurrent first calls start the game only once; a failed start is
     * wrapped, and because game stays null the next call tries again.
     */
    public static synchronized Minecraft get() {
        if (game == null) try {
            PrintStream quiet = new PrintStream(PrintStream.nullOutputStream());
            Main.start(Files.createTempDirectory("bwclient-test").toFile(), quiet);
            Main.line("join localhost", quiet);
            // The current season's announcement counts as seen, so the title screen shows what the tests look for.
            de.dranetor.client.module.general.SeasonTheme.markAnnounced();
            // The instance is stored only once start and join have both succeeded.
            game = Minecraft.func_71410_x();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return game;
    }
}
