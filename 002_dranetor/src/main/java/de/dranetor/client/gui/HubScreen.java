/*
 * Builds a hub menu screen with a fixed-width sidebar that picks one of five pages, a grid of
 * clickable tiles for each page, and a search that replaces the main area as soon as a query is
 * typed. func_73866_w_ computes the panel bounds, rebuilds every tile and reads this week's
 * figures from the round archive. func_73863_a then redraws everything each frame and consumes the
 * click latched by func_73864_a. The key handler edits q and calls search, which rebuilds results
 * and resets sel. Draw helpers return true once a click has run an action, and the frame then
 * stops drawing further interactive parts.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyScreen;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.StartupStats;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.gui.menu.ThemeKit;
import de.dranetor.client.gui.menu.TrainingScreen;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.AscyFragt;
import de.dranetor.client.module.general.BedDiary;
import de.dranetor.client.module.general.BedwarsSim;
import de.dranetor.client.module.general.BingoProgress;
import de.dranetor.client.module.general.Career;
import de.dranetor.client.module.general.ClanSeason;
import de.dranetor.client.module.general.CloudSettings;
import de.dranetor.client.module.general.CommunityGoal;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.EventPass;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.GameEvents;
import de.dranetor.client.module.general.Halloween;
import de.dranetor.client.module.general.Jarvis2;
import de.dranetor.client.module.general.LiveEvents;
import de.dranetor.client.module.general.Mentoring;
import de.dranetor.client.module.general.PlayAgain;
import de.dranetor.client.module.general.QuizProgress;
import de.dranetor.client.module.general.Ranked;
import de.dranetor.client.module.general.RessourcenRegen;
import de.dranetor.client.module.general.Rewards;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.SeasonTheme;
import de.dranetor.client.module.general.SetupShare;
import de.dranetor.client.module.general.Showcase;
import de.dranetor.client.module.general.TrainingCamp;
import de.dranetor.client.module.general.Wishes;
import de.dranetor.client.module.general.Wrapped;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Ascend-Hub: Seitenleiste mit fünf Seiten, Kachelgitter je Seite und eine
 * Suche über alle Funktionen und Module.
 */
public final class HubScreen extends GuiScreen {

    /**
     * Sidebar width in pixels; the content origin, the page link width and the account card all
     * derive from it.
     */
    private static final int SIDE = 138;

    /**
     * Screen to return to when Escape is pressed with an empty query or when the close button is
     * clicked.
     */
    private final GuiScreen parent;
    /**
     * Creation time of this instance; it drives the 220 ms fade-in and is the clock for the orbs
     * and particles in background.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * One hub item, either a page tile (module null, page 1..4) or a search hit wrapping a module
     * (page -1). Because of -1, drawPage never lists module entries, and a non-null module enables
     * the Tab toggle and the row switch in drawResults.
     */
    private static final class Entry {
        final String title, keywords, icon;
        final Supplier<String> sub;
        final int color, page;                 // page: 1..4 Seiten-Kachel, -1 Modul
        final Runnable action;
        final Module module;
        /**
         * Tile constructor; module stays null, so drawResults labels the row as a feature and
         * draws no switch.
         */
        Entry(int page, String title, String keywords, String icon, int color,
                Supplier<String> sub, Runnable action) {
            this.page = page; this.title = title; this.keywords = keywords; this.icon = icon;
            this.color = color; this.sub = sub; this.action = action; this.module = null;
        }
        /**
         * Wraps a module for search: its description serves both as search keywords and as the
         * subline, and the color comes from its category. search builds new instances on each
         * call.
         */
        Entry(Module m, Runnable action) {
            this.page = -1; this.title = m.name; this.keywords = m.description; this.icon = m.icon();
            this.color = m.category.color; this.sub = () -> m.description;
            this.action = action; this.module = m;
        }
    }

    /**
     * Rebuilt from scratch on each init; the insertion order within a page is the grid order in
     * drawPage.
     */
    private final List<Entry> tiles = new ArrayList<>();
    /**
     * Current search query, limited to 40 characters by the key handler; while it is non-empty,
     * the main area shows results instead of a page.
     */
    private String q = "";
    /**
     * Index of the highlighted search hit. search resets it to 0, the arrow keys and the wheel
     * clamp it into the result range, and hovering a row in drawResults overwrites it.
     */
    private int sel;
    /**
     * Panel rectangle computed in init and read by every drawing method, including the
     * bottom-anchored button and the row count of the result list.
     */
    private int px, py, pw, ph;
    /**
     * Search hits in display order: matching tiles first, then modules whose name matches, then
     * modules matched only by description or category.
     */
    private List<Entry> results = new ArrayList<>();
    /**
     * Set by a left-button press and cleared at the start of the next render, so each click is
     * handled in at most one frame.
     */
    private boolean click;
    /**
     * Static, so the last chosen page survives closing and reopening the hub; it indexes both
     * PAGES and the subline table in drawPage.
     */
    private static int page = 0;            // 0 Start, 1..4 Seiten der Sidebar
    /**
     * Start of the page transition fade; reset only when the page actually changes or the search
     * is left, and debugPage sets it to 0 so the fade is already complete.
     */
    private long pageAt = System.currentTimeMillis();
    /**
     * Newest own round from the archive, i.e. the non-simulated, non-shared entry with the largest
     * id; null hides the last-game card.
     */
    private RoundArchive.Entry lastRound;
    /**
     * Counters over archive rounds from the last seven days, recomputed on every init and shown in
     * the week card on the start page.
     */
    private int weekRounds, weekWins, weekFinals;
    /**
     * Animated vertical position of the sidebar accent bar; the negative start value makes the
     * first frame snap to the target instead of sliding in from the top.
     */
    private float barY = -1f;

    /** Seiten der Sidebar: deutscher Name, englischer Name, Icon. */
    private static final String[][] PAGES = {{"Start", "Home", "home"}, {"Spielen", "Play", "play"}, {"Runden", "Games", "history"},
            {"Profil", "Profile", "profile"}, {"Einstellungen", "Settings", "gear"}};

    /**
     * Stores the parent and calls Wrapped.checkSeasonEnd once per hub instance; tiles, bounds and
     * statistics are filled only later in init.
     */
    public HubScreen(GuiScreen parent) {
        this.parent = parent;
        Wrapped.checkSeasonEnd();
    }

    /** Deutscher oder englischer Text je nach Spracheinstellung. */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public boolean func_73868_f() { return false; }

    /** Wechselt in einen anderen Bildschirm. */
    private void open(GuiScreen s) { field_146297_k.func_147108_a(s); }

