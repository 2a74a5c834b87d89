package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.command.ICommand;
import net.minecraft.network.Packet;
import net.minecraft.network.play.client.C14PacketTabComplete;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Command completion in the style of modern Minecraft (1.13+): while typing a
 * command in chat, a box with matching suggestions sits above the input line and
 * Tab (or the arrow keys plus click) applies them.
 *
 * <p>Suggestions come from these places:
 *
 * <ul>
 *   <li><b>Client-side commands</b> are completed via their own tab completion.</li>
 *   <li><b>Server commands</b> are asked of the server with C14, shortly after
 *       typing stops, and the answer is cached for that text.</li>
 *   <li>A small built-in table of well-known command trees provides hints and
 *       keyword options.</li>
 * </ul>
 *
 * <p>The box is drawn after the chat screen has been drawn.
 */
public final class CommandSuggest extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    static final BoolSetting SERVER = new BoolSetting("server", "Server fragen", true);

    static final BoolSetting GHOST = new BoolSetting("ghost", "Grauer Vorschlag in der Zeile", true);

    private static final int MAX_ROWS = 10;

    /**
     * Well-known commands and their tree: a command ({@code a|b} = aliases), then
     * one token per argument position (keywords {@code a|b}, {@code <hint>} =
     * placeholder, {@code <spieler>} = online player names).
     */
    private static final String[] KNOWN = {
            "play bedwars_eight_one|bedwars_eight_two|bedwars_four_three|bedwars_four_four|bedwars_two_four"
            + "|bedwars_castle|bedwars_eight_two_rush|bedwars_four_four_rush|bedwars_eight_two_ultimate"
            + "|bedwars_four_four_ultimate|bedwars_eight_two_lucky|bedwars_four_four_lucky"
            + "|bedwars_eight_two_voidless|bedwars_four_four_voidless|bedwars_eight_two_armed"
            + "|bedwars_four_four_armed|bedwars_practice|solo_normal|solo_insane|teams_normal|teams_insane"
            + "|duels_bridge_duel|duels_sumo_duel|duels_classic_duel|duels_uhc_duel|duels_op_duel"
            + "|duels_bow_duel",
            "lobby|l bedwars|skywars|duels|main|arcade|build_battle|murder|tnt|uhc|pit|skyblock|housing"
            + "|prototype|legacy|blitz|megawalls|smash|tourney|wool",
            "rejoin",
            "party|p invite|kick|promote|demote|transfer|accept <spieler>",
            "party|p list|leave|warp|disband|mute|kickoffline|settings|private|poll",
            "party|p chat <nachricht>",
            "party|p <spieler>",
            "pchat|pc <nachricht>",
            "friend|f add|remove|accept|deny|best|nickname <spieler>",
            "friend|f list|requests|removeall|toggle|notifications",
            "msg|w|tell|message <spieler> <nachricht>",
            "reply|r <nachricht>",
            "chat|c all|party|guild|officer|skyblock-coop",
            "guild|g invite|kick|promote|demote|accept|member <spieler>",
            "guild|g list|online|leave|menu|log|info|top|chat|officer|motd|quest|toggle",
            "shout <nachricht>",
            "ac <nachricht>",
            "who",
            "map",
            "locraw",
            "hub",
            "report <spieler> <grund>",
            "wdr|watchdogreport <spieler> killaura|fly|speed|reach|velocity|autoclicker|scaffold|nofall"
            + "|bhop|antiknockback|cheating",
            "block add|remove <spieler>",
            "block list",
            "ignore add|remove <spieler>",
            "ignore list",
            "tip <spieler>",
            "language|lang english|german|french|spanish",
            "stream open|close|invite|kick|public|private",
            "fl",
            "visit <spieler>",
            "booster",
            "lunar",
            "achievements",
    };

    /** The chat text field of {@link GuiChat} (private there, hence reflection). */
    private static Field inputField;

    private static Field scrollField;

    /** Current suggestions (full tokens/commands). */
    private static List<String> list = new ArrayList<>();

    /**
     * Index into list of the highlighted suggestion.
     */
    private static int sel;

    /**
     * Index into list of the first visible row.
     */
    private static int top;

    /** {@code text\0serverFor} the suggestions were computed for. */
    private static String computedFor;

    /** Where the token being completed starts in the input text. */
    private static int wordStart;

    /** Ghost-text placeholder for empty slots (e.g. {@code <spieler>}). */
    private static String hint = "";

    /** Prefix (text before the cursor) the box was dismissed for (Esc). */
    private static String dismissedFor;

    /**
     * Text before the word a suggestion was applied to. While the text before the
     * cursor is this prefix plus one of the current suggestions, the list is kept
     * as is so Tab can cycle through it. Cleared as soon as that no longer holds.
     */
    private static String cyclePrefix;

    /** Prefix asked of the server (C14) and not answered yet. */
    private static volatile String askedFor;

    /** Prefix the server answer was received for (= what it relates to). */
    private static volatile String serverFor;

    /**
     * Server matches belonging to serverFor.
     */
    private static volatile String[] serverMatches = new String[0];

    /** Typing idle detection for the delayed server query. */
    private static String lastTyped;

    private static long typedAt;

    /** Last drawn box {@code {x, top, width, rows}} for mouse interaction. */
    private static int[] lastBox;

    public CommandSuggest() {
        super("cmdsuggest", "Befehls-Vorschläge",
                "Vorschläge beim Tippen von Befehlen wie ab Minecraft 1.13 (Tab übernimmt)", Category.CHAT);
    }

    @Override
    public String icon() {
        return "chat";
    }

    @Override
    public void init() {
        // ON is hidden and stands in for the module's enabled state.
        bindEnabled(ON::get, ON::set);
        add(SERVER.desc("Auch die Vervollständigung des Servers abfragen (z. B. Spielernamen auf Hypixel)"));
        add(GHOST.desc("Den Rest des gewählten Vorschlags grau hinter dem Text zeigen"));
        add(new InfoSetting("how", "So geht's", () -> Arrays.asList(
                "§7Im Chat §f/ §7tippen: Vorschläge erscheinen über der Zeile.",
                "§fTab §7übernimmt (nochmal Tab = nächster), §f↑/↓ §7wählt, §fEsc §7blendet aus."
        )));
        SafeEvents.register(this);
    }

    /**
     * Chooses the English text when Lang.english() holds, else the German one.
     */
    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    /** Server answer for a previously asked prefix (called off-thread). */
    public static void onServerMatches(String[] matches) {
        // Read the volatile once, because the render thread may clear it meanwhile. Answers that
        // arrive when nothing is pending, such as after the 3 s give-up, are dropped.
        String asked = askedFor;
        if (asked != null) {
            // A null answer counts as no matches.
            serverMatches = matches == null ? new String[0] : matches;
            // serverMatches is written before serverFor, so a thread that sees the new serverFor
            // also sees these matches.
            serverFor = asked;
            askedFor = null;
        }
    }

    static GuiTextField field(GuiChat chat) {
        try {
            if (inputField == null) {
                try {
                    inputField = ReflectionHelper.findField(GuiChat.class, "inputField", "field_146415_a");
                } catch (Exception e) {
                    // Lookup by name failed: take the first GuiTextField up the
                    // class hierarchy.
                    for (Class<?> c = chat.getClass(); c != null && inputField == null; c = c.getSuperclass()) {
                        for (Field f : c.getDeclaredFields()) {
                            if (f.getType() == GuiTextField.class) {
                                f.setAccessible(true);
                                inputField = f;
                                break;
                            }
                        }
                    }
                }
            }
            // The Field is cached after the first successful lookup. Null when no text field was
            // found or reading failed.
            return inputField == null ? null : (GuiTextField) inputField.get(chat);
        } catch (Exception e) {
            return null;
        }
    }

    private static int scroll(GuiTextField f) {
        try {
            if (scrollField == null) {
                scrollField = ReflectionHelper.findField(GuiTextField.class, "lineScrollOffset", "field_146225_q");
            }
            // Any failure yields 0, so drawing assumes an unscrolled field.
            return scrollField.getInt(f);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Recompute {@link #list} for the text up to the cursor (starts with {@code /}). */
    private static void compute(String before) {
        Minecraft mc = Minecraft.func_71410_x();
        String body = before.substring(1); // drop the leading "/"
        // The -1 limit keeps a trailing empty word. "/p " gives ["p", ""], so idx is 1 and the
        // partial is empty, meaning a new argument has just started. For "/party inv", partial is
        // "inv" and wordStart is 10 - 3 = 7.
        String[] words = body.split(" ", -1);
        int idx = words.length - 1;
        String partial = words[idx];
        wordStart = before.length() - partial.length();
        String low = partial.toLowerCase(Locale.ROOT);
        // LinkedHashSet keeps the insertion order and merges duplicates.
        Set<String> out = new LinkedHashSet<String>();
        hint = "";
        boolean client = false;

        if (idx == 0) {
            // Still on the command name itself.
            List<String> names = new ArrayList<String>();
            for (Object k : ClientCommandHandler.instance.func_71555_a().keySet()) {
                names.add(String.valueOf(k));
            }
            for (String line : KNOWN) {
                names.addAll(Arrays.asList(line.split(" ")[0].split("\\|")));
            }
            if (before.equals(serverFor)) {
                for (String s : serverMatches) {
                    // Server names may come with a leading "/", which is stripped so they compare
                    // with the typed name.
                    names.add(s.startsWith("/") ? s.substring(1) : s);
                }
            }
            // Alphabetical, case-insensitive.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String n : names) {
                // Empty names are left out.
                if (n.toLowerCase(Locale.ROOT).startsWith(low) && !n.isEmpty()) {
                    out.add(n);
                }
            }
        } else {
            String cmd = words[0].toLowerCase(Locale.ROOT);
            ICommand c = ClientCommandHandler.instance.func_71555_a().get(cmd);
            if (c != null) {
                client = true;
                try {
                    List<String> l = c.func_180525_a(mc.field_71439_g,
                            Arrays.copyOfRange(words, 1, words.length), mc.field_71439_g.func_180425_c());
                    if (l != null) {
                        for (String s : l) {
                            if (s.toLowerCase(Locale.ROOT).startsWith(low)) {
                                out.add(s);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Completion failed
                }
            } else {
                known(words, idx, low, out);
            }
            // Server-side completions for the rest of the command path. For
            // client-side commands the server wouldn't know them anyway, so they
            // are skipped there.
            if (!client && before.equals(serverFor)) {
                for (String s : serverMatches) {
                    if (s.toLowerCase(Locale.ROOT).startsWith(low)) {
                        out.add(s); // case as sent by the server
                    }
                }
            }
        }

        // A single suggestion equal to the typed word (ignoring case) is dropped, so the box
        // closes once the word is complete.
        if (out.size() == 1 && out.iterator().next().equalsIgnoreCase(partial)) {
            out.clear();
        }
        list = new ArrayList<String>(out);
        // Selection and scrolling reset on every recompute.
        sel = 0;
        top = 0;
    }

    /** Completion from the built-in command table. */
    private static void known(String[] words, int idx, String low, Set<String> out) {
        for (String line : KNOWN) {
            String[] path = line.split(" ");
            // Skips lines for another command and lines with no token at this argument position.
            if (path.length <= idx || !matches(path[0], words[0])) {
                continue;
            }
            // Typed arguments (if any) must follow their options - otherwise this
            // line adds nothing.
            boolean ok = true;
            for (int i = 1; i < idx && ok; i++) {
                // Placeholder positions accept any typed word. Keyword positions need one of their
                // options, ignoring case.
                ok = path[i].startsWith("<") || matches(path[i], words[i]);
            }
            if (!ok) {
                continue;
            }
            String tok = path[idx];
            if (tok.equals("<spieler>")) {
                for (String n : players()) {
                    if (n.toLowerCase(Locale.ROOT).startsWith(low)) {
                        out.add(n);
                    }
                }
                // The first matching table line sets the hint. The hint is only set while nothing
                // of the argument is typed yet.
                if (low.isEmpty() && hint.isEmpty()) {
                    hint = tr("<spieler>", "<player>");
                }
            } else if (tok.startsWith("<")) {
                // Free text argument (only as ghost text, no options).
                if (low.isEmpty() && hint.isEmpty()) {
                    hint = tok.equals("<nachricht>") ? tr("<nachricht>", "<message>")
                                                     : tok.equals("<grund>") ? tr("<grund>", "<reason>") : tok;
                }
            } else {
                for (String o : tok.split("\\|")) {
                    if (o.toLowerCase(Locale.ROOT).startsWith(low)) {
                        out.add(o);
                    }
                }
            }
        }
    }

    private static boolean matches(String options, String word) {
        for (String o : options.split("\\|")) {
            if (o.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    /** Tab-list player names that look like valid names, without duplicates, sorted. */
    private static List<String> players() {
        List<String> l = new ArrayList<String>();
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() != null) {
            for (NetworkPlayerInfo p : mc.func_147114_u().func_175106_d()) {
                String n;
                n = p.func_178845_a().getName();
                // Only names of 3 to 16 letters, digits or underscores are kept. Other tab-list
                // entries are skipped, and each name appears once.
                if (n != null && n.matches("[A-Za-z0-9_]{3,16}") && !l.contains(n)) {
                    l.add(n);
                }
            }
        }
        Collections.sort(l, String.CASE_INSENSITIVE_ORDER);
        return l;
    }

    /** Recompute on text change and ask the server (throttled). */
    private static GuiTextField update(GuiChat chat) {
        GuiTextField f = field(chat);
        if (f == null) {
            list.clear();
            return null;
        }
        String text = f.func_146179_b();
        // The cursor is capped at the text length before cutting.
        int cur = Math.min(text.length(), f.func_146198_h());
        String before = text.substring(0, cur);
        // Non-command input shows nothing; so does a prefix dismissed with Esc, until that prefix
        // changes.
        if (!before.startsWith("/") || before.equals(dismissedFor)) {
            list.clear();
            hint = "";
            return f;
        }
        // Any other prefix ends the dismissal.
        dismissedFor = null;

        // While cycling (Tab) through the current list, the list must stay as it is.
        if (cyclePrefix != null && !list.isEmpty()
                && before.startsWith(cyclePrefix) && list.contains(before.substring(cyclePrefix.length()))) {
            return f;
        }
        // Reached once the text is no longer cyclePrefix plus a current suggestion, so the list is
        // computed afresh.
        cyclePrefix = null;

        // The key includes serverFor, so a server answer arriving for the same text forces a
        // recompute even though nothing was typed. For example, "/p ab\0null" becomes "/p ab\0/p
        // ab".
        String key = before + "\0" + serverFor;
        if (!key.equals(computedFor)) {
            computedFor = key;
            compute(before);
        }

        // Throttled server query: only after the text has been idle for a short time.
        long now = System.currentTimeMillis();
        // typedAt restarts whenever the prefix changes. The query goes out only after more than
        // 120 ms without change, once per prefix (serverFor then equals it), and with at most one
        // query outstanding.
        if (!before.equals(lastTyped)) {
            lastTyped = before;
            typedAt = now;
        } else if (SERVER.on() && now - typedAt > 120 && !before.equals(serverFor)
                && askedFor == null && !isClientCommand(before)) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.func_147114_u() != null && !mc.func_71356_B()) {
                askedFor = before;
                mc.func_147114_u().func_147297_a((Packet) new C14PacketTabComplete(before));
            } else {
                // Singleplayer or no connection: treat as answered with no matches.
                serverFor = before;
                serverMatches = new String[0];
            }
        }
        // Measured from the last edit, not from sending. After 3 s without an answer, a new prefix
        // may be asked.
        if (askedFor != null && now - typedAt > 3000) {
            askedFor = null; // give up on unanswered queries
        }
        return f;
    }

    /** Whether the command name is a client-side command known locally. */
    private static boolean isClientCommand(String before) {
        int sp = before.indexOf(' ');
        // before starts with "/", so substring(1, sp) is the command name. Without a space the
        // name is still being typed; this returns false and the server is asked for names.
        return sp > 0 && ClientCommandHandler.instance.func_71555_a().containsKey(
                before.substring(1, sp).toLowerCase(Locale.ROOT));
    }

    private static void apply(GuiTextField f, String s) {
        String text = f.func_146179_b();
        int cur = Math.min(text.length(), f.func_146198_h());
        // The cap keeps the prefix inside the text if wordStart lies past the cursor. Everything
        // after the cursor is kept behind the inserted suggestion.
        String prefix = text.substring(0, Math.min(wordStart, cur));
        f.func_146180_a(prefix + s + text.substring(cur));
        f.func_146190_e(prefix.length() + s.length());
        cyclePrefix = prefix; // keep the list while cycling through it
    }

    @SubscribeEvent
    public void onDraw(GuiScreenEvent.DrawScreenEvent.Post e) {
        if (ON.on() && e.gui instanceof GuiChat
        ) {
            GuiTextField f = update((GuiChat) e.gui);
            if (f == null) {
                return;
            }
            Minecraft mc = Minecraft.func_71410_x();
            FontRenderer fr = mc.field_71466_p;
            String text = f.func_146179_b();
            // Capped so substring(sc) stays inside the text.
            int sc = Math.min(scroll(f), text.length());
            int cur = Math.min(text.length(), f.func_146198_h());
            int baseX = f.field_146209_f;
            int y = f.field_146210_g;

            // Ghost text: rest of the selected suggestion (or the argument
            // placeholder) after the visible text, if it fits into the field.
            if (GHOST.on() && cur == text.length() && text.startsWith("/")) {
                String ghost = "";
                if (!list.isEmpty()) {
                    String s = list.get(sel);
                    // The ghost is the part of the selection beyond what is typed; it shows only
                    // if the selection still starts with the typed word, ignoring case. Typed
                    // "inv" with "invite" selected gives "ite".
                    String part = text.substring(Math.min(wordStart, text.length()));
                    if (s.toLowerCase(Locale.ROOT).startsWith(part.toLowerCase(Locale.ROOT))) {
                        ghost = s.substring(part.length());
                    }
                } else if (!hint.isEmpty()) {
                    ghost = hint;
                }
                if (!ghost.isEmpty() && sc <= text.length()) {
                    // Measured from the scroll offset, so the ghost follows the visible end of the
                    // text.
                    int gx = baseX + fr.func_78256_a(text.substring(sc));
                    // Drawn only if it fits entirely inside the field.
                    if (gx + fr.func_78256_a(ghost) < f.field_146209_f + f.field_146218_h) {
                        fr.func_175063_a(ghost, gx, y, 0xFF808080);
                    }
                }
            }

            if (list.isEmpty()) {
                return;
            }

            int rows = Math.min(MAX_ROWS, list.size());
            // Keeps the selection inside the visible window of at most MAX_ROWS rows. With 15
            // suggestions and sel 12, top becomes 3, showing entries 3 to 12.
            if (sel < top) {
                top = sel;
            } else if (sel >= top + rows) {
                top = sel - rows + 1;
            }
            int w = 0;
            for (String s : list) {
                w = Math.max(w, fr.func_78256_a(s));
            }
            w += 6;
            // Anchor the box at the start of the word being completed, or at the
            // left edge of the field if that start is scrolled out of view.
            int ws = Math.min(wordStart, text.length());
            int x = baseX + (ws > sc ? fr.func_78256_a(text.substring(sc, ws)) : 0) - 3;
            ScaledResolution res = new ScaledResolution(mc);
            // Clamped so the box keeps 1 px distance from both screen edges.
            x = Math.max(1, Math.min(x, res.func_78326_a() - w - 1));
            // The box ends 14 px plus ChatTabs.reservedHeight() above the screen bottom, with 12
            // px per row.
            int boxTop = res.func_78328_b() - 14 - ChatTabs.reservedHeight() - rows * 12;

            Render.rect(x, boxTop, w, rows * 12, 0xF8101216);
            for (int i = 0; i < rows; i++) {
                int k = top + i;
                boolean on = k == sel;
                boolean hover = e.mouseX >= x && e.mouseX < x + w
                        && e.mouseY >= boxTop + i * 12 && e.mouseY < boxTop + i * 12 + 12;
                fr.func_175063_a(list.get(k), x + 3, boxTop + i * 12 + 2,
                        on ? 0xFFFFFF55 : hover ? 0xFFFFFFFF : 0xFFAAAAAA);
            }
            // Yellow lines at the top or bottom mark entries scrolled out of view.
            if (top > 0) {
                Render.rect(x, boxTop - 1, w, 1.0F, 0xFFFFFF55);
            }
            if (top + rows < list.size()) {
                Render.rect(x, boxTop + rows * 12 - 1, w, 1.0F, 0xFFFFFF55);
            }
            // Stored for onMouse, which runs between frames.
            lastBox = new int[]{x, boxTop, w, rows};
        }
    }

    @SubscribeEvent
    public void onKey(GuiScreenEvent.KeyboardInputEvent.Pre e) {
        // Only key presses are handled, and only while suggestions are shown; otherwise keys reach
        // the chat unchanged.
        if (ON.on() && e.gui instanceof GuiChat && Keyboard.getEventKeyState()
                && !list.isEmpty()) {
            if (key((GuiChat) e.gui, Keyboard.getEventKey(),
                    Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT))) {
                e.setCanceled(true);
            }
        }
    }

    /** @return consume the key */
    static boolean key(GuiChat chat, int k, boolean shift) {
        GuiTextField f = field(chat);
        if (f == null || list.isEmpty()) {
            return false;
        }
        switch (k) {
            case Keyboard.KEY_UP:
                // Adding size - 1 instead of subtracting 1 keeps the modulo non-negative, so Up on
                // the first entry wraps to the last.
                sel = (sel + list.size() - 1) % list.size();
                return true;
            case Keyboard.KEY_DOWN:
                sel = (sel + 1) % list.size();
                return true;
            case Keyboard.KEY_TAB: {
                String text = f.func_146179_b();
                String part = text.substring(Math.min(wordStart, text.length()),
                        Math.min(text.length(), f.func_146198_h()));
                // Advance only when the selected suggestion is already in the line
                // (cycling); otherwise apply the selected one first.
                if (list.get(sel).equalsIgnoreCase(part)) {
                    // Shift+Tab steps back one the same way; plain Tab steps forward with
                    // wrap-around.
                    sel = (sel + (shift ? list.size() - 1 : 1)) % list.size();
                }
                apply(f, list.get(sel));
                return true;
            }
            case Keyboard.KEY_ESCAPE: {
                String text = f.func_146179_b();
                // Returning true cancels the event, so the first Esc only hides the box and leaves
                // chat open. The box stays hidden until the text before the cursor changes (see
                // update).
                dismissedFor = text.substring(0, Math.min(text.length(), f.func_146198_h()));
                list.clear();
                return true;
            }
            default:
                return false;
        }
    }

    @SubscribeEvent
    public void onMouse(GuiScreenEvent.MouseInputEvent.Pre e) {
        if (ON.on() && e.gui instanceof GuiChat && !list.isEmpty()
                && lastBox != null) {
            Minecraft mc = Minecraft.func_71410_x();
            ScaledResolution res = new ScaledResolution(mc);
            // Event coordinates are scaled to GUI units. Y is flipped because LWJGL counts from
            // the bottom of the window.
            int mx = Mouse.getEventX() * res.func_78326_a() / mc.field_71443_c;
            int my = res.func_78328_b() - Mouse.getEventY() * res.func_78328_b() / mc.field_71440_d - 1;
            int[] b = lastBox;
            // Hit-tests against the box of the last drawn frame; rows are 12 px high.
            if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] || my >= b[1] + b[3] * 12) {
                return;
            }
            // Wheel over the box moves the selection and must not scroll the
            // chat behind it.
            int wheel = Mouse.getEventDWheel();
            if (wheel != 0) {
                // The wheel clamps at both ends and does not wrap, unlike the arrow keys.
                sel = Math.max(0, Math.min(list.size() - 1, sel + (wheel > 0 ? -1 : 1)));
                e.setCanceled(true);
                return;
            }
            if (Mouse.getEventButton() == 0 && Mouse.getEventButtonState()) {
                GuiTextField f = field((GuiChat) e.gui);
                if (f != null) {
                    // The row follows from the offset below the box top, capped at the last entry.
                    sel = Math.min(list.size() - 1, top + (my - b[1]) / 12);
                    apply(f, list.get(sel));
                }
                // A click inside the box is consumed even when the text field cannot be found.
                e.setCanceled(true);
            }
        }
    }

    /** Dev helper: trigger a Tab in the current chat. */
    public static void debugTab() {
        if (Minecraft.func_71410_x().field_71462_r instanceof GuiChat) {
            key((GuiChat) Minecraft.func_71410_x().field_71462_r, Keyboard.KEY_TAB, false);
        }
    }

    /** Dev helper: computed suggestion list for an arbitrary text. */
    public static List<String> debugSuggest(String before) {
        // Overwrites the live list, selection, wordStart and hint.
        compute(before);
        return new ArrayList<String>(list);
    }
}
