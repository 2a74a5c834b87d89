/*
 * Builds a player profile page that shows Hypixel Bedwars stats next to the viewer's own record
 * against that player: rival balance, anticheat history, a free-text note and shared archived
 * rounds. The public constructor resolves the player's UUID through `resolve`, either directly or
 * on a background thread, and `gotUuid` then fills `stats` from caches or an asynchronous fetch,
 * while the draw pass reads those volatile fields every frame. The private constructor instead
 * builds a `MyProfilePanel`, and from then on each init, draw, input and button method hands its
 * work to that panel. The note is saved whenever the field loses focus or the screen closes.
 */
package de.dranetor.client.gui;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.CheatMemory;
import de.dranetor.client.module.general.PlayerNotes;
import de.dranetor.client.module.general.ProfileRewards;
import de.dranetor.client.module.general.QuizProgress;
import de.dranetor.client.module.general.RankAppearance;
import de.dranetor.client.module.general.RankIdentity;
import de.dranetor.client.module.general.RewardEffects;
import de.dranetor.client.module.general.Rewards;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.cheat.AcHistory;
import de.dranetor.client.stats.cheat.CheckManager;
import de.dranetor.client.stats.feature.TabHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Seite eines Spielers: Hypixel-Stats plus deine eigene
 * Erinnerung - Bilanz, Spielweise und Notiz.
 */
public final class PlayerProfileScreen extends GuiScreen {

    /**
     * Screen that Back and Escape return to; it is null when the screen was opened through
     * `openLater`.
     */
    private final GuiScreen parent;
    /**
     * These fields are volatile because the lookup thread and the stats callback write them while
     * the render thread reads them each frame.
     */
    private volatile String name;
    private volatile UUID uuid;
    private volatile PlayerStats stats;
    /**
     * An empty string means there is no status to show; the draw method prints the status only
     * when it is non-empty.
     */
    private volatile String lookupState = "";
    private GuiTextField noteField;
    /**
     * Panel rectangle set in `func_73866_w_`. For example, a 800x480 screen without a rank header
     * gives pw 560, ph 330, px 120 and py 75.
     */
    private int px, py, pw, ph;

    /** Own-profile overview; when set, this screen only delegates to it. */
    private MyProfilePanel overview;

    /** Rank header: extra height and card offset it adds. */
    private int rankHeader;

    /** Clickable rounds: {x, y, w, h, id} per chip of the last render. */
    private final List<long[]> roundHits = new ArrayList<>();

    /**
     * Resolution starts right away in the constructor, so a lookup may already be running before
     * the screen is shown.
     */
    public PlayerProfileScreen(GuiScreen parent, String name) {
        this.parent = parent;
        this.name = name;
        resolve();
    }

    /**
     * Private constructor for the main-menu "my profile" card.
     * @param parent the menu that hosts the profile card
     */
    private PlayerProfileScreen(GuiScreen parent) {
        this.parent = parent;
        // In overview mode `resolve` is never called, so `uuid`, `stats` and `noteField` stay
        // null, and every path that touches them is guarded by an `overview` check first.
        this.name = Minecraft.func_71410_x().func_110432_I().func_111285_a();
        this.overview = new MyProfilePanel(this);
    }

