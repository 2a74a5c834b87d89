/*
 * Installs and finds the optional speech parts in a jarvis data folder: a speech-synthesis program
 * with per-voice model files, and a speech-recognition program with a small or base model.
 * Download methods start a daemon thread guarded by a busy marker. They fetch archives and models
 * through fetch, which follows redirects via open, writes a .part file and renames it on success.
 * unzip then unpacks the archives. Progress and errors go into voiceStatus or earsStatus as text,
 * and a spoken confirmation follows on success. The ready checks test only whether the expected
 * files exist.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.client.Minecraft;

/** Haelt Jarvis' optionale Bausteine (Stimme, Spracherkennung) und laedt sie bei Bedarf. */
final class JarvisSetup {

	/**
	 * Download sources for the synthesis archive, the recognition archive, and the base and small
	 * recognition models.
	 */
	static final String PIPER_ZIP = "https://github.com/rhasspy/piper/releases/download/2023.11.14-2/piper_windows_amd64.zip";
	static final String WHISPER_ZIP = "https://github.com/ggml-org/whisper.cpp/releases/download/v1.9.2/whisper-bin-x64.zip";
	static final String WHISPER_MODEL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin";
	static final String WHISPER_MODEL_SMALL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small.bin";

	/**
	 * Shown to the user and written from download threads; during a download fetch overwrites them
	 * with progress at most every 250 ms.
	 */
	static volatile String voiceStatus = "";
	static volatile String earsStatus = "";

	/**
	 * Set while a recognition download runs and cleared in its finally block, so a second request
	 * returns early.
	 */
	private static volatile boolean voiceBusy;
	private static volatile boolean earsBusy;
	/**
	 * File name of the voice being downloaded, null when idle, so only one voice download runs at
	 * a time.
	 */
	private static volatile String busyVoice;

	private JarvisSetup() {
	}

	/**
	 * Every path lookup goes through here, so the folder is created on first use.
	 */
	static File dir() {
		File d = ClientConfig.dataFile("jarvis");
		//noinspection ResultOfMethodCallIgnored
		d.mkdirs();
		return d;
	}

	static File piperExe() {
		return new File(dir(), "piper/piper.exe");
	}

	//
	//region Stimme
	//

	static boolean voiceReady(JarvisVoices.Voice v) {
		// A null voice counts as ready, so no download starts; otherwise both the shared
		// executable and the voice's own files must exist.
		return v == null || (piperExe().isFile() && v.ready());
	}

	/** Laedt eine Stimme samt ihrer (einmaligen) Piper-Programmdateien. */
	static synchronized void downloadVoice(JarvisVoices.Voice v) {
		// synchronized together with busyVoice stops two threads from starting overlapping voice
		// downloads.
		if (v == null || busyVoice != null || voiceReady(v)) return;
		busyVoice = v.file;
		Thread t = new Thread(() -> {
			try {
				// The program archive is fetched only once and shared by all voices; the archive
				// is deleted after unpacking.
				if (!piperExe().isFile()) {
					File zip = new File(dir(), "piper.zip");
					fetch(PIPER_ZIP, zip, true);
					unzip(zip, dir());
					//noinspection ResultOfMethodCallIgnored
					zip.delete();
				}
				v.model().getParentFile().mkdirs();
				// The voice's config is fetched from its model address plus .json, then the model
				// itself.
				fetch(v.url() + ".json", v.config(), true);
				fetch(v.url(), v.model(), true);
				voiceStatus = "\u00A7g" + v.label + " " + Jarvis.tr("bereit", "ready");
				Minecraft.func_71410_x().func_152344_a(() -> Jarvis.say(Jarvis.tr(
						"Neue Stimme installiert. So klinge ich jetzt.",
						"New voice installed. This is how I sound now.")));
			} catch (Exception ex) {
				// The exception message replaces the progress text, so the user sees why it
				// stopped.
				voiceStatus = "\u00A7h" + ex.getMessage();
				BwLog.LOG.warn("Jarvis: Stimme nicht geladen", ex);
			} finally {
				busyVoice = null;
			}
		}, "BwClient-JarvisVoiceDl");
		t.setDaemon(true);
		t.start();
	}

	//endregion

	//
	//region Spracherkennung
	//

	static File whisperExe() {
		// The executable under a Release subfolder is preferred, and the folder root is the
		// fallback.
		File bundled = new File(dir(), "whisper/Release/whisper-cli.exe");
		return bundled.isFile() ? bundled : new File(dir(), "whisper/whisper-cli.exe");
	}

	/** Modelldatei der angegebenen Groesse. */
	static File modelFile(boolean small) {
		return new File(dir(), small ? "ggml-small.bin" : "ggml-base.bin");
	}

	/**
	 * Index 0 of the EAR_MODEL setting selects the small model.
	 */
	static boolean wantSmall() {
		return Jarvis.EAR_MODEL.index() == 0;
	}

	/** Das gewaehlte Modell; faellt auf das andere zurueck, falls nur dieses vorhanden ist. */
	static File whisperModel() {
		// Example: small wanted but only base present returns base; with neither present it
		// returns the missing wanted file, so earsReady stays false.
		File want = modelFile(wantSmall());
		if (want.isFile()) return want;
		File other = modelFile(!wantSmall());
		return other.isFile() ? other : want;
	}

	/** Modell fuer kurze Ausschnitte – bevorzugt das schnelle Basismodell. */
	static File fastModel() {
		// Base is preferred whatever the setting, and the chosen model is the fallback.
		File base = modelFile(false);
		return base.isFile() ? base : whisperModel();
	}

	static boolean earsReady() {
		return whisperExe().isFile() && whisperModel().isFile();
	}

