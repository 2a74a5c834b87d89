package de.dranetor.client.gui.menu;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.AkademieScreen;
import de.dranetor.client.gui.BridgeCheckScreen;
import de.dranetor.client.gui.FriendsCompareScreen;
import de.dranetor.client.gui.MenuBlur;
import de.dranetor.client.gui.ProgressScreen;
import de.dranetor.client.gui.RoundCenterScreen;
import de.dranetor.client.gui.RushShopScreen;
import de.dranetor.client.gui.SkillProfileScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.TrainingPlanScreen;
import de.dranetor.client.gui.WarmupScreen;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.AiDuel;
import de.dranetor.client.module.general.Akademie;
import de.dranetor.client.module.general.Ausbildung;
import de.dranetor.client.module.general.BedRescue;
import de.dranetor.client.module.general.BedwarsSim;
import de.dranetor.client.module.general.Career;
import de.dranetor.client.module.general.DailyDrill;
import de.dranetor.client.module.general.FirstSteps;
import de.dranetor.client.module.general.IslandAdventures;
import de.dranetor.client.module.general.IslandTactics;
import de.dranetor.client.module.general.KbTrainer;
import de.dranetor.client.module.general.LearningWorkshop;
import de.dranetor.client.module.general.LootEscape;
import de.dranetor.client.module.general.MovementTechniques;
import de.dranetor.client.module.general.RogueDraft;
import de.dranetor.client.module.general.RushShop;
import de.dranetor.client.module.general.TrainingCamp;
import de.dranetor.client.module.general.TrainingGuideSupport;
import de.dranetor.client.module.general.TrainingGuides;
import de.dranetor.client.module.general.TrainingHub;
import de.dranetor.client.module.general.TrainingPlatforms;
import de.dranetor.client.module.general.TrainingReview;
import de.dranetor.client.module.general.TrainingShare;
import de.dranetor.client.module.general.TrainingWorld;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Ascend-Trainingszentrum als Vollbild-Glasfenster.
 */
public final class TrainingScreen extends GuiScreen {

  /**
   * Medal colours shared by the chip medal dots, the weekly medal tiles and the best-time dot; the
   * ST_* values below pick pill colours in pill(), and the K_* values decide which footer rows
   * card() draws and cardHeight() reserves.
   */
  private static final int GOLD = 0xFFFFC93C;
  private static final int SILVER = 0xFFC8D2E1;
  private static final int BRONZE = 0xFFD98A4A;
  private static final int ORANGE = 0xFFFF8A3D;

  // Medaille/Status
  private static final int ST_NONE = 0, ST_GOLD = 1, ST_SILVER = 2, ST_BRONZE = 3, ST_EMPTY = 4;
  // Kartenart
  private static final int K_PLAIN = 0, K_ISLAND = 1, K_COMBAT = 2, K_SLOT = 3, K_DUEL = 4;

  /**
   * One large card. kind is a K_* value that chooses its footer controls and extra height; a
   * non-null module adds a settings gear that opens that module's training settings; status yields
   * a two-element array of display text and an ST_* code, always read through the one-second cache
   * in status(Card).
   */
  private static final class Card {
    final String id, icon, title, meta, desc, module, startLabel;
    final int color, kind;
    final Runnable start;
    final Supplier<Object[]> status; // [Text, Status]
    final TrainingGuides.Guide guide;

    Card(String id, int kind, String icon, int color, String title, String meta,
        String desc, String startLabel, Runnable start, String module,
        Supplier<Object[]> status) {
      this.id = id;
      this.kind = kind;
      this.icon = icon;
      this.color = color;
      this.title = title;
      this.meta = meta;
      this.desc = desc;
      this.startLabel = startLabel;
      // The guide is looked up from the card id at construction; a non-null result adds a book
      // button and narrows the title area by 34 units in both headHeight() and card().
      this.guide = TrainingGuides.forKey(id);
      this.start = start;
      this.module = module;
      this.status = status;
    }
  }

  /**
   * Compact quick-access tile whose action runs on a click anywhere except the guide button strip;
   * medal, when set, supplies a level from 0 to 3 drawn as a coloured dot.
   */
  private static final class Chip {
    final String title, icon, module;
    final int color;
    final Runnable action;
    final IntSupplier medal;
    /**
     * A non-null key reserves 36 units on the right of the chip for a book button that opens the
     * guide under that key.
     */
    String guideKey; // gesetzt für Drill-Chips mit Anleitung

    Chip(String title, String icon, int color, Runnable action,
        IntSupplier medal, String module) {
      this.title = title;
      this.icon = icon;
      this.color = color;
      this.action = action;
      this.medal = medal;
      this.module = module;
    }
  }

  /** Aktuelle Ausbildungs-Stufe mit Fortschritt und Wissen. */
  private static final class AusStageView {
    final String name;
    /**
     * done and total feed the "done/total" label and the progress bar; a total of 0 leaves the bar
     * empty instead of dividing by zero.
     */
    final int done, total;
    final java.util.List<String[]>  knowledge; // [titel, wissen, tipp]

    AusStageView(String name, int done, int total,
        java.util.List<String[]> knowledge) {
      this.name = name;
      this.done = done;
      this.total = total;
      this.knowledge = knowledge;
    }
  }

  /** Eine Ausbildungs-Zeile quer über alle Stufen. */
  private static final class AusRow {
    final int num;
    final String stage, title, wissen, meta, best;
    final int state; // 0 neu, 1 in Arbeit, 2 bestanden
    /**
     * recheck is offered as a Check button only while state is below 2; the one built in build()
     * re-runs the chapter check and then rebuilds every section.
     */
    final Runnable start, recheck;

    AusRow(int num, String stage, String title, String wissen, String meta,
        int state, String best, Runnable start, Runnable recheck) {
      this.num = num;
      this.stage = stage;
      this.title = title;
      this.wissen = wissen;
      this.meta = meta;
      this.state = state;
      this.best = best;
      this.start = start;
      this.recheck = recheck;
    }
  }

  /**
   * One titled block of the left column. section() draws its parts in a fixed order: the optional
   * stage card, the optional flat rows, the chip grid, then the card grid, so any mix of them can
   * be filled.
   */
  private static final class Section {
    final String title;
    final java.util.List<Card> cards = new java.util.ArrayList<>();
    final java.util.List<Chip> chips = new java.util.ArrayList<>();
    AusStageView aus; // optionale Ausbildungs-Stufe (eine gebündelte Karte)
    java.util.List<AusRow> ausRows; // oder die flache Abschnittliste

    Section(String title) { this.title = title; }
  }

  /**
   * Screen shown again by goBack() on Escape or the Back button; debug() passes null here.
   */
  private final GuiScreen parent;
  private final java.util.List<Section> sections = new java.util.ArrayList<>();
  /**
   * gpd is the factor from virtual units to GUI units, recomputed each frame; W and H are the
   * screen size in virtual units. Because gpd never exceeds width/1280 or height/720, W is always
   * at least 1280 and H at least 720.
   */
  private float gpd = 0.5f, W, H;
  /**
   * Time of the first init; the window fade and every staggered entry animation are measured from
   * it.
   */
  private long openedAt;
  private boolean themed;
  /**
   * scroll is the drawn offset and eases toward scrollTarget; contentH and viewH are written by
   * body() each frame and bound the target there and in the wheel handler, so before the first
   * frame both are 0 and the wheel can move the target to at most 10.
   */
  private float scroll, scrollTarget, contentH, viewH;
  /**
   * Position in TrainingHub.duelDrills() for the duel card; it is wrapped into range with floorMod
   * each time the card is drawn, so it stays valid if the list changes size.
   */
  private int duelIndex;
  private int islandStep;

  /**
   * Sections are built once here from the modules' state at construction time; status lines
   * refresh on their own through the status cache.
   */
  public TrainingScreen(GuiScreen parent) {
    this.parent = parent;
    build();
  }

  /**
   * Returns the cached status array for the card id, calling the card's supplier at most once per
   * id per cache period. The whole map is cleared once more than 1000 ms have passed since the
   * last clear, so each status is recomputed about once a second rather than twice per frame (once
   * from cardHeight(), once from card()). statusAt starts at 0, so the very first call clears.
   */
  private Object[] status(Card c) {
    long now = System.currentTimeMillis();
    if (now - statusAt > 1000) {
      statusAt = now;
      statusCache.clear();
    }
    Object[] s = statusCache.get(c.id);
    if (s == null) {
      // A throwing supplier is replaced by an empty text with code 0, the ST_NONE look, and that
      // result is cached as well, so the failing supplier is not called again until the next
      // clear.
      try {
        s = c.status.get();
      } catch (RuntimeException e) {
        s = new Object[] {"", 0};
      }
      statusCache.put(c.id, s);
    }
    return s;
  }

  // --- Statuszeilen ---
  private static Object[] medalStatus(int m, String empty) {
    // Maps a medal level to a text and ST_* code: 3 or more counts as gold, 2 silver, 1 bronze,
    // and 0 or below falls back to the caller's text with ST_NONE. Example: m = 2 gives ["Best
    // medal silver", ST_SILVER] in English.
    return m >= 3 ? new Object[] {tr("Beste Medaille Gold", "Best medal gold"), ST_GOLD}
        : m == 2 ? new Object[] {tr("Beste Medaille Silber", "Best medal silver"), ST_SILVER}
        : m == 1 ? new Object[] {tr("Beste Medaille Bronze", "Best medal bronze"), ST_BRONZE}
        : new Object[] {empty, ST_NONE};
  }

  /**
   * Status for a TrainingHub drill: an unplayed drill says so; otherwise the medal text gets the
   * best value. Example: medal 2 with best "12.4 s" gives "Best medal silver · 12.4 s" with
   * ST_SILVER, while medal 0 gives "Best 12.4 s" with ST_NONE.
   */
  private static Object[] drillStatus(String base) {
    if (!TrainingHub.played(base)) return new Object[] {tr("Noch nicht gespielt", "Not played yet"), ST_NONE};
    int m = TrainingHub.medal(base);
    String best = TrainingHub.bestText(base);
    Object[] s = medalStatus(m, tr("Bestwert ", "Best ") + best);
    // Appended only with a medal, because without one the best value is already part of the
    // fallback text handed to medalStatus.
    if (m > 0 && !best.isEmpty()) s[0] = s[0] + " · " + best;
    return s;
  }

