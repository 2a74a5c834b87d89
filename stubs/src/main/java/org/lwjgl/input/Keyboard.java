// Stand-in for LWJGL 2's org.lwjgl.input.Keyboard: key state and key event queue of the game window, as the start feeds them through addEvent.
package org.lwjgl.input;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

public class Keyboard {
    public static final int KEY_NONE = 0x00, KEY_ESCAPE = 0x01, KEY_1 = 0x02, KEY_2 = 0x03, KEY_3 = 0x04,
            KEY_4 = 0x05, KEY_5 = 0x06, KEY_6 = 0x07, KEY_7 = 0x08, KEY_8 = 0x09, KEY_9 = 0x0A, KEY_0 = 0x0B,
            KEY_MINUS = 0x0C, KEY_EQUALS = 0x0D, KEY_BACK = 0x0E, KEY_TAB = 0x0F, KEY_Q = 0x10, KEY_W = 0x11,
            KEY_E = 0x12, KEY_R = 0x13, KEY_T = 0x14, KEY_Y = 0x15, KEY_U = 0x16, KEY_I = 0x17, KEY_O = 0x18,
            KEY_P = 0x19, KEY_LBRACKET = 0x1A, KEY_RBRACKET = 0x1B, KEY_RETURN = 0x1C, KEY_LCONTROL = 0x1D,
            KEY_A = 0x1E, KEY_S = 0x1F, KEY_D = 0x20, KEY_F = 0x21, KEY_G = 0x22, KEY_H = 0x23, KEY_J = 0x24,
            KEY_K = 0x25, KEY_L = 0x26, KEY_SEMICOLON = 0x27, KEY_APOSTROPHE = 0x28, KEY_GRAVE = 0x29,
            KEY_LSHIFT = 0x2A, KEY_BACKSLASH = 0x2B, KEY_Z = 0x2C, KEY_X = 0x2D, KEY_C = 0x2E, KEY_V = 0x2F,
            KEY_B = 0x30, KEY_N = 0x31, KEY_M = 0x32, KEY_COMMA = 0x33, KEY_PERIOD = 0x34, KEY_SLASH = 0x35,
            KEY_RSHIFT = 0x36, KEY_MULTIPLY = 0x37, KEY_LMENU = 0x38, KEY_SPACE = 0x39, KEY_CAPITAL = 0x3A,
            KEY_F1 = 0x3B, KEY_F2 = 0x3C, KEY_F3 = 0x3D, KEY_F4 = 0x3E, KEY_F5 = 0x3F, KEY_F6 = 0x40, KEY_F7 = 0x41,
            KEY_F8 = 0x42, KEY_F9 = 0x43, KEY_F10 = 0x44, KEY_NUMLOCK = 0x45, KEY_SCROLL = 0x46, KEY_NUMPAD7 = 0x47,
            KEY_NUMPAD8 = 0x48, KEY_NUMPAD9 = 0x49, KEY_SUBTRACT = 0x4A, KEY_NUMPAD4 = 0x4B, KEY_NUMPAD5 = 0x4C,
            KEY_NUMPAD6 = 0x4D, KEY_ADD = 0x4E, KEY_NUMPAD1 = 0x4F, KEY_NUMPAD2 = 0x50, KEY_NUMPAD3 = 0x51,
            KEY_NUMPAD0 = 0x52, KEY_DECIMAL = 0x53, KEY_F11 = 0x57, KEY_F12 = 0x58, KEY_F13 = 0x64, KEY_F14 = 0x65,
            KEY_F15 = 0x66, KEY_F16 = 0x67, KEY_F17 = 0x68, KEY_F18 = 0x69, KEY_KANA = 0x70, KEY_F19 = 0x71,
            KEY_CONVERT = 0x79, KEY_NOCONVERT = 0x7B, KEY_YEN = 0x7D, KEY_NUMPADEQUALS = 0x8D, KEY_CIRCUMFLEX = 0x90,
            KEY_AT = 0x91, KEY_COLON = 0x92, KEY_UNDERLINE = 0x93, KEY_KANJI = 0x94, KEY_STOP = 0x95, KEY_AX = 0x96,
            KEY_UNLABELED = 0x97, KEY_NUMPADENTER = 0x9C, KEY_RCONTROL = 0x9D, KEY_SECTION = 0xA7,
            KEY_NUMPADCOMMA = 0xB3, KEY_DIVIDE = 0xB5, KEY_SYSRQ = 0xB7, KEY_RMENU = 0xB8, KEY_FUNCTION = 0xC4,
            KEY_PAUSE = 0xC5, KEY_HOME = 0xC7, KEY_UP = 0xC8, KEY_PRIOR = 0xC9, KEY_LEFT = 0xCB, KEY_RIGHT = 0xCD,
            KEY_END = 0xCF, KEY_DOWN = 0xD0, KEY_NEXT = 0xD1, KEY_INSERT = 0xD2, KEY_DELETE = 0xD3, KEY_CLEAR = 0xDA,
            KEY_LMETA = 0xDB, KEY_RMETA = 0xDC, KEY_APPS = 0xDD, KEY_POWER = 0xDE, KEY_SLEEP = 0xDF;

    private static final String[] NAMES = new String[256];
    private static final boolean[] DOWN = new boolean[256];
    private static final Deque<int[]> QUEUE = new ArrayDeque<>();
    private static int[] event = {0, 0, 0, 0};
    private static boolean repeatEvents;

    static {
        for (Field f : Keyboard.class.getFields())
            if (f.getName().startsWith("KEY_")) {
                try {
                    NAMES[f.getInt(null)] = f.getName().substring(4);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
    }

    /** Feeds one key event (as from the window): sets the key's state and queues it; a press of a held key is a repeat. */
    public static synchronized void addEvent(int key, char character, boolean down) {
        boolean repeat = down && DOWN[key];
        // The held state changes as soon as an event is fed, before next reaches it, unlike LWJGL,
        // which updates it when the keyboard is polled.
        DOWN[key] = down;
        if (!repeat || repeatEvents)
            QUEUE.add(new int[]{key, character, down ? 1 : 0, repeat ? 1 : 0});
    }

    /** Moves to the next queued event; false when none is left. */
    public static synchronized boolean next() {
        int[] e = QUEUE.poll();
        if (e == null)
            return false;
        event = e;
        return true;
    }

    public static boolean isCreated() {
        // Always true, with no create step; LWJGL answers whether Keyboard.create has run.
        return true;
    }

    public static synchronized boolean isKeyDown(int key) {
        return DOWN[key];
    }

    public static synchronized int getEventKey() {
        return event[0];
    }

    public static synchronized char getEventCharacter() {
        return (char) event[1];
    }

    public static synchronized boolean getEventKeyState() {
        return event[2] != 0;
    }

    public static synchronized boolean isRepeatEvent() {
        return event[3] != 0;
    }

    public static synchronized void enableRepeatEvents(boolean enable) {
        repeatEvents = enable;
    }

    public static synchronized boolean areRepeatEventsEnabled() {
        return repeatEvents;
    }

    /** The key's name (its constant without KEY_), or null. */
    public static String getKeyName(int key) {
        return NAMES[key];
    }

    /** The code of a key name, or KEY_NONE. */
    public static int getKeyIndex(String keyName) {
        for (int i = 0; i < NAMES.length; i++)
            if (keyName.equals(NAMES[i]))
                return i;
        return KEY_NONE;
    }
}
