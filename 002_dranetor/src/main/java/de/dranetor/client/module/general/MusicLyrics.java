package de.dranetor.client.module.general;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SmoothFont;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderWorldLastEvent;

/** Finds synchronized song lyrics and exposes the line for the current playback position — from the local lyrics directory,
 *  an optional online search, or an optional local AI transcription. */
final class MusicLyrics {
    static final ModeSetting PLACEMENT = new ModeSetting("lyrics", "Songtexte",
            new String[] { "Aus", "HUD", "Himmel", "HUD + Himmel" }, "Aus");
    static final BoolSetting ONLINE = new BoolSetting("lyricsOnline", "Songtexte online suchen", false);
    static final BoolSetting WEBPLAYER = new BoolSetting("lyricsWebplayer", "Webplayer-Ton einbeziehen", false);
    /** Local AI transcription, used when no synced lyrics are found. Off by default. */
    static final BoolSetting LOCAL_AI = new BoolSetting("lyricsLocalAi",
            "Lokale KI-Transkription", false);
    /** Highlight each word as it is sung; the word in focus gets an accent tint and a soft glow. */
    static final BoolSetting KARAOKE = new BoolSetting("lyricsKaraoke", "Wörter hervorheben", true);
    /** Render captions in the handwriting font. */
    static final BoolSetting HANDWRITING = new BoolSetting("lyricsHandwriting", "Handschrift", false);
    static final ModeSetting SKY_STYLE = new ModeSetting("lyricsSkyStyle", "Himmelschrift",
            new String[] { "Wolken + Mondlicht", "Wolkenschrift", "Sternenschrift", "Mondlicht", "Horizontbogen",
                    "Alle Effekte" }, "Wolken + Mondlicht");
    static final SliderSetting OFFSET = new SliderSetting("lyricsOffset",
            "Songtext-Versatz", -5000, 5000, 100, 0).suffix(" ms");

    /** Sample line shown in the HUD editor preview. */
    private static final String EXAMPLE = "Morgen leuchtet der Himmel hell";