  /**
   * Rebuilds the section list from scratch in display order; it clears first because the recheck
   * action calls it again on a live screen. Sections are drawn in list order, and their place in
   * the list also sets the staggered animation indices in body().
   */
  private void build() {
    sections.clear();
    // Einstieg
    if (!FirstSteps.complete()) {
      Section fs = new Section(tr("Neu hier?", "New here?"));
      fs.cards.add(new Card("erste", K_PLAIN, "star", 0xFF22D3EE,
          tr("Erste Schritte", "First steps"),
          tr("5 Übungen · 10 Min.", "5 drills · 10 min"),
          tr(
              "Fünf kurze Übungen zeigen dir die Grundlagen: Bridgen, Turm bauen, Kämpfen, Zielen und die Hotbar. "
          + "Mach sie der Reihe nach – am Ende gibt es XP.",
          "Five short drills show you the basics: bridging, building a tower, fighting, aiming and the hotbar. "
          + "Do them in order – there is XP at the end."),
          tr("Nächste Übung", "Next drill"), FirstSteps::startNext, null, () -> {
            // Example: 2 of 5 done with a next index of 3 gives "2/5 done · next: " plus that
            // drill's title; a negative next index drops the suffix. n == 0 selects ST_EMPTY so an
            // untouched course gets the highlighted pill.
            int n = FirstSteps.count();
            int nx = FirstSteps.next();
            return new Object[] {n + "/" + FirstSteps.total() + tr(" geschafft", " done")
                + (nx >= 0 ? " · " + tr("als Nächstes: ", "next: ") + FirstSteps.title(nx) : ""),
                n == 0 ? ST_EMPTY : ST_NONE};
          }));
      sections.add(fs);
    }
    // Insel-Schnellreise
    Section travel = new Section(tr("Insel-Schnellreise", "Island fast travel"));
    travel.chips.add(new Chip(tr("Inselfokus", "Island focus"), "star", 0xFFFF8A3D, () -> TrainingWorld.openIslandFocus(this), null, null));
    travel.chips.add(new Chip(tr("Insel wechseln", "Switch island"), "world", 0xFFFF8A3D, () -> TrainingWorld.openVariantPicker(this), null, null));
    travel.chips.add(new Chip(tr("Technik & Videos", "Technique & videos"), "book", 0xFFFF8A3D, () -> TrainingGuideSupport.open(null, this), null, null));
    String[] areaIcons = new String[] {"world", "sword", "feather", "bridge", "bed"};
    // Icons are handed out by destination order, one per destination.
    int area = 0;
    for (String[] dest : TrainingPlatforms.destinations()) {
      // dest[0] is the id used for travel and dest[1] the shown label, except that the BRIDGE
      // destination is always labelled "Bridging".
      travel.chips.add(new Chip(dest[0].equals("BRIDGE") ? "Bridging" : dest[1], areaIcons[area++], 0xFFFF8A3D, () -> TrainingPlatforms.travelTo(dest[0]), null, null));
    }
    // Inserted at the front, ahead of any beginner section; the home section follows at index 1.
    sections.add(0, travel);

    // Eigene Trainingsinsel
    Section home = new Section(tr("Meine Ascend-Insel", "My Ascend island"));
    home.chips.add(new Chip(tr("Gemeinsam trainieren", "Train together"), "friend", 0xFFFF8A3D,
        () -> TrainingShare.open(this), null, null));
    home.chips.add(new Chip(tr("Insel-Abenteuer", "Island adventures"), "world", 0xFFFF8A3D,
        () -> IslandAdventures.open(this), null, null));
    home.chips.add(new Chip(tr("Geisterrennen", "Ghost race"), "speed", 0xFFFF8A3D,
        TrainingHub::startGhostRace, null, null));
    home.chips.add(new Chip(tr("Brücken-Labor", "Bridge lab"), "bridge", 0xFFFF8A3D,
        () -> field_146297_k.func_147108_a(bridgeLab(this)), null, null));
    home.chips.add(new Chip(tr("Freundesrekorde", "Friends’ records"), "friend", 0xFFFF8A3D,
        () -> field_146297_k.func_147108_a(new FriendsCompareScreen(this, true)), null, null));
    home.chips.add(new Chip(tr("Design teilen", "Share design"), "gear", 0xFFFF8A3D,
        () -> field_146297_k.func_147108_a(ModMenu.forModuleSection("profiles", "secShare", this)), null, null));
    home.chips.add(new Chip(tr("Erinnerungsalbum", "Memory album"), "book", 0xFFFF8A3D,
        () -> field_146297_k.func_147108_a(RoundCenterScreen.album(this)), null, null));
    home.chips.add(new Chip(tr("Meine Erfolge", "My achievements"), "star", 0xFFFF8A3D,
        () -> Career.open(this), null, null));
    sections.add(1, home);

    // Quick-Akademie
    Section ak = new Section(tr("Akademie", "Academy"));
    ak.cards.add(new Card("akademie", K_PLAIN, "world", 0xFF4ADE80, tr("Ascend-Akademie", "Ascend Academy"),
        tr("8 Lektionen", "8 lessons"),
        tr(
        "Die Grundlagen von Bedwars in 8 kurzen Lektionen: Bett sichern, Brücken bauen, Shop, Team-Upgrades, "
        + "Rush oder Verteidigen, Kämpfen, Void-Rettung und Endgame. Jede Lektion mit kurzem Text und einer "
        + "Mini-Übung. Kein Zwang, in jeder Reihenfolge.",
        "Bedwars basics in 8 short lessons: securing your bed, bridging, the shop, team upgrades, "
        + "rushing or defending, fighting, void rescue and the endgame. Each lesson has a short text and a "
        + "mini drill. No pressure, any order."),
        tr("Öffnen", "Open"), () -> field_146297_k.func_147108_a(new AkademieScreen(this)), null,
        () -> {
          int n = Akademie.doneCount();
          int total = Akademie.lessons().size();
          // Zero lessons shows not started, reaching or passing the lesson count gives the gold
          // pill, and anything between shows a count such as "3/8 lessons".
          return n == 0 ? new Object[] {tr("Noch nicht begonnen", "Not started yet"), ST_NONE}
              : n >= total ? new Object[] {tr("Alle 8 geschafft · Absolvent", "All 8 done · Graduate"), ST_GOLD}
                  : new Object[] {n + "/" + total + tr(" Lektionen", " lessons"), ST_NONE};
        }));
    sections.add(ak);

    // Ausbildung — nur wenn aktiviert
    if (Ausbildung.ENABLED.on() && Ausbildung.currentStage() != null) {
      Ausbildung.autoCheckAll();
      Ausbildung.Stage akt = Ausbildung.currentStage();
      Section aus = new Section(tr("Ausbildung", "Training path"));
      // pr[0] is passed as the done count and pr[1] as the total for the current stage's progress
      // bar.
      int[] pr = Ausbildung.stageProgress(akt);
      java.util.List<String[]> kw = new java.util.ArrayList<>();
      for (Ausbildung.Chapter c : akt.chapters) kw.add(new String[] {c.title(), c.wissen(), c.tipp()});
      aus.aus = new AusStageView(akt.name(), pr[0], pr[1], kw);

      aus.ausRows = new java.util.ArrayList<>();
      // Rows are numbered 1, 2, 3… continuously across all stages, and all rows of one stage are
      // added together, which ausRows() relies on to print each stage heading once.
      int n = 0;
      for (Ausbildung.Stage s : Ausbildung.stages())
        for (Ausbildung.Chapter c : s.chapters) {
          final Ausbildung.Chapter fc = c;
          n++;
          // The recheck action re-evaluates this chapter and then calls build(), replacing every
          // section so the new state and progress appear on the next frame.
          aus.ausRows.add(new AusRow(n, s.name(), c.title(), Ausbildung.wissenKurz(c),
              Ausbildung.rowMeta(c), Ausbildung.state(c.id), Ausbildung.bestText(c),
              () -> Ausbildung.startExercise(fc), () -> {Ausbildung.recheck(fc); build();}));
        }
      sections.add(aus);
    }

    // Szenarien
    Section sc = new Section(tr("Szenarien", "Scenarios"));
    // One card per IslandTactics mode, keyed by the mode's key so the card also finds that mode's
    // guide.
    for (IslandTactics.Mode mode : IslandTactics.Mode.values())
      sc.cards.add(new Card(mode.key, K_PLAIN, "sword", 0xFFFF8A3D, mode.title(),
          tr("Taktik · ", "Tactics · ") + mode.seconds + tr(" Sekunden", " seconds"),
          mode.instruction(), tr("Starten", "Start"), () -> IslandTactics.start(mode, this), null,
          () -> new Object[] {tr("Auswertung nach jedem Versuch", "Review after every attempt"), ST_NONE}));
    sc.cards.add(new Card("clutch", K_PLAIN, "clutch", 0xFFFF8A3D, tr("Clutch-Training", "Clutch training"),
        tr("Einzelspieler · 2 Min.", "Singleplayer · 2 min"),
        tr("10 Stöße auf einer schmalen Brücke. Rette dich mit einem Block unter dir.",
        "10 pushes on a narrow bridge. Save yourself with a block below you."), tr("Starten", "Start"),
        () -> TrainingCamp.begin(TrainingCamp.Mode.CLUTCH), "trainingcamp", () -> {
          // A negative best means never played; otherwise the best is truncated to a whole count
          // out of 10 pushes, so 7.9 shows as 7/10.
          double b = TrainingCamp.best("clutch");
          return b < 0 ? new Object[] {tr("Noch nicht gespielt", "Not played yet"), ST_NONE}
              : medalStatus(TrainingCamp.medal("clutch"), tr("Bestwert ", "Best ") + (int) b + "/10"); }));
    sc.cards.add(new Card("clutchmix", K_PLAIN, "fire", 0xFFF97316, "Clutch-Mix", tr("12 Prüfungen · 3 Stufen", "12 tests · 3 stages"),
        tr("Stöße, Feuerbälle und Wasser-MLG aus bis zu 29 Blöcken – mit jeder Stufe härter. Rette dich mit Blöcken oder Wasser.",
        "Pushes, fireballs and water MLGs from up to 29 blocks – harder with every stage. Save yourself with blocks or water."), tr("Starten", "Start"),
        () -> TrainingCamp.begin(TrainingCamp.Mode.MIX), "trainingcamp", () -> {
          double b = TrainingCamp.best("clutchmix");
          return b < 0 ? new Object[] {tr("Noch nicht gespielt", "Not played yet"), ST_NONE}
              : medalStatus(TrainingCamp.medal("clutchmix"), tr("Bestwert ", "Best ") + (int) b + "/12"); }));
    sc.cards.add(new Card("parcours", K_PLAIN, "bridge", 0xFF3FB4FF, "Bridge-Parcours", tr("Wochen-Strecke · Geister", "Weekly course · ghosts"),
        tr("Wochen-Strecke über das Void, mit Zwischenzeiten und Geistern.", "Weekly course over the void, with splits and ghosts."), tr("Starten", "Start"),
        () -> TrainingCamp.begin(TrainingCamp.Mode.PARCOURS), "trainingcamp", () -> {
          // Records are stored per weekly course under "parcours:" plus the course name, so a new
          // course starts with no time.
          double b = TrainingCamp.best("parcours:" + TrainingCamp.courseName());
          return b < 0 ? new Object[] {tr("Diese Woche noch keine Zeit", "No time this week"), ST_NONE}
              : medalStatus(TrainingCamp.medal("parcours:" + TrainingCamp.courseName()),
                  tr("Bestzeit ", "Best ") + TrainingCamp.timeText((long) b)); }));
    sc.cards.add(new Card("returnsprint", K_PLAIN, "speed", 0xFF38BDF8, tr("Rückweg-Sprint", "Return sprint"),
        tr("Bewegung · Bestzeit", "Movement · Best time"),
        tr("Lauf zur Goldplattform und auf derselben Brücke zurück.",
        "Run to the gold platform and back along the same bridge."), tr("Starten", "Start"),
        MovementTechniques::startReturnSprint, null, () -> drillStatus("returnsprint")));
    sc.cards.add(new Card("cornerbuild", K_PLAIN, "bridge", 0xFF4ADE80, tr("Kurven-Bridge", "Corner bridge"),
        tr("Bridging · Bestzeit", "Bridging · Best time"),
        tr("Baue über drei grüne Wendepunkte zur Goldplattform.",
        "Build via three green turn points to the gold platform."), tr("Starten", "Start"),
        MovementTechniques::startCornerBuild, null, () -> drillStatus("cornerbuild")));
    sc.cards.add(new Card("shopsprint", K_PLAIN, "speed", 0xFFFF8A3D, "Shop-Speedrun", tr("3 Einkaufslisten · Bestzeiten", "3 shopping lists · Personal bests"),
        tr("Kaufe die vorgegebene Liste so schnell wie möglich. Jeder Fehlkauf kostet eine Sekunde.",
        "Buy the requested list as quickly as possible. Each wrong purchase costs one second."), tr("Öffnen", "Open"),
        () -> field_146297_k.func_147108_a(new RushShopScreen(this, true)), null, () -> new Object[] {tr("Mit Freundesrekorden", "Includes friends’ records"), ST_NONE}));
    sc.cards.add(new Card("rushshop", K_PLAIN, "bed", 0xFFFBBF24, tr("Einkauf unter Druck", "Shop under pressure"), tr("24 Eisen · 4 Gold", "24 iron · 4 gold"),
        tr("Kauf für den Angriff ein und zerstöre das gegnerische Bett mit deiner Ausrüstung.",
        "Shop for the attack and destroy the enemy bed with your loadout."), tr("Einkaufen", "Shop"), () -> RushShop.open(this), null, () -> new Object[] {"", ST_NONE}));
    sc.cards.add(new Card("lootescape", K_PLAIN, "flag", 0xFF35D9C4, LootEscape.title(), tr("4 Diamanten · 35 Sekunden", "4 diamonds · 35 seconds"),
        tr("Bring deine Beute zum grünen Zielblock. Der Verfolger startet hinter dir.",
        "Bring your loot to the green depot. The pursuer starts behind you."), tr("Starten", "Start"),
        () -> LootEscape.start(this), null, () -> new Object[] {"", ST_NONE}));
    sc.cards.add(new Card("lastlife", K_PLAIN, "fire", 0xFFFF9F4A, tr("Letztes Leben", "Last life"), tr("5 Herzen · 60 Sekunden", "5 hearts · 60 seconds"),
        tr("Ohne Bett überleben, das Gegnerbett zerstören und den Gegner ausschalten.",
        "Survive without a bed, break the enemy bed and eliminate the opponent."), tr("Starten", "Start"),
        () -> BedRescue.startLastLife(this), null, () -> new Object[] {"", ST_NONE}));
    sc.cards.add(new Card("bedrescue", K_PLAIN, "bed", 0xFFFF5F6D, tr("Bett-Rettung", "Bed rescue"), tr("Einzelspieler · 25 Sekunden", "Singleplayer · 25 seconds"),
        tr("Der Angreifer steht schon auf deiner Brücke. Fang ihn ab, verbaue den Zugang oder kehre nach einem Sturz zurück.",
        "The attacker is already on your bridge. Intercept them, block the way or recover after a fall."), tr("Starten", "Start"),
        () -> BedRescue.start(this), null, () -> new Object[] {"", ST_NONE}));
    // Passing an empty fallback means a played run without a medal shows an empty ST_NONE pill.
    sc.cards.add(new Card("rush", K_PLAIN, "bed", 0xFFFF5F6D, tr("Bett gegen 2er-Rush", "Bed vs 2-player rush"), tr("Simulator · 2:30 Min.", "Simulator · 2:30 min"),
        tr("Im Simulator: zwei Gegner zugleich. Halte dein Bett 2:30 Minuten.",
        "In the simulator: two enemies at once. Hold your bed for 2:30."), tr("Starten", "Start"),
        TrainingCamp::startRush, "bedwarssim", () -> TrainingCamp.best("rush") < 0
            ? new Object[] {tr("Noch nicht gespielt", "Not played yet"), ST_NONE}
            : medalStatus(TrainingCamp.medal("rush"), "")));
    // K_ISLAND gives this card the slot stepper, editor button and simulator toggle instead of a
    // plain start button; zero or fewer saved blocks shows the ST_EMPTY pill.
    sc.cards.add(new Card("island", K_ISLAND, "flag", 0xFF3DDC84, tr("Insel-Editor", "Island editor"),
        tr("Eigene Karte für den Simulator", "Your own map for the simulator"),
        tr("Baue deine eigene Team-Insel für den Simulator.",
        "Build your own team island for the simulator."), tr("Bearbeiten", "Edit"),
        () -> TrainingCamp.begin(TrainingCamp.Mode.EDITOR), "trainingcamp", () -> {
          int n = TrainingCamp.islandBlocks();
          return n <= 0 ? new Object[] {tr("Noch leer", "Still empty"), ST_EMPTY}
              : new Object[] {n + tr(" Blöcke gespeichert", " blocks saved"), ST_NONE}; }));
    sections.add(sc);

    // Kampf & Reaktion
    Section kr = new Section(tr("Kampf & Reaktion", "Combat & reaction"));
    kr.cards.add(new Card("bridgecheck", K_PLAIN, "flag", 0xFF22D3EE, tr("Brücken-Check", "Bridge check"),
        tr("3 Brücken · fester Silber-Bot", "3 bridges · fixed Silver bot"),
        tr("Erreiche den Goldblock. Vergleiche deine Läufe und prüfe deine Technik danach auf einer neuen Brücke.", "Reach the gold block. Compare runs and then try your technique on a new bridge."),
        tr("Öffnen", "Open"), () -> field_146297_k.func_147108_a(new BridgeCheckScreen(this)), null,
        () -> new Object[] {tr("Mit Transfer-Check", "Includes transfer check"), ST_NONE}));
    // Zero matches shows not played; otherwise the rating plus wins out of matches, e.g. "Rating
    // 1200 · 3/5 won".
    kr.cards.add(new Card("kiduell", K_PLAIN, "sword", 0xFFEF4444, tr("KI-Duell", "AI duel"),
        tr("1 gegen 1 · zuerst 3 Runden", "1v1 · first to 3"),
        tr("Ein Gegner über dem Void, der sich anpasst: gewinnst du, wird er stärker – und er lernt, wohin du strafst und ob du mit Krits kämpfst.",
        "An opponent over the void that adapts: win and it gets stronger – and it learns where you strafe and whether you fight with crits."),
        tr("Starten", "Start"), AiDuel::start, "kiduell", () -> AiDuel.num("matches") == 0
            ? new Object[] {tr("Noch nicht gespielt", "Not played yet"), ST_NONE}
            : new Object[] {tr("Wertung ", "Rating ") + AiDuel.rating() + " · "
                + AiDuel.num("wins") + "/" + AiDuel.num("matches") + tr(" gewonnen", " won"), ST_NONE}));
    // K_COMBAT adds a level stepper above the start button; the status is read under the key
    // TrainingHub.combatKey() returns.
    kr.cards.add(new Card("kampf", K_COMBAT, "sword", 0xFFF43F5E, tr("Kampf-Training", "Combat drill"),
        tr("Einzelspieler · 60 Sek.", "Singleplayer · 60 s"),
        tr(
        "Ein Gegner kreist um dich und schlägt zurück. Zählt Treffer, Trefferquote und die längste Combo.",
        "An opponent circles you and hits back. Counts hits, accuracy and your longest combo."),
        tr("Starten", "Start"), TrainingHub::startCombat, null, () -> drillStatus(TrainingHub.combatKey())));
    kr.cards.add(new Card("ziele", K_PLAIN, "crosshair", 0xFFA78BFA, tr("Ziel-Trainer", "Target trainer"),
        tr("Einzelspieler · 1 Min.", "Singleplayer · 1 min"),
        tr("20 Ziele erscheinen rund um dich, auch hinter dir. Je schneller du triffst, desto mehr Punkte.",
        "20 targets appear around you, even behind you. The faster you hit, the more points."),
        tr("Starten", "Start"), () -> TrainingHub.start("ziele"), null, () -> drillStatus("ziele")));
    // K_SLOT adds the own-hotbar toggle above the start button.
    kr.cards.add(new Card("wechsel", K_SLOT, "hotbar", 0xFFFACC15, tr("Schnellwechsel", "Quick switch"),
        tr("20 Aufforderungen · 30 Sek.", "20 prompts · 30 s"),
        tr("Wähl auf Zuruf den richtigen Hotbar-Slot: Schwert, Blöcke, Spitzhacke, Axt oder Bogen.",
        "Pick the right hotbar slot on call: sword, blocks, pickaxe, axe or bow."),
        tr("Starten", "Start"), () -> TrainingHub.start("wechsel"), null, () -> drillStatus("wechsel")));
    kr.cards.add(new Card("defend", K_PLAIN, "shield", 0xFFFB923C, tr("Bett-Verteidigung", "Bed defence"),
        tr("Einzelspieler · 15 + 90 Sek.", "Singleplayer · 15 + 90 s"),
        tr("Schütz dein Bett: erst bauen, dann graben sich Angreifer durch. Je härter das Material, desto länger hält es.",
        "Protect your bed: build first, then attackers dig through. The harder the material, the longer it lasts."),
        tr("Starten", "Start"), () -> TrainingHub.start("verteidigung"), null, () -> drillStatus("defend")));
    kr.cards.add(new Card("kb", K_PLAIN, "fist", 0xFF22D3EE, tr("Knockback-Trainer", "Knockback trainer"), tr("Einzelspieler · 20 Treffer", "Singleplayer · 20 hits"),
        tr("Ein Partner schlägt dich, du übst den Jump-Reset und das Displacement.", "A partner hits you while you practise the jump reset and displacement."),
        tr("Starten", "Start"), () -> TrainingCamp.inWorld(KbTrainer::toggleDrill), "kbtrainer", () -> new Object[] {tr("Auswertung nach jedem Treffer", "Feedback after every hit"), ST_NONE}));
    kr.cards.add(new Card("gamesense", K_PLAIN, "brain", 0xFF34D399, tr("Gamesense-Trainer", "Gamesense trainer"), tr("Fragen · 15 Sek. je Frage", "Questions · 15 s each"),
        tr("Situation lesen, schnell richtig entscheiden – mit Fällen aus deinen eigenen Runden.", "Read the situation and decide quickly – with cases from your own games."),
        tr("Öffnen", "Open"), () -> field_146297_k.func_147108_a(new GameSenseScreen(this)), "gamesense", () -> new Object[] {tr("Schwächen werden geübt", "Practises your weak spots"), ST_NONE}));
    sections.add(kr);

    // Üben
    Section ub = new Section(tr("Übungen", "Drills"));
    // A negative value for today means the day's attempt is still open and gets ST_EMPTY; the
    // streak suffix appears only for a streak above 0.
    ub.cards.add(new Card("tagesuebung", K_PLAIN, "calendar", 0xFF38BDF8, tr("Tagesübung", "Daily drill"),
        DailyDrill.drillName() + tr(" · ein Versuch", " · one attempt"),
        tr("Jeden Tag dieselbe Strecke für alle Ascend-Spieler. Ein Versuch, "
        + "dann siehst du deinen Platz in der Tages-Rangliste. Wer jeden Tag spielt, baut eine Serie auf.",
        "The same course for every Ascend player each day. One attempt, then you see your place "
        + "in today's ranking. Play every day to build a streak."),
        tr("Spielen", "Play"), DailyDrill::start, null, () -> {
          double v = DailyDrill.todayValue();
          int s = DailyDrill.streak();
          String st = s > 0 ? " · " + tr("Serie ", "streak ") + s : "";
          return v < 0
              ? new Object[] {tr("Heute noch offen", "Not played today") + st, ST_EMPTY}
              : new Object[] {tr("Heute: ", "Today: ") + DailyDrill.valueText() + st, ST_NONE};
        }));
    ub.chips.add(new Chip(tr("Skill-Test", "Skill assessment"), "chart", 0xFF38BDF8,
        () -> field_146297_k.func_147108_a(new SkillProfileScreen(this)), null, null));
    ub.chips.add(new Chip(tr("Aufwärmen", "Warm-up"), "fire", 0xFFFB923C,
        () -> field_146297_k.func_147108_a(new WarmupScreen(this)), null, null));
    // Each entry is read as [name key, drill key]: the name is translated with Lang.t, and the
    // drill key starts the drill, supplies its medal and enables the chip's guide button.
    for (String[] d : TrainingHub.drills()) {
      String key = d[1];
      Chip chip = new Chip(de.dranetor.client.core.Lang.t(d[0]), chipIcon(key), 0xFF94A3B8,
          () -> TrainingHub.start(key), () -> TrainingHub.medal(key), "trainingdrills");
      chip.guideKey = key;
      ub.chips.add(chip);
    }
    // The start action is null, so startButton() draws nothing here; card() draws its own duel
    // controls for K_DUEL.
    ub.cards.add(new Card("duell", K_DUEL, "versus", 0xFFF472B6, tr("Übungs-Duell", "Drill duel"),
        tr("Gleiche Strecke · ein Versuch", "Same course · one attempt"),
        tr("Du bekommst einen Code. Wer ihn spielt, bekommt exakt dieselbe Strecke. "
        + "Danach siehst du, wer schneller war.",
        "You get a code. Whoever plays it gets exactly the same course. "
        + "Then you see who was faster."),
        tr("Duell starten", "Start duel"), null, null,
        () -> new Object[] {tr("Freunde vergleichen", "Compare with friends"), ST_NONE}));
    sections.add(ub);

    // Auswertung
    Section au = new Section(tr("Auswertung & Plan", "Review & plan"));
    au.cards.add(new Card("learningworkshop", K_PLAIN, "book", 0xFFFF8A3D, tr("Lernwerkstatt", "Learning workshop"), tr("Sechs Werkzeuge zum Besserwerden", "Six tools for better play"),
        tr("Eigene Muster, Überblick, Hilfenabbau, Multitasking und faire Vergleichsläufe.", "Your patterns, awareness, fading guides, multitasking and matched comparison runs."),
        tr("Öffnen", "Open"), () -> LearningWorkshop.open(this), null, () -> new Object[] {tr("Lokal üben und Aufnahmen prüfen", "Practise locally and review recordings"), ST_NONE}));
    au.cards.add(new Card("plan", K_PLAIN, "calendar", 0xFF38BDF8, tr("Trainingsplan", "Training plan"), tr("4 Wochen", "4 weeks"),
        tr("Vier Wochen Übungen gegen deine Schwächen, mit Fortschrittsbalken und XP.", "Four weeks of drills against your weaknesses, with progress bars and XP."),
        tr("Öffnen", "Open"), () -> field_146297_k.func_147108_a(new TrainingPlanScreen(this)), null, () -> new Object[] {tr("Passt sich an dich an", "Adapts to you"), ST_NONE}));
    au.cards.add(new Card("fortschritt", K_PLAIN, "trend", 0xFF4ADE80, tr("Fortschritt", "Progress"), tr("Alle Übungen", "All drills"),
        tr("Balkendiagramm je Übung: erste fünf gegen letzte fünf Läufe. Wirkt dein Training?", "Bar chart per drill: first five against last five runs. Is your training working?"),
        tr("Öffnen", "Open"), () -> field_146297_k.func_147108_a(new ProgressScreen(this)), null, () -> new Object[] {tr("Wird bei jedem Lauf ergänzt", "Grows with every run"), ST_NONE}));
    au.cards.add(new Card("bilanz", K_PLAIN, "checklist", 0xFFC084FC, tr("Trainings-Bilanz", "Training review"), tr("Letzte 14 Tage", "Last 14 days"),
        tr("Vier Bereiche mit Medaillen und Trend, dazu die Übung, die dir am meisten bringt.", "Four areas with medals and trend, plus the drill that helps you most."),
        tr("Anzeigen", "Show"), () -> { field_146297_k.func_147108_a(null); TrainingReview.show(); }, null, () -> new Object[] {tr("Im Chat", "In chat"), ST_NONE}));
    au.cards.add(new Card("career", K_PLAIN, "level", 0xFFEAB308, tr("Karriere", "Career"),
        tr("Level & Abzeichen", "Level & badges"),
        tr("XP, Level, Abzeichen und der tägliche Trainingsplan.",
        "XP, level, badges and the daily training plan."), tr("Öffnen", "Open"),
        () -> Career.open(this), "career", () -> new Object[] {tr("Täglicher Plan", "Daily plan"), ST_NONE}));
    au.cards.add(new Card("sim", K_PLAIN, "robot", 0xFF22C55E, tr("Bedwars-Simulator", "Bed Wars simulator"),
        tr("Einzelspieler · komplette Runde", "Singleplayer · full game"),
        tr("Eine komplette Bedwars-Runde gegen Bots: Map, Shop, Generatoren, Upgrades und Fallen.",
        "A full Bed Wars game against bots: map, shop, generators, upgrades and traps."),
        tr("Starten", "Start"), () -> TrainingCamp.inWorld(BedwarsSim::start), "bedwarssim",
        () -> new Object[] {tr("Wie auf Hypixel", "Like on Hypixel"), ST_NONE}));
    au.cards.add(new Card("roguecards", K_PLAIN, "star", 0xFFFF8A3D,
        tr("Bedwars mit Zufallskarten", "Bed Wars card run"),
        tr("3 lokale Runden · eigene Fähigkeiten", "3 local rounds · special abilities"),
        tr("Nach Sieg 1 und 2 wählst du aus drei Karten. Die Fähigkeiten gelten nur in diesem Durchlauf, ohne normale Simulator-Wertung.",
        "After wins 1 and 2, choose one of three cards. Powers apply only to this run, without normal simulator records."),
        tr("Öffnen", "Open"), () -> RogueDraft.open(this), null,
        () -> new Object[] {tr("Doppelsprung, Vorräte und Trankkräfte", "Double jump, supplies and potion powers"), ST_NONE}));
    sections.add(au);

    // Einstellungen
    Section se = new Section(tr("Einstellungen", "Settings"));
    // One settings chip per training module, opening that module's training settings with this
    // screen as parent.
    for (Module m : TrainingHub.trainingModules()) {
      final String id = m.id;
      se.chips.add(new Chip(de.dranetor.client.core.Lang.t(m.name), "gear", 0xFF94A3B8,
          () -> field_146297_k.func_147108_a(ModMenu.forTraining(id, this)), null, id));
    }
    sections.add(se);
  }