    /** Open the own-profile overview right away. */
    public static void openOwn(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new PlayerProfileScreen(parent));
    }

    /** Open the profile for a name on the next tick. */
    public static void openLater(String name) {
        // The parent is null here, so Back hands null to `func_147108_a`.
        MenuOpener.openNextTick(new PlayerProfileScreen(null, name));
    }

    /** Bilingual picker. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Resolve the UUID: local session first, then tab list, then known rivals, and failing that the Mojang API. */
    private void resolve() {
        Minecraft mc = Minecraft.func_71410_x();
        // The session match ignores case, and it also needs a non-null profile id; otherwise the
        // lookup falls through to the tab list.
        if (mc.func_110432_I().func_111285_a().equalsIgnoreCase(name) && mc.func_110432_I().func_148256_e().getId() != null) {
            gotUuid(mc.func_110432_I().func_148256_e().getId());
            return;
        }
        // Tab list
        GameProfile tab = TabHandler.get().findInTab(name);
        if (tab != null && tab.getId() != null) {
            // Adopt the tab list's spelling of the name, so that later case-sensitive uses such as
            // note keys use that form.
            name = tab.getName();
            gotUuid(tab.getId());
            return;
        }
        // Bekannter Rivale: kein Internet noetig.
        Map.Entry<UUID, Rival> local = RivalStore.get().findByName(name);
        if (local != null) {
            // Likewise take the stored rival name, so the display and note lookups follow the
            // rival record.
            name = local.getValue().name;
            gotUuid(local.getKey());
            return;
        }
        // Finally: ask the Mojang API
        lookupState = tr("Suche Spieler …", "Looking up player …");
        // Snapshot of the name for the thread, because the lambda needs an effectively final value
        // and `name` is a mutable field.
        String lookup = name;
        Thread t = new Thread(() -> {
            try {
                MojangApi.Profile p = MojangApi.lookup(lookup);
                // A null result or an exception leaves `uuid` null; the draw then skips every
                // rival, flag and round-hit lookup that needs it and shows only `lookupState`.
                if (p == null) {
                    lookupState = tr("Spieler nicht gefunden", "Player not found");
                    return;
                }
                name = p.name;
                gotUuid(p.uuid);
            } catch (Exception e) {
                lookupState = tr("Mojang nicht erreichbar", "Mojang unreachable");
            }
        }, "BwClient-Profil");
        // A daemon thread does not keep the JVM alive if the lookup hangs.
        t.setDaemon(true);
        t.start();
    }

    private void gotUuid(UUID id) {
        // When this runs on the lookup thread, the writes are published to the render thread
        // through the volatile fields.
        uuid = id;
        lookupState = "";
        PlayerStats cached = StatsManager.get().getCached(id);
        // The stats cache is tried first, then the stats the tab overlay already shows; either may
        // be null.
        if (cached == null) cached = TabHandler.get().shownStats(id);
        stats = cached;
        CheatMemory.lookup(id, name);
        // A fetch is requested only when nothing usable is cached and fetching is possible. The
        // callback replaces `stats` whenever the result arrives.
        if ((cached == null || !cached.isOk()) && StatsManager.get().canFetch())
            StatsManager.get().request(id, name, true, s -> stats = s);
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // In overview mode layout belongs to the panel; no note field is created, which is why
        // `func_73876_c` null-checks it.
        if (overview != null) {
            overview.init(field_146294_l, field_146295_m, field_146292_n);
            return;
        }
        Keyboard.enableRepeatEvents(true);
        // Width is capped at 560 with a 10 px margin on each side, so an 800-wide screen gives 560
        // and a 400-wide screen gives 380.
        pw = Math.min(field_146294_l - 20, 560);
        // Rank header only when the player has a rank style.
        rankHeader = RankAppearance.of(uuid) == null ? 0 : 36;
        // `rankHeader` is taken from `uuid` when this runs, so a UUID that resolves later only
        // grows the header once this method runs again.
        ph = Math.min(field_146295_m - 20, 330 + rankHeader);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        // Button id 0 is Back, which `func_146284_a` handles before any overview delegation.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));

        String note = PlayerNotes.note(name);
        // The field is created at 0,0 with a placeholder width; the draw pass moves and sizes it
        // to the note card every frame.
        noteField = new RoundButton.Field(1, field_146289_q, 0, 0, 100, 14);
        noteField.func_146203_f(120);
        // A missing note becomes an empty field, and `saveNote` treats a null stored note as ""
        // too, so opening and closing writes nothing.
        noteField.func_146180_a(note == null ? "" : note);
    }

    /**
     * Closing the screen saves the note, so edits count even if the field never lost focus.
     */
    @Override public void func_146281_b() { Keyboard.enableRepeatEvents(false); saveNote(); }

    private void saveNote() {
        if (noteField == null) return;
        // The note is written only when the trimmed text differs from the stored one, so unchanged
        // or whitespace-only edits of an empty note cause no write.
        String old = PlayerNotes.note(name);
        String now = noteField.func_146179_b().trim();
        if (!now.equals(old == null ? "" : old)) PlayerNotes.setNote(name, now);
    }

    @Override protected void func_146284_a(GuiButton btn) {
        if (btn.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (overview != null) {
            overview.action(btn.field_146127_k);
        }
    }

    /** Mouse wheel scrolls the overview. */
    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // The superclass handles the event first; the overview then reads the wheel state on its
        // own.
        if (overview != null) overview.wheel();
    }

    @Override protected void func_73869_a(char typed, int key) throws IOException {
        if (overview != null) {
            // In overview mode only key 1 does anything, and it returns to the parent.
            if (key == 1) field_146297_k.func_147108_a(parent);
            return;
        }
        if (key == 1) {
            // Escape first only unfocuses the note field
            if (noteField.func_146206_l()) { noteField.func_146195_b(false); saveNote(); return; }
            field_146297_k.func_147108_a(parent); return;
        }
        if (noteField.func_146206_l()) {
            // Keys 28 and 156 commit the note like a focus loss. Any other key goes to the field
            // only while it is focused.
            if (key == 28 || key == 156) { noteField.func_146195_b(false); saveNote(); }
            else noteField.func_146201_a(typed, key);
        }
    }

    @Override public void func_73876_c() { if (noteField != null) noteField.func_146178_a(); }

    @Override protected void func_73864_a(int mx, int my, int btn) throws IOException {
        // The superclass call comes first so buttons react before the note field or chips see the
        // click.
        super.func_73864_a(mx, my, btn);
        if (overview != null) {
            overview.click(mx, my, btn);
            return;
        }
        boolean was = noteField.func_146206_l();
        noteField.func_146192_a(mx, my, btn);
        // A click that takes focus away from the note field saves it, the same as Escape does.
        if (was && !noteField.func_146206_l()) saveNote();

        // Hit boxes come from the previous frame's chips, with h[4] holding the archived round id;
        // the first match opens that round and stops.
        for (long[] h : roundHits)
            if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]) {
                field_146297_k.func_147108_a(new RoundCenterScreen(this, h[4]));
                return;
            }
    }

    /** Skin from tab list, default fallback. */
    private ResourceLocation skin() {
        // A tab-list entry gives the real skin; without one, a UUID picks a default skin, and with
        // no UUID a single default is used.
        if (uuid != null && field_146297_k.func_147114_u() != null) {
            NetworkPlayerInfo info = field_146297_k.func_147114_u().func_175102_a(uuid);
            if (info != null) return info.func_178837_g();
        }
        return uuid != null ? DefaultPlayerSkin.func_177334_a(uuid) : DefaultPlayerSkin.func_177335_a();
    }

    /** Rounded box with a heading. */
    private void card(int x, int y, int w, int h, String title) {
        Render.rounded(x, y, w, h, 6f, 0x38000000);
        Render.text("\u00A7l" + title, x + 8, y + 6, 0xFFE2E8F0, false);
    }

    /** Key-value row inside a card: value pinned to the right edge. */
    private static void kv(String key, String value, int x, int y, int w) {
        Render.text("\u00A77" + key, x, y, 0xFFFFFFFF, false);
        // The value is right-aligned: it starts at x + w minus its own width, so a 30 px value in
        // a 120 px row starts at x + 90.
        Render.text(value, x + w - Render.width(value), y, 0xFFFFFFFF, false);
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        if (overview != null) {
            // Depth testing is recorded before drawing, and the finally block puts the same state
            // back even if the overview throws.
            boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            GlStateManager.func_179097_i();
            try {
                overview.draw(mx, my);
                super.func_73863_a(mx, my, pt);
            } finally {
                if (depth) GlStateManager.func_179126_j();
                else GlStateManager.func_179097_i();
            }
            return;
        }
        func_146276_q_();
        Style.frame(px, py, pw, ph, 36);

        // Identity header, with the rank banner behind it.
        RankAppearance.Profile rankStyle = RankAppearance.of(uuid);
        RankAppearance.profile(rankStyle, px + 2, py + 2, pw - 92, 32);

        // Own-profile rewards and the quiz badge depend on a case-insensitive match with the
        // session name, not on the UUID.
        boolean ownProfile = field_146297_k.func_110432_I().func_111285_a().equalsIgnoreCase(name);
        if (ownProfile) {
            // Your own banner is drawn over the rank banner.
            String banner = Rewards.active("banner");
            if (!banner.isEmpty()) {
                ProfileRewards.ownBanner(banner, px + 2, py + 2, pw - 4, 32, System.currentTimeMillis(),
                        RewardEffects.motion());
                // A translucent rectangle is drawn over the own banner across the full header
                // width.
                Render.rect(px + 2, py + 2, pw - 4, 32, 0x88000000);
            }
        }

        // Head + hat layer from the skin
        RankAppearance.avatarFrame(rankStyle, px + 6, py + 4, 28);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179147_l();
        field_146297_k.func_110434_K().func_110577_a(skin());
        Gui.func_152125_a(px + 8, py + 6, 8f, 8f, 8, 8, 24, 24, 64f, 64f);
        // The second head region is drawn over the first at the same place and size, so its layer
        // sits on top of the base face.
        Gui.func_152125_a(px + 8, py + 6, 40f, 8f, 8, 8, 24, 24, 64f, 64f);
        // Your own reward frame.
        if (ownProfile)
            ProfileRewards.ownFrame(Rewards.active("rahmen"), px + 5, py + 3, 30, 30,
                    System.currentTimeMillis(), RewardEffects.motion());

        Rival rival = uuid != null ? RivalStore.get().get(uuid) : null;
        boolean flagged = uuid != null && TabHandler.get().isFlagged(uuid, name);
        AcHistory.Record ac = AcHistory.get(uuid, name);

        // The star prefix appears only for a positive level, so stats still loading or with level
        // 0 show no bracket.
        String head = (stats != null && stats.level > 0) ? "\u00A76[" + stats.level + "\u272B] " : "";
        // Rank name in front of the player name.
        String title = head + (rankStyle == null
                ? "\u00A7f\u00A7l"
                : "\u00A7r[" + rankStyle.rank.name + "] ") + name;
        if (ownProfile) {
            int best = QuizProgress.best();
            if (best >= 0) {
                String badge = tr("Quiz-Bestwert ", "Quiz best ") + best + "/"
                        + 5;
                // The badge is right-aligned 86 px from the panel edge, and the title is trimmed
                // to the room left after x + 46, never below zero width.
                int bx = px + pw - 86 - Render.width(badge);
                title = Render.trim(title, Math.max(0, bx - (px + 46)));
                Render.text(badge, bx, py + 14, 0xFFB3BFD1, false);
            }
        }
        Render.text(title, px + 40, py + 8, rankStyle == null ? 0xFFF4F6FB : rankStyle.color, true);
        if (rankStyle != null && rankHeader > 0)
            RankIdentity.details(rankStyle, px + 10, py + 39, pw - 20);
        float tx = px + 40;
        // Each `badge` call returns the x for the next one, so the badges line up in call order
        // from x + 40.
        if (rival != null && rival.category() != Rival.Category.NONE) {
            tx = badge(tx, py + 21, rival.category().label,
                    rival.category() == Rival.Category.NEMESIS ? 0x80EF4444 :
                    rival.category() == Rival.Category.OPFER   ? 0x8022C55E : 0x80EAB308);
        }
        // Cheat database tag as a badge.
        CheaterDb.Tag dbt = CheatMemory.dbTag(uuid);
        if (dbt != null) {
            // Level 3 or higher reads "Cheater", 2 reads "Suspected cheater", 1 reads "Sniper",
            // and any other value reads as a note. For example, a level-2 tag from source S shows
            // "Suspected cheater (S)".
            String lbl = dbt.level >= 3 ? "Cheater" : dbt.level == 2 ? tr("Cheater-Verdacht", "Suspected cheater")
                    : dbt.level == 1 ? "Sniper" : tr("Hinweis", "Note");
            tx = badge(tx, py + 21, lbl + " (" + dbt.source + ")",
                    dbt.level >= 2 ? 0xC07F1D1D : dbt.level == 1 ? 0xA06B21A8 : 0xA0A16207);
        }
        Object[] ban = CheatMemory.banned(uuid);
        if (ban != null)
            tx = badge(tx, py + 21,
                    tr("Schon gebannt", "Banned before") + (((Integer) ban[2]) > 1 ? " " + ban[2] + "x" : ""),
                    0xC07F1D1D);
        // A stored anticheat record takes precedence, and the plain flagged badge appears only
        // when there is none.
        if (ac != null)
            tx = badge(tx, py + 21, tr("Anticheat-Alarm", "Anticheat flag"), 0x80B91C1C);
        else if (flagged) tx = badge(tx, py + 21, tr("Markiert", "Flagged"), 0x80EA580C);
        if (stats != null && stats.status == PlayerStats.Status.NICKED)
            tx = badge(tx, py + 21, tr("Genickt", "Nicked"), 0x80A855F7);
        // The lookup status is drawn at `tx`, after whatever badges came before it.
        if (!lookupState.isEmpty()) Render.text("\u00A77" + lookupState, tx, py + 23, -1, false);

        // ---------------- two panels -----------------------------------------
        int gap = 8;
        // Two equal columns inside an 8 px margin with an 8 px gap: pw 560 gives panelW (560 - 16
        // - 8) / 2 = 268.
        int panelW = (pw - 16 - gap) / 2;
        int r1 = py + 44 + rankHeader;
        int r1h = 74;

        // Bedwars stats
        card(px + 8, r1, panelW, r1h, "Hypixel Bedwars");
        int ly = r1 + 20;
        if (stats != null && stats.isOk()) {
            // The two stat columns split panelW in half; each kv row gets panelW / 2 - 12 px. The
            // rating row spans the full card.
            kv("FKDR", fkdrColor(stats.fkdr()) + String.format(Locale.ROOT, "%.2f", stats.fkdr()), px + 16, ly, panelW / 2 - 12);
            kv("WLR",  "\u00A7f" + String.format(Locale.ROOT, "%.2f", stats.wlr()), px + 8 + panelW / 2 + 4, ly, panelW / 2 - 12);
            kv("Finals", "\u00A7f" + stats.finalKills, px + 16, ly + 12, panelW / 2 - 12);
            kv(tr("Siege", "Wins"), "\u00A7f" + stats.wins, px + 8 + panelW / 2 + 4, ly + 12, panelW / 2 - 12);
            kv(tr("Final-Tode", "Final deaths"), "\u00A7f" + stats.finalDeaths, px + 16, ly + 24, panelW / 2 - 12);
            kv("Winstreak", stats.winstreak == null ? "\u00A78?" : "\u00A7f" + stats.winstreak, px + 8 + panelW / 2 + 4, ly + 24, panelW / 2 - 12);
            kv(tr("Einstufung", "Rating"), threat(stats.fkdr()), px + 16, ly + 36, panelW - 16);
        } else if (stats != null && stats.status == PlayerStats.Status.NICKED) {
            Render.text("\u00A77" + tr("Keine Daten \u2013 vermutlich genickt.", "No data \u2013 probably nicked."), px + 16, ly, -1, false);
        } else if (stats != null && stats.status == PlayerStats.Status.ERROR) {
            Render.text("\u00A7h" + Render.trim(stats.error == null ? tr("Fehler", "Error") : stats.error, panelW - 16), px + 16, ly, -1, false);
        } else if (!StatsManager.get().canFetch()) {
            Render.text("\u00A77" + tr("Kein Hypixel-API-Key eingetragen.", "No Hypixel API key set."), px + 16, ly, -1, false);
            // Still show the star level if it is already known.
            if (stats != null && stats.level > 0)
                kv(tr("Stern", "Star"), "\u00A76" + stats.level + "\u272B", px + 16, ly + 12, panelW - 16);
        } else {
            // The dot count cycles 0 to 3, one step per 400 ms, so "Loading stats" animates
            // through a full cycle every 1.6 s.
            int dots = (int) ((System.currentTimeMillis() / 400L) % 4);
            Render.text("\u00A77" + tr("Lade Statistik", "Loading stats") + "...".substring(0, dots), px + 16, ly, -1, false);
        }

        // Own record
        int rx = px + 8 + panelW + gap;
        card(rx, r1, panelW, r1h, tr("Deine Bilanz", "Your record"));
        // The record rows share `ly` with the stats card so both cards line up row for row.
        if (rival != null && rival.hasHistory()) {
            kv(tr("Kills : Tode", "Kills : deaths"), rival.balance(), rx + 8, ly, panelW - 16);
            kv(tr("Finals", "Finals"), rival.finals(), rx + 8, ly + 12, panelW - 16);
            kv(tr("Gemeinsame Runden", "Rounds together"), "\u00A7f" + rival.rounds, rx + 8, ly + 24, panelW - 16);
            List<String> tend = rival.tendencies();
            String tendStr = tend.isEmpty() ? "\u00A78\u2013" : "\u00A7f" + String.join(", ", tend);
            kv(tr("Spielweise", "Play style"), Render.trim(tendStr, panelW - 80), rx + 8, ly + 36, panelW - 16);
        } else {
            Render.text("\u00A77" + tr("Noch keine K\u00e4mpfe gegen diesen Spieler.", "No fights against this player yet."), rx + 8, ly, -1, false);
            // A last-seen time is shown only when the rival exists with a positive timestamp.
            if (rival != null && rival.lastSeen > 0)
                Render.text("\u00A78" + tr("Zuletzt gesehen: ", "Last seen: ") + date(rival.lastSeen),
                        rx + 8, ly + 12, -1, false);
        }

        // ---------------- row 2 ----------------------------------------------
        int r2 = r1 + r1h + gap;
        int r2h = 58;

        // Anticheat & cheat database
        card(px + 8, r2, panelW, r2h, "Anticheat");
        // Without a UUID the live alert list is empty instead of null, so the isEmpty checks below
        // still work.
        List<String> now = uuid != null ? CheckManager.get().alertsFor(uuid, name) : new ArrayList<String>();
        ly = r2 + 20;
        List<CheaterDb.Tag> db = CheaterDb.cached(uuid);
        // At most three database tags are listed, each 11 px below the last; underscores in the
        // type become spaces.
        for (CheaterDb.Tag tag : db.subList(0, Math.min(3, db.size()))) {
            Render.text("\u00A7c" + tag.source + ": \u00A7f"
                    + Render.trim(tag.type.replace('_', ' ') + (tag.reason.isEmpty() ? "" : " \u2013 " + tag.reason),
                            panelW - 70), px + 16, ly, -1, false);
            ly += 11;
        }
        // Any database tag hides the live-alert and history summary, and the "clean" line needs no
        // tags, no live alerts and no record.
        if (db.isEmpty()) {
            if (now.isEmpty() && ac == null) {
                Render.text("\u00A7g\u2714 \u00A77" + tr("Bisher unauff\u00e4llig", "Clean so far"), px + 16, ly, -1, false);
            } else {
                if (!now.isEmpty()) {
                    // A lone "?" reads as an unconfirmed suspicion. Otherwise the alerts are
                    // joined and "?, " is removed, so ["?", "Reach"] shows as "Reach".
                    String s = (now.contains("?") && now.size() == 1) ? "\u00A7e" + tr("Verdacht (unbest\u00e4tigt)", "Suspected (unconfirmed)")
                            : "\u00A7c" + String.join(", ", now).replace("?, ", "");
                    Render.text("\u00A77" + tr("Diese Runde: ", "This round: ") + Render.trim(s, panelW - 80),
                            px + 16, ly, -1, false);
                    ly += 12;
                }
                if (ac != null) {
                    StringBuilder sb = new StringBuilder();
                    // This builds "key xN" pairs separated by commas, in the map's own iteration
                    // order.
                    for (Map.Entry<String, Integer> e : ac.counts.entrySet())
                        sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append(" x").append(e.getValue());
                    Render.text("\u00A77" + tr("Insgesamt: ", "Total: ") + "\u00A7h" + Render.trim(sb.toString(), panelW - 70), px + 16, ly, -1, false);
                    Render.text("\u00A78" + tr("Zuletzt: ", "Last: ") + date(ac.last), px + 16, ly + 12, -1, false);
                }
            }
        }

        // Note
        card(rx, r2, panelW, r2h, tr("Notiz", "Note"));
        // The note field is moved into the note card every frame because panelW and r2 depend on
        // the current layout.
        noteField.field_146209_f = rx + 8;
        noteField.field_146210_g = r2 + 20;
        noteField.field_146218_h = panelW - 16;
        noteField.func_146194_f();
        // The placeholder appears only while the field is empty and unfocused, drawn inside it
        // with a small inset.
        if (noteField.func_146179_b().isEmpty() && !noteField.func_146206_l())
            Render.text("\u00A78" + tr("Klicken und schreiben, z.B. \"rusht immer\"", "Click and type, e.g. \"always rushes\""), noteField.field_146209_f + 4, noteField.field_146210_g + 3, -1, false);
        // Rival notes appear on one trimmed line below the field, joined with a middle dot.
        if (rival != null && !rival.notes.isEmpty())
            Render.text("\u00A78" + Render.trim(String.join(" \u00b7 ", rival.notes), panelW - 16), rx + 8, r2 + 40, -1, false);

        // ---------------- together -------------------------------------------
        // Archived rounds you played with this player, as clickable chips.
        int r3 = r2 + r2h + gap;
        // The last card fills whatever height remains; for the 800x480 example, r3 is 267 and r3h
        // is 75 + 330 - 8 - 267 = 130.
        int r3h = py + ph - 8 - r3;
        // The hit list is rebuilt on each draw, so clicks match only chips that were actually
        // drawn.
        roundHits.clear();
        List<RoundArchive.Entry> shared = new ArrayList<RoundArchive.Entry>();
        int withWins = 0;
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Skip rounds shared by others; they are not your own.
            if (!e.sharedBy.isEmpty()) continue;
            // A name match ignores case, and the break stops a round from being counted twice.
            for (String p : e.players)
                if (p.equalsIgnoreCase(name)) {
                    shared.add(e);
                    if (e.won) withWins++;
                    break;
                }
        }
        card(px + 8, r3, pw - 16, r3h,
                tr("Gemeinsame Runden", "Shared rounds") + (shared.isEmpty() ? ""
                        : " \u00A77(" + shared.size() + ", " + withWins + tr(" gewonnen)", " won)")));
        if (shared.isEmpty()) {
            Render.text("\u00A77" + tr("Noch keine gespeicherte Runde mit diesem Spieler.", "No saved round with this player yet."),
                    px + 16, r3 + 20, -1, false);
        } else {
            int lx = px + 16, lyy = r3 + 20, rowH = 16;
            for (RoundArchive.Entry e : shared) {
                // `e.id` is formatted as a timestamp in the chip and also stored as the round id
                // in the hit box.
                String g = AiCoach.grade(e.score);
                String chip = AiCoach.gradeColor(g) + "\u00A7l" + g
                        + " \u00A7f" + (e.map.isEmpty() ? "?" : e.map)
                        + " \u00A78" + date(e.id) + " " + (e.won ? "\u00A7gW" : "\u00A7hL");
                int cw = Render.width(chip) + 12;
                // A chip that would pass px + pw - 16 moves to a new 16 px row, and drawing stops
                // once a row would pass the card's bottom edge.
                if (lx + cw > px + 8 + pw - 24) { // wrap to keep it in the panel
                    lx = px + 16; lyy += rowH;
                    if (lyy + 14 > r3 + r3h) break; // no room left
                }
                // The hover test uses the same rectangle that is stored in `roundHits`, so
                // highlighting matches what a click opens.
                boolean hov = mx >= lx && mx < lx + cw && my >= lyy && my < lyy + 14;
                Render.rounded(lx, lyy, cw, 14, 6f,
                        hov ? 0x60FFFFFF : 0x28FFFFFF);
                Render.text(chip, lx + 6, lyy + 3, -1, false);
                roundHits.add(new long[]{lx, lyy, cw, 14, e.id});
                lx += cw + 4;
            }
        }

        super.func_73863_a(mx, my, pt);
    }

    private static float badge(float x, float y, String s, int col) {
        // The badge is 10 px wider than its text, with a 5 px inset, and the next x is 4 px past
        // it: 40 px of text moves x by 54.
        int w = Render.width(s) + 10;
        Render.rounded(x, y, w, 11, 5f, col);
        Render.text(s, x + 5, y + 2, -1, false);
        return x + w + 4;
    }

    private static String date(long t) {
        // The time is formatted with the JVM default time zone; a new formatter is made on each
        // call, so no formatter is shared.
        return new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ROOT).format(new Date(t));
    }

    private static String fkdrColor(double f) {
        // The thresholds run from the top down and the first match wins, so 4.2 picks the ">= 3"
        // color and anything below 0.8 gets the last one.
        return f >= 10 ? "\u00A75" : f >= 5 ? "\u00A7h" : f >= 3 ? "\u00A76" : f >= 1.5 ? "\u00A7e" : f >= 0.8 ? "\u00A7g" : "\u00A77";
    }

    private static String threat(double f) {
        // Uses the same cutoffs as `fkdrColor`, so the rating text always matches the FKDR color.
        // For example, 1.5 reads "Good".
        return f >= 10 ? "\u00A75" + tr("Extrem stark", "Extremely strong") : f >= 5 ? "\u00A7h" + tr("Sehr stark", "Very strong") : f >= 3 ? "\u00A76" + tr("Stark", "Strong")
             : f >= 1.5 ? "\u00A7e" + tr("Gut", "Good") : f >= 0.8 ? "\u00A7g" + tr("Durchschnitt", "Average") : "\u00A77" + tr("Schwach", "Weak");
    }
}
