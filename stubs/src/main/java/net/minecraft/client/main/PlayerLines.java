// Part of the stand-in start for Minecraft 1.8.9 (see Main): the console lines for what the player does with keyboard and mouse.
// Each goes to the input devices (LWJGL's Keyboard and Mouse queues), which the game reads in its ticks.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.util.MovingObjectPosition;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

final class PlayerLines {
    static final String USAGE = """
        hold <key>[+<key>...] <n>|down|up   the keys held down over n ticks, then released (and one more tick);
                                    or only pressed down and left down, or only released; BUTTON0, BUTTON1 ... are the mouse
                                    buttons, held at the pointer in the game's time (a tick and a frame every 50 ms)
        mouse <dx> <dy>             the mouse moves by that many pixels (right, up), which turns you in a world, then one tick
        scroll <notches>            the mouse wheel turns at the pointer (up, or down when negative), one event a notch, then one tick
        type <text>                 the text typed into the open screen (T opens the chat), key by key, then one tick
        drag <x1> <y1> <x2> <y2>    on the open screen: the left button pressed at the first point, moved to the second, released
        look <id> | look <x> <y> <z>  you turn to the entity or to the block, which you then look at (within reach)
        attack                      a left click in the world at what you look at
        use                         a right click in the world at what you look at""";

    private PlayerLines() { }

    /** Runs the line if it is one of these; false if the word is not. */
    static boolean line(Minecraft mc, String word, String rest, PrintStream out) throws IOException {
        String[] a = rest.isEmpty() ? new String[0] : rest.split(" +");
        switch (word) {
            case "hold" -> {
                int[] keys = keys(a[0], out);
                if (keys == null) return true;
                if (!a[1].equals("up")) for (int key : keys) press(key, true);
                if (a[1].equals("down") || a[1].equals("up")) {
                    if (a[1].equals("up")) for (int key : keys) press(key, false);
                    return true;
                }
                // A screen sees a held mouse button only in its frames, as time goes on.
                boolean button = Arrays.stream(keys).anyMatch(key -> key < 0);
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    tick(mc);
                    if (button) {
                        frame(mc);
                        sleep(50);
                    }
                }
                for (int key : keys) press(key, false);
                tick(mc);
            }
            case "type" -> {
                for (char c : rest.toCharArray()) {
                    int key = Keyboard.getKeyIndex(String.valueOf(Character.toUpperCase(c)));
                    Keyboard.addEvent(key, c, true);
                    Keyboard.addEvent(key, c, false);
                }
                tick(mc);
            }
            case "drag" -> {
                if (mc.field_71462_r == null) {
                    out.println("no screen open");
                    return true;
                }
                int[] from = window(mc, Integer.parseInt(a[0]), Integer.parseInt(a[1])), to = window(mc, Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                // The screen is drawn (unseen) as it is before the press.
                frame(mc);
                Mouse.addEvent(0, true, from[0], from[1], 0);
                tick(mc);
                Mouse.addEvent(-1, false, to[0], to[1], 0);
                tick(mc);
                Mouse.addEvent(0, false, to[0], to[1], 0);
                tick(mc);
            }
            case "mouse" -> {
                Mouse.addEvent(-1, false, Mouse.getX() + Integer.parseInt(a[0]), Mouse.getY() + Integer.parseInt(a[1]), 0);
                // A frame (unseen) turns the view by the move before the tick.
                frame(mc);
                tick(mc);
            }
            case "scroll" -> {
                for (int i = Math.abs(Integer.parseInt(a[0])); i > 0; i--) Mouse.addEvent(-1, false, Mouse.getX(), Mouse.getY(), Integer.signum(Integer.parseInt(a[0])) * 120);
                tick(mc);
            }
            case "look" -> look(mc, a, out);
            case "attack", "use" -> {
                int button = word.equals("attack") ? 0 : 1;
                Mouse.addEvent(button, true, Mouse.getX(), Mouse.getY(), 0);
                Mouse.addEvent(button, false, Mouse.getX(), Mouse.getY(), 0);
                tick(mc);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The key codes of names joined by "+" (LWJGL names: LCONTROL, LSHIFT, LMENU, W, ...; BUTTON0 ... a mouse button, whose code is
     * the button's less 100, as the game binds it); null after naming an unknown one.
     */
    static int[] keys(String names, PrintStream out) {
        String[] parts = names.toUpperCase().split("\\+");
        int[] keys = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            keys[i] = parts[i].matches("BUTTON\\d") ? Integer.parseInt(parts[i].substring(6)) - 100 : Keyboard.getKeyIndex(parts[i]);
            if (keys[i] == Keyboard.KEY_NONE) {
                out.println("unknown key " + parts[i]);
                return null;
            }
        }
        return keys;
    }

    /** A key, or a mouse button at the pointer, goes down or up. */
    private static void press(int key, boolean down) {
        // Keyboard events pressed here always carry the character 0, unlike a real key press,
        // which also carries the character it types, so a screen that reads typed characters sees
        // nothing; the type line sends the characters instead.
        if (key < 0) Mouse.addEvent(key + 100, down, Mouse.getX(), Mouse.getY(), 0);
        else Keyboard.addEvent(key, (char) 0, down);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One frame through the game's loop, its text not printed. */
    private static void frame(Minecraft mc) {
        var printer = FontRenderer.printer;
        FontRenderer.printer = text -> { };
        try {
            mc.runFrames(1);
        } finally {
            FontRenderer.printer = printer;
        }
    }

    private static void tick(Minecraft mc) throws IOException {
        mc.runScheduledTasks();
        mc.func_71407_l();
    }

    /** Window coordinates (origin bottom left) of a point of the open screen. */
    private static int[] window(Minecraft mc, int x, int y) {
        ScaledResolution res = new ScaledResolution(mc);
        return new int[] {x * mc.field_71443_c / res.func_78326_a(), mc.field_71440_d - 1 - y * mc.field_71440_d / res.func_78328_b()};
    }

    /** Turns the player's head to the entity or the block's centre; what he looks at is then found as a frame finds it. */
    private static void look(Minecraft mc, String[] a, PrintStream out) {
        var player = mc.field_71439_g;
        if (player == null) {
            out.println("not in a world");
            return;
        }
        Entity entity = a.length == 1 ? mc.field_71441_e.func_73045_a(Integer.parseInt(a[0])) : null;
        if (a.length == 1 && entity == null) {
            out.println("no entity " + a[0]);
            return;
        }
        double x = entity != null ? entity.field_70165_t : Integer.parseInt(a[0]) + 0.5, z = entity != null ? entity.field_70161_v : Integer.parseInt(a[2]) + 0.5;
        double y = entity != null ? entity.field_70163_u + entity.func_70047_e() : Integer.parseInt(a[1]) + 0.5;
        double dx = x - player.field_70165_t, dy = y - (player.field_70163_u + player.func_70047_e()), dz = z - player.field_70161_v;
        player.field_70177_z = player.field_70126_B = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        player.field_70125_A = player.field_70127_C = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // The look ray is found with a partial tick of 1.0, so it starts from the player's eyes at
        // the position set above, not at a point between this tick and the last.
        mc.field_71460_t.func_78473_a(1.0F);
        MovingObjectPosition hit = mc.field_71476_x;
        out.println("looking at " + (hit == null ? "nothing" : hit.field_72313_a == MovingObjectPosition.MovingObjectType.ENTITY ? "entity " + hit.field_72308_g.func_145782_y()
                : hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK ? "block " + hit.func_178782_a() : "nothing"));
    }
}