  /**
   * Maps a drill key to the icon name for its chip; several keys share one icon, and any key not
   * listed falls back to "target".
   */
  private static String chipIcon(String key) {
    switch (key) {
      case "tower": case "ladderup": return "blocks";
      case "straight": case "stairbridge": case "bridgerepair": case "back": case "diag": return "bridge";
      case "blockin": case "selfblock": case "trap": return "shield";
      case "pearl": return "portal";
      case "bedbreak": return "bed";
      case "bow": return "bow";
      case "parkour": case "slalom": case "descent": return "run";
      case "toolrun": return "blocks";
      case "tnt": return "tnt";
      case "fireball": return "fireball";
      case "mlg": return "drop";
      default: return "target";
    }
  }

  /**
   * Picks the English text when Lang.english() is true and the German text otherwise; labels built
   * in build() keep the language that was active when the sections were built, while draw-time
   * labels follow the current setting.
   */
  private static String tr(String german, String en) { return Lang.english() ? en : german; }

  private long statusAt;
  /**
   * Cache read by status(Card): statusAt is the last clear time in milliseconds and the map is
   * keyed by card id, so two cards with the same id would share one status.
   */
  private final Map<String, Object[]> statusCache = new HashMap<>();

  @Override
  public void func_73866_w_() {
    // Init can run again each time this screen is shown or resized; openedAt is set only once, so
    // the entrance animation does not replay after returning from a sub-screen. Ghost data is
    // refreshed on every init and feeds the weekly leaderboard.
    Keyboard.enableRepeatEvents(false);
    if (openedAt == 0) openedAt = System.currentTimeMillis();
    TrainingCamp.refreshGhosts();
  }

