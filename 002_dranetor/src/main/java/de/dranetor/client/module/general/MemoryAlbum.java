/*
 * Keeps one JSON card per played round, named by the round's start time in milliseconds, in a
 * per-account album directory. It can add a PNG with the same id next to a card. current() picks
 * the directory, remember() builds a card from a round log, and save() writes it atomically.
 * attach() refuses to run until that card file exists. list() reads every well-formed card back,
 * newest first, and logs and skips any file it cannot parse.
 */
package de.dranetor.client.module.general;

import com.google.gson.Gson;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;

/** Album of played rounds: one JSON card per round, optionally with a PNG screenshot. */
public final class MemoryAlbum {
    private static final Gson JSON = new Gson();
    /**
     * The directory may not exist until the first save creates it. Until then listFiles returns
     * null and list() yields an empty list.
     */
    private final File directory;

    /**
     * Gson maps these public fields directly. The id also serves as the file name stem.
     */
    public static final class Card {
        public long id;
        public String map = "";
        public String team = "";
        public boolean won, abrupt, sim;
        public int kills, finals, beds;
    }

    MemoryAlbum(File directory) { this.directory = directory; }

    public static MemoryAlbum current() {
        String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        // Only exactly 32 lowercase hex characters are accepted, so no path separators can reach
        // the data path. Anything else, including null, shares the "local" album.
        if (uuid == null || !uuid.matches("[a-f0-9]{32}")) uuid = "local";
        return new MemoryAlbum(ClientConfig.dataFile("album/" + uuid));
    }

    /** Newest card first. */
    public List<Card> list() {
        List<Card> cards = new ArrayList<>();
        // The filter keeps only digit-only JSON names, which leaves out the PNGs and the
        // photo-*.tmp files in the same directory.
        File[] files = directory.listFiles((dir, name) -> name.matches("[0-9]+\\.json"));
        if (files != null) for (File file : files) try {
            Card card = JSON.fromJson(JsonFiles.read(file), Card.class);
            // The card is kept only if its id matches its own file name and map and team are not
            // null, as Gson leaves them when the JSON holds an explicit null. These are the same
            // rules save() enforces.
            if (card != null && card.id > 0 && file.getName().equals(card.id + ".json")
                    && card.map != null && card.team != null) cards.add(card);
        } catch (Exception failure) { BwLog.LOG.warn("Albumkarte nicht lesbar: " + file.getName(), failure); }
        // Sorting is descending by id. Since ids are start times, this puts the newest round
        // first.
        Collections.sort(cards, (a, b) -> Long.compare(b.id, a.id));
        return cards;
    }

    public void remember(AiCoach.RoundLog round) throws IOException {
        Card card = new Card();
        // Two rounds with the same start millisecond write to the same file, and the later one
        // replaces the earlier.
        card.id = round.startMillis();
        card.map = round.map == null ? "" : Bedwars.cleanMapName(round.map);
        // Teammates are stored as one string, for example "A, B".
        card.team = String.join(", ", round.mates);
        card.won = round.won();
        card.abrupt = round.abrupt;
        card.sim = round.sim;
        card.kills = round.kills;
        card.finals = round.finals;
        card.beds = round.beds;
        save(card);
    }

    void save(Card card) throws IOException {
        if (card.id <= 0 || card.map == null || card.team == null) throw new IOException("Invalid album card");
        Files.createDirectories(directory.toPath());
        JsonFiles.writeAtomic(new File(directory, card.id + ".json"), JSON.toJson(card));
    }

    public File picture(long id) { return new File(directory, id + ".png"); }

    /** Copies a screenshot next to its card after validating that it is a bounded PNG. */
    public void attach(long id, File screenshot) throws IOException {
        // The card must already be saved, because the picture is addressed only by the card's id.
        if (id <= 0 || !new File(directory, id + ".json").isFile()) throw new IOException("Missing album card");
        // The 32 MiB file-size cap is checked before any decoding starts.
        if (!screenshot.isFile() || screenshot.length() > 32 * 1024 * 1024L)
            throw new IOException("Image too large or missing");
        try (ImageInputStream input = ImageIO.createImageInputStream(screenshot)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Invalid image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                // Only the first matching reader is checked. Width times height is multiplied in
                // long to avoid int overflow. 4096×4096 = 16,777,216 passes exactly, while
                // 4097×4096 is rejected.
                if (!"png".equalsIgnoreCase(reader.getFormatName())
                        || (long) reader.getWidth(0) * reader.getHeight(0) > 16_777_216L)
                    throw new IOException("Use a PNG screenshot up to 16 megapixels");
            } finally { reader.dispose(); }
        }
        // The temporary copy sits in the album directory itself, so the following move stays
        // within one file system and replaces the old picture. The finally block removes the
        // leftover if the copy or the move fails.
        Path temporary = Files.createTempFile(directory.toPath(), "photo-", ".tmp");
        try {
            Files.copy(screenshot.toPath(), temporary, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, picture(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temporary); }
    }
}