    /**
     * Initialises layout and content. The panel is field_146294_l minus 20 capped at 640, and
     * field_146295_m minus 16 capped at 370, centred. For example, 854 by 480 gives pw 640, ph
     * 370, px 107 and py 55.
     */
    @Override public void func_73866_w_() {
        // Key repeat lets a held Backspace delete repeatedly; func_146281_b turns it off again
        // when the screen is left.
        Keyboard.enableRepeatEvents(true);
        pw = Math.min(field_146294_l - 20, 640);
        ph = Math.min(field_146295_m - 16, 370);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // Clearing first keeps repeated init calls from duplicating every tile.
        tiles.clear();
        // Subline shows an ellipsis while no ranked state is available; once placed it shows rank
        // name and RP, plus the next-tier line when winsToTierLine returns one; before that it
        // shows placement progress as rated out of 5.
        tiles.add(new Entry(1, "Ranked", "rang elo rp saison liga", "trophy", -757066, () -> {
            Ranked.State s = Ranked.get();
            if (s == null) return "\u2026";
            String up = Ranked.winsToTierLine(s);
            return s.placed()
                    ? Ranked.rankName(s.rating) + " \u00b7 " + s.rating + " RP" + (up != null ? " \u00b7 " + up : "")
                    : tr("Platzierung ", "Placement ") + s.rated + "/5";
        }, () -> open(new RankedScreen(this))));
        // Subline is built per frame from the current season: the days left come from the season
        // end minus now, and players who are not yet placed see only the season number and the
        // time left.
        tiles.add(new Entry(1, tr("Saison", "Season"), "saison season countdown ende bestwert nächster rang", "calendar", -4160260, () -> {
            Ranked.State s = Ranked.get();
            if (s == null || s.seasons.isEmpty()) return "\u2026";
            Ranked.Season cur = s.current();
            // The two tr parts wrap the number on different sides, giving "noch 12" in German and
            // "12 left" in English.
            String left = tr("noch ", "") + Ranked.daysLeft(cur.ends() - System.currentTimeMillis()) + tr("", " left");
            if (!s.placed()) return tr("Saison ", "Season ") + cur.number + " \u00b7 " + left;
            // t is the tier index of the rating; the text after it is the gap to the next floor.
            // For example, a next floor of 1200 and a rating of 1130 read "70 RP to" plus the next
            // tier name.
            int t = Ranked.tier(s.rating);
            // At the last index of FLOOR there is no next floor, so the top-rank text is used
            // instead of reading FLOOR[t + 1].
            String next = t >= Ranked.FLOOR.length - 1 ? tr("Höchster Rang", "Top rank")
                    : (Ranked.FLOOR[t + 1] - s.rating) + tr(" RP bis ", " RP to ") + Ranked.tierName(t + 1);
            // The best-rank part appears only after at least one round in the current season,
            // using the season peak.
            String best = cur.rounds > 0 ? tr(" \u00b7 Bestwert ", " \u00b7 Best ") + Ranked.rankName(cur.peak) : "";
            return tr("Saison ", "Season ") + cur.number + " \u00b7 " + left + best + " \u00b7 " + next;
        }, () -> open(new RankedScreen(this))));
        tiles.add(new Entry(1, tr("Trainingslager", "Training camp"), "clutch parcours parkour rush insel editor training",
                "target", -429290, () -> tr("Alle Trainings an einem Ort", "All training in one place"), () -> open(new TrainingScreen(this))));
        // The action is startSim, so this tile and the start-page main button, when in a world off
        // Hypixel, start the simulator the same way.
        tiles.add(new Entry(1, tr("Simulator", "Simulator"), "bots bedwars simulator üben",
                "robot", -14498466, () -> tr("Bedwars gegen Bots", "Bed Wars vs bots"), this::startSim));
        tiles.add(new Entry(1, tr("Saison-Events", "Season events"),
                "events herausforderung challenge pass woche belohnung", "star", -680437,
                EventPass::hubLine, () -> open(new EventScreen(this))));
        tiles.add(new Entry(1, tr("Bedwars-Bingo", "Bedwars Bingo"), "bingo wochenkarte sticker", "star", -868018,
                BingoProgress::hubLine, () -> open(new BingoScreen(this))));
        tiles.add(new Entry(1, "Quiz", "bedwars quiz wissen knowledge fragen ascy", "sparkle", -9449217,
                QuizProgress::hubLine, () -> open(new QuizScreen(this))));
        tiles.add(new Entry(1, tr("Quick-Buy-Planer", "Quick Buy Planner"), "shop quick buy layout", "target", -14498466,
                () -> tr("Shop-Layout planen und teilen", "Plan and share a shop layout"), () -> open(new QuickBuyScreen(this))));
        // Subline joins the companion level with AscyFragt's hub line and is re-evaluated every
        // time the tile is drawn.
        tiles.add(new Entry(1, "Ascy", "ascy begleiter füttern maskottchen planet", "sparkle", -9449217,
                () -> tr("Level ", "Level ") + AscyState.level() + " \u00b7 " + AscyFragt.hubLine(),
                () -> open(new AscyScreen(this))));
        // The action goes through WrappedScreen.openOrHint instead of open, leaving to that method
        // whether a screen opens at all.
        tiles.add(new Entry(1, "Wrapped", "wrapped rückblick saison jahr story karten teilen", "star", -4692256,
                Wrapped::hubLine, () -> WrappedScreen.openOrHint(this)));
        tiles.add(new Entry(1, tr("Spielhalle", "Arcade"), "spielhalle minispiel ressourcen regen brücke bett sprung ascy spiel highscore",
                "drop", -13058568, RessourcenRegen::hubLine, () -> SpielhalleScreen.open(this)));
        tiles.add(new Entry(1, tr("Erfolge", "Achievements"), "erfolge achievements abzeichen geheim trophäen",
                "trophy", -868018, Erfolge::hubLine, () -> open(new ErfolgeScreen(this))));
        // Sammlung – freigeschaltete Titel und weitere Belohnungen.
        tiles.add(new Entry(1, tr("Sammlung", "Collection"), "sammlung belohnung titel rahmen banner cape theme kosmetik collection reward",
                "trophy", -868018, () -> Rewards.unlockedCount("titel") + tr(" Titel \u00b7 Belohnungen für deine Erfolge", " titles \u00b7 rewards for your achievements"),
                () -> open(new CollectionScreen(this))));
        // Saison-Event: nur, wenn gerade eines läuft.
        GameEvents.Def gev = GameEvents.current();
        // Event tile only while GameEvents.current returns an event; the page-1 tile count
        // therefore varies, which changes the row height computed in drawPage.
        if (gev != null) {
            tiles.add(new Entry(1, gev.name(), "event winter advent kalender pass " + gev.id,
                    gev.icon(), gev.color, () -> GameEvents.hubLine(gev), () -> open(new GameEventScreen(this, gev))));
        }
        // Gemeinsames Wochenziel.
        tiles.add(new Entry(1, tr("Wochenziel", "Weekly goal"), "wochenziel community gemeinsam ziel fortschritt", "star", -14494738,
                CommunityGoal::hubLine, () -> open(new CommunityGoalScreen(this))));
        // Live-Event – nur, wenn gerade eines läuft.
        if (LiveEvents.active()) {
            // Added only while LiveEvents.active is true at init time; a live event starting while
            // the hub is open appears after the next init.
            tiles.add(new Entry(1, tr("Live-Event", "Live event"), "live event turnier ascy jagd wochenende abzeichen",
                    "flag", -868018, LiveEvents::hubLine, () -> open(new LiveEventScreen(this))));
        }
        // Event-Kalender mit dem nächsten Event als Unterzeile.
        tiles.add(new Entry(1, tr("Event-Kalender", "Event calendar"), "event kalender calendar winter halloween termine", "calendar", -12604939, () -> {
            // Subline names the next event with its date range, or a generic overview text when
            // next returns null.
            GameEvents.Def n = GameEvents.next();
            return n == null ? tr("Alle Events im Überblick", "All events at a glance") : tr("Als Nächstes: ", "Up next: ") + n.name() + " \u00b7 " + GameEvents.range(n);
        }, () -> open(new EventCalendarScreen(this))));
        // Spooky-week tile depends on Halloween.visible, while the start page card uses
        // Halloween.active; the two checks can differ.
        if (Halloween.visible()) {
            tiles.add(new Entry(1, tr("Gruselwoche", "Spooky week"), "halloween kürbis event pass gruselwoche ascy",
                    "ghost", -429290, Halloween::hubLine, () -> open(new HalloweenScreen(this))));
        }
        // Studio – sitzt vor Runden und Momenten.
        tiles.add(new Entry(2, "Studio", "studio editor video schnitt zeitleiste kamerafahrt szene replay kino export mp4",
                "film", -5745161, () -> tr("Videos und Replay-Szenen schneiden", "Edit videos and replay scenes"), () -> open(new StudioScreen(this))));
        tiles.add(new Entry(2, tr("Wochen-Montage", "Weekly montage"), "video clips highlights montage woche week",
                "history", -9449217, () -> tr("Deine Woche in 30 Sekunden", "Your week in 30 seconds"), () -> open(new WeeklyMontageScreen(this))));
        tiles.add(new Entry(2, tr("Rundenzentrale", "Round center"), "runden replay karte statistik archiv", "history", -12877066,
                () -> tr("Alle Runden, Replays, Karten", "All rounds, replays, maps"), () -> open(new RoundCenterScreen(this))));
        tiles.add(new Entry(2, tr("Bett-Tagebuch", "Bed Diary"), "bett tagebuch diary book", "book", -1589884,
                () -> BedDiary.unread() ? tr("Dein Bett hat geschrieben", "Your bed wrote a page") : tr("Deine Runde aus Sicht des Betts", "Your game from the bed's perspective"),
                () -> open(new BedDiaryScreen(this))));
        tiles.add(new Entry(2, tr("Spielkunst", "Match Art"), "spielkunst kunst galerie painting art", "palette", -2777865,
                () -> tr("Eine Runde, ein Pinselstrich", "One brushstroke per game"), () -> open(new MatchArtScreen(this))));
        // Lexikon + Momente.
        tiles.add(new Entry(2, tr("Karten", "Maps"), "karten lexikon maps map karte heatmap tipps notizen",
                "world", -15419226, () -> tr("Lexikon aller Maps aus deinen Runden", "Lexicon of every map from your games"), () -> open(new LexikonScreen(this, null))));
        // The action asks Jarvis2 to open the moments of round 0; when that returns false, a toast
        // notice appears instead and the hub stays open.
        tiles.add(new Entry(2, tr("Momente", "Moments"), "highlights jarvis top momente replay",
                "film", -13058568, () -> tr("Top 3 der letzten Runde", "Top 3 of your last game"), () -> {
                    if (!Jarvis2.openMoments(0))
                        ToastHud.notice(tr("Noch keine Runde mit Aufnahme", "No recorded game yet"), -7035976);
                }));
        // The console screen is created without a parent reference, unlike most tiles.
        tiles.add(new Entry(2, "Jarvis", "jarvis ki assistent sprache konsole", "brain", -16337196,
                () -> tr("Konsole und Sprachbefehle", "Console and voice commands"), () -> open(new JarvisScreen())));
        tiles.add(new Entry(2, tr("Team-Rückblick", "Team review"), "team party mvp mitspieler", "radar", -7643914,
                () -> tr("Wer hat was beigetragen", "Who contributed what"), () -> open(new TeamReviewScreen(this))));
        // Sternbild – die Erfolge als Sternkarte.
        tiles.add(new Entry(3, tr("Sternbild", "Constellation"),
                "sternbild sterne erfolge sternkarte constellation stars achievements", "star", -3626241,
                () -> tr("Deine Erfolge als Sternkarte", "Your achievements in the stars"),
                () -> open(new ConstellationScreen(this))));
        tiles.add(new Entry(3, tr("Karriere", "Career"), "level xp abzeichen tagesplan karriere", "level", -1395960,
                () -> tr("Level, Abzeichen, Tagesplan", "Level, badges, daily plan"), () -> Career.open(this)));
        tiles.add(new Entry(3, tr("Spielerkarte", "Player card"), "karte profil spielerkarte", "profile", -1292135,
                () -> tr("Deine Karte als Bild", "Your card as an image"), () -> open(new PlayerCardScreen(this))));
        tiles.add(new Entry(3, tr("Freunde", "Friends"), "freunde vergleich zusammen", "friend", -15419226,
                () -> tr("Vergleich und Zusammen stärker", "Compare and better together"), () -> open(new FriendsCompareScreen(this))));
        tiles.add(new Entry(3, tr("Mentoren", "Mentors"), "mentor neuling schützling helfen lernen", "people", -5745161,
                Mentoring::hubLine, () -> open(new MentorScreen(this))));
        tiles.add(new Entry(3, tr("Clan-Saison", "Clan season"), "clan saison liga pokal wappen rangliste", "trophy",
                -868018, ClanSeason::hubLine, () -> open(new ClanSeasonScreen(this))));
        tiles.add(new Entry(3, tr("Garderobe", "Wardrobe"), "cosmetics cape kosmetik garderobe outfit", "cape", -757066,
                () -> tr("Capes, Outfits, Emotes", "Capes, outfits, emotes"), () -> open(new WardrobeScreen(this))));
        // Subline shows the current frame rate and, when the first startup value is positive, that
        // value divided by 1000 with integer division, so 4700 reads as "4 s".
        tiles.add(new Entry(4, tr("Leistung", "Performance"), "fps boost leistung startzeit sichtweite", "fps", -8074218, () -> {
            long[] st = StartupStats.last();
            return Minecraft.func_175610_ah() + " FPS" + (st[0] > 0 ? tr(" \u00b7 Start ", " \u00b7 start ") + st[0] / 1000 + " s" : "");
        }, () -> open(ModMenu.forModule("fpsboost"))));
        tiles.add(new Entry(4, tr("HUD bearbeiten", "Edit HUD"), "hud anordnen position", "hud", -7643914, () -> tr("Anzeigen verschieben", "Move your displays"), () -> open(new HudEditorScreen(this))));
        tiles.add(new Entry(4, tr("Texturen", "Textures"), "texturen packs resource", "pack", -14494738, () -> tr("Texturenpakete", "Resource packs"), () -> open(new PackBrowserScreen(this))));
        tiles.add(new Entry(4, "Ascend-Web", "web profil webseite rangliste link clips", "upload", -1292135, () -> AscendWeb.hubLine(), () -> open(ModMenu.forModule("ascendweb"))));
        // Die Unterzeile zeigt, ob der Server gerade offline ist.
        tiles.add(new Entry(4, "Website", "website webseite browser rangliste replays clans turniere", "compass", -14501658,
                () -> FriendsOnline.serverOffline() ? tr("Server gerade offline", "Server offline right now") : tr("Ascend im Browser öffnen", "Open Ascend in your browser"), AscendWeb::openWebsite));
        tiles.add(new Entry(4, "Discord", "discord community server chat hilfe", "people", -10983950, () -> tr("Community, Turniere, Hilfe", "Community, tournaments, help"), AscendWeb::openDiscord));
        // Konto: Cloud-Einstellungen.
        tiles.add(new Entry(4, tr("Konto", "Account"), "konto cloud einstellungen sicherung backup", "upload", -14494738,
                () -> tr("Cloud-Einstellungen sichern und wiederherstellen", "Back up and restore cloud settings"),
                () -> open(new CloudSettingsScreen(this, CloudSettings.current()))));
        // Passes null to the same call open uses, then asks SetupShare for its help, so the help
        // runs with the hub already closed.
        tiles.add(new Entry(4, tr("Setup teilen", "Share setup"), "setup teilen code hud layout freunde laden", "layers", -14494738, () -> tr("HUD und Module als Code", "HUD and modules as a code"), () -> {
            field_146297_k.func_147108_a(null); SetupShare.help();
        }));
        tiles.add(new Entry(4, tr("Problem melden", "Report a problem"), "problem fehler absturz bug melden hilfe log", "chat", -495247, () -> tr("Log geht direkt an Kim", "Sends your log to Kim"), () -> open(new ReportScreen(this))));
        tiles.add(new Entry(4, tr("Wünsche", "Wishes"), "wunsch wünsche idee vorschlag abstimmen feature community", "sparkle",
                -868018, Wishes::hubLine, () -> open(new WishScreen(this))));
        tiles.add(new Entry(4, "Showcase", "showcase clip theme hud code monat spieler zeigen gewinner abzeichen",
                "star", -1292135, Showcase::hubLine, () -> open(new ShowcaseScreen(this))));
        tiles.add(new Entry(4, tr("Einführung", "Tour"), "tour einführung hilfe anfang neu start", "star", -340971,
                () -> tr("Die wichtigsten Dinge in 5 Schritten", "The essentials in 5 steps"), () -> open(new TourScreen(this))));
        // Subline counts all modules from ModuleManager.all on every draw.
        tiles.add(new Entry(4, tr("Alle Module", "All modules"), "menü einstellungen module client", "layers", -7035976, () -> ModuleManager.all().size() + tr(" Module", " modules"), () -> open(ModMenu.create())));
        // Resetting before the loop keeps a second init from adding the archive to the previous
        // totals.
        lastRound = null;
        weekRounds = weekWins = weekFinals = 0;
        // Seven days in milliseconds, 604,800,000; archive ids are timestamps, so they compare
        // directly against this bound.
        long weekAgo = System.currentTimeMillis() - 7L * 86_400_000L;
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Simulator rounds and rounds shared by someone else count neither as the last round
            // nor toward the week.
            if (e.sim || !e.sharedBy.isEmpty()) continue;
            // The largest id is the newest round because ids are creation timestamps.
            if (lastRound == null || e.id > lastRound.id) lastRound = e;
            if (e.id >= weekAgo) {
                weekRounds++;
                weekWins += e.won ? 1 : 0;
                weekFinals += e.finals;
            }
        }
        // Running search here applies a query set through debugQuery before init, now that tiles
        // exist to match against.
        search();
    }

    /**
     * Passes null to the same call open uses, then hands BedwarsSim::start to
     * TrainingCamp.inWorld, which decides when the simulator starts.
     */
    private void startSim() {
        field_146297_k.func_147108_a(null);
        TrainingCamp.inWorld(BedwarsSim::start);
    }

    /**
     * Counterpart to the key-repeat switch in init.
     */
    @Override public void func_146281_b() { Keyboard.enableRepeatEvents(false); }

    /**
     * Folds case and German umlauts so both query and text compare in one form. For example,
     * "Wünsche" and "wuensche" both become "wuensche", and "Größe" becomes "groesse".
     */
    private static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    /**
     * Rebuilds results from q and moves the selection back to the first hit, so every query edit
     * starts at the top.
     */
    private void search() {
        results = new ArrayList<>();
        sel = 0;
        String qn = norm(q.trim());
        // A blank or whitespace-only query leaves results empty; render then still shows the
        // search view while q itself is non-empty.
        if (qn.isEmpty()) return;
        for (Entry e : tiles) {
            // Plain substring match on title or keywords, so "rang" also hits words that only
            // contain it.
            if (norm(e.title).contains(qn) || norm(e.keywords).contains(qn)) results.add(e);
        }
        // Collects description and category matches apart, so that modules whose name matches come
        // before them.
        List<Entry> byDesc = new ArrayList<>();
        for (Module m : ModuleManager.all()) {
            String n = norm(m.name);
            // The entry is created for every module but kept only on a match; its action opens the
            // module menu for that module's id.
            Entry e = new Entry(m, () -> open(ModMenu.forModule(m.id)));
            if (n.contains(qn)) results.add(e);
            else if (norm(m.description).contains(qn) || norm(m.category.title).contains(qn)) byDesc.add(e);
        }
        results.addAll(byDesc); // Treffer im Namen stehen vorn
    }

    /**
     * Handles keys in a fixed order: Escape, Backspace, arrows, Enter, Tab, and only then typed
     * characters. Keys handled earlier never add text to the query.
     */
    @Override protected void func_73869_a(char ch, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) {
            // Escape first clears a non-empty query and returns to the page; only an empty query
            // leaves the hub for parent.
            if (!q.isEmpty()) { q = ""; search(); } else field_146297_k.func_147108_a(parent);
            return;
        }
        if (key == Keyboard.KEY_BACK) {
            // Backspace on an empty query does nothing and never leaves the screen.
            if (!q.isEmpty()) { q = q.substring(0, q.length() - 1); search(); }
            return;
        }
        // With no results, max(0, -1) keeps the upper bound at 0, so sel cannot go negative.
        if (key == Keyboard.KEY_DOWN) { sel = Math.min(Math.max(0, results.size() - 1), sel + 1); return; }
        if (key == Keyboard.KEY_UP) { sel = Math.max(0, sel - 1); return; }
        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            if (!results.isEmpty()) {
                // Clamps sel again, in case results shrank after sel was set by hover.
                Entry e = results.get(Math.min(sel, results.size() - 1));
                e.action.run();
            } else if (q.isEmpty() && page == 0) primary().run();
            return;
        }
        // Tile rows have no module, so Tab leaves them alone.
        if (key == Keyboard.KEY_TAB) { // schaltet das Modul im Treffer direkt ein/aus
            if (!results.isEmpty()) {
                Entry e = results.get(Math.min(sel, results.size() - 1));
                if (e.module != null) e.module.toggle();
            }
            return;
        }
        // Accepts characters from space upward except DEL, and only while the query is shorter
        // than 40 characters; each accepted character runs a new search.
        if (ch >= 32 && ch != 127 && q.length() < 40) { q += ch; search(); }
    }

    /**
     * Only the left button is latched; the action happens during the next render, where the hit
     * areas are known.
     */
    @Override protected void func_73864_a(int mx, int my, int btn) throws IOException {
        if (btn == 0) click = true;
        super.func_73864_a(mx, my, btn);
    }

    @Override public void func_146274_d() throws IOException {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        // Scrolling up, a positive delta, moves the selection one row up, e.g. sel 3 becomes 2,
        // and the result is clamped into the result list.
        if (d != 0 && !results.isEmpty()) sel = Math.max(0, Math.min(results.size() - 1, sel + (d > 0 ? -1 : 1)));
    }

    // --- Gestaltung ---

    private static float ease(float t) { t = Math.max(0f, Math.min(1f, t)); return 1f - (1f - t) * (1f - t) * (1f - t); }
    private static int acc() { return Style.acc(); }
    private static int acc2() { return Style.acc2(); }
    /**
     * Second accent color with alpha 72, used for the large upper-left orb.
     */
    private static int glow() { return Render.withAlpha(Style.acc2(), 72); }
    /**
     * Hit test with inclusive left and top edges and exclusive right and bottom edges, so touching
     * rectangles never both report a hit.
     */
    private static boolean in(int mx, int my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Hintergrundpartikel: fixe Startwerte (Anteil x, Größe, Laufzeit s, Versatz s, Soft-Farbe?, Stärke) → reproduzierbar. */
    private static final float[][] PARTS = new float[26][];
    static {
        // A fixed seed of 7 gives the same 26 particles on every start; the sixth value is 0.2 to
        // 0.65, and roughly one particle in three gets the soft color through nextInt(3) == 0.
        Random r = new Random(7);
        for (int i = 0; i < PARTS.length; i++) {
            // Size ranges from 1.5 to 3.5 px, rise period from 14 to 30 s and phase offset from 0
            // to 30 s; the first value is a horizontal fraction of the panel width.
            PARTS[i] = new float[]{r.nextFloat(), 1.5f + r.nextFloat() * 2f, 14 + r.nextFloat() * 16, r.nextFloat() * 30,
                    r.nextInt(3) == 0 ? 1f : 0f, 0.2f + r.nextFloat() * 0.45f};
        }
    }

    @Override public void func_73863_a(int mx, int my, float pt) {
        // Steht die Tour noch aus, übernimmt sie den Bildschirm.
        if (de.dranetor.client.ascy.TourScreen.pending() && field_146297_k.field_71462_r == this) {
            field_146297_k.func_147108_a(new de.dranetor.client.ascy.TourScreen(this));
            return;
        }
        // Copies and clears the latch before drawing, so every helper in this frame sees the same
        // click and the next frame sees none.
        boolean doClick = click;
        click = false;
        // Fade-in over 220 ms; the full-screen dimming alpha rises from 0 to 170 along the eased
        // curve.
        float open = ease((System.currentTimeMillis() - openedAt) / 220f);
        Render.rect(0, 0, field_146294_l, field_146295_m, Render.withAlpha(0x05070d, Math.round(170 * open)));
        float oy = (1f - open) * 6f;                  // fährt kurz hoch

        // With a theme active, ThemeKit draws backdrop and frame; the moving background with orbs
        // and particles is drawn only without a theme.
        boolean themed = ThemeKit.on();
        if (themed) {
            ThemeKit.backdrop(field_146294_l, field_146295_m);
            ThemeKit.frame(px, py + oy, pw, ph, 0);     // Theme-Rahmen ersetzt die Karte
            // The scissor pushed in either branch is popped once further down; helpers that return
            // early still come back here, so push and pop stay paired.
            Render.pushScissor(px, py + oy, pw, ph);
        } else {
            Render.shadow(px, py + oy, pw, ph, 12, 18, 140);
            Render.rounded(px - 1, py - 1 + oy, pw + 2, ph + 2, 13, Style.line());
            Render.rounded(px, py + oy, pw, ph, 12, Render.withAlpha(Style.panel(), 245));
            Render.pushScissor(px, py + oy, pw, ph);
            background(px, py + oy, pw, ph);
        }

        // Sidebar
        Render.rect(px, py + oy, SIDE, ph, Render.withAlpha(0x0a1018, 140));
        Render.rect(px + SIDE - 1, py + oy, 1, ph, Style.line());
        // Drawn before the main area and outside its fade, so sidebar clicks are handled first and
        // the sidebar does not fade on page switches.
        sidebar(mx, my, doClick, px, py + oy);

        // Hauptbereich: Seitenwechsel faded einfahrend
        float t = ease((System.currentTimeMillis() - pageAt) / 220f);
        // The content area starts 18 px right of the sidebar and is the panel width minus the
        // sidebar and 36 px margin; with pw 640 that is 466 px.
        float cx = px + SIDE + 18, cy = py + oy + 18 + (1f - t) * 6f, cw = pw - SIDE - 36;
        // Render.alpha acts as a global multiplier; it is saved and restored so only the main area
        // fades.
        float old = Render.alpha;
        Render.alpha = old * t;
        boolean done = false;
        // A non-empty query has priority over the page; the start page (0) has its own layout, and
        // pages 1 to 4 use the tile grid.
        if (!q.isEmpty()) done = drawResults(mx, my, doClick, cx, cy, cw);
        else if (page == 0) done = drawStart(mx, my, doClick, cx, cy, cw);
        else done = drawPage(mx, my, doClick, cx, cy, cw);
        Render.alpha = old;

        // When a helper already ran an action for this click, the close button is skipped, so one
        // click cannot trigger two actions.
        if (!done) windowButtons(mx, my, doClick, oy);
        Render.popScissor();
        if (!themed) Render.rounded(px + 6, py + oy, pw - 12, 2f, 1f, acc(), acc2()); // Akzentstreifen oben
        // Super's drawing runs last, on top of the hub and after the scissor is popped.
        super.func_73863_a(mx, my, pt);
    }

    /** Bewegter Hintergrund: zwei große weiche Lichtzentren + leichte Partikel. */
    private void background(float x, float y, float w, float h) {
        // Seconds since opening, as double, so the sine periods of the orbs and the particle
        // cycles run without jumps.
        double t = (System.currentTimeMillis() - openedAt) / 1000.0;
        // Orb 1 – kräftig, oben links, driftet langsam hin und her.
        orb(x, y, w, h, 0.10f, 0.0f, w * 0.62f, glow(), t, 26, -0.10f, -0.06f, 0.18f, 0.12f);
        // Orb 2 – dezenter im Akzentton, unten rechts.
        orb(x, y, w, h, 0.92f, 1.0f, w * 0.52f, Render.withAlpha(acc(), 36), t, 32, 0.12f, 0.10f, -0.16f, -0.08f);
        // Partikel steigen aus dem Boden.
        for (float[] p : PARTS) {
            // The offset p[3] shifts each particle's phase; with a period of 20, an offset of 5
            // and t = 10, life is (15 % 20) / 20 = 0.75.
            double life = ((t + p[3]) % p[2]) / p[2];        // 0 → 1, dann neu
            // Moves from the panel bottom to 20 px above its top over one cycle, so particles
            // leave the visible area before they restart.
            float py0 = (float) (y + h - life * (h + 20));
            // Fades in during the first sixth and out during the last sixth of the cycle; in
            // between the alpha holds at the particle's strength p[5].
            float a = (float) Math.min(1, Math.min(life * 6, (1 - life) * 6)) * p[5];
            int c = p[4] == 1f ? Style.soft() : acc();
            Render.rect(x + p[0] * w, py0, p[1], p[1], Render.withAlpha(c, Math.round(255 * a)));
        }
    }

    /** Ein weicher Lichtfleck, der zwischen zwei Punkten Sinus-glatt wandert. */
    private static void orb(float x, float y, float w, float h, float ax, float ay, float d,
            int color, double t, double period, float fx, float fy, float tx, float ty) {
        // Cosine blend going 0 → 1 → 0 within one period; at half the period k = 1 and the orb
        // sits at its target offset.
        double k = 0.5 - 0.5 * Math.cos(t / period * Math.PI * 2);
        // The centre is the anchor (ax, ay as fractions of the panel) plus an offset interpolated
        // from (fx, fy) to (tx, ty), also as fractions of the size.
        float cx = (float) (x + w * ax + (w * (fx + (tx - fx) * k)));
        float cy = (float) (y + h * ay + (h * (fy + (ty - fy) * k)));
        // The top byte of the color gives the base alpha that scales every ring.
        int base = (color >>> 24) & 0xff;
        // 28 stacked circles from the outside in; each ring's alpha is base × 0.11 × (1.2 − f), at
        // least 1. With base 72, the outer ring gets 2 and the innermost 9, and overlapping rings
        // add up to a soft centre.
        for (int i = 28; i >= 1; i--) {          // von groß+blass nach klein+satt
            float f = i / 28f;
            Render.circle(cx, cy, d / 2 * f, Render.withAlpha(color, Math.max(1, Math.round(base * 0.11f * (1.2f - f)))));
        }
    }

    /** Marken-Kopf, Seiten-Links, Account-Kopf. */
    private void sidebar(int mx, int my, boolean click, float x, float y) {
        // Marke: drei gestaffelte Winkel auf dem Akzentverlauf.
        float lx = x + 14, ly = y + 16;
        // Logo: a glow and a 26 px rounded square with the accent gradient as the base for the
        // chevrons.
        Render.glow(lx, ly, 26, 26, 8, 6, acc2(), 90);
        Render.rounded(lx, ly, 26, 26, 8, acc(), acc2());
        // Three chevrons, each smaller, higher, thinner and more transparent: i 0 has half-width
        // 6.5 and alpha 255, i 2 has 3.5 and alpha 135.
        for (int i = 0; i < 3; i++) {
            float s = 6.5f - i * 1.5f, yy = ly + 17 - i * 3.6f;
            Render.line(lx + 13 - s, yy, lx + 13, yy - s * 0.8f, 2.0f - i * 0.35f, Render.withAlpha(Style.onAcc(), 255 - i * 60));
            Render.line(lx + 13, yy - s * 0.8f, lx + 13 + s, yy, 2.0f - i * 0.35f, Render.withAlpha(Style.onAcc(), 255 - i * 60));
        }
        Render.textScaled("\u00a7lAscend", lx + 33, ly + 3, 1.15f, -723205);
        Render.text("\u00a77Client \u00b7 v9.47.319", lx + 33, ly + 16, -1, false);

        // Seiten-Links
        float ny = y + 56, nh = 22;
        // Target row of the active page; the rows are spaced 25 px (22 high plus a 3 px gap).
        float target = ny + page * (nh + 3);
        // Each frame covers 30% of the remaining distance, so the bar slides smoothly; the speed
        // depends on the frame rate.
        barY = barY < 0 ? target : barY + (target - barY) * 0.30f;
        boolean themed = ThemeKit.on();
        if (!themed) Render.rounded(x + 3, barY + 5, 2.5f, nh - 10, 1.2f, acc(), acc2()); // Akzent-Balken gleitet
        for (int i = 0; i < PAGES.length; i++) {
            float bx = x + 9, by = ny + i * (nh + 3), bw = SIDE - 18;
            // No page link shows as selected while a query is active, because the main area then
            // shows the search.
            boolean sel = page == i && q.isEmpty();
            boolean hov = in(mx, my, bx, by, bw, nh);
            if (themed) {
                String label = ThemeKit.nav(bx, by, bw, nh,
                        (sel ? "\u00a7l" : "") + (Lang.english() ? PAGES[i][1] : PAGES[i][0]), sel, hov);
                int tc = ThemeKit.navText(sel, hov);
                // Matrix ohne Icons, Gold mit Text in der Mitte.
                boolean centre = "Gold".equals(ThemeKit.theme());
                if (!"Matrix".equals(ThemeKit.theme()) && !centre)
                    Icons.draw(PAGES[i][2], bx + 7, by + 6, 10, tc);
                float lx2 = centre ? bx + bw / 2f - Render.width(label) / 2f
                        : ("Matrix".equals(ThemeKit.theme()) ? bx + 6 : bx + 22);
                Render.text(label, lx2, by + 7, tc, false);
            } else {
                if (sel || hov) {
                    if (sel) Render.glow(bx, by, bw, nh, 7, 5, acc2(), 70);
                    Render.rounded(bx, by, bw, nh, 7, Render.withAlpha(acc(), sel ? 255 : 140), Render.withAlpha(acc2(), sel ? 255 : 140));
                }
                int tc = sel ? Style.onAcc() : hov ? -1 : Style.muted();
                Icons.draw(PAGES[i][2], bx + 7, by + 6, 10, tc);
                Render.text((sel ? "\u00a7l" : "") + (Lang.english() ? PAGES[i][1] : PAGES[i][0]), bx + 22, by + 7, tc, false);
            }
            // A click on a link clears the query and results; the fade restarts only when the page
            // really changes or the search is left.
            if (hov && click) {
                if (page != i || !q.isEmpty()) pageAt = System.currentTimeMillis();
                page = i;
                q = "";
                search();
            }
        }
        // Account-Kopf unten
        account(x + 9, y + ph - 9 - 48, SIDE - 18, 48);
    }

    /**
     * Bottom card with player head, name, connection status and ranked status; it uses the same
     * server checks as situation.
     */
    private void account(float x, float y, float w, float h) {
        if (ThemeKit.on()) ThemeKit.card(x, y, w, h, 8, 0);
        else {
            Render.rounded(x - 1, y - 1, w + 2, h + 2, 9, Style.line());
            Render.rounded(x, y, w, h, 8, Style.bg1());
        }
        GlStateManager.func_179147_l();
        // Render.alpha is passed as the last of the four values, so the head drawing follows the
        // current fade.
        GlStateManager.func_179131_c(1, 1, 1, Render.alpha);
        // Uses the player's own skin when the player field is set, otherwise the default skin.
        ResourceLocation skin = field_146297_k.field_71439_g != null
                ? field_146297_k.field_71439_g.func_110306_p() : DefaultPlayerSkin.func_177335_a();
        field_146297_k.func_110434_K().func_110577_a(skin);
        int hx = (int) x + 7, hy = (int) y + 7;
        // Both draws take 8×8 regions at (8,8) and (40,8) of a 64×64 texture and scale them to 18
        // px; the second lies over the first.
        Gui.func_152125_a(hx, hy, 8, 8, 8, 8, 18, 18, 64, 64);              // Gesicht
        Gui.func_152125_a(hx, hy, 40, 8, 8, 8, 18, 18, 64, 64);            // Hut
        // Hypixel is detected by a case-insensitive substring of the server data field; without a
        // server entry the check is skipped, so there is no null access.
        boolean server = field_146297_k.func_147104_D() != null;
        boolean hypixel = server && field_146297_k.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel");
        Render.circle(hx + 17, hy + 17, 3.2f, Style.bg1());
        // The status dot has one color when no server entry exists and another for any server.
        Render.circle(hx + 17, hy + 17, 2.2f, !hypixel && !server ? -14020 : -12723068);
        Render.text("\u00a7f" + Render.trim(field_146297_k.func_110432_I().func_111285_a(), (int) w - 34), x + 31, y + 8, -1, false);
        // Status text precedence: Hypixel, then another server, then a loaded world as
        // singleplayer, otherwise the main menu.
        String where = hypixel ? "Online \u00b7 Hypixel" : server ? tr("Online \u00b7 Server", "Online \u00b7 server")
                : field_146297_k.field_71441_e != null ? tr("Einzelspieler", "Singleplayer") : tr("Hauptmenü", "Main menu");
        Render.text("\u00a77" + where, x + 31, y + 18, -1, false);
        // Ranked-Stand unter dem Namen.
        Ranked.State s = Ranked.get();
        // The ranked line falls back to the placement text while there is no state or the player
        // is not placed.
        String rank = (s != null && s.placed()) ? (Ranked.rankName(s.rating) + " \u00b7 " + s.rating + " RP")
                : tr("Ranked: Platzierung", "Ranked: placement");
        Render.text("\u00a78" + Render.trim(rank, (int) w - 14), x + 7, y + 34, -1, false);
    }

    /** Kompakter Schließen-Knopf (Esc geht genauso). */
    private void windowButtons(int mx, int my, boolean click, float oy) {
        // 18×16 button 8 px from the panel's top right, moved down with the opening offset.
        float bx = px + pw - 8 - 18, by = py + oy + 8;
        boolean hov = in(mx, my, bx, by, 18, 16);
        Render.rounded(bx, by, 18, 16, 5, hov ? 0xffc0392b : 0x00000000);
        Render.line(bx + 6, by + 5, bx + 12, by + 11, 1.4f, hov ? -1 : Style.muted());
        Render.line(bx + 12, by + 5, bx + 6, by + 11, 1.4f, hov ? -1 : Style.muted());
        // Goes straight to parent, without clearing the query first as Escape does.
        if (hov && click) field_146297_k.func_147108_a(parent);
    }

    /**
     * Only draws the field; input comes solely from the key handler, so clicking the field does
     * nothing.
     */
    private void searchField(float x, float y, float w) {
        if (ThemeKit.on()) ThemeKit.card(x, y, w, 16, 5, q.isEmpty() ? 0 : 1);
        else {
            Render.rounded(x - 1, y - 1, w + 2, 18, 6, Style.line());
            Render.rounded(x, y, w, 16, 5, Style.bg0());
        }
        Icons.draw("zoom", x + 5, y + 4, 8, Style.muted());
        // The caret toggles every 500 ms and shows only while a query is typed.
        boolean caret = (System.currentTimeMillis() / 500) % 2 == 0;
        Render.text(q.isEmpty() ? "\u00a78" + tr("Lostippen zum Suchen …", "Type to search …") : "\u00a7f" + q + (caret ? "\u00a77|" : ""), x + 17, y + 4, -1, false);
    }

    /**
     * Every view draws its header here, so the search field always sits 150 px wide on the right
     * of the header.
     */
    private void header(String eyebrow, String title, String sub, float x, float y, float w) {
        Render.text("\u00a7l" + eyebrow.toUpperCase(Locale.ROOT), x, y, Style.accText(), false);
        if (ThemeKit.on()) ThemeKit.title(title, x, y + 11, 1.9f);
        else Render.textScaled("\u00a7l" + title, x, y + 11, 1.9f, -723205);
        if (sub != null) Render.text("\u00a77" + sub, x, y + 31, -1, false);
        searchField(x + w - 150, y, 150);
    }

    /** Start: Live-Status-Kacheln + der eine Hauptknopf. */
    private boolean drawStart(int mx, int my, boolean click, float x, float y, float w) {
        // The subline joins the module count with situation, which describes the current
        // connection.
        header("Minecraft 1.8.9 · Hypixel Bedwars", "Ascend 9.47.319",
                ModuleManager.all().size() + tr(" Module · ", " modules · ") + situation(), x, y, w);

        // 2×2 grid with 8 px gaps; with a content width of 466, each card is 229 px wide and 34 px
        // high.
        float cy = y + 50, gw = (w - 8) / 2, gh = 34;
        Ranked.State s = Ranked.get();
        boolean placed = s != null && s.placed();
        int ev = EventPass.doneCount();
        String web = AscendWeb.hubLine();
        int fps = Minecraft.func_175610_ah();
        SeasonTheme.Theme season = SeasonTheme.current();
        // Each row holds icon, title, subline, color and action, in that order; the casts in the
        // loop rely on these positions. The second row takes a running event first, then the
        // active Halloween week, and otherwise the season events, colored by how many are done (3
        // or more, 1 or more, none).
        Object[][] cards = {
                {"trophy", season != null ? "Ranked \u00b7 " + season.title() : "Ranked",
                        placed ? Ranked.rankName(s.rating) + " \u00b7 " + s.rating + " RP" : tr("Platzierung ", "Placement ") + (s == null ? 0 : s.rated) + "/5",
                        placed ? -12723068 : -14020, (Runnable) () -> open(new RankedScreen(this))},
                // Ein laufendes Saison-Event hat Vorrang vor Gruselwoche und Saison-Events.
                GameEvents.current() != null
                ? new Object[]{GameEvents.current().icon(), GameEvents.current().name(),
                        GameEvents.hubLine(GameEvents.current()), GameEvents.current().color,
                        (Runnable) () -> open(new GameEventScreen(this, GameEvents.current()))}
                : Halloween.active()
                ? new Object[]{"ghost", tr("Gruselwoche", "Spooky week"), Halloween.hubLine(),
                        Halloween.dailyDone() ? -12723068 : -429290, (Runnable) () -> open(new HalloweenScreen(this))}
                : new Object[]{"star", tr("Saison-Events", "Season events"), EventPass.hubLine(),
                        ev >= 3 ? -12723068 : ev > 0 ? -14020 : Style.muted(),
                        (Runnable) () -> open(new EventScreen(this))},
                // Ascend-Web: rot bei Server offline, grün bei öffentlichem Profil.
                {"upload", "Ascend-Web", web,
                        FriendsOnline.serverOffline() ? -495247 : (web.contains("ffentlich") || web.contains("ublic")) ? -12723068 : Style.muted(),
                        (Runnable) () -> open(ModMenu.forModule("ascendweb"))},
                {"fps", tr("Leistung", "Performance"), fps + " FPS", fps >= 60 ? -12723068 : -14020, (Runnable) () -> open(ModMenu.forModule("fpsboost"))},
        };
        // Column is i % 2 and row is i / 2; the four cards fill two rows.
        for (int i = 0; i < cards.length; i++) {
            float bx = x + (i % 2) * (gw + 8), by = cy + (i / 2) * (gh + 8);
            // Returns true right away after a clicked card so nothing more is drawn or clicked in
            // this frame.
            if (card(mx, my, click, bx, by, gw, gh, (String) cards[i][0], (String) cards[i][1],
                    (String) cards[i][2], (Integer) cards[i][3], (Runnable) cards[i][4])) return true;
        }

        // Zwei große Blöcke: letzte Runde und die Woche, aus dem lokalen Rundenarchiv.
        float ry = cy + 2 * (gh + 8), rw = (w - 8) / 2, rh = 46;
        if (lastRound != null) {
            RoundArchive.Entry r = lastRound;
            // A missing or empty map name falls back to the generic game label.
            String map = (r.map != null && !r.map.isEmpty()) ? r.map : tr("Runde", "Game");
            String when = ago(r.id);
            // Duration shows as minutes:seconds with two-digit seconds; 754 s reads as "12:34".
            if (wideCard(mx, my, click, x, ry, rw, rh, "history",
                    tr("Letzte Runde", "Last game") + " \u00b7 " + when,
                    (r.won ? "\u00a7a" + tr("Sieg", "Win") : "\u00a7c" + tr("Niederlage", "Loss")) + " \u00a7f" + map,
                    r.kills + " Kills \u00b7 " + r.finals + " Finals \u00b7 " + r.beds + tr(" Betten", " beds")
                            + " \u00b7 " + (r.durationSec / 60) + ":" + String.format("%02d", r.durationSec % 60),
                    r.won ? -12723068 : -41130,
                    () -> open(new RoundCenterScreen(this)))) return true;
        }
        // The week card shows only after at least one round, which also rules out division by
        // zero.
        if (weekRounds > 0) {
            // Win rate is rounded; 4 wins in 7 rounds gives 57.14, shown as 57 %.
            int pct = Math.round(weekWins * 100f / weekRounds);
            // The finals average is formatted with one decimal in the root locale, so 9 finals in
            // 7 rounds always reads "1.3" with a decimal point.
            if (wideCard(mx, my, click, x + rw + 8, ry, rw, rh, "stats",
                    tr("Deine Woche", "Your week"),
                    "\u00a7f" + weekRounds + tr(" Runden \u00b7 ", " games \u00b7 ") + pct + tr(" % Siege", " % wins"),
                    String.format(Locale.ROOT, "%.1f", (float) weekFinals / weekRounds)
                            + tr(" Finals pro Runde", " finals per game"), Style.accText(),
                    () -> open(new RoundCenterScreen(this)))) return true;
        }
        // Hauptknopf + Einstellungsknopf
        float bh = 38, by = py + ph - 18 - bh - 14, bw = w - bh - 8;
        // bigButton runs primary itself on a click; the true return skips the gear and the hints.
        if (bigButton(mx, my, click, x, by, bw, bh)) return true;
        boolean hs = in(mx, my, x + bw + 8, by, bh, bh);
        if (ThemeKit.on()) ThemeKit.card(x + bw + 8, by, bh, bh, 10, hs ? 1 : 0);
        else {
            if (hs) Render.glow(x + bw + 8, by, bh, bh, 10, 6, acc2(), 70);
            Render.rounded(x + bw + 7, by - 1, bh + 2, bh + 2, 11, hs ? acc() : Style.line());
            Render.rounded(x + bw + 8, by, bh, bh, 10, Style.bg1());
        }
        Icons.draw("gear", x + bw + 8 + bh / 2f - 7, by + bh / 2f - 7, 14, hs ? -1 : Style.muted());
        // The gear opens the general module menu.
        if (hs && click) { open(ModMenu.create()); return true; }
        Render.text("\u00a77" + hint(), x, by + bh + 6, -1, false);
        String prof = tr("Hub-Taste I \u00b7 /client hub", "Hub key I \u00b7 /client hub");
        Render.text("\u00a78" + prof, x + w - Render.width(prof), by + bh + 6, -1, false);
        return false;
    }

    /**
     * Same precedence as the account card: Hypixel, another server, a loaded world, the main menu.
     */
    private String situation() {
        boolean server = field_146297_k.func_147104_D() != null;
        if (server && field_146297_k.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel")) return tr("auf Hypixel", "on Hypixel");
        return server ? tr("auf einem Server", "on a server") : field_146297_k.field_71441_e != null ? tr("im Einzelspieler", "in singleplayer") : tr("im Hauptmenü", "in the main menu");
    }

    /** Der situationsabhängige Hauptknopf – Enter auf der Startseite löst ihn auch aus. */
    private Runnable primary() {
        // Chooses the action by connection: on Hypixel it closes the hub and opens quick play;
        // without a world it opens a connecting screen with this hub as parent; otherwise the
        // simulator starts. primaryLabel and hint repeat these three cases and must match.
        boolean server = field_146297_k.func_147104_D() != null;
        if (server && field_146297_k.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel"))
            return () -> { field_146297_k.func_147108_a(null); PlayAgain.openQuickPlay(); };
        if (field_146297_k.field_71441_e == null)
            return () -> field_146297_k.func_147108_a(new GuiConnecting(this,
                    field_146297_k, new ServerData("Hypixel", "mc.hypixel.net", false)));
        return this::startSim;
    }

    /**
     * Label for the three cases of primary, in the same order.
     */
    private String primaryLabel() {
        boolean server = field_146297_k.func_147104_D() != null;
        if (server && field_146297_k.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel")) return tr("SCHNELL SPIELEN", "QUICK PLAY");
        return field_146297_k.field_71441_e == null ? tr("HYPIXEL BEITRETEN", "JOIN HYPIXEL") : tr("SIMULATOR STARTEN", "START SIMULATOR");
    }

    /**
     * Hint text for the same three cases, shown below the main button.
     */
    private String hint() {
        boolean server = field_146297_k.func_147104_D() != null;
        if (server && field_146297_k.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel")) return tr("Bedwars-Modus wählen und los – Enter geht auch.", "Pick a Bed Wars mode and go – Enter works too.");
        return field_146297_k.field_71441_e == null ? tr("Ein Klick bis Hypixel – oder Enter drücken.", "One click to Hypixel – or press Enter.") : tr("Üben gegen Bots auf echten Hypixel-Maps.", "Practise against bots on real Hypixel maps.");
    }

    /**
     * With a theme active, ThemeKit draws the button; otherwise it gets a pulsing glow, a pixel
     * pattern and a sweeping shine. The click handling is the same in both branches.
     */
    private boolean bigButton(int mx, int my, boolean click, float x, float y, float w, float h) {
        boolean hov = in(mx, my, x, y, w, h);
        if (ThemeKit.on()) {
            // While the left button is held over it, the button drops by 1 px.
            ThemeKit.bigButton(x, y + (hov && Mouse.isButtonDown(0) ? 1 : 0), w, h, primaryLabel(), hov);
            if (hov && click) { primary().run(); return true; }
            return false;
        }
        // Breathing value going 0 → 1 → 0 every 2.8 s.
        float br = 0.5f - 0.5f * (float) Math.cos((System.currentTimeMillis() % 2800) / 2800.0 * Math.PI * 2);
        // Glow alpha ranges from 70 to 130 with the breathing value, plus 60 while hovered.
        Render.glow(x, y + 4, w, h, 10, 10, acc2(), Math.round(70 + 60 * br + (hov ? 60 : 0)));    // weicher, pulsierender Schein
        float press = hov && Mouse.isButtonDown(0) ? 1 : 0;
        y += press;
        Render.rounded(x, y, w, h, 10, acc(), acc2());
        // Pixel-Muster am unteren Rand.
        Render.pushScissor(x + 2, y + h - 12, w - 4, 11);
        // Four rows of 3 px squares at 6 px spacing, odd rows shifted by 3; alpha drops from 40
        // through 30 and 20 to 10 upward.
        for (int row = 0; row < 4; row++) {
            int a = Math.round(40 * (1 - row / 4f));
            for (float xx = x + (row % 2) * 3; xx < x + w; xx += 6) {
                Render.rect(xx, y + h - 3 - row * 3, 3, 3, Render.withAlpha(0xffffff, a));
            }
        }
        Render.popScissor();
        if (hov) Render.rounded(x, y, w, h, 10, 0x18ffffff);
        // Der Schein wandert alle 3,6 s quer rüber.
        float g = (System.currentTimeMillis() % 3600) / 900f;
        if (g < 1) {
            // The shine starts 40 px left of the button and ends 40 px past its right edge.
            float sx = x - 40 + (w + 80) * g;
            Render.pushScissor(x, y, w, h);
            for (int i = 0; i < 6; i++)
                Render.line(sx + i * 3, y + h, sx + 14 + i * 3, y, 3, Render.withAlpha(0xffffff, 14 + i * 6));
            Render.popScissor();
        }
        String label = primaryLabel();
        // Width of icon plus label at scale 1.35 plus 16 px for the icon, used to centre the whole
        // group.
        float lw = Render.width("\u00a7l" + label) * 1.35f + 16;
        Icons.draw("play", x + w / 2f - lw / 2f, y + h / 2f - 5, 10, Style.onAcc());
        Render.textScaled("\u00a7l" + label, x + w / 2f - lw / 2f + 16, y + h / 2f - 5, 1.35f, Style.onAcc());
        if (hov && click) { primary().run(); return true; }
        return false;
    }

    /** Kachel mit Symbol, Titel und Unterzeile. */
    private boolean card(int mx, int my, boolean click, float x, float y, float w, float h,
                         String icon, String title, String sub, int color, Runnable action) {
        // Shared tile for the start page and the page grids; hovering lifts it 2 px, and a click
        // runs its action and returns true.
        boolean hov = in(mx, my, x, y, w, h);
        float dy = hov ? -2 : 0; // leichtes Anheben
        if (ThemeKit.on()) ThemeKit.card(x, y + dy, w, h, 10, hov ? 1 : 0);
        else {
            if (hov) Render.glow(x, y + dy, w, h, 10, 7, acc2(), 80);
            Render.rounded(x - 1, y - 1 + dy, w + 2, h + 2, 11, hov ? acc() : Style.line());
            Render.rounded(x, y + dy, w, h, 10, Style.bg1());
        }
        float ix = x + 8, iy = y + dy + (h - 20) / 2;
        Render.rounded(ix, iy, 20, 20, 6, Render.withAlpha(color, 38));
        Icons.draw(icon, ix + 5, iy + 5, 10, color);
        // Text width is the card width minus 56, never below 0, so narrow cards yield empty text
        // instead of a negative width.
        int textWidth = Math.max(0, (int) w - 56);
        Render.text(Render.trim("\u00a7l" + title, textWidth), ix + 27, y + dy + h / 2 - 9, -1, false);
        Render.text(Render.trim("\u00a77" + (sub == null ? "" : sub), textWidth), ix + 27, y + dy + h / 2 + 2, -1, false);
        // Passing the muted color signals "no status" and suppresses the dot.
        if (color != Style.muted()) {                 // Statuspünktchen, weich eingefasst
            Render.circle(x + w - 11, y + dy + h / 2, 4, Render.withAlpha(color, 48));
            Render.circle(x + w - 11, y + dy + h / 2, 2, color);
        }
        if (hov && click) { action.run(); return true; }
        return false;
    }

    /** „vor x Min./Std./Tagen" – die Archiv-IDs sind Zeitstempel. */
    private static String ago(long ms) {
        // Minutes since the timestamp, clamped at 0 for ids in the future; 150 min reads as 2 h,
        // and 50 h as 2 days.
        long m = Math.max(0, (System.currentTimeMillis() - ms) / 60_000L);
        if (m < 60) return tr("vor ", "") + m + tr(" Min.", " min ago");
        long h = m / 60;
        return h < 24 ? tr("vor ", "") + h + tr(" Std.", " h ago") : tr("vor ", "") + (h / 24) + tr(" Tagen", " days ago");
    }

    /** Breite Kachel mit Kopfzeile, großer Zeile und Detailzeile. */
    private boolean wideCard(int mx, int my, boolean click, float x, float y, float w, float h,
                             String icon, String head, String big, String detail, int color, Runnable action) {
        // Same frame and hover lift as card, with three lines of text and a larger detail line
        // that runs across almost the full width.
        boolean hov = in(mx, my, x, y, w, h);
        float dy = hov ? -2 : 0;
        if (ThemeKit.on()) ThemeKit.card(x, y + dy, w, h, 10, hov ? 1 : 0);
        else {
            if (hov) Render.glow(x, y + dy, w, h, 10, 7, acc2(), 80);
            Render.rounded(x - 1, y - 1 + dy, w + 2, h + 2, 11, hov ? acc() : Style.line());
            Render.rounded(x, y + dy, w, h, 10, Style.bg1());
        }
        Render.rounded(x + 8, y + dy + 8, 20, 20, 6, Render.withAlpha(color, 38));
        Icons.draw(icon, x + 13, y + dy + 13, 10, color);
        Render.text("\u00a77" + Render.trim(head, (int) w - 46), x + 35, y + dy + 8, -1, false);
        Render.text("\u00a7l" + Render.trim(big, (int) w - 46), x + 35, y + dy + 19, -1, false);
        // The detail line starts under the icon and can use the width minus 20.
        Render.text("\u00a78" + Render.trim(detail, (int) w - 20), x + 9, y + dy + 34, -1, false);
        if (hov && click) { action.run(); return true; }
        return false;
    }

    /** Ein Themenblock der Sidebar als Kachelgitter. */
    private boolean drawPage(int mx, int my, boolean click, float x, float y, float w) {
        // Indexed by page; index 0 stays empty because the start page uses drawStart, and the
        // order must match PAGES.
        String[] subs = {"", tr("Ranked, Training, Simulator und Events", "Ranked, training, simulator and events"),
                tr("Deine Runden, Replays und Jarvis", "Your games, replays and Jarvis"),
                tr("Karriere, Karte, Freunde und Kosmetik", "Career, card, friends and cosmetics"),
                tr("Leistung, Anzeigen und alle Module", "Performance, displays and all modules")};
        header(tr("Bereich", "Section"), Lang.english() ? HubScreen.PAGES[page][1] : HubScreen.PAGES[page][0],
                subs[page], x, y, w);

        List<Entry> list = new ArrayList<>();
        // Keeps the insertion order of tiles, so the order in init decides the grid.
        for (Entry e : tiles) if (e.page == page) list.add(e);

        // Rows are ceil(n/2); the free height below the header minus the gaps between rows is
        // split evenly, capped at 44 px. With 11 tiles there are 6 rows and 5 gaps of 8 px.
        float cy = y + 50, gw = (w - 8) / 2, gh = Math.min(44, (py + ph - 20 - cy - 8 * ((list.size() + 1) / 2 - 1)) / ((list.size() + 1) / 2));
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            // Each tile starts 30 ms after the one before; tiles with a negative elapsed time stay
            // shifted down by 6 px.
            float a = ease((System.currentTimeMillis() - pageAt - i * 30) / 220f); // gestaffeltes Einfahren
            float bx = x + (i % 2) * (gw + 8), by = cy + (i / 2) * (gh + 8) + (1f - a) * 6;
            // The subline supplier runs every frame, so its values stay current while the hub is
            // open.
            String sub = e.sub.get();
            if (card(mx, my, click, bx, by, gw, gh, e.icon, e.title, sub, e.color, e.action)) return true;
        }
        return false;
    }

    private boolean drawResults(int mx, int my, boolean click, float x, float y, float w) {
        // The header shows the query in German quotation marks and the number of results with the
        // key hints.
        header(tr("Suche", "Search"), "\u201e" + q + "\u201c", results.size() + tr(" Treffer · ↑↓ Enter · Tab schaltet ein Modul", " results · ↑↓ Enter · Tab toggles a module"), x, y, w);
        float top = y + 48, rowH = 22;
        if (results.isEmpty()) {
            Render.text("\u00a77" + tr("Nichts gefunden.", "Nothing found."), x, top + 6, -1, false);
            return false;
        }
        // Rows that fit above the panel bottom; first scrolls the window so sel stays in view.
        // With 12 visible, 30 results and sel 20, first is 9 and rows 9 to 20 show.
        int visible = (int) ((py + ph - 14 - top) / rowH);
        // With fewer results than visible rows, the second term is negative, and max(0, …) starts
        // the list at the top.
        int first = Math.max(0, Math.min(sel - visible + 1, results.size() - visible));
        for (int k = 0; k < visible && first + k < results.size(); k++) {
            int i = first + k;
            Entry e = results.get(i);
            float ry = top + k * rowH;
            boolean hov = in(mx, my, x, ry, w, rowH - 2);
            // Hovering moves the selection, so Enter and Tab then act on the row under the mouse.
            if (hov) sel = i;
            boolean s = i == sel;
            if (ThemeKit.on()) {
                ThemeKit.card(x, ry, w, rowH - 2, 6, s ? 1 : 0);
                if (s) Render.rect(x, ry + 3, 2, rowH - 8, acc()); // Akzent-Balken
            } else {
                if (s) Render.glow(x, ry, w, rowH - 2, 6, 4, acc2(), 50);
                Render.rounded(x, ry, w, rowH - 2, 6, s ? Render.withAlpha(acc(), 70) : Style.bg1());
            }
            Icons.draw(e.icon, x + 6, ry + 4, 12, e.color);
            String kind = e.module == null ? tr("Funktion", "Feature") : e.module.category.title;
            Render.text("\u00a7f" + e.title + " \u00a78· \u00a77" + kind, x + 24, ry + 2, -1, false);
            String sub = e.sub.get();
            Render.text("\u00a78" + Render.trim(sub == null ? "" : sub, (int) w - 70), x + 24, ry + 11, -1, false);
            if (e.module != null) { // Schalter an der Zeile
                boolean on = e.module.isEnabled();
                float tx = x + w - 34;
                // With a theme the switch takes the accent color when on; without a theme it uses
                // a fixed color.
                Render.rounded(tx, ry + 5, 24, 10, 5, on ? (ThemeKit.on() ? acc() : -12723068) : Style.off());
                Render.circle(on ? tx + 19 : tx + 5, ry + 10, 4, -1);
                // A click on the switch only toggles the module and returns false before the row
                // action, so the module menu does not open.
                if (click && in(mx, my, tx, ry, 26, rowH)) { e.module.toggle(); return false; }
            }
            // Clicking anywhere else on the row runs its action, the same as Enter on the selected
            // row.
            if (hov && click) { e.action.run(); return true; }
        }
        return false;
    }

    /** Suchanfrage vorgeben bzw. auf eine Seite springen. */
    public HubScreen debugQuery(String query) { this.q = query; return this; }
    /**
     * Sets the static page for this and later instances; pageAt 0 makes the fade complete at once.
     */
    public HubScreen debugPage(int p) { page = p; pageAt = 0; return this; }

    /** Das Layout folgt der Fenstergröße; die Suchanfrage bleibt erhalten. */
    @Override public void func_146280_a(Minecraft mc, int w, int h) {
        // After super handles the new size, a typed query is searched again so results stay filled
        // even if tiles were rebuilt.
        super.func_146280_a(mc, w, h);
        if (!q.isEmpty()) search();
    }
}
