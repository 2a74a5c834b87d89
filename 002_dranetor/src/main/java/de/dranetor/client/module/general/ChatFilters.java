/*
 * Splits the chat into four tabs. Tab 0 returns the list it is given unchanged, and tabs 1 to 3
 * keep only the lines that pass the matching player-editable text rule. remember is fed the
 * wrapped fragments of each message, so visible can test a fragment against its whole message.
 * visible then reuses its filtered list until the source list, its size, its end lines or the
 * resolved rule change. The same bar routine draws the tab bar after the chat screen renders and
 * hit-tests it in the mouse pre-event, so drawing and clicking share one layout.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Mouse;

/**
 * Chat-Tabs: drei vom Spieler eingestellte Textregeln filtern den Chat in
 * eigene Ansichten; der Tab "Alles" zeigt den ungefilterten Chat.
 */
public final class ChatFilters extends Module {
    /**
     * Hidden toggle bound to the module's enabled state in init; when off, visible returns its
     * input and reservedHeight is 0.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** 3 Regelslots (Tab 0 "Alles" hat keine Regel). */
    private static final TextSetting[] NAMES = new TextSetting[3];
    /**
     * Both arrays stay null until init fills them, which is why visible checks its slot for null.
     */
    private static final TextSetting[] RULES = new TextSetting[3];

    /**
     * 0 means the unfiltered tab; 1 to 3 select RULES[selected - 1]. Only a click in bar changes
     * it.
     */
    private static int selected = 0;

    /** Filtercache; wird neu berechnet, sobald sich Quellliste, Größe,
     *  erstes/letztes Element oder die auf {me} ausgefüllte Regel ändert. */
    private static List<ChatLine> source, view;
    /**
     * Compared by identity, so a list that keeps its size but gains a line at one end and loses
     * one at the other still triggers a rebuild.
     */
    private static ChatLine first, last;
    /**
     * -1 never equals a list size, so the first call always builds the view.
     */
    private static int cachedSize = -1;
    private static String cachedRule = "";

    /** Vollständige Nachricht je umgebrochenem Zeilenfragment (schwach
     *  referenziert), damit Textregeln die ganze Nachricht prüfen. */
    private static final ReferenceQueue<IChatComponent> QUEUE = new ReferenceQueue<IChatComponent>();
    /**
     * Keys are fragment components compared by identity, and values are Message objects shared by
     * all fragments of one message; entries whose fragment was collected are removed on the next
     * remember call through QUEUE.
     */
    private static final Map<WeakKey, Message> WHOLE = new HashMap<>();

    /**
     * Snapshot of one whole message taken when it is remembered: plain without formatting codes,
     * used for rule matching, and formatted with them.
     */
    private static final class Message {
        final String plain, formatted;
        Message(IChatComponent component) {
            plain = EnumChatFormatting.func_110646_a(component.func_150260_c());
            formatted = component.func_150254_d();
        }
    }

    /**
     * Identity-based weak key. The hash is fixed at construction, so it stays the same after the
     * referent is collected. Two live keys are equal when they share a referent, while a cleared
     * key only equals itself, which is exactly what WHOLE.remove(dead) needs to find a queued key.
     */
    private static final class WeakKey extends WeakReference<IChatComponent> {
        private final int hash;
        /**
         * pending chooses whether the key registers with QUEUE: stored keys do, and the throwaway
         * lookup keys from wholeText do not, so lookups never put anything in the queue.
         */
        WeakKey(IChatComponent component, boolean pending) {
            super(component, pending ? QUEUE : null);
            hash = System.identityHashCode(component);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            return this == other || other instanceof WeakKey
                && get() != null && get() == ((WeakKey) other).get();
        }
    }

    public ChatFilters() { super("chatfilters", "Chat-Filtertabs", "Eigene Ansichten für wichtige Nachrichten", Category.CHAT); }

