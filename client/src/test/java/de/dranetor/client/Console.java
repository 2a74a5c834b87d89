/*
 * Test helper that feeds console lines to the in-process game through Main.line and captures what
 * it shows by swapping the static printer hook of GuiNewChat or FontRenderer for the length of an
 * action. Every entry point calls TestGame.get first, so the game is started and joined before
 * anything runs. packet, receive, tab and team imitate server data on the joined connection and
 * the world's scoreboard. The font helpers switch ClientModule's font settings to the game's font
 * and always restore the earlier values in finally, so one test's choice never leaks into the
 * next.
 */
package de.dranetor.client;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.Render;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.Setting;

import io.netty.buffer.Unpooled;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.main.Main;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderGroup;
import net.minecraft.client.shader.ShaderUniform;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Drives the started test game ({@link TestGame}) through the start's console lines and collects what the user sees: the chat
 * lines the client adds and the texts it draws.
 */
public final class Console {
    private Console() {}

    /** Runs the console lines (see the start's usage); after a sidebar line it waits until the client reads the sidebar anew. */
    public static void run(String... lines) {
        TestGame.get();
        // Main.line's console echo goes nowhere; results are read through the printer hooks
        // instead.
        PrintStream quiet = new PrintStream(PrintStream.nullOutputStream());
        try {
            for (String line : lines) {
                Main.line(line, quiet);
                // The client reads the sidebar again 50 ms after it last read it.
                if (line.startsWith("sidebar ")) Thread.sleep(60);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it; the remaining lines
            // are skipped.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the lines and returns the chat lines added meanwhile, without formatting codes. */
    public static List<String> chat(String... lines) {
        return collect(true, () -> run(lines));
    }

    /** Runs the action and returns the chat lines added meanwhile, without formatting codes. */
    public static List<String> chat(Runnable action) {
        return collect(true, action);
    }

    /** Runs the lines and returns the texts drawn meanwhile by the game's font renderer ("x,y: text"). */
    public static List<String> drawn(String... lines) {
        return collect(false, () -> run(lines));
    }

    /** Runs the action and returns the texts drawn meanwhile by the game's font renderer ("x,y: text"). */
    public static List<String> drawn(Runnable action) {
        return collect(false, action);
    }

    private static List<String> collect(boolean chat, Runnable action) {
        TestGame.get();
        List<String> out = new ArrayList<>();
        // The current hook is kept so that it is put back after the action, even when the action
        // throws.
        Consumer<String> old = chat ? GuiNewChat.printer : FontRenderer.printer;
        // A formatting code is the section sign plus one character, so "§cRed §rtext" is stored as
        // "Red text".
        Consumer<String> into = text -> out.add(text.replaceAll("\u00a7.", ""));
        if (chat) GuiNewChat.printer = into;
        else FontRenderer.printer = into;
        try {
            action.run();
        } finally {
            // Restoring in finally means a failing assertion inside the action never leaves this
            // test's collector installed.
            if (chat) GuiNewChat.printer = old;
            else FontRenderer.printer = old;
        }
        return out;
    }

    /** A packet read from the data the server would write. */
    public static <P extends Packet<?>> P packet(P packet, Consumer<PacketBuffer> data) {
        // The caller writes the fields into an unpooled buffer in wire order, and the packet then
        // reads them back through func_148837_a, so the object ends up filled as if it had been
        // decoded from the network.
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        data.accept(buf);
        try {
            packet.func_148837_a(buf);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packet;
    }

    /** The packet arrives from the server on the joined connection. */
    public static void receive(Packet<?> packet) {
        // fireChannelRead starts at the head of the Netty pipeline, so the packet passes the same
        // handlers as one that really arrived.
        TestGame.get().func_147114_u().func_147298_b().channel().pipeline().fireChannelRead(packet);
    }

    /** The server lists these players in the tab list (as joining with them does), each with this ping. */
    public static void tab(int ping, String... names) {
        var session = TestGame.get().func_110432_I();
        // The session's own name gets the session profile's id, so the local player matches its
        // own tab entry; every other name gets the id that webservices.Players.account returns.
        for (String name : names) tab(ping, name.equals(session.func_111285_a()) ? session.func_148256_e().getId() : webservices.Players.account(name), name);
    }

    /** The server lists this player with this id in the tab list. */
    public static void tab(int ping, UUID id, String name) {
        receive(packet(new S38PacketPlayerListItem(), buf -> {
            // Fields follow the order the tab-list packet reads them: action, one entry, id, name,
            // zero properties, game mode, ping, and a closing false flag.
            buf.func_150787_b(S38PacketPlayerListItem.Action.ADD_PLAYER.ordinal());
            buf.func_150787_b(1);
            buf.func_179252_a(id);
            buf.func_180714_a(name);
            buf.func_150787_b(0);
            buf.func_150787_b(WorldSettings.GameType.SURVIVAL.func_77148_a());
            buf.func_150787_b(ping);
            buf.writeBoolean(false);
        }));
    }

    /** The server puts these players into the scoreboard team with this tab prefix (e.g. "§cR " for Bed Wars' red team). */
    public static void team(String prefix, String... names) {
        Scoreboard board = TestGame.get().field_71441_e.func_96441_U();
        // The team name keeps only the prefix's letters: "§cR " gives "teamcR", so the same prefix
        // always maps onto one team.
        String name = "team" + prefix.replaceAll("[^A-Za-z]", "");
        // An existing team is looked up first, so a repeated call with the same prefix updates
        // that team rather than creating it again.
        ScorePlayerTeam team = board.func_96508_e(name) != null ? board.func_96508_e(name) : board.func_96527_f(name);
        team.func_96666_b(prefix);
        for (String player : names) board.func_151392_a(player, name);
    }

    /** The registered module with this id, the game started. */
    @SuppressWarnings("unchecked")
    public static <M extends Module> M module(String id) {
        TestGame.get();
        // The cast is unchecked; a target type that does not match fails with ClassCastException
        // where the result is assigned.
        return (M) ModuleManager.byId(id);
    }

    /** The named uniform of the first pass of this post chain that has it, found as the client finds it (null: none has it). */
    public static ShaderUniform uniform(ShaderGroup group, String name) {
        // The chain's private pass list is read by its field name through reflection, and the
        // passes are searched in order, so the first pass that has the uniform wins.
        List<Shader> passes = ReflectionHelper.getPrivateValue(ShaderGroup.class, group, "field_148031_d");
        for (Shader pass : passes) if (pass.func_148043_c().func_147991_a(name) != null) return pass.func_148043_c().func_147991_a(name);
        return null;
    }

    /** The module's setting with this id. */
    @SuppressWarnings("unchecked")
    public static <T> Setting<T> setting(Module module, String id) {
        // Ids must match exactly; an unknown id throws rather than returning null, so a mistyped
        // id fails right at the call.
        for (Setting<?> s : module.settings()) if (s.id.equals(id)) return (Setting<T>) s;
        throw new IllegalArgumentException(module.id + " has no setting " + id);
    }

    /** The texts one frame draws ("render"), in the game's font (the client's own fonts can't be printed). */
    public static List<String> frame() {
        return drawn(() -> inGameFont(() -> run("render")));
    }

    /** Clicks the text drawn on the open screen ("click"), drawn in the game's font. */
    public static void click(String text) {
        inGameFont(() -> run("click " + text));
    }

    /** Runs the action with the game's font chosen for menus and the HUD, then restores the choice. */
    public static void inGameFont(Runnable action) {
        // All three settings are saved before any change so they can be put back exactly.
        String hud = ClientModule.FONT_HUD.get(), menu = ClientModule.FONT_MENU.get(), face = ClientModule.FONT_FACE.get();
        ClientModule.FONT_HUD.set("Minecraft");
        ClientModule.FONT_MENU.set("Minecraft");
        ClientModule.FONT_FACE.set("GeoFont");
        try {
            action.run();
        } finally {
            ClientModule.FONT_HUD.set(hud);
            ClientModule.FONT_MENU.set(menu);
            ClientModule.FONT_FACE.set(face);
        }
    }

    /** The texts the HUD element draws in one frame of the HUD, in the game's font (the client's own font can't be printed). */
    public static List<String> drawnHud(HudElement element) {
        // Only the HUD font is switched here, and it is reset inside the drawn action's finally,
        // so it is restored before drawn restores the printer.
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        return drawn(() -> {
            // Render.hud is true only around this single render call and is always cleared
            // afterwards.
            Render.hud = true;
            try {
                element.render(0, 0, false);
            } finally {
                Render.hud = false;
                ClientModule.FONT_HUD.set(font);
            }
        });
    }

    /** The current lines of the module's first text HUD, without formatting codes. */
    public static List<String> hud(Module module) {
        // Elements are searched in order and the first TextHud wins; a module without one throws.
        for (HudElement e : module.hudElements())
            if (e instanceof TextHud t) {
                List<String> plain = new ArrayList<>();
                for (String line : t.lines(false)) plain.add(line.replaceAll("\u00a7.", ""));
                return plain;
            }
        throw new IllegalArgumentException(module.id + " has no text HUD");
    }
}
