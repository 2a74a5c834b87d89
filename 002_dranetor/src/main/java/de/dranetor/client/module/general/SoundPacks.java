/*
 * Swaps selected local game sounds for bundled pack sounds when chat lines, titles or hit
 * confirmations show the player's own events in a running Bedwars round. addSettings builds the
 * menu entries and registers the single EVENTS instance on the Forge bus, and installResources
 * hooks in a resource pack that serves the pack files from the classpath. onChat and onTitle
 * detect beds, kills, wins and round ends; kill and round-end cues play at once. Bed and win cues
 * are held as a Pending, which onSound uses to replace the matching vanilla sound near the player,
 * or which onTick plays after two ticks. Round state lives on EVENTS and is reset by enterRound
 * whenever the round start or the world object changes.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.rivalen.util.Tab;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSound;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Soundpacks tauschen nur die lokale Wahrnehmung bestätigter eigener Ereignisse.
 */
public final class SoundPacks {

    /**
     * Resource domain for every pack sound; PackResources answers only for locations in this
     * domain.
     */
    static final String DOMAIN = "ascend_sounds";
    /**
     * Vanilla hit sound that onSound may swap for the HIT cue, but only right after
     * onArrowConfirmation and only at the exact volume and pitch checked there.
     */
    private static final ResourceLocation ARROW = new ResourceLocation("random.successful_hit");
    /**
     * Group 1 is the team word or "Your" and group 2 is the destroyer's name; ownBed tries this
     * English form before the German one.
     */
    private static final Pattern BED_EN = Pattern.compile("^BED DESTRUCTION\\s*>\\s*(Your|Red|Blue|Green|Yellow|Aqua|White|Pink|Gray|Grey) Bed (?:was )?(?:destroyed|ripped|dismantled|shattered|squashed|iced|bombed|blown up|taken out|annihilated)(?: [A-Za-z ]+)? by ([A-Za-z0-9_]{1,16})[!.]?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern BED_DE = Pattern.compile("^BETT(?:ZERSTÖRUNG| ZERSTÖRT)\\s*>\\s*(Dein Bett|(?:Das )?(?:rote|blaue|grüne|gelbe|türkise|weiße|pinke|rosa|graue) Bett) wurde von ([A-Za-z0-9_]{1,16}) (?:zerstört|zerlegt|gesprengt|abgebaut|eingerissen|zerschmettert|vernichtet)[!.]?$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Cheap prefilter for kill-like lines, run with find() before the fuller KillParser pass in
     * ownKill.
     */
    private static final Pattern KILL_WORD = Pattern.compile("^(?:[A-Za-z0-9_]{1,16} was (?:killed|slain|shot|knocked|thrown|pushed|crushed|eliminated|iced|glazed|dismantled|erased|squashed)\\b.*\\bby\\b|[A-Za-z0-9_]{1,16} wurde (?:von|durch)\\b.*\\b(?:getötet|erschlagen|erschossen|eliminiert|gestoßen|geworfen|vernichtet)\\b)", Pattern.CASE_INSENSITIVE);
    /**
     * Strips a leading "[12:34] " or "[12:34:56] " prefix before the line is matched.
     */
    private static final Pattern CHAT_TIMESTAMP = Pattern.compile("^\\[\\d{2}:\\d{2}(?::\\d{2})?] ");
    /**
     * Single listener instance; the static entry points onTitle and onArrowConfirmation work on
     * its round state.
     */
    private static final SoundPacks EVENTS = new SoundPacks();

    public enum Cue {
        CLICK("klick", "Klick vorhören"),
        CONFIRM("bestaetigen", "Bestätigung vorhören"),
        ERROR("fehler", "Fehler vorhören"),
        HIT("treffer", "Treffer vorhören"),
        KILL("kill", "Kill vorhören"),
        BED("bett_zerstoert", "Bettzerstörung vorhören"),
        ACHIEVEMENT("erfolg", "Erfolg vorhören"),
        WIN("sieg", "Sieg vorhören"),
        END("runde_vorbei", "Rundenende vorhören");

        /**
         * Suffix of the sound name; for example CRYSTAL with BED resolves to
         * ascend_sounds:kristall.bett_zerstoert.
         */
        final String file;
        final String preview;

        Cue(String file, String preview) {
            this.file = file;
            this.preview = preview;
        }
    }

    enum Pack {
        VANILLA("", "Vanilla (aus)", ""),
        CLASSIC("ascend_klassisch", "Ascend Klassisch", ""),
        CRYSTAL("kristall", "Kristall", "soundpack_kristall"),
        RETRO("retro_8bit", "Retro 8-Bit", ""),
        SOFT("weich_leise", "Weich & leise", ""),
        GALAXY("galaxie", "Galaxie", "soundpack_galaxie");

        /**
         * Empty only for VANILLA, which therefore gets no volume slider and no sound locations.
         */
        final String key;
        final String label;
        /**
         * Achievement id that unlocks the pack; an empty value means the pack is always available.
         */
        final String reward;
        final SliderSetting volume;
        private final EnumMap<Cue, ResourceLocation> sounds = new EnumMap<>(Cue.class);

        Pack(String key, String label, String reward) {
            this.key = key;
            this.label = label;
            this.reward = reward;
            this.volume = key.isEmpty() ? null : new SliderSetting("soundPackVolume_" + key, "Paket-Lautstärke", 0, 100, 5, 65);
            for (Cue cue : Cue.values()) {
                if (!key.isEmpty()) sounds.put(cue, new ResourceLocation(DOMAIN, key + "." + cue.file));
            }
        }

        /**
         * Reward packs count as available only when Rewards knows the id and reports it unlocked.
         */
        boolean available() {
            if (reward.isEmpty()) return true;
            Rewards.Reward entry = Rewards.forAchievement(reward);
            return entry != null && entry.unlocked();
        }
    }

    /**
     * The stored value only ever names a non-reward pack or VANILLA; an unlocked reward pack is
     * kept as the "sound" equip in Rewards instead. get() lets an equipped reward pack override
     * the stored label.
     */
    public static final ModeSetting SELECTION = new ModeSetting(
            "soundPack", "Sound-Paket",
            Arrays.stream(Pack.values()).map(pack -> pack.label).toArray(String[]::new), Pack.VANILLA.label) {
        @Override public String get() {
            Pack equipped = equippedPack();
            return equipped == Pack.VANILLA ? super.get() : equipped.label;
        }

        // A normal or still-locked pack is stored directly and any equipped reward is cleared. A
        // locked reward label stays stored, so selected() points to it while active() falls back
        // to VANILLA. An unlocked reward pack stores VANILLA and is equipped through Rewards, but
        // only if it is not equipped already.
        @Override public void set(String option) {
            Pack pack = byLabel(option);
            Pack equipped = equippedPack();
            if (pack.reward.isEmpty() || !pack.available()) {
                if (equipped != Pack.VANILLA) Rewards.equip("sound", "");
                super.set(pack.label);
            } else {
                super.set(Pack.VANILLA.label);
                if (pack != equipped) Rewards.equip("sound", pack.reward);
            }
        }

        // Saves only the stored label, so an equipped reward pack is never written to the config.
        @Override public JsonElement toJson() { return new JsonPrimitive(super.get()); }
        @Override public void fromJson(JsonElement json) {
            // Unknown labels load as VANILLA through byLabel.
            if (json != null && json.isJsonPrimitive()) super.set(byLabel(json.getAsString()).label);
        }
    };

    private final Set<String> bedsHeard = new HashSet<>();
    private long round = -1L;
    private Object roundWorld;
    private boolean ended;
    private boolean arrowConfirmed;
    private Pending pending;

    private SoundPacks() {}

    public static void addSettings(Consumer<Setting<?>> add) {
        add.accept(SELECTION.desc(
                "Tauscht Töne bei eigenen, bestätigten Ereignissen aus.",
                "Kristall und Galaxie sind Belohnungen für Erfolge."));
        // Each slider is shown only while its own pack is selected.
        for (Pack pack : Pack.values()) {
            if (pack.volume != null)
                add.accept(pack.volume.suffix("%").sub().visibleIf(() -> selected() == pack));
        }
        // The text picks the Crystal hint, and otherwise the Galaxy one, because these are the
        // only two packs with a reward.
        add.accept(new InfoSetting("soundPackLocked", "Freischaltung", () -> Collections.singletonList(
                selected() == Pack.CRYSTAL ? "Kristall freischalten: Zerstöre 10 Betten." : "Galaxie freischalten: Gewinne 20 Runden.")
        ).visibleIf(() -> !selected().available()));
        for (Cue cue : Cue.values()) {
            // Previews use selected() rather than active(), and the menu action is marked only if
            // a sound actually started.
            add.accept(new ButtonSetting("soundPackPreview_" + cue.file, cue.preview, () -> {
                if (play(selected(), cue)) UiSound.markMenuAction();
            }).visibleIf(() -> selected() != Pack.VANILLA));
        }
        MinecraftForge.EVENT_BUS.register(EVENTS);
    }

    /**
     * Adds PackResources to Minecraft's private default pack list by reflection, trying both field
     * names. On failure the pack sounds never resolve, so sound() returns null and nothing is
     * swapped.
     */
    public static void installResources() {
        try {
            List<IResourcePack> packs = ReflectionHelper.getPrivateValue(Minecraft.class, Minecraft.func_71410_x(), "defaultResourcePacks", "field_110449_ao");
            packs.add(new PackResources());
        } catch (RuntimeException failure) {
            BwLog.LOG.warn("Ascend-Sound-Pakete konnten nicht eingehängt werden", failure);
        }
    }

    /**
     * A null or unknown label never equals a pack label, so it falls back to VANILLA.
     */
    static Pack byLabel(String label) {
        for (Pack pack : Pack.values()) {
            if (pack.label.equals(label)) return pack;
        }
        return Pack.VANILLA;
    }

    private static Pack equippedPack() {
        // Without a config directory Rewards is not consulted at all.
        if (ClientConfig.dir() == null) return Pack.VANILLA;
        String equipped = Rewards.equipped("sound");
        for (Pack pack : Pack.values()) {
            if (!pack.reward.isEmpty() && pack.reward.equals(equipped) && pack.available()) return pack;
        }
        return Pack.VANILLA;
    }

    private static Pack selected() { return byLabel(SELECTION.get()); }
    /**
     * selected() may name a locked pack; active() turns it into VANILLA, so live cues stay silent
     * while previews still use the selection.
     */
    private static Pack active() { Pack pack = selected(); return pack.available() ? pack : Pack.VANILLA; }
    public static boolean configured() { return selected() != Pack.VANILLA; }

    public static boolean ui(Cue cue) { return play(active(), cue); }

    /**
     * Plays the CLICK cue of the pack tied to this reward id, whether or not that pack is unlocked
     * yet.
     */
    static boolean rewardSample(String id) {
        for (Pack pack : Pack.values()) {
            if (!pack.reward.isEmpty() && pack.reward.equals(id)) return play(pack, Cue.CLICK);
        }
        return false;
    }

    private static boolean play(Pack pack, Cue cue) {
        ISound sound = sound(pack, cue);
        if (sound == null) return false;
        Minecraft.func_71410_x().func_147118_V().func_147682_a(sound);
        return true;
    }

    /**
     * Returns null for VANILLA, when there is no sound handler, or when the handler has no entry
     * for the location, for example if the resources were never installed. The slider percent
     * becomes the volume, so 65 gives 0.65.
     */
    private static ISound sound(Pack pack, Cue cue) {
        if (pack == Pack.VANILLA) return null;
        Minecraft mc = Minecraft.func_71410_x();
        ResourceLocation location = pack.sounds.get(cue);
        if (mc.func_147118_V() == null || mc.func_147118_V().func_147680_a(location) == null) return null;
        return new PackSound(location, (float) pack.volume.value() / 100F);
    }

    static Cue titleCue(String plain) {
        if (plain == null) return null;
        // Case and trailing marks are ignored, so "Victory!" becomes "VICTORY" and maps to WIN.
        String title = plain.trim().toUpperCase(Locale.ROOT).replaceFirst("[!.]+$", "");
        switch (title) {
            case "VICTORY": case "SIEG": return Cue.WIN;
            case "GAME OVER": case "SPIEL VORBEI": case "SPIEL ZU ENDE":
            case "DEFEAT": case "NIEDERLAGE": return Cue.END;
            default: return null;
        }
    }

    /**
     * Returns "own" when the player's own bed fell, whoever destroyed it. Otherwise it returns the
     * lowercased team text only if the destroyer is self or alias, so "Red Bed was destroyed by
     * Steve" with self Steve gives "red". Any other line gives null.
     */
    static String ownBed(String line, String self, String alias) {
        Matcher notice = BED_EN.matcher(line);
        if (!notice.matches()) notice = BED_DE.matcher(line);
        if (!notice.matches()) return null;
        String team = notice.group(1).toLowerCase(Locale.ROOT);
        if (team.equals("your") || team.equals("dein bett")) return "own";
        return samePlayer(notice.group(2), self, alias) ? team : null;
    }

    static boolean ownKill(String line, String self, String alias, Function<String, String> known) {
        if (!KILL_WORD.matcher(line).find()) return false;
        // Names matching self or alias resolve to self; other names go through known, which may
        // return null.
        KillParser.Kill kill = KillParser.parse(line, name -> samePlayer(name, self, alias) ? self : known.apply(name));
        return kill != null && self.equalsIgnoreCase(kill.killer);
    }

    private static boolean samePlayer(String name, String self, String alias) {
        // A null alias simply fails its comparison, because equalsIgnoreCase returns false for
        // null.
        return name.equalsIgnoreCase(self) || name.equalsIgnoreCase(alias);
    }

    /**
     * Returns false outside a live, non-replay Bedwars round that RoundStats reports as running. A
     * new start time or a new world object starts a fresh round, clearing the pending cue, the
     * ended flag, the arrow flag and the beds already heard.
     */
    private boolean enterRound(Minecraft mc) {
        if (mc.field_71439_g == null || mc.field_71441_e == null || EchtReplayPlayer.playing()
                || !BedwarsModules.RoundStats.INSTANCE.running() || !Bedwars.inGame(mc))
            return false;
        long start = BedwarsModules.RoundStats.INSTANCE.start;
        if (start != round || roundWorld != mc.field_71441_e) {
            round = start;
            roundWorld = mc.field_71441_e;
            pending = null;
            ended = false;
            arrowConfirmed = false;
            bedsHeard.clear();
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onChat(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        Pack pack = active();
        // Chat type 2 is the action bar, which is ignored; after a title has ended the round, no
        // more chat cues fire.
        if (pack == Pack.VANILLA || event.type == 2 || event.message == null || !enterRound(mc) || ended) return;
        String line = EnumChatFormatting.func_110646_a(event.message.func_150260_c()).trim();
        line = CHAT_TIMESTAMP.matcher(line).replaceFirst("");
        // Any line with a colon is skipped, which keeps usual "name: text" chat out of the
        // parsers.
        if (line.isEmpty() || line.length() > 512 || line.indexOf(':') >= 0) return;

        String self = mc.field_71439_g.func_70005_c_();
        String alias = Tab.selfName(mc);
        String bed = ownBed(line, self, alias);
        if (bed != null) {
            // Each bed key counts once per round. The own-bed cue waits for the wither death sound
            // and other beds wait for the dragon growl, so the vanilla sound can be replaced in
            // place.
            if (bedsHeard.add(bed)) queue(pack, Cue.BED, "own".equals(bed) ? "mob.wither.death" : "mob.enderdragon.growl");
        } else if (ownKill(line, self, alias, name -> Tab.find(mc, name) == null ? null : name)) {
            play(pack, Cue.KILL);
        }
    }

    public static void onTitle(String plain) {
        Minecraft mc = Minecraft.func_71410_x();
        Cue cue = titleCue(plain);
        Pack pack = active();
        // Only the first recognised title in a round counts, because ended is set before any cue
        // plays.
        if (cue == null || pack == Pack.VANILLA || !EVENTS.enterRound(mc) || EVENTS.ended) return;
        EVENTS.ended = true;
        if (cue == Cue.WIN) EVENTS.queue(pack, cue, "mob.enderdragon.end");
        else play(pack, cue);
    }

    private void queue(Pack pack, Cue cue, String vanilla) {
        // A pending cue of the same pack is played at once instead of being lost; one from another
        // pack is dropped.
        if (pending != null && pending.pack == pack) play(pack, pending.cue);
        pending = new Pending(pack, cue, vanilla);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The confirmation flag lasts only until the end of the current tick.
        arrowConfirmed = false;
        // Leaving the world drops the pending cue, and clearing roundWorld lets enterRound start a
        // new round next time.
        if (roundWorld != null && roundWorld != mc.field_71441_e) {
            roundWorld = null;
            pending = null;
        }
        if (pending == null) return;
        if (pending.pack != active() || !enterRound(mc)) {
            pending = null;
            return;
        }
        // Pending starts at 2, so a cue queued during tick N plays by itself at the end of tick
        // N+1 if no vanilla sound has replaced it by then.
        if (pending != null && --pending.ticks == 0) {
            play(pending.pack, pending.cue);
            pending = null;
        }
    }

    public static void onArrowConfirmation() {
        Minecraft mc = Minecraft.func_71410_x();
        // Set only while a pack is active in a running round that has not ended.
        if (active() != Pack.VANILLA && EVENTS.enterRound(mc) && !EVENTS.ended) EVENTS.arrowConfirmed = true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onSound(PlaySoundEvent event) {
        // Does nothing if an earlier handler already changed or muted the result.
        if (event.result == null || event.result != event.sound) return;
        ResourceLocation name = event.sound.func_147650_b();
        if (arrowConfirmed && ARROW.equals(name) && event.sound.func_147653_e() == 0.18F
                && event.sound.func_147655_f() == 0.45F) {
            // The flag is cleared even when no HIT replacement exists, so one confirmation affects
            // at most one sound.
            arrowConfirmed = false;
            ISound replacement = sound(active(), Cue.HIT);
            if (replacement != null) event.result = replacement;
            return;
        }
        if (pending == null || !pending.vanilla.equals(name)) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!enterRound(mc) || pending == null || pending.pack != active()) return;
        // Nur Sounds ersetzen, die direkt am eigenen Spieler abgespielt werden.
        if (mc.field_71439_g.func_70092_e(event.sound.func_147649_g(), event.sound.func_147654_h(),
                event.sound.func_147651_i()) > 1.0) return;
        ISound replacement = sound(pending.pack, pending.cue);
        // If no replacement resolves, the cue stays pending for onTick to try again.
        if (replacement != null) {
            event.result = replacement;
            pending = null;
        }
    }

    private static final class Pending {
        final Pack pack;
        final Cue cue;
        final ResourceLocation vanilla;
        /**
         * Lifetime in client ticks, counted down in onTick.
         */
        int ticks = 2;

        Pending(Pack pack, Cue cue, String vanilla) {
            this.pack = pack;
            this.cue = cue;
            // A name without a domain is read as a vanilla location.
            this.vanilla = new ResourceLocation(vanilla);
        }
    }

    private static final class PackSound extends PositionedSound {
        PackSound(ResourceLocation location, float volume) {
            super(location);
            this.field_147662_b = volume;
            this.field_147663_c = 1;
            // Without attenuation the cue plays at full set volume wherever its position lies.
            this.field_147666_i = AttenuationType.NONE;
        }
    }

    private static final class PackResources implements IResourcePack {
        /**
         * Maps ascend_sounds:sounds.json to /assets/ascend_sounds/sounds.json; other domains give
         * null.
         */
        private static String path(ResourceLocation location) {
            if (!DOMAIN.equals(location.func_110624_b())) return null;
            return "/assets/" + DOMAIN + "/" + location.func_110623_a();
        }

        @Override public InputStream func_110590_a(ResourceLocation location) throws IOException {
            String path = path(location);
            InputStream input = path == null ? null : SoundPacks.class.getResourceAsStream(path);
            // Missing files are reported as FileNotFoundException, as the resource manager
            // expects, rather than as null.
            if (input == null) throw new FileNotFoundException(location.toString());
            return input;
        }

        @Override public boolean func_110589_b(ResourceLocation location) {
            String path = path(location);
            return path != null && SoundPacks.class.getResource(path) != null;
        }

        @Override public Set<String> func_110587_b() { return Collections.singleton(DOMAIN); }
        /**
         * The pack has no metadata sections and no pack image.
         */
        @Override public <T extends IMetadataSection> T func_135058_a(IMetadataSerializer serializer, String section) { return null; }
        @Override public BufferedImage func_110586_a() { return null; }
        @Override public String func_130077_b() { return "Ascend Sound Packs"; }
    }
}
