/*
 * Drives the Ascy companion screen: status bars, food slots that are dragged onto Ascy for XP,
 * accessory slots, a daily task card, a path selector, and the journey tabs run by
 * AscyJourneyPanel. func_73866_w_ centres the panel, rebuilds the button list and starts any
 * pending evolution scene. The handlers change AscyState and then call it again so labels and
 * buttons match the new state. The draw pass records the click regions honorBox and wegBox, which
 * the click handler reads back, so clicks always test against the last frame drawn. An evolution
 * scene lasts EVOLUTION_STYLE_MS and shows the widget `before` next to `preview`, while `ascy` is
 * the interactive widget on tab 0.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.BingoScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.SiegelScreen;
import de.dranetor.client.gui.SpielhalleScreen;
import de.dranetor.client.gui.Style;
import de.dranetor.client.gui.TagebuchScreen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.VitrineScreen;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.AscyFragt;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.StatsBook;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class AscyScreen extends GuiScreen {

    /**
     * Accessory keys passed to AscyState.cycle and AscyState.accessory; index i matches the labels
     * in ACC_DE and ACC_EN and the click column i in the accessory row.
     */
    private static final String[] ACC_KEYS = {"kopf", "mond", "ring", "spur"};
    private static final String[] ACC_DE = {"Kopf", "Mond", "Ring", "Spur"};
    private static final String[] ACC_EN = {"Head", "Moon", "Ring", "Trail"};
    /**
     * Food icons indexed by food kind 0..3, the same index used by the slots, dragFood and
     * AscyState.food, drawn through item().
     */
    private static final ItemStack[] ITEMS = {
            new ItemStack(Items.field_151042_j), new ItemStack(Items.field_151043_k),
            new ItemStack(Items.field_151045_i), new ItemStack(Items.field_151166_bC)};

    /**
     * Reads Lang.english() on every call, so texts built during layout change only when the layout
     * is rebuilt, and a FeedForecast keeps the language it was built with.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private final GuiScreen parent;
    /**
     * ascy is the interactive model on tab 0. preview is shown on the journey tabs and as the
     * "after" model in a scene. before only draws the "before" model in a scene.
     */
    private final AscyWidget ascy = new AscyWidget();
    private final AscyWidget preview = new AscyWidget();
    private final AscyWidget before = new AscyWidget();
    /**
     * -1 means no override; a value from 0 to 3 makes forecastKind report that food kind whatever
     * the mouse does.
     */
    private int debugFood = -1;

    /**
     * Reused across frames while forecast() finds its inputs unchanged; forecastEnglish holds the
     * language it was built in.
     */
    private FeedForecast cachedForecast;
    private boolean forecastEnglish;
    private final AscyJourneyPanel journey = new AscyJourneyPanel();
    /**
     * 0 means no scene; otherwise the stage being evolved to. Together with sceneAt it is tested
     * by sceneActive().
     */
    private int sceneStage;
    private long sceneAt;

    private static final long EVOLUTION_STYLE_MS = 5500L;

    /**
     * Panel rectangle, set in func_73866_w_; every other coordinate on the screen is an offset
     * from it.
     */
    private int px, py, pw, ph;
    /**
     * Food kind held by the cursor, or -1; set on press in a stocked slot and always cleared on
     * release.
     */
    private int dragFood = -1;
    private String hint = "";
    /**
     * Honour button region as {x, y, w, h}, written by fragt each frame and null when no such
     * button is drawn.
     */
    private float[] honorBox;
    private long hintAt;

    /**
     * Start of continuous hovering over the moon, or -1. The whisper flag is static, so it is
     * shared by all instances of this screen.
     */
    private long moonHoverSince = -1L;
    private static boolean whisperPlayedThisSession;

    /**
     * Counts wheel-down notches that arrive while ascy.zoom is already at its 0.8 minimum; any
     * other wheel event resets it.
     */
    private int scrollPastMin;

    /**
     * Snapshot of what feeding one food kind would lead to. It is computed entirely in the
     * constructor from AscyState and AscyLeveling, and it does not change the storage.
     */
    public static final class FeedForecast {
        public final int kind, xp, level, stage;
        public final long totalXp;
        public final long into, required;
        public final String unlock;
        public final boolean available;

        private FeedForecast(int kind) {
            this.kind = kind;
            // An unknown kind or an empty stock gives available false and xp 0, so the predicted
            // level comes from the current XP total.
            this.available = kind >= 0 && kind < 4 && AscyState.food(kind) > 0;
            this.xp = available ? AscyState.foodXp(kind) : 0;
            this.totalXp = AscyLeveling.addXp(AscyState.xp(), xp);
            this.level = AscyLeveling.level(totalXp);
            // into and required describe progress inside the predicted level, not the current one.
            this.into = totalXp - AscyLeveling.xpForLevel(level);
            this.required = AscyLeveling.xpForNextLevel(level);
            // Ends as one plus the highest index whose threshold the predicted level reaches, and
            // stays 1 below every threshold. With thresholds {1, 10, 20} and level 12, indices 0
            // and 1 match, so stage is 2.
            int target = 1;
            for (int i = 0; i < AscyState.STAGE_LEVEL.length; i++)
                if (level >= AscyState.STAGE_LEVEL[i]) target = i + 1;
            this.stage = target;

            // The reward is looked up from the current level. The chain below then picks the first
            // that applies: no stock, a stage gain, a reward the predicted level reaches, the next
            // reward level, or the next star level.
            AscyProgress.Reward reward = AscyState.progress().nextReward(AscyState.level());
            if (!available) unlock = tr("Kein Futter im Vorrat", "No food in storage");
            else if (stage > AscyState.stage()) {
                unlock = tr("Entwicklung: ", "Evolution: ") + AscyEvents.stageName(stage);
            } else if (reward != null && reward.level <= level) {
                unlock = reward.name(Lang.english());
            } else if (reward != null) {
                unlock = tr("Nächste Belohnung: L", "Next reward: L") + reward.level;
            } else {
                unlock = tr("Nächster Stern: L", "Next star: L") + AscyProgress.nextStarLevel(level);
            }
        }
    }

    /**
     * Returns -1 on the journey tabs and during a scene. After that the debug override wins, then
     * the held food, then a hovered slot. A hovered empty slot still counts, which yields the "No
     * food in storage" forecast.
     */
    private int forecastKind(int mx, int my) {
        if (journey.tab != 0 || sceneActive()) return -1;
        if (debugFood >= 0 && debugFood < 4) return debugFood;
        if (dragFood >= 0) return dragFood;
        for (int i = 0; i < 4; i++) {
            if (mx >= slotX(i) && mx < slotX(i) + foodSize() && my >= slotY() && my < slotY() + foodSize())
                return i;
        }
        return -1;
    }

    /**
     * ph is min(height − 12, 430), so the compact layout applies when the window is under 412
     * high. A height of 400 gives ph 388, which is compact.
     */
    private boolean compact() {
        return ph < 400;
    }

    private int foodSize() {
        return compact() ? 46 : 54;
    }

    private int accessoryY() {
        return py + (compact() ? 282 : 302);
    }

    /**
     * With ph 430 this gives py + 286; with ph 388 it gives py + 258. The card stays 130 px above
     * the panel bottom.
     */
    private int levelCardY() {
        return py + Math.min(286, ph - 130);
    }

    /**
     * Slots start 64 px apart, so a 54 px slot leaves a 10 px gap and a compact 46 px slot leaves
     * 18 px.
     */
    private float slotX(int i) {
        return px + 286 + i * 64;
    }

    private float slotY() {
        return py + (compact() ? 196 : 208);
    }

    /**
     * Purely time based: the scene ends by itself 5.5 s after sceneAt, even though sceneStage
     * keeps its value.
     */
    private boolean sceneActive() {
        return sceneStage > 0 && System.currentTimeMillis() - sceneAt < EVOLUTION_STYLE_MS;
    }

    /**
     * Skips adding when a button with id 490 exists. The layout clears the list, so func_73866_w_
     * adds it again while a scene runs.
     */
    private void addSceneSkip() {
        for (Object button : this.field_146292_n)
            if (((GuiButton) button).field_146127_k == 490) return;
        this.field_146292_n.add(new RoundButton(490, px + 76, levelCardY() - 26, 128, 20,
                tr("Überspringen", "Skip")));
    }

    /**
     * Plays the selected journey entry on the preview model: a pose for "pose" entries, a speech
     * line for "line" entries. It runs after a list click and does not check whether the entry is
     * unlocked.
     */
    private void previewSelected() {
        if (journey.selected == null) return;
        if (journey.selected.slot.equals("pose"))
            preview.brain.show(journey.selected.expression, 3000L);
        if (journey.selected.slot.equals("line"))
            preview.brain.say(AscyState.progress().line(journey.selected, Lang.english()), 5000L);
    }

    public AscyScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73866_w_() {
        // Keeps margins of 16 and 12 px and caps the panel at 720×430. An 854×480 window gives pw
        // 720, ph 430, px 67 and py 25.
        this.pw = Math.min(this.field_146294_l - 16, 720);
        this.ph = Math.min(this.field_146295_m - 12, 430);
        this.px = (this.field_146294_l - pw) / 2;
        this.py = (this.field_146295_m - ph) / 2;

        // The list is rebuilt from scratch, so language changes and new unlocks (diary pages,
        // seals, 100 beds) show up after each re-layout.
        this.field_146292_n.clear();
        // Top-row buttons step 74 px left from the right edge. Optional buttons keep their fixed
        // positions, so a missing one leaves a gap.
        this.field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, px + pw - 152, py + 8, 70, 20, tr("Spielen", "Play")));
        if (Geheim.anyPageFound())
            this.field_146292_n.add(new RoundButton(2, px + pw - 226, py + 8, 70, 20, tr("Tagebuch", "Diary")));
        if (Geheim.anySealBroken())
            this.field_146292_n.add(new RoundButton(3, px + pw - 300, py + 8, 70, 20, tr("Siegel", "Seals")));
        if (StatsBook.now().all.beds >= 100)
            this.field_146292_n.add(new RoundButton(4, px + pw - 374, py + 8, 70, 20, tr("Vitrine", "Cabinet")));
        this.field_146292_n.add(new RoundButton(5, px + 148, py + 32, 86, 20, tr("Sticker", "Stickers")));

        // The journey panel gets the button list; ids 100–104 and ids from 200 up are routed back
        // to it in func_146284_a.
        journey.layout(px, py, pw, ph, field_146292_n);

        // Ausstehende Entwicklung beim Öffnen nachholen.
        int pending = AscyState.takeEvolution();
        if (pending > 0) playEvolution(pending);
        // Also covers the case where the layout is rebuilt during a running scene, because clear()
        // removed the skip button.
        if (sceneActive()) addSceneSkip();
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Ignores presses from buttons whose field_146124_l flag is false.
        if (!b.field_146124_l) return;
        // The order of the checks matters. Tabs 100–104, skip 490, 230 and 401–405 must be tested
        // before the general id ≥ 200 branch, which would otherwise take them. Switching tab also
        // cancels the scene and any held food.
        if (b.field_146127_k >= 100 && b.field_146127_k < 105) {
            journey.setTab(b.field_146127_k - 100);
            sceneStage = 0;
            dragFood = -1;
            func_73866_w_();
            return;
        }
        if (b.field_146127_k == 490) {
            sceneStage = 0;
            func_73866_w_();
            return;
        }
        // Id 230 plays the current path's personality pose and line on the preview; with path 0 it
        // does nothing.
        if (b.field_146127_k == 230) {
            int path = AscyPath.current();
            if (path > 0) {
                preview.brain.show(AscyState.progress().personalityPose(path), 3500L);
                preview.brain.say(AscyState.progress().personalityLine(path, Lang.english()), 5500L);
            }
            return;
        }
        // Replays an evolution already reached: id 403 maps to stage 3 and runs only if
        // AscyState.stage() is at least 3.
        if (b.field_146127_k >= 401 && b.field_146127_k <= 405) {
            if (b.field_146127_k - 400 <= AscyState.stage())
                playEvolution(b.field_146127_k - 400);
            return;
        }
        if (b.field_146127_k >= 200) {
            journey.action(b.field_146127_k);
            // After actions 200, 702 and 803, an unlocked selection is played on the preview,
            // using the same pose and line logic as previewSelected.
            if ((b.field_146127_k == 200 || b.field_146127_k == 702 || b.field_146127_k == 803)
                    && journey.selected != null && AscyState.progress().unlocked(journey.selected)) {
                if (journey.selected.slot.equals("pose"))
                    preview.brain.show(journey.selected.expression, 3000L);
                if (journey.selected.slot.equals("line"))
                    preview.brain.say(AscyState.progress().line(journey.selected, Lang.english()), 5000L);
            }
            func_73866_w_();
            return;
        }
        // Navigation ids 0–5 are left. Back returns to the parent screen and the others open their
        // screens with this one as parent.
        if (b.field_146127_k == 0) this.field_146297_k.func_147108_a(this.parent);
        else if (b.field_146127_k == 1) SpielhalleScreen.open(this);
        else if (b.field_146127_k == 2) this.field_146297_k.func_147108_a(new TagebuchScreen(this));
        else if (b.field_146127_k == 3) this.field_146297_k.func_147108_a(new SiegelScreen(this));
        else if (b.field_146127_k == 4) this.field_146297_k.func_147108_a(new VitrineScreen(this));
        else if (b.field_146127_k == 5) this.field_146297_k.func_147108_a(new BingoScreen(this, true));
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // A running scene is closed first; only a second Escape leaves the screen.
        if (key == Keyboard.KEY_ESCAPE) {
            if (sceneActive()) {
                sceneStage = 0;
                func_73866_w_();
                return;
            }
            this.field_146297_k.func_147108_a(this.parent);
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Checks the visible buttons before the base handler runs, so a click that hits a button
        // is not also treated as a click on the panel.
        boolean clickedButton = false;
        for (Object button_ : this.field_146292_n) {
            GuiButton b = (GuiButton) button_;
            if (b.field_146125_m && mx >= b.field_146128_h && mx < b.field_146128_h + b.field_146120_f
                    && my >= b.field_146129_i && my < b.field_146129_i + b.field_146121_g) clickedButton = true;
        }
        super.func_73864_a(mx, my, button);
        // Ein Button kann inzwischen einen anderen Screen geöffnet haben.
        if (button != 0 || clickedButton || this.field_146297_k.field_71462_r != this) return;

        // On journey tabs, a list hit cancels the scene and previews the new selection; outside a
        // scene the click also goes to the preview model.
        if (journey.tab != 0) {
            if (journey.click(mx, my)) {
                sceneStage = 0;
                previewSelected();
                func_73866_w_();
            }
            if (!sceneActive()) preview.press(mx, my);
            return;
        }
        if (sceneActive()) return;

        // Tests the region from the last frame. Sound and pose 1 follow only when
        // AscyFragt.honor() reports success.
        if (honorBox != null && mx >= honorBox[0] && mx < honorBox[0] + honorBox[2]
                && my >= honorBox[1] && my < honorBox[1] + honorBox[3]) {
            if (AscyFragt.honor()) {
                UiSound.play("ui_klick");
                ascy.brain.show(1, 1500L);
            }
            return;
        }
        // wegBox exists only when the path label was drawn, that is from stage 3 onward.
        if (wegBox != null && mx >= wegBox[0] && mx < wegBox[0] + wegBox[2]
                && my >= wegBox[1] && my < wegBox[1] + wegBox[3]) {
            AscyPath.cycle();
            UiSound.play("ui_klick");
            int cur = AscyPath.current();
            // Cycling to path 0 shows no hint.
            if (cur != 0) hint(tr("Weg: ", "Path: ") + AscyPath.name(cur));
            return;
        }
        // Accessory columns are rw/4 wide with a 6 px gap. With pw 720, rw is 418, so each column
        // is 104.5 px and its clickable part is 98.5 px.
        float rx = px + 286, rw = pw - 286 - 16;
        for (int i = 0; i < 4; i++) {
            float x = rx + i * (rw / 4f);
            if (mx >= x && mx < x + rw / 4f - 6 && my >= accessoryY() && my < accessoryY() + 24) {
                AscyState.cycle(ACC_KEYS[i]);
                // Passenden freigespielten Fortschrittsgegenstand mit anlegen.
                String slot = i == 0 ? "hat" : i == 2 ? "ring" : i == 3 ? "trail" : "";
                String equipped = AscyState.progress().equipped(slot);
                if (!equipped.isEmpty()) AscyState.equipProgress(equipped);
                UiSound.play("ui_klick");
                return;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (mx >= slotX(i) && mx < slotX(i) + foodSize()
                    && my >= slotY() && my < slotY() + foodSize()) {
                // Only a stocked slot starts a drag; an empty slot shows a hint and the click ends
                // there.
                if (AscyState.food(i) > 0) dragFood = i;
                else hint(tr("Kein " + AscyState.foodName(i) + " – spiel Runden, dann gibt es Futter.",
                        "No " + AscyState.foodName(i) + " – play games to earn food."));
                return;
            }
        }
        // Clicks that hit no control fall through to the main model.
        ascy.press(mx, my);
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long time) {
        if (ascy.dragging()) ascy.drag(mx, my);
        if (preview.dragging()) preview.drag(mx, my);
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        // Dropping food feeds only if the cursor is over ascy; the held food is cleared either
        // way, and the widget release is skipped for this release.
        if (dragFood >= 0) {
            if (ascy.over(mx, my)) feed(dragFood);
            dragFood = -1;
            return;
        }
        if (ascy.dragging()) ascy.release();
        if (preview.dragging()) preview.release();
    }
    /**
     * Idle tracking for the dream: the last cursor position and when it settled.
     * dreamedThisSession is static and shared by all instances.
     */
    private int afkMx = -999, afkMy = -999;
    private long afkSince = -1;
    private static boolean dreamedThisSession;

    /**
     * Fires once after 30 s with the cursor staying within 2 px and no speech bubble showing. A 1
     * px jitter keeps the timer running; a 3 px move restarts it.
     */
    private void dream(int mx, int my) {
        if (dreamedThisSession || ascy.brain.bubbleAlpha() > 0.01f) {
            // Während Ascy spricht oder der Traum schon kam, zählt die Ruhezeit neu.
            afkSince = System.currentTimeMillis();
            afkMx = mx; afkMy = my;
            return;
        }
        if (Math.abs(mx - afkMx) > 2 || Math.abs(my - afkMy) > 2 || afkSince < 0) {
            afkSince = System.currentTimeMillis();
            afkMx = mx; afkMy = my;
        } else if (System.currentTimeMillis() - afkSince >= 30000) {
            dreamedThisSession = true;
            ascy.brain.say(Geheim.dreamLine(), 5000);
        }
    }

    /**
     * Leaving ascy, or the moon not being in front, resets the timer. After 5 s of continuous
     * hover the whisper plays once.
     */
    private void moonHover(int mx, int my) {
        if (!ascy.over(mx, my) || !ascy.moonInFront()) { moonHoverSince = -1; return; }
        if (moonHoverSince < 0) moonHoverSince = System.currentTimeMillis();
        else if (!whisperPlayedThisSession && System.currentTimeMillis() - moonHoverSince >= 5000) {
            whisperPlayedThisSession = true;
            UiSound.play("ascy_fluestern");
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // The wheel delta is read before the scene check; during a scene the wheel is ignored.
        int w = Mouse.getEventDWheel();
        if (sceneActive()) return;
        if (journey.tab != 0) {
            // Converts raw display pixels to screen coordinates, with y flipped because LWJGL
            // counts from the bottom. A 1708 px wide display with a screen width of 854 maps raw x
            // 1000 to 500.
            int mx = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
            int my = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
            if (w != 0 && journey.overList(mx, my)) {
                // Wheel up scrolls the list back by one. The layout is rebuilt because the list
                // positions change.
                journey.scroll(w > 0 ? -1 : 1);
                func_73866_w_();
            } else if (w != 0 && preview.over(mx, my) && !sceneActive())
                preview.zoom = Math.max(0.8f, Math.min(1.4f, preview.zoom + (w > 0 ? 0.08f : -0.08f)));
            return;
        }
        // The check runs before the zoom update. From 1.0, three notches bring the zoom to 0.8,
        // the fourth counts 1, and the fifth unlocks page 4.
        if (w < 0) { if (ascy.zoom <= 0.8f) { scrollPastMin++; if (scrollPastMin >= 2) Geheim.findPage(4); } else scrollPastMin = 0; }
        else if (w > 0) scrollPastMin = 0;
        if (w != 0) ascy.zoom = Math.max(0.8f, Math.min(1.4f, ascy.zoom + (w > 0 ? 0.08f : -0.08f)));
    }

    /**
     * The XP is read before AscyState.feed so the hint shows the gain for this feed. If feeding
     * fails, nothing else happens.
     */
    private void feed(int kind) {
        int earned = AscyState.foodXp(kind);
        if (!AscyState.feed(kind)) return;
        ascy.pose.food = AscyState.FOOD_COLOR[kind];
        ascy.brain.show(2, kind == 2 ? 1300 : 1800);
        if (kind == 2) ascy.brain.after(1, 1500);
        ascy.brain.say(AscyLines.lineAt("gefuettert",
                AscyState.hunger() >= 95f ? 4 : kind), 3000);
        UiSound.play("ascy_essen");
        hint(AscyState.foodName(kind) + " → +" + earned + " XP");
        // Eine durch das Futter ausgelöste Entwicklung sofort zeigen.
        int pending = AscyState.takeEvolution();
        if (pending > 0) playEvolution(pending);
    }

    public void debugSay(String s) {
        ascy.brain.say(s, 10_000);
    }

    public void debugFeed(int kind) {
        feed(kind);
    }

    private void hint(String s) {
        hint = s;
        hintAt = System.currentTimeMillis();
    }

    /**
     * The fill fraction is clamped to 0..1. Value 30 of 100 across 418 px fills 125.4 px.
     */
    private void bar(String label, double v, double max, float x, float y, float w, int col) {
        Render.text("§7" + label, x, y, -1, false);
        String t = (long) v + " / " + (long) max;
        Render.text("§f" + t, x + w - Render.width(t), y, -1, false);
        Render.rounded(x, y + 11, w, 5, 2.5f, Theme.off());
        Render.rounded(x, y + 11, w * (float) Math.max(0, Math.min(1, v / max)), 5, 2.5f, col);
    }

    /**
     * preview.growAt marks the start of the "after" model's animation. Both scene models stop
     * being live, and the skip button is added.
     */
    private void playEvolution(int stage) {
        sceneStage = stage;
        sceneAt = System.currentTimeMillis();
        preview.growAt = sceneAt;
        before.live = preview.live = false;
        preview.brain.show(1, 6500L);
        preview.brain.say(AscyEvents.evolutionLine(stage), 5500L);
        addSceneSkip();
    }

    public void debugTab(int tab) {
        journey.setTab(tab);
        func_73866_w_();
    }

    /**
     * Runs the layout twice, because revealSelected needs positions from the first layout before
     * scrolling.
     */
    public void debugSelect(String id) {
        journey.select(AscyProgress.find(id));
        sceneStage = 0;
        func_73866_w_();
        // Erst nach dem Layout zum ausgewählten Eintrag scrollen.
        journey.revealSelected();
        func_73866_w_();
    }

    public void debugAction(int id) {
        // Sends a synthetic button through the real handler, so the same routing and enabled check
        // apply.
        func_146284_a(new RoundButton(id, 0, 0, 20, 20, "test"));
    }

    public void debugJourneyView(int view) {
        journey.tab = 1;
        journey.setView(view);
        sceneStage = 0;
        func_73866_w_();
    }

    public int debugJourneyView() {
        return journey.view;
    }

    public int debugStoryPage() {
        return journey.storyPage;
    }

    /**
     * Rebuilds the forecast when the kind, availability, XP gain, predicted total or language
     * differs; otherwise the draw loop reuses it every frame.
     */
    private FeedForecast forecast(int kind) {
        boolean available = kind >= 0 && kind < 4 && AscyState.food(kind) > 0;
        int earned = available ? AscyState.foodXp(kind) : 0;
        if (cachedForecast == null || cachedForecast.kind != kind || cachedForecast.available != available
                || cachedForecast.xp != earned
                || cachedForecast.totalXp != AscyLeveling.addXp(AscyState.xp(), earned)
                || forecastEnglish != Lang.english()) {
            cachedForecast = new FeedForecast(kind);
            forecastEnglish = Lang.english();
        }
        return cachedForecast;
    }

    public FeedForecast debugForecast(int kind) {
        return forecast(kind);
    }

    public void debugForecastHover(int kind) {
        debugFood = kind;
    }

    public boolean debugSceneActive() {
        return sceneActive();
    }

    public int[] debugSceneStages() {
        // Uses the same rule as companion(): the "before" stage is one below the scene stage, but
        // never below 1.
        return new int[] {Math.max(1, sceneStage - 1), sceneStage};
    }

    /** Prüft denselben Escape-Pfad ohne echtes InputEvent. */
    public void debugEscape() throws IOException {
        func_73869_a('\0', Keyboard.KEY_ESCAPE);
    }

    /**
     * Draws the left column: the active model or the before/after pair, the speech bubble, the
     * level card and the detail text. It also sets the skip button's visibility each frame from
     * sceneActive().
     */
    private void companion(int mx, int my, boolean motion) {
        boolean scene = sceneActive();
        for (Object button_ : this.field_146292_n) {
            GuiButton button = (GuiButton) button_;
            if (button.field_146127_k == 490) button.field_146125_m = scene;
        }
        int cardY = levelCardY();
        // The preview model is used on every journey tab and in any scene; its pose is rebuilt
        // from state each frame before the stage is overridden.
        boolean showPreview = scene || journey.tab != 0;
        AscyWidget model = showPreview ? preview : ascy;
        if (showPreview) {
            preview.live = false;
            preview.pose.hunger = AscyState.hunger();
            preview.pose.mood = AscyState.mood();
            AscyState.applyTo(preview.pose);
            preview.pose.stage = scene ? sceneStage : AscyState.stage();
            // Outside a scene the preview shows the selected journey entry on top of the live
            // state.
            if (!scene) AscyProgressVisual.preview(preview.pose, journey.selected);
            // Vor Stufe 5 bleiben die Sterne ausgeblendet.
            else if (sceneStage < 5) preview.pose.ascyStars = 0;
        }
        if (scene) {
            before.live = false;
            before.pose.hunger = AscyState.hunger();
            before.pose.mood = AscyState.mood();
            AscyState.applyTo(before.pose);
            before.pose.stage = Math.max(1, sceneStage - 1);
            if (before.pose.stage < 5) before.pose.ascyStars = 0;

            // With ph 430, cardY is py + 286, so size is min(112, 160) = 112 and cy is py + 153.5.
            float size = Math.min(112, cardY - py - 126);
            float cy = py + (86 + cardY - py - 65) / 2f;
            before.draw(px + 78, cy, size, mx, my, false);
            preview.draw(px + 202, cy, size, mx, my, motion);
            Render.text(tr("Vorher", "Before"), px + 48, py + 72, 0xffb3bfd1, false);
            Render.text(tr("Nachher", "After"), px + 172, py + 72, Style.accText(), false);
            Render.text(Render.trim(AscyEvents.stageName(before.pose.stage), 112), px + 24, cardY - 48, 0xffb3bfd1, false);
            Render.text(Render.trim(AscyEvents.stageName(sceneStage), 112), px + 148, cardY - 48, Style.accText(), false);
            Render.text(tr("ENTWICKLUNG", "EVOLUTION"), px + 22, py + 54, 0xfff4f6fb, false);
        } else {
            // Full layout: min(210, 216) = 210; compact layout: 188.
            float size = Math.min(210, cardY - py - 70);
            model.draw(px + 140, py + 76 + size * 0.5f, size, mx, my, motion);

            float ba = model.brain.bubbleAlpha();
            if (ba > 0.01f) {
                List<String> ls = Render.font().func_78271_c(model.brain.bubble(), 232);
                // Bubble text wraps at 232 px and is cut to 3 lines in the compact layout or 5
                // otherwise; the box grows 12 px per line.
                int lines = Math.min(compact() ? 3 : 5, ls.size());
                Theme.box(px + 18, py + 52, 244, 10 + lines * 12, 6, Theme.card());
                for (int i = 0; i < lines; i++)
                    Render.text(ls.get(i), px + 24, py + 58 + i * 12, 0xfff4f6fb, false);
            } else if (journey.tab != 0 && journey.selected != null) {
                Render.text(tr("Vorschau", "Preview") + " · " + (AscyState.progress().unlocked(journey.selected)
                        ? tr("frei", "unlocked") : tr("gesperrt", "locked")),
                        px + 22, py + 60, 0xffb3bfd1, false);
            }
        }

        AscyProgress.Reward next = AscyState.progress().nextReward(AscyState.level());
        int level = AscyState.level();
        int focused = forecastKind(mx, my);
        FeedForecast forecast = focused < 0 ? null : forecast(focused);
        long into = AscyState.xpInLevel(), required = AscyState.xpForNextLevel();
        Theme.box(px + 20, cardY, 240, 88, 8, Theme.field());
        Theme.box(px + 28, cardY + 10, 46, 30, 6, Theme.cardHover());
        String number = Integer.toString(level);
        Render.textScaledShadow(number, px + 51 - Render.width(number) * 0.8f, cardY + 18,
                1.6f, Style.accText());
        Render.text(tr("DEIN LEVEL", "YOUR LEVEL"), px + 84, cardY + 10, 0xffb3bfd1, false);
        Render.text(Render.trim(AscyState.rank(), 164), px + 84, cardY + 25, 0xfff4f6fb, false);

        String xp = forecast == null ? into + " / " + required + " XP"
                : ("+" + forecast.xp + " XP → " + tr("Level ", "Level ") + forecast.level);
        Render.text(Render.trim(xp, 218), px + 30, cardY + 47,
                forecast == null ? 0xffb3bfd1 : Style.accText(), false);
        Theme.box(px + 30, cardY + 62, 220, 5, 2, Theme.off());
        if (forecast != null && forecast.available) {
            // The faint bar fills completely when the forecast levels up, otherwise (into + xp) /
            // required. With into 40, required 100 and xp 15 it fills 121 of 220 px. It is drawn
            // before the solid bar, which covers it.
            float predicted = forecast.level > level ? 1f
                    : Math.min(1f, (float) (into + forecast.xp) / required);
            Theme.box(px + 30, cardY + 60, 220 * predicted, 9, 2,
                    Render.withAlpha(Theme.accent(), 92));
        }
        if (into > 0) Theme.box(px + 30, cardY + 62, 220f * into / required, 5, 2, Theme.accent());

        // The text shows the forecast's unlock first, then the next reward level, then the next
        // star level.
        String target = forecast != null ? forecast.unlock
                : next != null ? tr("Belohnung auf Level ", "Reward at level ") + next.level
                : tr("Nächster Stern: Level ", "Next star: level ") + AscyProgress.nextStarLevel(level);
        Render.text(Render.trim(target, 220), px + 30, cardY + 74, 0xffb3bfd1, false);
        int yy = cardY + 96;
        // The detail text shows the forecast notice first, then the selected entry, then the next
        // reward's name, then the star title. It wraps at 234 px and stops 30 or 20 px above the
        // panel bottom.
        String detail = forecast != null
                ? tr("Vorschau · Vorrat bleibt unverändert", "Preview · storage stays unchanged")
                : journey.tab != 0 && journey.selected != null ? journey.selected.name(Lang.english())
                : next != null ? next.name(Lang.english())
                : AscyProgress.starTitle(AscyProgress.stars(level), Lang.english());
        for (String line : Render.font().func_78271_c(detail, 234)) {
            if (yy > py + ph - (compact() ? 30 : 20)) break;
            Render.text(line, px + 22, yy, 0xfff4f6fb, false);
            yy += 12;
        }
        // Both hidden events are timed by being called every frame, and only on tab 0 outside a
        // scene.
        if (journey.tab == 0 && !scene) {
            // Versteckte Ereignisse: Mond-Flüstern und AFK-Traum.
            moonHover(mx, my);
            dream(mx, my);
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xaa05070d);
        Theme.window(px, py, pw, ph, 12, 248);
        Theme.box(px + 10, py + 10, 260, ph - 20, 10, Theme.card());
        // Motion is on only when animations are enabled and reduced motion is off.
        boolean motion = Design.animations()
                && !Accessibility.REDUCE_MOTION.on();
        float rx = px + 286, rw = pw - 286 - 16;

        Theme.title("Ascy", px + 22, py + 20, 1.4f);
        String lvl = tr("Level ", "Level ") + AscyState.level() + " · " + AscyState.rank()
                + " · " + AscyEvents.stageName(AscyState.stage());
        Render.text(Render.trim(lvl, (int) rw), rx, py + 36, 0xffb3bfd1, false);
        journey.drawTabMarker();

        if (journey.tab != 0) {
            // The click regions are cleared because this branch draws neither control.
            wegBox = null;
            honorBox = null;
            journey.draw(mx, my);
            companion(mx, my, motion);
            // Buttons draw after the panel content, so they sit on top.
            super.func_73863_a(mx, my, pt);
            return;
        }

        // The path label sits below the accessory row, at y + 318 or + 350.
        weg(rx, py + (compact() ? 318 : 350), mx, my);

        bar(tr("Hunger (satt)", "Fullness"), AscyState.hunger(), 100, rx, py + 78, rw, 0xffffe58a);
        bar(tr("Laune", "Mood"), AscyState.mood(), 100, rx, py + (compact() ? 98 : 104), rw, 0xff6fd0ff);
        long into = AscyState.xpInLevel(), required = AscyState.xpForNextLevel();
        // The XP bar shows progress inside the current level, not the total.
        bar("XP", into, required, rx, py + (compact() ? 118 : 130), rw, 0xffb866e0);

        Render.text(tr("FUTTER – AUF ASCY ZIEHEN", "FOOD – DRAG ONTO ASCY"), rx, py + (compact() ? 182 : 194), 0xffb3bfd1, false);
        for (int i = 0; i < 4; i++) {
            float x = slotX(i), y = slotY();
            boolean has = AscyState.food(i) > 0;
            boolean hov = mx >= x && mx < x + foodSize() && my >= y && my < y + foodSize();
            // A slot highlights on hover only when stocked; an empty slot draws its icon and
            // colour strip faded.
            Theme.box(x, y, foodSize(), foodSize(), 8, hov && has ? Theme.cardHover() : Theme.card());
            Render.rounded(x, y + foodSize() - 4, foodSize(), 4, 2,
                    Render.withAlpha(AscyState.FOOD_COLOR[i], has ? 255 : 70));
            item(i, x + (foodSize() - 16) / 2f, y + 8, has ? 1f : 0.35f);
            String c = "x" + AscyState.food(i);
            Render.text((has ? "§f" : "§8") + c, x + foodSize() - 4 - Render.width(c), y + foodSize() - 16, 0xffffffff, false);
        }
        Render.text(tr("XP: Eisen 5 · Gold 15 · Diamant 40 · Smaragd 60",
                "XP: iron 5 · gold 15 · diamond 40 · emerald 60"), rx, py + (compact() ? 246 : 266), 0xffb3bfd1, false);
        Render.text(AscyState.comebackBonusActive()
                        ? tr("Willkommen zurück: Futter-XP doppelt", "Welcome back: double food XP")
                        : tr("Voller Vorrat → Sternenstaub für Kosmetik", "Full storage → stardust for cosmetics"),
                rx, py + (compact() ? 258 : 278), 0xffb3bfd1, false);

        Render.text(tr("ACCESSOIRES – KLICK WECHSELT", "ACCESSORIES – CLICK TO SWITCH"), rx, py + (compact() ? 270 : 290), 0xffb3bfd1, false);
        String[] slots = Lang.english() ? ACC_EN : ACC_DE;
        for (int i = 0; i < 4; i++) {
            float x = rx + i * (rw / 4f);
            Theme.box(x, accessoryY(), rw / 4f - 6, 24, 6, Theme.card());
            String acc = AscyState.accessory(ACC_KEYS[i]);
            Render.text(acc.isEmpty() ? slots[i] : Render.trim(AscyState.accessoryName(acc), (int) (rw / 4f - 14)),
                    x + 5, accessoryY() + 8, 0xffb3bfd1, false);
        }

        // Drawn before companion, which is why the click handler can use honorBox from the same
        // frame.
        fragt(rx, py + (compact() ? 140 : 150), rw, mx, my);
        int reportY = py + (compact() ? 334 : 369);
        // The last-round food report wraps to the right column and stops 20 px above the panel
        // bottom.
        for (String line : Render.font().func_78271_c(AscyState.lastRoundFood(), (int) rw)) {
            if (reportY > py + ph - 20) break;
            Render.text(line, rx, reportY, 0xffb3bfd1, false);
            reportY += 12;
        }

        companion(mx, my, motion);
        // A hint stays visible for 2.5 s after hint() sets it.
        if (!hint.isEmpty() && System.currentTimeMillis() - hintAt < 2500)
            Render.text("§e" + hint, px + 20, py + ph - 24, 0xffffffff, false);

        super.func_73863_a(mx, my, pt);
        // Drawn last so the held food follows the cursor above everything, offset 8 px to centre
        // the 16 px icon.
        if (dragFood >= 0) item(dragFood, mx - 8, my - 8, 1f);
    }

    private float[] wegBox;

    /**
     * Hidden before stage 3. The hover region is the label width plus 6, moved 3 px left and 2 px
     * up, and 11 px high; the click handler reads it as wegBox.
     */
    private void weg(float x, float y, int mx, int my) {
        wegBox = null;
        if (AscyState.stage() < 3) return;
        int cur = AscyPath.current();
        String label = "§8" + tr("Weg: ", "Path: ") + (cur == 0 ? tr("keiner", "none") : "§f" + AscyPath.name(cur)) + " §8↻";
        float w = Render.width(label) + 6;
        boolean hov = mx >= x && mx < x + w && my >= y - 2 && my < y + 10;
        if (hov) Render.rounded(x - 3, y - 2, w, 11, 3, 0x20ffffff);
        Render.text(label, x, y, 0xffffffff, false);
        wegBox = new float[]{x - 3, y - 2, w, 11};
    }

    /**
     * Draws the daily task card. With no task, nothing is drawn and honorBox stays null. The
     * header shows the streak as n/7 until 7, then as a day count. The honour button appears only
     * for open tasks that do not count automatically.
     */
    private void fragt(float x, float y, float w, int mx, int my) {
        AscyFragt.Task t = AscyFragt.today();
        honorBox = null;
        if (t == null) return;
        boolean done = AscyFragt.doneToday();
        Theme.box(x, y, w, 38, 7, done ? Render.withAlpha(0xff22c55e, 40) : Theme.card());
        int st = AscyFragt.streak();
        String head = "§b" + tr("ASCY FRAGT", "ASCY ASKS") + " §8· §7" + (st < 7 ? tr("Spur ", "Trail ") + st + "/" + 7 : st + tr(" Tage", " days"));
        Render.text(head, x + 7, y + 5, 0xffffffff, false);

        String right;
        if (done) right = "§a✔ " + tr("geschafft", "done");
        else if (t.auto) right = "§8" + tr("zählt automatisch", "counts automatically");
        else {
            right = "§e[" + tr("Ehrensache ✔", "Honour ✔") + "]";
            float rwid = Render.width(right) + 6;
            // Right-aligned 7 px from the card edge with 6 px padding.
            honorBox = new float[]{x + w - 7 - rwid, y + 2, rwid, 13};
            if (mx >= honorBox[0] && mx < honorBox[0] + honorBox[2] && my >= honorBox[1] && my < honorBox[1] + honorBox[3])
                Render.rounded(honorBox[0], honorBox[1], honorBox[2], honorBox[3], 4, 0x30ffffff);
        }
        Render.text(right, x + w - 4 - Render.width(right), y + 5, 0xffffffff, false);

        Render.text((done ? "§7" : "§f") + Render.trim(t.text(), (int) w - 14), x + 7, y + 19, 0xffffffff, false);
        // Manual tasks also state that they do not count toward the trail streak.
        String rew = "§8+1 " + tr("Smaragd", "emerald") + " · +" + 40 + " XP"
                + (t.auto ? "" : " · " + tr("zählt nicht für die Spur", "doesn't count for the trail"));
        Render.text(Render.trim(rew, (int) w - 14), x + 7, y + 29, 0xffffffff, false);
    }

    /**
     * Draws food icon i between GlStateManager and RenderHelper state calls. The colour alpha is
     * set to the given value, so empty slots draw at 0.35.
     */
    private void item(int i, float x, float y, float alpha) {
        GlStateManager.func_179094_E();
        GlStateManager.func_179131_c(1f, 1f, 1f, alpha);
        RenderHelper.func_74520_c();
        this.field_146297_k.func_175599_af().func_180450_b(ITEMS[i], (int) x, (int) y);
        RenderHelper.func_74518_a();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179121_F();
    }
}