    private static final int MAX_ONLINE_CACHE = 32;
    /** Single daemon thread for all lyrics lookups, so the client tick never blocks on them. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ascend-lyrics");
        thread.setDaemon(true);
        return thread;
    });
    /** Online results per song, least recently used dropped first, so switching back to a song needs no new search.
     *  A search that throws is not cached and may be retried later. */
    private final Map<Track, SyncedLyrics> onlineCache = new LinkedHashMap<Track, SyncedLyrics>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Track, SyncedLyrics> entry) {
            return size() > MAX_ONLINE_CACHE;
        }
    };
    private final MusicLyricsAi ai = new MusicLyricsAi();
    private final SkyLyricsCaption sky = new SkyLyricsCaption();
    private MusicLyricsAi.Source app;
    private Future<SyncedLyrics> lookup;
    private Track requested;
    private boolean requestedOnline;
    private boolean resolved;
    private SyncedLyrics lyrics = SyncedLyrics.EMPTY;
    private String line = "";
    /** Sung progress 0..1 within [line]. */
    private float karaokeProgress;

    /** One word of a caption row with its x offset, running index and weight range for the karaoke highlight. */
    private static final class CaptionWord {
        final String text;
        final float x;
        final int index;
        final int start;
        final int weight;

        CaptionWord(String text, float x, int index, int start, int weight) {
            this.text = text;
            this.x = x;
            this.index = index;
            this.start = start;
            this.weight = weight;
        }
    }

    /** Identifies a song to match against synchronized lyrics. {@code duration} is milliseconds, {@code <= 0} when unknown. */
    static final class Track {
        final String title;
        final String artist;
        final String album;
        final long duration;

        Track(String title, String artist, String album, long duration) {
            this.title = title.trim();
            this.artist = artist.trim();
            this.album = album.trim();
            this.duration = duration;
        }

        /**
         * Duration is left out of equality and the hash, so a song reported with a different
         * length still matches the running lookup and its cached online result.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Track)) return false;
            Track track = (Track) other;
            return title.equals(track.title) && artist.equals(track.artist) && album.equals(track.album);
        }

        @Override
        public int hashCode() {
            return Objects.hash(title, artist, album);
        }
    }

    void tick(Path game, Track track, long position, boolean playing, MusicLyricsAi.Source app) {
        // Cleared every tick, so progress is only non-zero while a line is shown.
        karaokeProgress = 0F;
        boolean aiEnabled = LOCAL_AI.on() && MusicLyricsAi.supported();
        this.app = app;
        boolean online = ONLINE.on();
        // The "Aus" placement is handled as no track, which also cancels a running lookup.
        if (PLACEMENT.index() == 0) track = null;
        // Changing the online setting restarts the lookup too, so turning it on actually triggers a search.
        if (!Objects.equals(requested, track) || requestedOnline != online) {
            requested = track;
            requestedOnline = online;
            lyrics = SyncedLyrics.EMPTY;
            resolved = false;
            // Cancelling with interrupt lets load skip the online search if it has not started
            // yet. The stale future is dropped at once, so get never sees a cancelled task.
            if (lookup != null) lookup.cancel(true);
            lookup = null;
        }
        if (track == null) {
            ai.tick(aiEnabled, null, null, false, 0, 0);
            line = "";
            return;
        }
        // resolved stops a second submit after a finished lookup, even an empty or failed one. A
        // retry happens only when the track or the online setting changes.
        if (lookup == null && !resolved) {
            Track song = track;
            lookup = worker.submit(() -> load(game.resolve("config").resolve("ascend").resolve("lyrics"), song, online));
        }
        if (lookup != null && lookup.isDone()) {
            try {
                lyrics = lookup.get();
            } catch (ExecutionException e) {
                lyrics = SyncedLyrics.EMPTY;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lookup = null;
            resolved = true;
        }
        // The offset shifts the lookup time. With a 10000 ms position and a +500 offset, the line
        // due at 10500 ms is shown, so positive values show lines earlier.
        long offset = Math.round(OFFSET.value());
        // The AI transcription only gets the track once the lookup found no lyrics.
        boolean fallback = resolved && lyrics.isEmpty();
        // The AI always gets a tick. While synced lyrics exist or the lookup is pending, it gets
        // no track.
        String approximate = ai.tick(aiEnabled, fallback ? track : null, app, playing, position, offset);
        // Past a known duration nothing is shown. An unknown duration (<= 0) never blanks the
        // line.
        line = track.duration > 0 && position >= track.duration ? ""
                : fallback ? approximate : lyrics.at(position + offset);
        if (!line.isEmpty())
            karaokeProgress = fallback ? ai.progress() : lyrics.progress(position + offset, track.duration);
    }

    private SyncedLyrics load(Path directory, Track track, boolean online) throws IOException {
        // No lookup for missing titles or oversized metadata fields.
        if (track.title.isEmpty() || track.title.length() > 300 || track.artist.length() > 300
                || track.album.length() > 300) return SyncedLyrics.EMPTY;
        SyncedLyrics local;
        try {
            local = SyncedLyrics.local(directory, track.artist, track.title);
        } catch (IOException e) {
            // Without the online search, a local read error propagates, and tick treats it as no
            // lyrics.
            if (!online) throw e;
            // A failing local read falls back to the online search.
            local = SyncedLyrics.EMPTY;
        }
        // Local hits are never cached. The interrupt check avoids a network search for a lookup
        // that tick has already cancelled.
        if (!local.isEmpty() || !online || Thread.currentThread().isInterrupted())
            return local;
        SyncedLyrics cached = onlineCache.get(track);
        if (cached != null) return cached;
        SyncedLyrics result = SyncedLyrics.online(track.artist, track.title, track.album, track.duration);
        // Empty online results are cached too, so a song with no lyrics online is not searched
        // again while it stays in the cache.
        onlineCache.put(track, result);
        return result;
    }

    private static boolean hudEnabled() {
        int mode = PLACEMENT.index();
        // Modes 1 and 3 are "HUD" and "HUD + Himmel".
        return MusicPlayer.ON.on() && (mode == 1 || mode == 3);
    }

    /** The configurable HUD element: the current line in at most two centered rows, cross-faded on line changes. */
    HudElement hud() {
        return new HudElement("musicLyrics", "Songtexte", 0.5F, 0.76F, 0, 0) {
            private String cachedText, cachedFace;
            private float cachedScale;
            private int cachedDisplayWidth, cachedDisplayHeight, cachedGuiScale;
            private SmoothFont font;
            private String first = "", second = "";
            private int captionWidth = 180, captionHeight = 28;
            /** The row currently shown. A new line fades the old one out before it fades in. */
            private String displayed = "";
            private float visibility;
            private long lastFrame;
            /** Enter time of the current row for the word intro animation. */
            private long enteredAt;
            /** The row's sung progress, switched together with [displayed]. */
            private float displayedProgress;
            /** The rows' words, measured once per layout. Only the lift is animated. */
            private CaptionWord[] firstWords = new CaptionWord[0], secondWords = new CaptionWord[0];
            private int wordCount, totalWeight;

            @Override
            public boolean isEditable() {
                return hudEnabled();
            }

            @Override
            public boolean shouldRender() {
                updateDisplay();
                return hudEnabled() && !displayed.isEmpty();
            }

            @Override
            public int width(boolean preview) {
                layout(preview);
                return captionWidth;
            }

            @Override
            public int height(boolean preview) {
                layout(preview);
                return captionHeight;
            }

            private void updateDisplay() {
                long now = System.nanoTime();
                // Time since the previous call, capped at 0.1 s so a stalled frame cannot skip a
                // fade. The first call counts as 0. This runs from both shouldRender and layout
                // each frame; the later call sees almost no elapsed time, so fades do not run
                // faster.
                float elapsed = lastFrame == 0L ? 0F : Math.min(0.1F, (now - lastFrame) / 1.0E9F);
                lastFrame = now;
                if (!hudEnabled()) {
                    displayed = "";
                    visibility = 0F;
                    return;
                }
                // Without animations the current line is shown immediately.
                if (!Design.animations()) {
                    displayed = line;
                    visibility = line.isEmpty() ? 0F : 1F;
                    displayedProgress = karaokeProgress;
                    return;
                }
                // A changed line first fades the old row out over 0.12 s and only then swaps it
                // in. At 60 fps that is about 8 frames. An empty line ends with displayed empty,
                // so shouldRender turns false.
                if (!line.equals(displayed)) {
                    visibility = Math.max(0F, visibility - elapsed / 0.12F);
                    if (visibility == 0F) {
                        displayed = line;
                        enteredAt = now;
                        displayedProgress = karaokeProgress;
                    }
                } else if (!displayed.isEmpty()) {
                    visibility = Math.min(1F, visibility + elapsed / 0.20F);
                    displayedProgress = karaokeProgress;
                }
            }

            /** Width in the same font used for drawing. */
            private float textWidth(String text) {
                return font == null ? Render.widthGame(text) : font.width(text);
            }

            private int measure(String text) {
                return (int) Math.ceil(textWidth(text));
            }

            // Returns the longest code-point prefix that fits the width, so surrogate pairs are
            // never split. It returns 0 when even the first character is too wide.
            private int fittingEnd(String text, int width) {
                int end = 0;
                while (end < text.length()) {
                    int next = text.offsetByCodePoints(end, 1);
                    if (measure(text.substring(0, next)) > width) break;
                    end = next;
                }
                return end;
            }

            /** Breaks the text into at most two rows; cached until text, font, scale or display size change. */
            private void layout(boolean preview) {
                if (!preview) updateDisplay();
                String text = preview ? EXAMPLE : displayed;
                String face = Design.font();
                Minecraft mc = Minecraft.func_71410_x();
                float scale = scale();
                SmoothFont current = SmoothFont.captions(HANDWRITING.on());
                if (text.equals(cachedText) && face.equals(cachedFace) && scale == cachedScale
                        && font == current && mc.field_71443_c == cachedDisplayWidth
                        && mc.field_71440_d == cachedDisplayHeight
                        && mc.field_71474_y.field_74335_Z == cachedGuiScale) return;
                cachedText = text;
                cachedFace = face;
                cachedScale = scale;
                cachedDisplayWidth = mc.field_71443_c;
                cachedDisplayHeight = mc.field_71440_d;
                cachedGuiScale = mc.field_71474_y.field_74335_Z;
                font = current;
                text = captionText(text);
                // 28 px padding, with the width clamped to 180..300. A 100 px line gives 180; a
                // 400 px line gives 300, leaving 272 px per row.
                captionWidth = Math.max(180, Math.min(300, measure(text) + 28));
                int available = captionWidth - 28;
                int end = fittingEnd(text, available);
                second = "";
                if (end < text.length()) {
                    // Breaks at the last space at or before the cut. With no earlier space the row
                    // is cut mid-word.
                    int space = text.lastIndexOf(' ', end);
                    if (space > 0) end = space;
                    String rest = text.substring(end).trim();
                    int tail = fittingEnd(rest, available);
                    // Text beyond two rows is dropped, and the second row ends in an ellipsis that
                    // is measured into its width.
                    second = tail == rest.length() ? rest
                            : rest.substring(0, fittingEnd(rest, available - measure("…"))).trim() + "…";
                }
                first = text.substring(0, end).trim();
                captionHeight = second.isEmpty() ? 28 : 42;
                // Reset before both rows so word indices and weights run across the whole caption.
                // The per-row draw relies on these totals.
                totalWeight = 0;
                wordCount = 0;
                firstWords = words(first);
                secondWords = words(second);
            }

            private CaptionWord[] words(String row) {
                if (row.isEmpty()) return new CaptionWord[0];
                String[] tokens = row.split(" ");
                CaptionWord[] words = new CaptionWord[tokens.length];
                float x = 0F;
                float space = textWidth(" ");
                for (int i = 0; i < tokens.length; i++) {
                    // At least 2 per word so very short words still get highlight time. For
                    // example, "der" weighs 3 and "a" weighs 2.
                    int weight = Math.max(2, tokens[i].codePointCount(0, tokens[i].length()));
                    words[i] = new CaptionWord(tokens[i], x, wordCount++, totalWeight, weight);
                    totalWeight += weight;
                    x += textWidth(tokens[i]) + space;
                }
                return words;
            }

            /** Draws with the caption font when available, otherwise with the game font. */
            private void text(String value, float x, float y, int color, boolean shadow) {
                if (font == null) {
                    Render.textGame(value, x, y, color, shadow);
                    return;
                }
                int faded = Render.fade(color, 1F);
                if (faded >>> 24 < 8) return;
                font.draw(value, x, y, faded, shadow);
                GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            }

            /** Draws text over two faint dark layers slightly below it. */
            private void caption(String value, float x, float y, int color) {
                text(value, x, y + 1F, 0x18000000, false);
                text(value, x, y + 0.5F, 0x40000000, false);
                text(value, x, y, color, false);
            }

            private void words(CaptionWord[] words, String row, float center, float y, boolean preview) {
                float x = center - textWidth(row) / 2F;
                // Long captions are drawn as a whole, without per-word highlighting.
                if (wordCount > 24) {
                    caption(row, x, y, Render.withAlpha(0xFFF4F6FB, 175));
                    return;
                }
                boolean animate = !preview && Design.animations();
                float age = (System.nanoTime() - enteredAt) / 1.0E9F;
                // Maps sung progress onto word weights. With progress 0.5 and totalWeight 40,
                // position is 20, so a word starting at 18 with weight 4 is active at fraction
                // 0.5.
                float position = (preview ? 0.45F : displayedProgress) * totalWeight;
                // The delay between word intros is at most 30 ms, and the last word starts no more
                // than 0.22 s after the first. With 12 words the delay is 20 ms.
                float stagger = Math.min(0.030F, 0.22F / Math.max(1, wordCount - 1));
                for (CaptionWord word : words) {
                    float intro = animate ? Math.max(0F, Math.min(1F, (age - word.index * stagger) / 0.18F)) : 1F;
                    // Smoothstep, t²(3 − 2t), eases the 0.18 s intro at both ends.
                    intro *= intro * (3F - 2F * intro);
                    float fraction = Math.max(0F, Math.min(1F, (position - word.start) / word.weight));
                    boolean active = KARAOKE.on() && position >= word.start
                            && position < word.start + word.weight;
                    // Focus rises from 0.5 at the word's edges to 1 at its middle.
                    float focus = active ? 0.5F + 0.5F * (float) Math.sin(Math.PI * fraction) : 0F;
                    // The base tint runs from 0.18 on the first word down to 0.08 on the last.
                    float tint = 0.08F + 0.10F * (1F - (float) word.index / Math.max(1, wordCount - 1));
                    // Sung words use alpha 165, upcoming words 105 and the active word 205. With
                    // karaoke off, every word uses 165.
                    int alpha = !KARAOKE.on() ? 165 : active ? 205 : fraction >= 1F ? 165 : 105;
                    int color = Render.withAlpha(Render.mix(0xFFF4F6FB, Theme.accent(), tint + focus * 0.30F), alpha);
                    float oldAlpha = Render.alpha;
                    Render.alpha *= intro;
                    try {
                        // Words start up to 2 px lower and rise into place as the intro completes.
                        float rise = (1F - intro) * 2F;
                        if (active) {
                            int glow = Render.withAlpha(Theme.accent(), Math.round(22F * focus));
                            text(word.text, x + word.x - 0.5F, y + rise, glow, false);
                            text(word.text, x + word.x + 0.5F, y + rise, glow, false);
                        }
                        caption(word.text, x + word.x, y + rise, color);
                    } finally {
                        // Render.alpha is shared state, so it is restored even if drawing throws.
                        Render.alpha = oldAlpha;
                    }
                }
            }

            @Override
            public void render(float x, float y, boolean preview) {
                layout(preview);
                float previousAlpha = Render.alpha;
                Render.alpha *= preview ? 1F : visibility;
                try {
                    float center = x + captionWidth / 2F;
                    // The row offsets of 9 and 23 fit the caption heights of 28 and 42 set in
                    // layout.
                    words(firstWords, first, center, y + 9F, preview);
                    if (!second.isEmpty()) words(secondWords, second, center, y + 23F, preview);
                } finally {
                    Render.alpha = previousAlpha;
                }
            }
        };
    }

    /** Strips the AI transcription marker from a caption. */
    private static String captionText(String text) {
        // Both markers are five characters long.
        return !text.startsWith("[KI] ") && !text.startsWith("[AI] ") ? text : text.substring(5);
    }

    /** User-facing description of the current lyrics source. */
    String status() {
        if (requested == null) return Lang.tr("Wartet auf einen Song.", "Waiting for a song.");
        if (!resolved) return Lang.tr("Lädt Songtext …", "Loading lyrics …");
        if (lyrics.isEmpty() && LOCAL_AI.on()) return ai.status(app);
        return lyrics.isEmpty()
                ? Lang.tr("Kein synchronisierter Songtext gefunden.", "No synced lyrics found.")
                : Lang.tr("Synchronisierter Songtext verfügbar.", "Synced lyrics available.");
    }

    /** Draws the current line in the sky, or clears the sky caption when it should not be shown. */
    void renderSky(RenderWorldLastEvent event) {
        if (!MusicPlayer.ON.on() || PLACEMENT.index() < 2 || PovCapture.cleanVisuals()
                || VideoRender.current() != null) {
            sky.clear();
            return;
        }
        sky.render(event, line, karaokeProgress, requested);
    }
}