  @Override
  public boolean func_73868_f() { return false; }

  @Override
  public void func_146281_b() {
    // On close, the blur is stopped, the clip is reset and the client config is saved.
    MenuBlur.stop();
    Gfx.resetClip();
    ClientConfig.save();
  }

  // --- Rendern ---------------------------------------------------------------

  @Override
  public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    // Draws one frame in a virtual coordinate space scaled by gpd, the smallest of 0.5,
    // width/1280, height/720, width/1060 and height/600. Example: a 960 by 540 GUI gives gpd 0.5
    // and a 1920 by 1080 canvas; a 480 by 270 GUI gives 0.375 and a 1280 by 720 canvas.
    long now = System.currentTimeMillis();
    ScaledResolution sr = new ScaledResolution(field_146297_k);
    int sf = sr.func_78325_e();
    gpd = Math.min(0.5f, Math.min(field_146294_l / 1280f, field_146295_m / 720f));
    gpd = Math.min(gpd, Math.min(field_146294_l / 1060f, field_146295_m / 600f));
    W = field_146294_l / gpd;
    H = field_146295_m / gpd;
    // Gfx.px and UiFont.scale receive the virtual-to-physical pixel factor, gpd times the GUI
    // scale factor.
    Gfx.px = UiFont.scale = gpd * sf;
    // The raw mouse position is in display pixels with its origin at the bottom, so y is flipped
    // against the display height before being divided by the same factor.
    Ui.mx = Mouse.getX() / (gpd * sf);
    Ui.my = (field_146297_k.field_71440_d - Mouse.getY() - 1) / (gpd * sf);
    Design.sync(true);
    themed = ThemeKit.on();
    Ui.frame();
    UiFont.frame();
    // Blur is started only while a world is loaded.
    if (field_146297_k.field_71441_e != null) MenuBlur.start();