    /**
     * Creates the three name and rule pairs with their defaults, then registers for events; the
     * {me} default makes the third tab catch mentions of the local player.
     */
    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        String[] defaultName = {"Handel", "Wichtig", "Erwähnungen"};
        String[] defaultRule = {"contains:trade", "contains:important", "contains:{me}"};
        for (int i = 0; i < 3; i++) {
            NAMES[i] = new TextSetting("name" + i, "Tab " + (i + 1), defaultName[i]).maxLength(16);
            RULES[i] = new TextSetting("rule" + i, "Textregel " + (i + 1), defaultRule[i]).maxLength(160);
            add(NAMES[i]);
            add(RULES[i]);
        }
        add(new InfoSetting("help", "Textregeln", () -> Arrays.asList(
            Lang.tr("contains:Text · prefix:Text · suffix:Text", "contains:text · prefix:text · suffix:text"),
            Lang.tr("Mehrere Texte mit | trennen. {me} = dein Name.", "Separate alternatives with |. {me} = your name."))).boxed());
        SafeEvents.register(this);
    }

    /** {@code rule} darf noch {@code {me}} enthalten. Ohne Präfix gilt
     *  contains:, Alternativen werden mit | getrennt; eine leere Regel passt immer. */
    public static boolean matches(String plain, String rule, String me) {
        // A null or blank rule passes every line, so a tab whose rule is cleared shows the full
        // chat.
        if (rule == null || rule.trim().isEmpty()) return true;
        String clean = EnumChatFormatting.func_110646_a(plain).toLowerCase(Locale.ROOT);
        // When me is null, {me} becomes an empty string, so the rule "contains:{me}" leaves only a
        // blank part, which is skipped, and the rule matches nothing.
        String expression = rule.replace("{me}", me == null ? "" : me).toLowerCase(Locale.ROOT);
        // Only the first colon separates the mode, so "contains:a:b" searches for "a:b". Any mode
        // other than prefix or suffix, a misspelled one included, behaves as contains.
        int separator = expression.indexOf(':');
        String mode = separator < 0 ? "contains" : expression.substring(0, separator).trim();
        String text = separator < 0 ? expression : expression.substring(separator + 1);
        // Limit -1 keeps trailing empty parts, and the loop skips them; if every part is blank the
        // rule matches nothing. Example: the rule "prefix:[party]| gg" against "[Party] x: hi"
        // lowercases the text to "[party] x: hi", the first part matches by startsWith, and the
        // method returns true.
        for (String part : text.split("\\|", -1)) {
            part = part.trim();
            if (part.isEmpty()) continue;
            boolean found = mode.equals("prefix") ? clean.startsWith(part)
                : mode.equals("suffix") ? clean.endsWith(part) : clean.contains(part);
            if (found) return true;
        }
        return false;
    }

    /** Zeilen des gewählten Tabs; ist das Modul aus oder "Alles" gewählt,
     *  bleibt die Liste unverändert. */
    public static List<ChatLine> visible(List<ChatLine> original) {
        // Returns the input list itself whenever filtering is off, the All tab is chosen, or init
        // has not run yet.
        if (!ON.on() || selected == 0 || RULES[selected - 1] == null) return original;
        Minecraft mc = Minecraft.func_71410_x();
        String me = mc.func_110432_I().func_111285_a();
        // The rule is resolved against the player name before it is compared with cachedRule, so a
        // different name also forces a rebuild.
        String rule = RULES[selected - 1].get().replace("{me}", me);
        ChatLine head = original.isEmpty() ? null : original.get(0);
        ChatLine tail = original.isEmpty() ? null : original.get(original.size() - 1);
        // Rebuilds only when one of these values differs; otherwise the same previously filtered
        // list object is returned.
        if (source != original || cachedSize != original.size()
            || head != first || tail != last || !rule.equals(cachedRule)) {
            List<ChatLine> filtered = new ArrayList<>();
            for (ChatLine line : original) {
                // Each fragment is tested against the whole message it came from when remember
                // knew that message, so a rule can match text that wrapped onto another line.
                // Unknown fragments fall back to their own text.
                String whole = wholeText(line.func_151461_a(), false);
                if (matches(whole == null ? line.func_151461_a().func_150260_c() : whole, rule, me)) filtered.add(line);
            }
            source = original;
            first = head;
            last = tail;
            cachedSize = original.size();
            cachedRule = rule;
            // view is always a new list; the input list is never modified.
            view = filtered;
        }
        return view;
    }

    /** Merkt sich zu jeder umgebrochenen Zeile die vollständige Nachricht und
     *  räumt dabei verwaiste Einträge auf. */
    public static List<IChatComponent> remember(List<IChatComponent> lines, IChatComponent source) {
        Reference<?> dead;
        while ((dead = QUEUE.poll()) != null) WHOLE.remove(dead);
        Message message = new Message(source);
        // All fragments of one message share one Message, and pending = true registers each key
        // for cleanup.
        for (IChatComponent line : lines) WHOLE.put(new WeakKey(line, true), message);
        // Clearing source makes visible rebuild on its next call, even if the list looks unchanged
        // by size and end lines.
        ChatFilters.source = null; // Filtercache neu aufbauen.
        // Hands lines back as given, so a caller can pass the result straight on.
        return lines;
    }

    /** Vollständige Nachricht zu diesem Zeilenfragment (null = unbekannt),
     *  wahlweise mit Formatierungscodes. */
    public static String wholeText(IChatComponent line, boolean formatted) {
        // A fresh key that is not queued finds the entry by the identity of line; null means this
        // fragment was never remembered.
        Message message = WHOLE.get(new WeakKey(line, false));
        return message == null ? null : formatted ? message.formatted : message.plain;
    }

    /** Höhe der Tab-Leiste über dem Eingabefeld. */
    public static int reservedHeight() { return ON.on() ? 18 : 0; }

    /**
     * Lays out the four tabs left to right, starting at the input field's left edge and 20 px plus
     * ChatTabs.channelHeight() above its top. With click false it draws them; with click true it
     * only hit-tests, so both paths use identical positions.
     */
    private void bar(GuiChat chat, int mx, int my, boolean click) {
        GuiTextField field = CommandSuggest.field(chat);
        if (field == null) return;
        int x = field.field_146209_f, y = field.field_146210_g - 20 - ChatTabs.channelHeight();
        String[] visible = new String[4];
        visible[0] = Lang.tr("Alles", "All");
        for (int i = 0; i < 3; i++) visible[i + 1] = Lang.t(NAMES[i].get());
        for (int i = 0; i < visible.length; i++) {
            // A tab is its label width plus 7 px padding on each side, 16 px high, with 3 px
            // between tabs. Example: a 30 px label gives a 44 px tab and moves x on by 47.
            int w = mcWidth(visible[i]) + 14;
            // The first tab that would cross the field's right edge ends the loop, so that tab and
            // all later ones are neither drawn nor clickable.
            if (x + w > field.field_146209_f + field.field_146218_h) break;
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + 16;
            if (click && hover) {
                // Choosing a tab clears source so the next visible call filters with the new rule,
                // then calls func_146240_d on the in-game chat GUI.
                selected = i;
                source = null;
                Minecraft.func_71410_x().field_71456_v.func_146158_b().func_146240_d();
            }
            if (!click) {
                Theme.box(x, y, w, 16, 3, hover ? Theme.cardHover() : Theme.card());
                Render.text(visible[i], x + 7, y + 3, selected == i ? Theme.accent() : 0xFFB3BFD1, false);
            }
            x += w + 3;
        }
    }

    private static int mcWidth(String s) { return Minecraft.func_71410_x().field_71466_p.func_78256_a(s); }

    @SubscribeEvent public void draw(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (ON.on() && event.gui instanceof GuiChat) bar((GuiChat) event.gui, event.mouseX, event.mouseY, false);
    }

    /**
     * HIGH priority, so a click in the tab row is handled and canceled before lower-priority
     * handlers get it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public void mouse(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (!ON.on() || !(event.gui instanceof GuiChat) || Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()) return;
        // Scales the raw mouse position to screen units by screen size over display size, and
        // flips Y because the raw origin is at the bottom. Example: screen height 540, display
        // height 1080 and raw Y 1000 give 540 - 500 - 1 = 39.
        int mx = Mouse.getEventX() * event.gui.field_146294_l / Minecraft.func_71410_x().field_71443_c;
        int my = event.gui.field_146295_m - Mouse.getEventY() * event.gui.field_146295_m / Minecraft.func_71410_x().field_71440_d - 1;
        GuiTextField field = CommandSuggest.field((GuiChat) event.gui);
        // The band from 20 to 4 px above the field, shifted by the channel height, is the 16 px
        // tab row. Any left press inside it is canceled, even in a gap between tabs, so the chat
        // below never receives it.
        if (field != null && my >= field.field_146210_g - 20 - ChatTabs.channelHeight()
            && my < field.field_146210_g - 4 - ChatTabs.channelHeight()) {
            bar((GuiChat) event.gui, mx, my, true);
            event.setCanceled(true);
        }
    }
}
