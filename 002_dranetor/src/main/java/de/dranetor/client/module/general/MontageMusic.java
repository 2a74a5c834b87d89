/*
 * Holds a fixed list of downloadable tracks with attribution, downloads one on demand, and saves
 * and restores the music selection kept in VideoRender.music. Selection indices form one sequence:
 * VideoMusic styles, then the TRACKS entries, then the files from VideoRender.musicFiles, with 0
 * before them all.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

/** Curated downloadable music with attribution, plus the saved music choice. */
public final class MontageMusic {
	/** A curated track with its source and attribution. */
	public static final class Track {
		public final String name;
		public final String file;
		public final String mood;
		public final String page;
		public final String download;
		public final String credits;
		public final double bpm = 128;
		public final double firstBeat;

		Track(String name, String file, String mood, String page, String download,
				String watch, double firstBeat) {
			this.name = name;
			this.file = file;
			this.mood = mood;
			this.page = page;
			this.download = download;
			this.firstBeat = firstBeat;
			// The credit text that ensure writes as a sidecar next to the downloaded file.
			this.credits = name + "\nMusic provided by NoCopyrightSounds.\nDownload/Stream: "
					+ page + "\nWatch: " + watch + "\n";
		}
		public File file() { return new File(VideoRender.musicDir(), file); }
	}

	public static final Track[] TRACKS = {
		new Track("Janji – Heroes Tonight (feat. Johnning)", "Janji - Heroes Tonight.mp3",
				"Melodisch · Ranked + Cinema", "https://ncs.io/ht",
				"https://ncs.io/track/download/2ede9de2-8386-4210-b2a0-b36d731c8a4e",
				"https://youtu.be/3nQNiWdeH2Q", .12),
		new Track("Elektronomia – The Sky High", "Elektronomia - The Sky High.mp3",
				"Energisch · Electronic", "https://ncs.io/theskyhigh",
				"https://ncs.io/track/download/aa0a19cf-3a0c-4c24-b46f-4a1243ea8758",
				"https://ncs.lnk.to/theskyhighAT/youtube", .24)
	};

	private MontageMusic() {}
	public static Track track(int choice) {
		// With s = STYLES.length, choice s+1 gives TRACKS[0]; lower choices and user files give
		// null.
		int i = choice - 1 - VideoMusic.STYLES.length;
		return i >= 0 && i < TRACKS.length ? TRACKS[i] : null;
	}
	public static boolean curated(String file) {
		for (Track t : TRACKS) if (t.file.equalsIgnoreCase(file)) return true;
		return false;
	}

	/** Downloads the track from its provider unless it is already present. */
	public static synchronized File ensure(Track t) throws IOException {
		File out = t.file();
		// Synchronized, so parallel calls never write the same .part file. A file over 10,000
		// bytes counts as present, and no request is made.
		if (out.length() > 10_000) return out;
		// Data goes to a .part file first, so a failed transfer never leaves a partial file under
		// the track name.
		File part = new File(out.getParentFile(), out.getName() + ".part");
		HttpURLConnection c = (HttpURLConnection) new URL(t.download).openConnection();
		c.setConnectTimeout(8_000); c.setReadTimeout(15_000);
		c.setRequestProperty("User-Agent", "Ascend video creator");
		try {
			// Anything other than status 200 with an audio content type is rejected before
			// reading.
			if (c.getResponseCode() != 200
					|| !c.getContentType().toLowerCase(Locale.ROOT).startsWith("audio/")) {
				throw new IOException("Kein Audio-Download vom Anbieter");
			}
			try (InputStream in = c.getInputStream();
					OutputStream os = new FileOutputStream(part)) {
				byte[] buffer = new byte[16_384];
				long total = 0;
				for (int n; (n = in.read(buffer)) >= 0;) {
					total += n;
					// Aborts past 40 MiB instead of writing an unbounded response to disk.
					if (total > 40 * 1024 * 1024) {
						throw new IOException("Musikdatei zu groß");
					}
					os.write(buffer, 0, n);
				}
			}
			if (part.length() < 10_000) throw new IOException("Musikdatei unvollständig");
			Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.write(new File(out.getParentFile(), t.file + ".credits.txt").toPath(),
					t.credits.getBytes(StandardCharsets.UTF_8));
			return out;
		} finally {
			// Also runs after a successful move, when the .part file is already gone, so delete
			// only clears leftovers from failures.
			c.disconnect(); part.delete();
		}
	}

	public static void saveChoice() {
		try {
			JsonFiles.writeAtomic(ClientConfig.dataFile("montage-music.json"),
					"{\"choice\":\"" + key(VideoRender.music).replace("\\", "\\\\").replace("\"", "\\\"")
							+ "\"}");
		} catch (Exception ex) { BwLog.LOG.warn("Music selection", ex); }
	}

	private static String key(int choice) {
		// Styles and curated tracks are stored by index, and user files by name, so a change in
		// listing order keeps the selection. An out-of-range user index falls back to "choice:0".
		if (choice <= VideoMusic.STYLES.length + TRACKS.length) return "choice:" + choice;
		List<File> fs = VideoRender.musicFiles();
		int i = choice - 1 - VideoMusic.STYLES.length - TRACKS.length;
		return i >= 0 && i < fs.size() ? fs.get(i).getName() : "choice:0";
	}

	public static void restoreChoice() {
		// Loads the effect settings too, so one call restores both saved choices.
		MontageEffects.restoreChoice();
		try {
			File f = ClientConfig.dataFile("montage-music.json");
			if (!f.isFile()) return;
			String key = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()),
					StandardCharsets.UTF_8)).getAsJsonObject().get("choice").getAsString();
			if (key.startsWith("choice:")) {
				int i = Integer.parseInt(key.substring(7));
				// Numeric keys outside the built-in range are ignored, and the current selection
				// stays.
				if (i >= 0 && i <= VideoMusic.STYLES.length + TRACKS.length) VideoRender.music = i;
			} else {
				List<File> fs = VideoRender.musicFiles();
				// A saved file name that is no longer listed leaves the selection unchanged.
				for (int i = 0; i < fs.size(); i++) if (fs.get(i).getName().equals(key)) {
					VideoRender.music = 1 + VideoMusic.STYLES.length + TRACKS.length + i;
				}
			}
		} catch (Exception ex) { BwLog.LOG.warn("Music selection", ex); }
	}
}