	/** Spracherkennung ist installiert, aber das gewaehlte Modell fehlt noch? */
	static boolean upgradePending() {
		// True when the program exists but the model for the current setting does not, e.g. after
		// switching to small.
		return whisperExe().isFile() && !modelFile(wantSmall()).isFile();
	}

	static boolean earsBusy() {
		return earsBusy;
	}

	/** Laedt die Spracherkennung samt Modell der eingestellten Groesse (einmalig). */
	static void downloadEars() {
		downloadEars(wantSmall(), true);
	}

	/** Ist die Spracherkennung mit irgendeinem Modell fuer die Lied-Erkennung bereit? */
	static boolean lyricsModelReady() {
		return whisperExe().isFile() && (modelFile(false).isFile() || modelFile(true).isFile());
	}

	/** Laedt das Fehlende fuer die Lied-Erkennung nach. */
	static void downloadLyricsModel() {
		// If the small model already exists, small is passed so only the program is fetched;
		// otherwise the base model is fetched too.
		if (!lyricsModelReady()) downloadEars(modelFile(true).isFile(), false);
	}

	private static synchronized void downloadEars(boolean small, boolean announce) {
		// Returns early when busy, or when both the program and the requested model are present.
		if (earsBusy || (whisperExe().isFile() && modelFile(small).isFile())) return;
		// Read before downloading: if a model already worked, the announcement reports more
		// accurate recognition instead of first setup.
		boolean upgrade = earsReady();
		earsBusy = true;
		Thread t = new Thread(() -> {
			try {
				if (!whisperExe().isFile()) {
					File zip = new File(dir(), "whisper.zip");
					fetch(WHISPER_ZIP, zip, false);
					unzip(zip, new File(dir(), "whisper"));
					//noinspection ResultOfMethodCallIgnored
					zip.delete();
				}
				fetch(small ? WHISPER_MODEL_SMALL : WHISPER_MODEL, modelFile(small), false);
				earsStatus = "\u00A7g" + Jarvis.tr("bereit", "ready");
				Minecraft.func_71410_x().func_152344_a(() -> Jarvis.say(upgrade
						? Jarvis.tr("Meine genauere Spracherkennung ist bereit.",
						"My more accurate speech recognition is ready.")
						: Jarvis.tr("Meine Spracherkennung ist bereit. Halte die Sprech-Taste gedrückt und sprich.",
						"My speech recognition is ready. Hold the talk key and speak.")));
			} catch (Exception ex) {
				earsStatus = "\u00A7h" + ex.getMessage();
				BwLog.LOG.warn("Jarvis: Spracherkennung nicht geladen", ex);
			} finally {
				earsBusy = false;
			}
		}, "BwClient-JarvisEarsDl");
		t.setDaemon(true);
		t.start();
	}

	//endregion

	//
	//region Hilfsfunktionen
	//

	private static void fetch(String url, File target, boolean voice) throws Exception {
		// An existing non-empty target is kept, so a repeated install skips finished files.
		if (target.isFile() && target.length() > 0) return;
		// Writing to a .part file keeps a half-finished download from passing the isFile checks on
		// the target.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection conn = open(url);
		long total = conn.getContentLengthLong();
		long done = 0, lastShow = 0;
		String name = target.getName();
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				long now = System.currentTimeMillis();
				// Progress example: 30,000,000 of 120,000,000 bytes shows 25%; with unknown length
				// 147,000,000 bytes shows 147 MB.
				if (now - lastShow > 250) {
					lastShow = now;
					String s = "\u00A7e" + Jarvis.tr("lädt ", "downloading ") + name + " "
							+ (total > 0 ? (done * 100 / total) + "%" : (done / 1000000) + " MB");
					if (voice) voiceStatus = s;
					else earsStatus = s;
				}
			}
		} finally {
			conn.disconnect();
		}
		// A cut-off transfer can be detected only when the length is known; the partial file is
		// then removed and the call fails.
		if (total > 0 && done < total) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			throw new IllegalStateException(Jarvis.tr("Download abgebrochen", "Download interrupted"));
		}
		//noinspection ResultOfMethodCallIgnored
		target.delete();
		// The target is removed first because File.renameTo can fail when the destination exists
		// on some platforms.
		if (!part.renameTo(target)) throw new IllegalStateException("rename " + name);
	}

	/** Folgt Weiterleitungen manuell (hoechstens 6). */
	private static HttpURLConnection open(String url) throws Exception {
		for (int i = 0; i < 6; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed by hand so a relative Location is resolved against the
			// current address.
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("User-Agent", "Ascend/9.47.319");
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			int code = c.getResponseCode();
			if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
				url = new URL(new URL(url), c.getHeaderField("Location")).toString();
				c.disconnect();
				continue;
			}
			// Any final status other than 200 fails the download, including a 3xx without
			// Location.
			if (code != 200) throw new IllegalStateException("HTTP " + code);
			return c;
		}
		throw new IllegalStateException(Jarvis.tr("zu viele Weiterleitungen", "too many redirects"));
	}

	private static void unzip(File zip, File into) throws Exception {
		into.mkdirs();
		// Canonical form removes .. segments so the containment check below compares real paths.
		String base = into.getCanonicalPath();
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
			byte[] buf = new byte[65536];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// Adding the separator stops a sibling folder whose name starts with the base name
				// from passing, e.g. whisper2 next to whisper.
				File f = new File(into, entry.getName());
				// Eintraege ausserhalb des Zielordners ueberspringen
				if (!f.getCanonicalPath().startsWith(base + File.separator)) continue;
				if (entry.isDirectory()) {
					//noinspection ResultOfMethodCallIgnored
					f.mkdirs();
					continue;
				}
				// Parent folders are created here because directory entries may come later in the
				// archive or be absent.
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					int n;
					while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
				}
			}
		}
	}

	//endregion
}