    // With animations on, fade runs from the time since openedAt divided by 220 ms, so it is
    // complete after about 220 ms; with them off it is 1. It scales the global alpha and the
    // window zoom below.
    float fade = ClientModule.ANIMATIONS.on() ? Ui.ease((now - openedAt) / 220f) : 1;
    // The matrix push and scale are undone in the finally block, which also resets alpha, clip and
    // colour, so an exception while drawing is logged and still leaves the render state as it was.
    GlStateManager.func_179094_E();
    GlStateManager.func_179152_a(gpd, gpd, 1f);
    Gfx.alpha = fade;
    try {
      // Abdunkeln + optional animierter Hintergrund
      Gfx.rect(0, 0, W, H, 0, MenuTheme.rgba(15, 24, 34, 0.74));
      if (ClientModule.MENU_BG_ANIM.on())
        MenuBackground.draw(W, H, 1f, ClientModule.ANIMATIONS.on());
      BlurPipeline.capture(Gfx.px);

      // Fenster
      float ww = Math.min(1180, W - 56), wh = Math.min(H - 56, 760);
      float wx = (W - ww) / 2, wy = (H - wh) / 2;
      // Zooms the window from 98 % to 100 % with the fade, scaling about the canvas centre by
      // translating there, scaling and translating back.
      float sc = 0.98f + 0.02f * fade;
      GlStateManager.func_179109_b(W / 2, H / 2, 0);
      GlStateManager.func_179152_a(sc, sc, 1f);
      GlStateManager.func_179109_b(-W / 2, -H / 2, 0);
      Gfx.shadow(wx, wy, ww, wh, 24, 80, 30, MenuTheme.alpha(0, 140));
      // With a blur buffer available the window is a glass panel under a translucent panel tint;
      // otherwise it falls back to a solid panel.
      if (BlurPipeline.ok() && BlurPipeline.fb18() != null) {
        Gfx.glass(wx, wy, ww, wh, 24, BlurPipeline.fb18());
        Gfx.rect(wx, wy, ww, wh, 24, MenuTheme.alpha(MenuTheme.panel, 200));
      } else Gfx.rect(wx, wy, ww, wh, 24, MenuTheme.panel);
      if (themed) ThemeKit.frameIn(wx, wy, ww, wh, 24, 2);
      else Gfx.border(wx, wy, ww, wh, 24, 1, MenuTheme.line);

      // Everything inside the window is clipped to it; header() returns the y just below its
      // separator, where body() starts.
      Gfx.pushClip(wx, wy, ww, wh);
      float ty = header(wx, wy, ww);
      body(wx, ty, ww, wy + wh, now);
      Gfx.popClip();

      if (!themed) Gfx.rect(wx + 22, wy, ww - 44, 2, 1, MenuTheme.acc, MenuTheme.acc2, 2);
      // The grain overlay is drawn only once the fade has finished.
      if (fade >= 0.99f) Gfx.grain(wx, wy, ww, wh, 24, StyleTextures.noise(), 160f);
    } catch (RuntimeException e) {
      BwLog.LOG.error("Trainingslager-Fenster", e);
    } finally {
      Gfx.alpha = 1f;
      Gfx.resetClip();
      GlStateManager.func_179121_F();
      GlStateManager.func_179131_c(1, 1, 1, 1);
    }
  }

  private float header(float wx, float wy, float ww) {
    // Draws the title block, the island-travel button, the optional streak badge and the Back
    // button, placed right to left from the window's right edge, and returns the y one unit below
    // the separator at wy + 112.
    float x = wx + 28, y = wy + 26;
    Gfx.rect(x, y, 52, 52, 16, MenuTheme.alpha(0xFFFF8A3D, 0x29));
    Ui.icon("target", x + 13, y + 13, 26, 0xFFFF8A3D);
    float tx = x + 52 + 18;
    Ui.eyebrow(tr("Ascend-Hub · Training", "Ascend hub · training"), tx, y - 2, MenuTheme.ACC_TEXT);
    // The bridge-lab variant shows its own title.
    heading(bridgeLab ? tr("Brücken-Labor", "Bridge lab") : tr("Trainingslager", "Training camp"), tx, y + 14, 34);
    float iy = y + 14 + UiFont.lineHeight(34) + 4;
    Ui.icon("tooltip", tx, iy + 1, 16, MenuTheme.muted);
    UiFont.draw(tr("Szenarien im Einzelspieler – auf Servern öffnet sich eine eigene Welt",
        "Scenarios in singleplayer – on servers a separate world opens"),
        tx + 24, iy, 15, false, MenuTheme.DESC);

    float rightEdge; // rechte Kante für das Serien-Abzeichen
    // Insel-Schnellreise (ausgewählte Insel/Variante)
    {
      String isl = TrainingWorld.active() ? tr("Zur Inselmitte", "To the island centre")
          : tr("Zur Trainingsinsel", "To the training island");
      float iw = 40 + UiFont.width(isl, 14, true) + 16;
      // Places the island button 14 units left of the Back button; the bracketed term repeats the
      // Back button width computed as bw below, so both formulas must change together.
      float ix = wx + ww - 28 - (44 + UiFont.width(tr("Zurück", "Back"), 14, true) + 14 + 40 + 14) - 14 - iw;
      float iyy = y + 4;
      boolean ih = Ui.over(ix, iyy, iw, 42);
      float iht = Ui.anim("trIsland", ih ? 1 : 0, 17f);
      int itc = MenuTheme.ON_ACC;
      if (themed) itc = ThemeKit.bigIn(ix, iyy, iw, 42, ih, 2);
      else {
        Gfx.shadow(ix, iyy, iw, 42, 12, 20, 6, MenuTheme.glow);
        Gfx.rect(ix, iyy, iw, 42, 12, MenuTheme.acc, MenuTheme.acc2, 1);
        if (iht > 0.01f) Gfx.rect(ix, iyy, iw, 42, 12, MenuTheme.alpha(0xFFFFFF, Math.round(0x16 * iht)));
      }
      Ui.icon("map", ix + 14, iyy + 12, 18, itc);
      UiFont.draw(isl, ix + 14 + 18 + 8, iyy + (42 - UiFont.lineHeight(14)) / 2, 14, true, itc);
      // Closes this screen before opening the training world.
      Ui.hit(ix, iyy, iw, 42, () -> { field_146297_k.func_147108_a(null); TrainingWorld.open(null); });
      // The streak badge is right-aligned 12 units left of this button.
      rightEdge = ix - 12;
    }

    // Serien-Abzeichen links vom Insel-Button, wenn jemand eine Serie aufgebaut hat.
    {
      int streak = TrainingHub.streak();
      if (streak > 0) {
        // Example: a streak of 1 reads "Streak 1 day" and a streak of 4 reads "Streak 4 days".
        String st = tr("Serie ", "Streak ") + streak
            + tr(streak == 1 ? " Tag" : " Tage", streak == 1 ? " day" : " days");
        float sw = 40 + UiFont.width(st, 14, true) + 16;
        float sx = rightEdge - sw;
        float sy = y + 4;
        Gfx.rect(sx, sy, sw, 42, 12, MenuTheme.alpha(0xF97316, 0x24));
        Gfx.border(sx, sy, sw, 42, 12, 1, MenuTheme.alpha(0xF97316, 0x6E));
        Ui.icon("fire", sx + 14, sy + 12, 18, 0xFFFB923C);
        UiFont.draw(st, sx + 14 + 18 + 8, sy + (42 - UiFont.lineHeight(14)) / 2, 14, true, 0xFFFDBA74);
      }
      // Zurück-Button oben rechts
      String back = tr("Zurück", "Back");
      // Width is the icon area, the label, padding and the 40-unit Esc hint with its margins.
      float bw = 44 + UiFont.width(back, 14, true) + 14 + 40 + 14, bh = 42;
      float bx = wx + ww - 28 - bw, by = y + 4;
      boolean hov = Ui.over(bx, by, bw, bh);
      float ht = Ui.anim("trBack", hov ? 1 : 0, 17f);
      box(bx, by, bw, bh, 12, ht, MenuTheme.bg1);
      Ui.icon("back", bx + 16, by + 13, 16, MenuTheme.TEXT);
      UiFont.draw(back, bx + 32, by + (bh - UiFont.lineHeight(14)) / 2, 14, true, MenuTheme.TEXT);
      // Esc-Hinweis
      float kx = bx + bw - 14 - 40, ky = by + 10;
      Gfx.rect(kx, ky, 40, 22, 8, MenuTheme.bg0);
      Gfx.border(kx, ky, 40, 22, 8, 1, MenuTheme.line);
      UiFont.center("Esc", kx + 20, ky + (22 - UiFont.lineHeight(12)) / 2, 12, true, MenuTheme.muted);
      Ui.hit(bx, by, bw, bh, this::goBack);
    }

    float line = wy + 112;
    Gfx.rect(wx, line, ww, 1, 0, MenuTheme.line);
    return line + 1;
  }

  private void goBack() { field_146297_k.func_147108_a(parent); }

  private void box(float x, float y, float w, float h, float r, float hover, int fill) {
    // Shared box background: themed mode hands the whole box to ThemeKit and ignores fill;
    // otherwise the border blends from the line colour to the accent as hover goes from 0 to 1.
    if (themed) {
      ThemeKit.cardIn(x, y, w, h, r, hover, 2);
      return;
    }
    Gfx.rect(x, y, w, h, r, fill);
    Gfx.border(x, y, w, h, r, 1, MenuTheme.mix(MenuTheme.line, MenuTheme.acc, hover));
  }

  /** Fensterüberschrift im Stil des aktiven Themes. */
  private void heading(String text, float x, float y, float size) {
    // Title style is chosen by Design.look().title: 0 adds a glow behind white text, 2 draws
    // upper-case text at 85 % size with an accent underline at most 96 units long, 3 tints the
    // text toward the accent; any other value, and unthemed mode, draw plain text.
    if (!themed) {
      UiFont.draw(text, x, y, size, true, MenuTheme.TEXT);
      return;
    }
    switch (Design.look().title) {
      case 0: { // Leuchten
        float w = UiFont.width(text, size, true);
        Gfx.shadow(x, y + 4, w, UiFont.lineHeight(size) - 8, 12, 32, 0,
            MenuTheme.alpha(MenuTheme.acc2, 90));
        UiFont.draw(text, x, y, size, true, 0xFFFFFFFF);
        break;
      }
      case 2: { // Versalien mit Unterstrich
        // Locale.ROOT keeps the upper-casing independent of the system locale.
        String u = text.toUpperCase(Locale.ROOT);
        float s = size * 0.85f;
        // The smaller text is centred in the height of the full size, so the title keeps the same
        // vertical slot as the other styles.
        UiFont.draw(u, x, y + (size - s) / 2, s, true, MenuTheme.TEXT);
        Gfx.rect(x, y + (size - s) / 2 + UiFont.lineHeight(s) + 2,
            Math.min(UiFont.width(u, s, true), 96), 3, 1.5f, MenuTheme.acc, MenuTheme.acc2, 2);
        break;
      }
      case 3: // Akzentfarbe
        UiFont.draw(text, x, y, size, true, MenuTheme.mix(MenuTheme.acc, 0xFFFFFFFF, 0.35f));
        break;
      default:
        UiFont.draw(text, x, y, size, true, MenuTheme.TEXT);
    }
  }

  // --- Körper: links Szenarien, rechts Woche ----------------------------------

  private void body(float wx, float top, float ww, float bottom, long now) {
    // Lays out the scrolling left column and, when the window is at least 980 wide, a fixed right
    // column with the weekly panel. Example with ww = 1180: rightW = min(430, 424.8) = 424.8 and
    // leftW = 1180 - 56 - 440.8 = 683.2.
    float pad = 28, gap = 16;
    boolean wide = ww >= 980;
    float rightW = wide ? Math.min(430, ww * 0.36f) : 0;
    float leftX = wx + pad, leftW = ww - pad * 2 - (wide ? rightW + gap : 0);
    float vy = top + 20, vh = bottom - vy - 22;
    viewH = vh;
    // Moves 30 % of the remaining distance per frame and snaps once within 0.3 units; a jump from
    // 0 to 100 draws 30, 51, 65.7 and so on.
    scroll += (scrollTarget - scroll) * 0.3f;
    if (Math.abs(scrollTarget - scroll) < 0.3f) scroll = scrollTarget;

    // Linke Spalte: Sektionen mit Karten
    Gfx.pushClip(leftX - 6, vy - 4, leftW + 12, vh + 8);
    Ui.hitClip(leftX - 6, vy - 4, leftW + 12, vh + 8);
    float y = vy - scroll;
    int index = 0;
    // Woche über den Sektionen, wenn nur eine Spalte (kompaktes Fenster)
    if (!wide && !bridgeLab) y = weekly(leftX, y, leftW, 330) + 22;
    for (Section s : sections) {
      y = section(s, leftX, y, leftW, now, index);
      // Animation indices continue across sections, so entries appear one after another down the
      // whole list.
      index += s.cards.size() + s.chips.size();
    }
    // Adding scroll back gives the full content height independent of the current offset.
    contentH = y + scroll - vy;
    Ui.clearHitClip();
    Gfx.popClip();
    // Clamps the target to between 0 and contentH - vh + 10; e.g. 1500 units of content in a
    // 600-unit view allow up to 910.
    scrollTarget = Math.max(0, Math.min(Math.max(0, contentH - vh + 10), scrollTarget));
    // A fade strip over the bottom edge appears while more than 6 units of content lie below the
    // view.
    if (contentH - vh - scroll > 6)
      Gfx.rect(leftX - 6, vy + vh - 26, leftW + 12, 30, 0,
          MenuTheme.alpha(MenuTheme.panel, 0), MenuTheme.alpha(MenuTheme.panel, 0xE6), 1);

    // Rechte Spalte: Woche (breites Fenster)
    if (wide) {
      Gfx.pushClip(wx + ww - pad - rightW - 2, vy - 4, rightW + 4, vh + 8);
      weekly(wx + ww - pad - rightW, vy, rightW, vh);
      Gfx.popClip();
    }
  }

  private float section(Section s, float x, float y, float w, long now, int index) {
    // Draws one section starting at y and returns the y for the next: title with a rule, optional
    // stage card and rows, the chip grid, then card rows, with 14 units after the section.
    float tw = Ui.eyebrow(s.title, x, y, MenuTheme.muted);
    Gfx.rect(x + tw + 14, y + 6, Math.max(0, w - tw - 14), 1, 0, MenuTheme.line);
    y += 26;
    if (s.aus != null) y += ausStageCard(s.aus, x, y, w) + 14;
    if (s.ausRows != null) y += ausRows(s.ausRows, x, y, w, now, index);
    if (!s.chips.isEmpty()) {
      // Chips per row fit about 250 units each including the 10-unit gap, never fewer than one.
      // Example: w = 683.2 gives 693.2 / 250, so 2 per row, each (683.2 - 10) / 2 = 336.6 wide.
      int per = Math.max(1, (int) ((w + 10) / 250));
      float cw = (w - (per - 1) * 10) / per, ch = 52;
      int i = 0;
      for (Chip c : s.chips) {
        float cx = x + (i % per) * (cw + 10), cy = y + (i / per) * (ch + 10);
        // One-shot scroll for debugNewDrills(): when the chip titled with the translation of
        // "Treppen-Bridge" is laid out, the target is set so that chip lands (H - viewH) / 2 + 40
        // units from the top, and the flag is cleared.
        if (debugFocusNewDrills && c.title.equals(de.dranetor.client.core.Lang.t("Treppen-Bridge"))) {
          scrollTarget = scroll + cy - (H - viewH) / 2 - 40;
          debugFocusNewDrills = false;
        }
        chip(c, cx, cy, cw, ch, now, index + i);
        i++;
      }
      // Advances by the number of chip rows, rounded up: 7 chips at 2 per row take 4 rows of 62
      // units.
      y += ((s.chips.size() + per - 1) / per) * (ch + 10);
      if (!s.cards.isEmpty()) y += 6;
    }
    if (!s.cards.isEmpty()) {
      // Two card columns from a width of 540; each row is as tall as its tallest card, so
      // neighbouring cards share a bottom edge and their footer buttons line up.
      int cols = w >= 540 ? 2 : 1;
      float cw = (w - (cols - 1) * 14) / cols;
      for (int i = 0; i < s.cards.size(); i += cols) {
        float rowH = 0;
        for (int k = i; k < Math.min(s.cards.size(), i + cols); k++)
          rowH = Math.max(rowH, cardHeight(s.cards.get(k), cw));
        for (int k = i; k < Math.min(s.cards.size(), i + cols); k++)
          card(s.cards.get(k), x + (k - i) * (cw + 14), y, cw, rowH, now,
              index + s.chips.size() + k);
        y += rowH + 14;
      }
    }
    return y + 14;
  }

  /** Kompakter Schnellzugriff mit optionaler Medaille und Anleitungs-Knopf. */
  private void chip(Chip c, float x, float y, float w, float h, long now, int idx) {
    // Fades the chip in 25 ms after the previous index and lifts it 2 units on hover; the saved
    // alpha is restored before the click areas are set up.
    float a = Gfx.alpha;
    float appear = ClientModule.ANIMATIONS.on() ? Ui.ease((now - openedAt - idx * 25L) / 200f) : 1f;
    Gfx.alpha = a * appear;
    boolean hov = Ui.over(x, y, w, h);
    float ht = Ui.anim("trchip" + c.title, hov ? 1 : 0, 17f);
    float yy = y - 2 * ht;
    boolean gear = "gear".equals(c.icon);
    int col = gear ? MenuTheme.soft : MenuTheme.mix(0xFF94A3B8, MenuTheme.acc, 0.35f);
    box(x, yy, w, h, 14, ht, MenuTheme.bg1);
    Gfx.rect(x + 10, yy + (h - 32) / 2, 32, 32, 10, MenuTheme.alpha(MenuTheme.acc, 0x24));
    Ui.icon(c.icon, x + 17, yy + (h - 18) / 2, 18, MenuTheme.acc);
    // A guide key reserves 36 units on the right for the book button, narrowing the title and
    // moving the medal dot left.
    float helpW = c.guideKey == null ? 0 : 36;
    String t = UiFont.ellipsize(c.title, 14, true, w - 52 - 28 - helpW);
    UiFont.draw(t, x + 52, yy + (h - UiFont.lineHeight(14)) / 2, 14, true, MenuTheme.TEXT);
    if (c.medal != null) {
      int m = c.medal.getAsInt();
      // Levels 3 and up show gold, 2 silver, 1 bronze and anything else the off colour.
      int mc = m >= 3 ? GOLD : m == 2 ? SILVER : m == 1 ? BRONZE : MenuTheme.off;
      Gfx.circle(x + w - 16 - helpW, yy + h / 2, 5, mc);
    }
    Gfx.alpha = a;
    // The action's click area leaves out the reserved right strip, so a click on the book button
    // opens the guide instead of running the action.
    Ui.hit(x, y, w - helpW, h, c.action).tooltip = c.title;
    if (c.guideKey != null) {
      float gx = x + w - 32, gy = yy + (h - 30) / 2;
      Ui.icon("book", gx + 7, gy + 7, 16, MenuTheme.muted);
      Ui.hit(gx, gy, 30, 30, () -> TrainingGuideSupport.open(c.guideKey, this)).tooltip = tr("Technik & Video", "Technique & video");
    }
  }

  // --- Ausbildung (alle Stufen) ------------------------------------------------

  /** Stufenfarbe (deutsch/englisch, mit grauem Rest für unbekannte Namen). */
  private static int ausStageColor(String name) {
    // Maps German and English stage names to medal colours, with a fixed blue for diamond; unknown
    // names get the muted colour.
    if (name.equals("Gold")) return GOLD;
    if (name.equals("Silber") || name.equals("Silver")) return SILVER;
    if (name.equals("Bronze")) return BRONZE;
    if (name.equals("Diamant") || name.equals("Diamond")) return 0xFF38BDF8;
    return MenuTheme.muted;
  }

  /** „Aktuelle Stufe" mit Fortschritt und Wissens-Liste. */
  private float ausStageCard(AusStageView a, float x, float y, float w) {
    // Measures the card first by wrapping every knowledge and tip text at the inner width, keeping
    // the wrapped lines so the drawing loop below advances y by exactly the amounts summed here;
    // changing one spacing needs the same change in both places.
    float in = w - 40;
    String[][] wis = new String[a.knowledge.size()][];
    String[][] tip = new String[a.knowledge.size()][];
    float body = 0;
    for (int i = 0; i < a.knowledge.size(); i++) {
      List<String> wl = UiFont.wrap(a.knowledge.get(i)[1], 14, false, in);
      List<String> tl = UiFont.wrap(tr("Tipp: ", "Tip: ") + a.knowledge.get(i)[2], 13, false, in);
      wis[i] = wl.toArray(new String[0]);
      tip[i] = tl.toArray(new String[0]);
      body += UiFont.lineHeight(14) + 4 + wl.size() * 14 * 1.45f
          + tl.size() * 13 * 1.45f + 12;
    }
    // Fixed parts: top padding and eyebrow (52), the name line, 14 + 12 around the rule, then the
    // measured body minus the last item's 12-unit gap, plus 16 of bottom padding.
    float h = 52 + UiFont.lineHeight(22) + 14 + 12 + body - 12 + 16;
    box(x, y, w, h, 18, 0, MenuTheme.bg1);
    float ix = x + 20, yy = y + 16;
    int kc = ausStageColor(a.name);
    Ui.eyebrow(tr("Aktuelle Stufe", "Current stage"), ix, yy, MenuTheme.mix(MenuTheme.muted, kc, 0.35f));
    float ny = yy + 36;
    UiFont.draw(a.name, ix, ny, 22, true, MenuTheme.TEXT);
    float nw = UiFont.width(a.name, 22, true);
    String pr = a.done + "/" + a.total;
    // The progress bar takes the room left beside the name and count, clamped to 90–240 units and
    // right-aligned in the inner width.
    float bw = Math.min(240, Math.max(90, in - nw - UiFont.width(pr, 14, true) - 70)), bh = 8;
    float bx = ix + in - bw, by = ny + (UiFont.lineHeight(22) - bh) / 2;
    Gfx.rect(bx, by, bw, bh, bh / 2, MenuTheme.bg2);
    // The fill is skipped for a zero total or zero done and capped at full; e.g. 3 of 8 on a
    // 240-unit bar fills 90.
    if (a.total > 0 && a.done > 0)
      Gfx.rect(bx, by, bw * Math.min(1, (float) a.done / a.total), bh, bh / 2, MenuTheme.acc);
    UiFont.draw(pr, bx - 12 - UiFont.width(pr, 14, true), ny + 2, 14, true, MenuTheme.soft);

    float ly = ny + UiFont.lineHeight(22) + 14;
    Gfx.rect(ix, ly, in, 1, 0, MenuTheme.line);
    ly += 12;
    for (int i = 0; i < a.knowledge.size(); i++) {
      UiFont.draw(a.knowledge.get(i)[0], ix, ly, 14, true, MenuTheme.TEXT);
      ly += UiFont.lineHeight(14) + 4;
      for (String l : wis[i]) {
        UiFont.draw(l, ix, ly, 14, false, MenuTheme.DESC);
        ly += 14 * 1.45f;
      }
      for (String l : tip[i]) {
        UiFont.draw(l, ix, ly, 13, false, MenuTheme.soft);
        ly += 13 * 1.45f;
      }
      ly += 12;
    }
    return h;
  }

  /** Flache Übungsliste über alle Stufen (Stufen-Überschriften dazwischen). */
  private float ausRows(List<AusRow> rows, float x, float y, float w, long now, int index) {
    // Draws the flat rows, printing a stage heading whenever a row's stage differs from the
    // previous row's, and returns the height used plus 6; rows must be grouped by stage or a
    // heading repeats.
    float startY = y;
    String last = null;
    int i = 0;
    for (AusRow r : rows) {
      if (!r.stage.equals(last)) {
        last = r.stage;
        int sc = MenuTheme.mix(MenuTheme.muted, ausStageColor(r.stage), 0.55f);
        float tw = Ui.eyebrow(r.stage, x, y, sc);
        Gfx.rect(x + tw + 14, y + 6, Math.max(0, w - tw - 14), 1, 0, MenuTheme.line);
        y += 26;
      }
      // Each row's index continues from the section index for its staggered fade.
      y += ausRow(r, x, y, w, now, index + i);
      i++;
    }
    return y - startY + 6;
  }

  private float ausRow(AusRow r, float x, float y, float w, long now, int idx) {
    // Draws one row and returns its height plus a 10-unit gap. The right side is laid out from the
    // edge inwards: 18 margin, 84 exercise button, 8 gap, 64 check button, 10 gap, then the status
    // pill; the text column gets the rest, but never less than 120.
    float a = Gfx.alpha;
    float appear = ClientModule.ANIMATIONS.on()
        ? Ui.ease((now - openedAt - idx * 30L) / 200f) : 1f;
    Gfx.alpha = a * appear;

    // Button & Badge rechts reservieren; Text umbrechen und Höhe an den Inhalt anpassen
    // (der Text darf weder rechts darunter noch links über den Rand hinaus).
    String st = r.state == 2 ? tr("Bestanden", "Passed")
        : r.state == 1 ? tr("In Arbeit", "In progress") : tr("Neu", "New");
    float pillW = 27 + UiFont.width(st, 13, true) + 12;
    float btnW = 84, btnH = 32, checkBtnW = 64, checkGap = 8;
    float lineMax = Math.max(120, w - 18 - 18 - 26 - pillW - 8 - btnW - checkGap
        - checkBtnW - 10);
    // The best value is appended only when it is not empty.
    String meta = r.meta + (r.best.isEmpty() ? "" : " · " + tr("Bestwert ", "Best ") + r.best);
    // Überlangen Wissens-Text begrenzen: höchstens zwei Zeilen, die zweite mit Ellipse.
    List<String> ml = clip(UiFont.wrap(meta, 13, false, lineMax), 2);
    List<String> wl = UiFont.wrap(r.wissen, 13, false, lineMax);
    if (wl.size() > 2) {
      List<String> cut = new java.util.ArrayList<>();
      cut.add(wl.get(0));
      cut.add(UiFont.ellipsize(wl.get(1), 13, false, lineMax * 0.92f));
      wl = cut;
    }
    // Height grows with the wrapped lines but is at least 48; one wissen line and one meta line
    // give 14 + title line + 6 + 2 × 18.2 + 14.
    float h = Math.max(48, 14 + UiFont.lineHeight(14) + 6 + wl.size() * 13 * 1.4f
        + ml.size() * 13 * 1.4f + 14);
    boolean hov = Ui.over(x, y, w, h);
    float ht = Ui.anim("traus" + r.num, hov ? 1 : 0, 17f);
    box(x, y, w, h, 14, ht * 0.7f, MenuTheme.bg1);

    float ix = x + 18, iy = y + 14;
    UiFont.draw(String.valueOf(r.num), ix, iy, 13, false, MenuTheme.muted);
    float tx = ix + 26;
    UiFont.draw(UiFont.ellipsize(r.title, 14, true, lineMax), tx, iy, 14, true, MenuTheme.TEXT);
    float ty = iy + UiFont.lineHeight(14) + 6;
    for (String l : wl) {
      UiFont.draw(l, tx, ty, 13, false, MenuTheme.DESC);
      ty += 13 * 1.4f;
    }
    for (String l : ml) {
      UiFont.draw(l, tx, ty, 13, false, MenuTheme.muted);
      ty += 13 * 1.4f;
    }

    int pbg, pfg;
    if (r.state == 2) { pbg = MenuTheme.alpha(0xFF4ADE80, 0x29); pfg = 0xFFA7F3C9; }
    else if (r.state == 1) { pbg = MenuTheme.alpha(0xFFFF8A3D, 0x29); pfg = 0xFFFDBA74; }
    else { pbg = MenuTheme.bg2; pfg = MenuTheme.DESC; }
    // The pill keeps its slot even when the check button is hidden, so pills line up across rows.
    float px = x + w - 18 - btnW - checkGap - checkBtnW - 10 - pillW, py = y + (h - 26f) / 2;
    Gfx.rect(px, py, pillW, 26, 13, pbg);
    Gfx.circle(px + 15.5f, py + 13, 3.5f, pfg);
    UiFont.draw(st, px + 23, py + (26 - UiFont.lineHeight(13)) / 2, 13, true, pfg);

    // „Prüfen", solange die Übung noch nicht bestanden ist.
    if (r.state < 2 && r.recheck != null) {
      float cx = x + w - 18 - btnW - checkGap - checkBtnW, cy = y + (h - btnH) / 2f;
      boolean ch = Ui.over(cx, cy, checkBtnW, btnH);
      box(cx, cy, checkBtnW, btnH, 12, Ui.anim("trauscheck" + r.num, ch ? 1 : 0, 17f),
          MenuTheme.bg2);
      UiFont.center(tr("Prüfen", "Check"), cx + checkBtnW / 2, cy + (btnH - UiFont.lineHeight(14)) / 2, 14,
          true, MenuTheme.DESC);
      Ui.hit(cx, cy, checkBtnW, btnH, r.recheck);
    }
    float bx = x + w - 18 - btnW, by = y + (h - btnH) / 2f;
    boolean bh = Ui.over(bx, by, btnW, btnH);
    // Themed mode lets ThemeKit draw the button and pick the label colour.
    if (themed) {
      int tc = ThemeKit.bigIn(bx, by, btnW, btnH, bh, 2);
      UiFont.center(tr("Übung", "Exercise"), bx + btnW / 2, by + (btnH - UiFont.lineHeight(14)) / 2, 14,
          true, tc);
    } else {
      box(bx, by, btnW, btnH, 12, Ui.anim("trausbtn" + r.num, bh ? 1 : 0, 17f),
          MenuTheme.mix(MenuTheme.bg2, MenuTheme.bg1, 0.5f));
      UiFont.center(tr("Übung", "Exercise"), bx + btnW / 2, by + (btnH - UiFont.lineHeight(14)) / 2, 14,
          true, MenuTheme.TEXT);
    }
    Ui.hit(bx, by, btnW, btnH, r.start);

    Gfx.alpha = a;
    return h + 10;
  }

  /** Begrenzt eine umbrochene Zeilenliste auf höchstens {@code max} Zeilen. */
  private static List<String> clip(List<String> l, int max) {
    // Lists within the limit are returned as they are; longer ones are copied to the first max
    // lines with " …" appended to the last. Example: four lines with max 2 become lines one and
    // two, the second ending in the mark.
    if (l.size() <= max) return l;
    List<String> out = new java.util.ArrayList<>(l.subList(0, max));
    out.set(max - 1, out.get(max - 1) + " …");
    return out;
  }

  /** Tatsächlicher Kartenkopf (Icon + Titel + Untertitel) — mit Zeilenumbruch. */
  private static float headHeight(Card c, float iw) {
    // Text width leaves 54 units for the icon and 34 for each of the gear and guide buttons, the
    // same widths card() wraps with; the height is the clipped title and meta lines plus 4, but at
    // least the 42-unit icon.
    float tw = iw - 54 - (c.module != null ? 34 : 0) - (c.guide != null ? 34 : 0);
    float h = clip(UiFont.wrap(c.title, 17, true, tw), 2).size() * UiFont.lineHeight(17)
        + clip(UiFont.wrap(c.meta, 13, false, tw), 2).size() * UiFont.lineHeight(13) + 4;
    return Math.max(42, h);
  }

  /** Eigene Kartenhöhe: Beschreibung, Status-Pille und Reihen je nachdem, was die Karte anbietet. */
  private float cardHeight(Card c, float w) {
    // Adds up the card's parts in the order card() draws them: padding, head, description lines at
    // 1.45 spacing, the status pill, the footer rows for the card kind, and 18 of bottom padding.
    // It runs for every card each frame to size rows and reads the status through the same cache
    // as card().
    float in = w - 36;
    int lines = UiFont.wrap(c.desc, 15, false, in).size();
    float h = 18 + headHeight(c, in) + 14 + lines * 15 * 1.45f + 14
        + pillHeight((String) status(c)[0], in) + 14;
    switch (c.kind) {
      case K_ISLAND: h += 94; break;  // Auswahl-Reihe + Schalter-Reihe + Abstand
      case K_COMBAT: h += 94; break;  // Start + Stufen-Reihe + Abstand
      case K_SLOT:   h += 98; break;  // Start + Toggle (umbruchfähig) + Abstand
      case K_DUEL:   h += 94; break;  // Duell-Reihe + Code-Reihe + Abstand
      // Plain cards reserve only the 44-unit start button.
      default:       h += 44;
    }
    return h + 18;
  }

  private void card(Card c, float x, float y, float w, float h, long now, int idx) {
    // Draws one card into its row-height box, lifted 2 units on hover and faded in 60 ms after the
    // previous index. Head, description and pill go from the top down; the footer controls are
    // placed from the bottom edge upwards by subtracting each row's height from by.
    float a = Gfx.alpha;
    float appear = ClientModule.ANIMATIONS.on() ? Ui.ease((now - openedAt - idx * 60L) / 220f) : 1f;
    Gfx.alpha = a * appear;
    boolean hov = Ui.over(x, y, w, h);
    float ht = Ui.anim("trcard" + c.id, hov ? 1 : 0, 17f);
    float yy = y - 2 * ht;

    // Grundierung
    if (themed) {
      ThemeKit.cardIn(x, yy, w, h, 20, ht, 2);
      Gfx.rect(x, yy, w, h * 0.55f, 20, MenuTheme.alpha(c.color, 0x17), MenuTheme.alpha(c.color, 0), 1);
    } else {
      Gfx.rect(x, yy, w, h, 20, MenuTheme.bg1);
      Gfx.rect(x, yy, w, h * 0.55f, 20, MenuTheme.alpha(c.color, 0x17), MenuTheme.alpha(c.color, 0), 1);
      Gfx.border(x, yy, w, h, 20, 1, MenuTheme.mix(MenuTheme.line, c.color, ht));
    }

    float ix = x + 18, iw = w - 36, iy = yy + 18;
    // Icon
    Gfx.rect(ix, iy, 42, 42, 12, MenuTheme.alpha(c.color, 0x29));
    Ui.icon(c.icon, ix + 10.5f, iy + 10.5f, 21, c.color);
    // Must match the subtraction in headHeight(), or the drawn title wraps differently from the
    // measured height.
    float gearW = (c.module != null ? 34 : 0) + (c.guide != null ? 34 : 0);
    float ty = iy;
    for (String l : clip(UiFont.wrap(c.title, 17, true, iw - 54 - gearW), 2)) {
      UiFont.draw(l, ix + 54, ty, 17, true, MenuTheme.TEXT);
      ty += UiFont.lineHeight(17);
    }
    for (String l : clip(UiFont.wrap(c.meta, 13, false, iw - 54 - gearW), 2)) {
      UiFont.draw(l, ix + 54, ty + 2, 13, false, MenuTheme.muted);
      ty += UiFont.lineHeight(13);
    }
    // The measured head height, not the drawn lines, positions the description, keeping drawing
    // and measuring in step.
    float headH = headHeight(c, iw);
    if (c.module != null) {
      // Zahnrad öffnet die Einstellungen des Moduls hinter dieser Karte.
      String mod = c.module;
      float gx = ix + iw - 30, gy = iy + 6;
      boolean gh = Ui.over(gx, gy, 30, 30);
      float gt = Ui.anim("trgear" + c.id, gh ? 1 : 0, 17f);
      Gfx.rect(gx, gy, 30, 30, 10, MenuTheme.mix(MenuTheme.bg0, MenuTheme.bg2, gt));
      Ui.icon("gear", gx + 7, gy + 7, 16, gh ? MenuTheme.TEXT : MenuTheme.muted);
      Ui.hit(gx, gy, 30, 30, () -> field_146297_k.func_147108_a(ModMenu.forTraining(mod, this)))
          .tooltip = tr("Einstellungen", "Settings");
    }
    if (c.guide != null) {
      // The guide button moves one slot left when a gear button is present.
      float gx = ix + iw - 30 - (c.module != null ? 34 : 0), gy = iy + 6;
      boolean gh = Ui.over(gx, gy, 30, 30);
      float gt = Ui.anim("trguide" + c.id, gh ? 1 : 0, 17f);
      Gfx.rect(gx, gy, 30, 30, 10, MenuTheme.mix(MenuTheme.bg0, MenuTheme.bg2, gt));
      Ui.icon("book", gx + 7, gy + 7, 16, gh ? MenuTheme.TEXT : MenuTheme.muted);
      // Card guides are opened by card id, the same key TrainingGuides.forKey(id) was given in the
      // Card constructor.
      Ui.hit(gx, gy, 30, 30, () -> TrainingGuideSupport.open(c.id, this)).tooltip = tr("Technik & Video", "Technique & video");
    }

    // Beschreibung
    float dy = iy + headH + 14;
    for (String l : UiFont.wrap(c.desc, 15, false, iw)) {
      UiFont.draw(l, ix, dy, 15, false, MenuTheme.DESC);
      dy += 15 * 1.45f;
    }

    // Status-Pille (umbrechend bei langen Texten)
    Object[] st = status(c);
    // The second element of the status array is unboxed as the ST_* code.
    pill((String) st[0], (Integer) st[1], ix, dy + 14, iw);

    // Zeilen von unten nach oben, abhängig von Kartenart
    float by = yy + h - 18;
    switch (c.kind) {
      case K_ISLAND:
        islandControls(c, ix, by, iw);
        break;
      case K_COMBAT:
        by -= 44;
        // startButton() draws nothing for cards with a null start action.
        startButton(c, ix, by, iw, y);
        by -= 50;
        int lv = TrainingHub.combatLevel();
        // The three levels wrap around: from level 0 the left arrow sets 2 and the right arrow
        // sets 1. lv is read once per frame and captured by both lambdas.
        stepper(ix, by, iw, TrainingHub.combatLevelName(lv) + " · " + tr("Stufe", "level"),
            "trcmb", () -> TrainingHub.setCombatLevel((lv + 2) % 3),
            () -> TrainingHub.setCombatLevel((lv + 1) % 3));
        break;
      case K_SLOT: {
        by -= 44;
        startButton(c, ix, by, iw, y);
        by -= 54;
        // The toggle flips the value read during this frame.
        boolean fixed = TrainingHub.slotFixed();
        toggleRow(tr("Meine Hotbar benutzen", "Use my own hotbar"),
            "trslot", ix, by, iw, fixed, true, () -> TrainingHub.setSlotFixed(!fixed));
        break;
      }
      case K_DUEL: {
        by -= 44;
        float half = (iw - 10) / 2;
        List<String[]> drills = TrainingHub.duelDrills();
        if (!drills.isEmpty()) {
          // Re-wrapped every frame; e.g. with 4 drills a stored index of 5 becomes 1 and -1
          // becomes 3. With no duel drills only the paste button is drawn.
          duelIndex = Math.floorMod(duelIndex, drills.size());
          // The drill key is captured at draw time, so a click starts the drill the stepper is
          // showing.
          String key = drills.get(duelIndex)[1];
          primary(tr("Neues Duell", "New duel"), "play", ix, by, half,
              () -> TrainingHub.startDuel(key));
        }
        // Code einfügen, liest bei jedem Klick die Zwischenablage.
        secondary(tr("Code einfügen", "Paste code"), ix + half + 10, by, half, 44,
            () -> { if (!TrainingHub.startDuelFromClipboard()) ToastHud.notice(
                tr("In der Zwischenablage steht kein Duell-Code", "No duel code in the clipboard"),
                0xFF94A3B8); });
        by -= 50;
        if (!drills.isEmpty()) {
          int n = drills.size();
          stepper(ix, by, iw, de.dranetor.client.core.Lang.t(drills.get(duelIndex)[0]),
              "trduel", () -> duelIndex = Math.floorMod(duelIndex - 1, n),
              () -> duelIndex = Math.floorMod(duelIndex + 1, n));
        }
        break;
      }
      default:
        startButton(c, ix, by - 44, iw, y);
    }
    Gfx.alpha = a;
  }

  /** Status-Pille; lange Texte brechen um und vergrößern die Pille statt Überbreite. */
  private void pill(String text, int kind, float x, float y, float maxW) {
    // Picks colours from the ST_* code, with unknown codes falling through default to the ST_NONE
    // look. One-line text gets a shrink-wrapped pill of 27 + text + 14 units, wrapped text takes
    // the full maxW, and the height comes from pillHeight() so cardHeight() reserves the same
    // space.
    int bg, fg;
    switch (kind) {
      default:
      case ST_NONE: bg = MenuTheme.bg2; fg = MenuTheme.DESC; break;
      case ST_GOLD: bg = MenuTheme.alpha(0xFFC93C, 0x29); fg = 0xFFFFE08A; break;
      case ST_SILVER: bg = MenuTheme.alpha(0xC8D2E1, 0x29); fg = 0xFFE3E9F2; break;
      case ST_BRONZE: bg = MenuTheme.alpha(0xD98A4A, 0x29); fg = 0xFFF0B98A; break;
      case ST_EMPTY: bg = MenuTheme.alpha(0xFFC93C, 0x24); fg = 0xFFFFE08A; break;
    }
    // The wrap width leaves 41 units for the dot and the side padding; pillHeight() wraps with the
    // same width.
    List<String> lines = UiFont.wrap(text, 13, true, maxW - 13 - 14 - 14);
    float lh = UiFont.lineHeight(13) * 1.2f;
    float w = lines.size() > 1 ? maxW : 27 + UiFont.width(text, 13, true) + 14;
    float h = pillHeight(text, maxW);
    Gfx.rect(x, y, w, h, Math.min(h / 2, 16), bg);
    Gfx.circle(x + 12 + 3.5f, y + 14, 3.5f, fg);
    // The first line is centred in a 28-unit band, the height of a one-line pill; further lines
    // step down by 1.2 line heights.
    float ty = y + (28 - UiFont.lineHeight(13)) / 2;
    for (String l : lines) {
      UiFont.draw(l, x + 12 + 7 + 8, ty, 13, true, fg);
      ty += lh;
    }
  }

  /** Höhe der Status-Pille für einen Text bei gegebener Maximalbreite. */
  private static float pillHeight(String text, float maxW) {
    // One line gives 28 units and each extra line adds 1.2 line heights, so three lines give 28 +
    // 2 × 1.2 × lineHeight(13).
    int n = UiFont.wrap(text, 13, true, maxW - 13 - 14 - 14).size();
    return 28 + (n - 1) * UiFont.lineHeight(13) * 1.2f;
  }

  /**
   * Accent button 44 units high. Its hover key includes the label and whole-number position, so
   * buttons with the same label in different places animate on their own; it shifts down 1 unit
   * while the left mouse button is held over it, but the click area stays at the unshifted y.
   */
  private void primary(String label, String icon, float x, float y, float w, Runnable action) {
    float h = 44;
    boolean hov = Ui.over(x, y, w, h);
    float ht = Ui.anim("trpri" + label + (int) x + (int) y, hov ? 1 : 0, 17f);
    boolean down = hov && Mouse.isButtonDown(0);
    float yy = y + (down ? 1 : 0);
    int tc = MenuTheme.ON_ACC;
    if (themed) {
      tc = ThemeKit.bigIn(x, yy, w, h, hov, 2);
    } else {
      Gfx.shadow(x, yy, w, h, 12, 24, 8, MenuTheme.glow);
      Gfx.rect(x, yy, w, h, 12, MenuTheme.acc, MenuTheme.acc2, 1);
      if (ht > 0.01f) Gfx.rect(x, yy, w, h, 12, MenuTheme.alpha(0xFFFFFF, Math.round(0x14 * ht)));
    }
    float tw = UiFont.width(label, 15, true);
    // Icon and label are centred together: 22 units for the icon and its gap, plus the label
    // width.
    float total = 22 + tw, sx = x + (w - total) / 2;
    Ui.icon(icon, sx, yy + (h - 14) / 2, 14, tc);
    UiFont.draw(label, sx + 22, yy + (h - UiFont.lineHeight(15)) / 2, 15, true, tc);
    Ui.hit(x, y, w, h, action);
  }

  /**
   * Neutral button whose fill moves from the darker toward the lighter background as hover rises;
   * like primary(), its hover key includes the position.
   */
  private void secondary(String label, float x, float y, float w, float h, Runnable action) {
    boolean hov = Ui.over(x, y, w, h);
    float ht = Ui.anim("trsec" + label + (int) x + (int) y, hov ? 1 : 0, 17f);
    box(x, y, w, h, 12, ht, MenuTheme.mix(MenuTheme.bg2, MenuTheme.bg1, 1 - ht * 0.6f));
    UiFont.center(label, x + w / 2, y + (h - UiFont.lineHeight(14)) / 2, 14, true, MenuTheme.TEXT);
    Ui.hit(x, y, w, h, action);
  }

  private void startButton(Card c, float x, float y, float w, float cardY) {
    if (c.start == null) return; // Karte ohne Startaktion
    primary(c.startLabel, "play", x, y, w, c.start);
  }

  /** Wertänderer mit Pfeilen links und rechts. */
  private void stepper(float x, float y, float w, String label, String key,
      Runnable prev, Runnable next) {
    // A 40-high box with a previous arrow on the left, a next arrow on the right and the label
    // centred; key prefixes both arrows' hover keys, so each stepper needs a distinct key.
    float h = 40;
    box(x, y, w, h, 12, 0, MenuTheme.bg0);
    arrowButton(key + "p", x + 4, y + 4, 30, 32, "\u2039", prev);
    arrowButton(key + "n", x + w - 34, y + 4, 30, 32, "\u203a", next);
    UiFont.center(label, x + w / 2, y + (h - UiFont.lineHeight(14)) / 2, 14, true, MenuTheme.TEXT);
  }

  private void arrowButton(String key, float x, float y, float w, float h, String glyph,
      Runnable action) {
    boolean hov = Ui.over(x, y, w, h);
    float ht = Ui.anim("trarr" + key, hov ? 1 : 0, 17f);
    // The arrow's background appears only while hovered, fading with the hover value.
    if (ht > 0.01f) Gfx.rect(x, y, w, h, 9, MenuTheme.alpha(MenuTheme.bg2, Math.round(255 * ht)));
    UiFont.center(glyph, x + w / 2, y + (h - UiFont.lineHeight(20)) / 2 - 1, 20, true,
        hov ? MenuTheme.TEXT : MenuTheme.muted);
    Ui.hit(x, y, w, h, action);
  }

  /**
   * Beschriftete Umschaltreihe. Das Label umbricht und weicht dem Schalter
   * aus, statt aus der Reihe zu laufen.
   */
  private void toggleRow(String label, String key, float x, float y, float w, boolean on,
      boolean enabled, Runnable action) {
    // Disabled rows get no hover, a non-bold muted label and a click area that does nothing but
    // carries the build-an-island tooltip; islandControls() is the only caller that can pass
    // false.
    float h = 44;
    boolean hov = Ui.over(x, y, w, h) && enabled;
    float ht = Ui.anim("trrow" + key, hov ? 1 : 0, 17f);
    box(x, y, w, h, 12, ht * 0.6f, MenuTheme.bg0);
    // The label wraps in the width left of the 46-unit switch and its margins, up to two lines,
    // centred vertically as a block.
    float labelW = w - 12 - 46 - 24;
    List<String> ll = clip(UiFont.wrap(label, 14, enabled, labelW), 2);
    float lty = y + (h - ll.size() * UiFont.lineHeight(14) * 1.1f) / 2;
    for (String l : ll) {
      UiFont.draw(l, x + 12, lty, 14, enabled, enabled ? MenuTheme.TEXT : MenuTheme.muted);
      lty += UiFont.lineHeight(14) * 1.1f;
    }
    Ui.toggle(key, x + w - 12 - 46, y + (h - 26) / 2, on, enabled, 0);
    if (enabled) Ui.hit(x, y, w, h, action);
    else Ui.hit(x, y, w, h, () -> {}).tooltip = tr("Baue zuerst eine Insel.", "Build an island first.");
  }

  /** Insel-Reihe: [Auswahl][Editor] und darüber die Eigene-Insel-Schaltung. */
  private void islandControls(Card c, float x, float bottom, float w) {
    // The bottom row splits the width between the slot stepper and the editor button with a
    // 10-unit gap, and the toggle row sits 10 units above it. With no saved blocks the toggle is
    // shown off and disabled whatever ownIsland() reports.
    float rowY = bottom - 40;
    boolean empty = TrainingCamp.islandBlocks() <= 0;
    float stepW = (w - 10) * 0.5f;
    float editW = w - 10 - stepW;
    stepper(x, rowY, stepW, TrainingCamp.islandSlotName(), "trisl",
        () -> TrainingCamp.cycleSlot(-1), () -> TrainingCamp.cycleSlot(1));
    secondary(c.startLabel, x + stepW + 10, rowY, editW, 40, c.start);
    toggleRow(tr("Im Simulator benutzen", "Use in the simulator"),
        "trown", x, rowY - 10 - 44, w, TrainingCamp.ownIsland() && !empty, !empty,
        TrainingCamp::toggleOwnIsland);
  }

  // --- Wochen-Strecke ---------------------------------------------------------

  private float weekly(float x, float y, float w, float h) {
    // Draws the weekly course panel into the given box and returns its bottom edge: title, medal
    // target tiles, the best-time block with its run button, then the friends leaderboard or an
    // empty-state hint.
    box(x, y, w, h, 22, 0, MenuTheme.bg1);
    float ix = x + 20, iw = w - 40, yy = y + 20;
    Ui.eyebrow(tr("Wochen-Strecke", "Weekly course"), ix, yy, MenuTheme.muted);
    String key = TrainingCamp.courseName();
    // Splits a course name of letters, four digits, a dash and a number into week and year; e.g.
    // "k1234-5" gives week "5" and year "1234". A name that does not match is left unchanged by
    // replaceAll, so week equals the key and the raw key becomes the title.
    String week = key.replaceAll("^[a-z]*(\\d{4})-(\\d+)$", "$2"),
        year = key.replaceAll("^[a-z]*(\\d{4})-(\\d+)$", "$1");
    String title = key.equals(week) ? key : tr("Woche ", "Week ") + week + " · " + year;
    UiFont.draw(title, ix, yy + 16, 22, true, MenuTheme.TEXT);
    // KW-Badge rechts
    float kw = UiFont.width(key, 12, false) + 20;
    float kx = x + w - 20 - kw, ky = yy + 18;
    Gfx.border(kx, ky, kw, 24, 12, 1, MenuTheme.line);
    UiFont.center(key, kx + kw / 2, ky + (24 - UiFont.lineHeight(12)) / 2, 12, false, MenuTheme.muted);

    yy += 16 + UiFont.lineHeight(22) + 14;
    UiFont.draw(tr("Medaillen-Ziele", "Medal targets"), ix, yy, 13, false, MenuTheme.muted);
    yy += 22;
    // par is read as the gold, silver and bronze target times at indexes 0 to 2, one per tile.
    long[] par = TrainingCamp.par();
    String[] names = {"Gold", tr("Silber", "Silver"), "Bronze"};
    int[] cols = {GOLD, SILVER, BRONZE};
    // Three tiles share the inner width with two 10-unit gaps.
    float tw = (iw - 20) / 3, th = 76;
    for (int i = 0; i < 3; i++) {
      float tx = ix + i * (tw + 10);
      Gfx.rect(tx, yy, tw, th, 16, MenuTheme.bg0);
      Gfx.border(tx, yy, tw, th, 16, 1, MenuTheme.line);
      Gfx.circle(tx + 20, yy + 20, 8, MenuTheme.alpha(cols[i], 0x38));
      Gfx.circle(tx + 20, yy + 20, 5, cols[i]);
      UiFont.draw(names[i], tx + 34, yy + 13, 12, false, MenuTheme.muted);
      UiFont.draw(TrainingCamp.timeText(par[i]), tx + 12, yy + 38, 20, true,
          MenuTheme.TEXT, true);
    }
    yy += th + 16;
    double best = TrainingCamp.best("parcours:" + key);
    String bt = best < 0 ? tr("Noch keine Zeit.", "No time yet.") : TrainingCamp.timeText((long) best);
    String go = tr("Strecke fahren", "Run course");
    // Button erst anordnen, dann umbrechen: sonst kollidieren Zeit und Button bei
    // schmalen Fenstern.
    float gw = UiFont.width(go, 14, true) + 44;
    float gx = ix + iw - 16 - gw;
    // The text column is what remains left of the button, at least 60; below 170 the button moves
    // under the text and spans the block, so a 150-unit column stacks.
    float textMax = Math.max(60, gx - 12 - (ix + 16));
    boolean stack = textMax < 170; // zu schmal nebeneinander: Button wandert unter das Label
    if (stack) { gw = iw - 32; gx = ix + 16; textMax = iw - 32; }
    List<String> btLines = UiFont.wrap(bt, 16, true, textMax);
    float textH = 14 + UiFont.lineHeight(13) + 6 + btLines.size() * UiFont.lineHeight(16) + 14;
    // Side by side the block is at least 72 high with the button centred; stacked it adds the
    // 38-unit button and 14 units under it.
    float bh = stack ? textH + 38 + 14 : Math.max(72, textH);
    Gfx.rect(ix, yy, iw, bh, 16, MenuTheme.alpha(MenuTheme.acc, 0x24));
    float gy = stack ? yy + bh - 38 - 14 : yy + (bh - 38) / 2;
    UiFont.draw(tr("Deine Bestzeit", "Your best time"), ix + 16, yy + 14, 13, false, MenuTheme.soft);
    float vy2 = yy + 14 + UiFont.lineHeight(13) + 6;
    for (String l : btLines) {
      UiFont.draw(l, ix + 16, vy2, 16, true, MenuTheme.TEXT, true);
      vy2 += UiFont.lineHeight(16);
    }
    if (best >= 0) {
      int m = TrainingCamp.medal("parcours:" + key);
      // The medal dot sits 14 units after the time, measured with the text width capped at the
      // column width.
      if (m > 0) Gfx.circle(ix + 16 + Math.min(textMax, UiFont.width(bt, 16, true, true)) + 14,
          vy2 - UiFont.lineHeight(16) / 2f, 5, m >= 3 ? GOLD : m == 2 ? SILVER : BRONZE);
    }
    int gtc = MenuTheme.ON_ACC;
    boolean ghov = Ui.over(gx, gy, gw, 38);
    if (themed) {
      gtc = ThemeKit.bigIn(gx, gy, gw, 38, ghov, 2);
    } else {
      Gfx.shadow(gx, gy, gw, 38, 12, 20, 6, MenuTheme.glow);
      Gfx.rect(gx, gy, gw, 38, 12, MenuTheme.acc, MenuTheme.acc2, 1);
      if (ghov) Gfx.rect(gx, gy, gw, 38, 12, MenuTheme.alpha(0xFFFFFF, 0x14));
    }
    Ui.icon("play", gx + 14, gy + 12, 14, gtc);
    UiFont.draw(go, gx + 34, gy + (38 - UiFont.lineHeight(14)) / 2, 14, true, gtc);
    Ui.hit(gx, gy, gw, 38, () -> TrainingCamp.begin(TrainingCamp.Mode.PARCOURS));

    // Freundes-Leaderboard
    yy += bh + 16;
    UiFont.draw(tr("Freunde", "Friends"), ix, yy, 13, false, MenuTheme.muted);
    yy += 22;
    // Height for the empty-state frame, at least 80 even when the panel has less room left.
    float fh = Math.max(80, y + h - 20 - yy);
    List<TrainingCamp.Ghost> gs = TrainingCamp.ghosts();
    if (!gs.isEmpty()) {
      float ry = yy;
      int i = 0;
      for (TrainingCamp.Ghost g : gs) {
        // Stops before a 30-unit row would cross 20 units above the panel's bottom; rows are 34
        // apart, and the rank number and ghost colour both come from the list position.
        if (ry > y + h - 20 - 30) break;
        if (g.me) Gfx.rect(ix, ry, iw, 30, 10, MenuTheme.alpha(MenuTheme.acc, 0x24));
        UiFont.draw(String.valueOf(i + 1), ix + 10, ry + 7, 14, true, MenuTheme.muted);
        Gfx.rect(ix + 36, ry + 6, 18, 18, 5, TrainingCamp.ghostColor(i));
        // The player's own entry is drawn bold, on top of the highlighted row fill.
        UiFont.draw(UiFont.ellipsize(g.name, 14, g.me, iw - 36 - 24 - 100), ix + 62, ry + 7, 14,
            g.me, MenuTheme.TEXT);
        String t = TrainingCamp.timeText(g.time);
        UiFont.draw(t, ix + iw - 10 - UiFont.width(t, 14, true, true), ry + 7, 14, true,
            MenuTheme.TEXT, true);
        ry += 34;
        i++;
      }
    } else {
      dashed(ix, yy, iw, fh);
      Gfx.rect(ix + 16, yy + 16, 38, 38, 12, MenuTheme.bg2);
      Ui.icon("friend", ix + 16 + 9, yy + 16 + 9, 20, MenuTheme.muted);
      float tx = ix + 66, tw2 = iw - 66 - 16, ty = yy + 14;
      for (String l : UiFont.wrap(tr(
          "Freunde erscheinen hier, wenn ein Freunde-Server eingetragen ist.",
          "Friends show up here when a friends server is set."), 14, false, tw2)) {
        UiFont.draw(l, tx, ty, 14, false, MenuTheme.DESC);
        ty += 14 * 1.45f;
      }
      String link = tr("Freunde-Server eintragen ›", "Set friends server ›");
      UiFont.draw(link, tx, ty + 4, 14, true, MenuTheme.ACC_TEXT);
      Ui.hit(tx, ty + 4, UiFont.width(link, 14, true), 20,
          () -> field_146297_k.func_147108_a(ModMenu.forModule("friendsonline")));
    }
    return y + h;
  }

  private void dashed(float x, float y, float w, float h) {
    // Dashes are 6 units long and start every 12 units; the last dash on each side is cut to the
    // remaining length.
    for (float dx = 0; dx < w; dx += 12) {
      float len = Math.min(6, w - dx);
      Gfx.rect(x + dx, y, len, 1, 0, MenuTheme.line);
      Gfx.rect(x + dx, y + h - 1, len, 1, 0, MenuTheme.line);
    }
    for (float dy = 0; dy < h; dy += 12) {
      float len = Math.min(6, h - dy);
      Gfx.rect(x, y + dy, 1, len, 0, MenuTheme.line);
      Gfx.rect(x + w - 1, y + dy, 1, len, 0, MenuTheme.line);
    }
  }

  // --- Eingabe -----------------------------------------------------------------

  @Override
  protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
    // Uses the same factor as drawing, gpd times the GUI scale factor, and the same bottom-origin
    // flip, so the event position lands in the virtual space the frame was drawn in. Only the left
    // button runs an action; other buttons, and positions with no result, do nothing.
    float spx = gpd * new ScaledResolution(field_146297_k).func_78325_e();
    Ui.Hit h = Ui.top(Mouse.getEventX() / spx,
        (field_146297_k.field_71440_d - Mouse.getEventY() - 1) / spx);
    if (h != null) {
      if (h.left != null && button == 0) h.left.run();
    }
  }

  @Override
  public void func_146274_d() throws IOException {
    // After the super call, the wheel moves the target 70 units per event, upwards for positive
    // values, clamped the same way as in body().
    super.func_146274_d();
    int d = Mouse.getEventDWheel();
    if (d != 0) scrollTarget = Math.max(0,
        Math.min(Math.max(0, contentH - viewH + 10), scrollTarget - Integer.signum(d) * 70));
  }

  @Override
  protected void func_73869_a(char c, int code) throws IOException {
    // Only Escape is handled, returning to the parent screen; other keys do nothing.
    if (code == Keyboard.KEY_ESCAPE) goBack();
  }

  /** Debug-Einstieg: Trainingslager für Screenshots bei gewünschter Scrollhöhe. */
  public static TrainingScreen debug(float scrolled) {
    // Built with a null parent. openedAt is moved 2000 ms back so the window fade and the early
    // staggered entries are already finished; scroll and target are set together so the view
    // starts at the requested offset without easing.
    TrainingScreen s = new TrainingScreen(null);
    s.openedAt = System.currentTimeMillis() - 2000;
    s.scrollTarget = scrolled;
    s.scroll = scrolled;
    return s;
  }

  private boolean debugFocusNewDrills;

  /** Debug-Variante: Trainingslager scrollt direkt zu den neuen Bridge-Drills. */
  public static TrainingScreen debugNewDrills() {
    // Starts at the top; the flag makes section() scroll to the Treppen-Bridge chip the first time
    // it is laid out.
    TrainingScreen s = debug(0);
    s.debugFocusNewDrills = true;
    return s;
  }

  /**
   * Set only by bridgeLab(); it switches the heading and keeps the weekly panel out of the
   * single-column layout.
   */
  private boolean bridgeLab;

  /** Reduzierte Laufansicht: genau die vier Bridge-/Bauwerkzeuge. */
  public static TrainingScreen bridgeLab(GuiScreen parent) {
    // The normal constructor runs build() first; its sections are then cleared and replaced by one
    // section of four drill cards and a history chip.
    TrainingScreen screen = new TrainingScreen(parent);
    screen.bridgeLab = true;
    screen.sections.clear();
    Section lab = new Section(tr("Technik wählen", "Choose a technique"));
    String[][] drills = {
        {"straight", "Gerade Bridge", "Straight bridge"},
        {"diag", "Diagonal-Bridge", "Diagonal bridge"},
        {"back", "Rückwärts-Bridge", "Backwards bridge"},
        {"tower", "Turm bauen", "Tower building"}};
    for (String[] drill : drills) {
      String key = drill[0];
      // Card ids get a "lab-" prefix, so guides and hover keys are looked up under those ids
      // rather than the bare drill keys; the status uses the bridge trend text with code 0, the
      // ST_NONE look.
      lab.cards.add(new Card("lab-" + key, K_PLAIN, "bridge", 0xFFFF8A3D,
          tr(drill[1], drill[2]), tr("Eigene Welt · Geister · Verlauf",
              "Local world · Ghosts · History"),
          tr("Übe deine Technik. Die Auswertung vergleicht nur Läufe derselben Strecke und Länge.",
              "Practise your technique. Progress compares runs of the same course and length."),
          tr("Starten", "Start"), () -> TrainingHub.start(key), "trainingdrills",
          () -> new Object[] {TrainingHub.bridgeTrend(key), 0}));
    }
    // This static factory has no this, so the chip reaches the client through the screen instance
    // it created.
    lab.chips.add(new Chip(tr("Verlauf ansehen", "View history"), "trend", 0xFFFF8A3D,
        () -> screen.field_146297_k.func_147108_a(new ProgressScreen(screen)), null, null));
    screen.sections.add(lab);
    return screen;
  }
}
