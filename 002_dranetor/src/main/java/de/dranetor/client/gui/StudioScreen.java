/*
 * Runs the video editor in one screen with two modes: a project list when project is null, and an
 * editor for one StudioProject with a preview, a multi-track timeline and clip buttons. The nested
 * picker and dialog screens build clips and hand them back through addClip, then show this same
 * screen instance again. Nearly every edit follows one order: change the project or the selection,
 * then call save(), then rebuild the buttons. The playhead, selTrack and selClip are shared by
 * rendering, mouse dragging and keyboard input. Frames renders preview stills with an ffmpeg
 * process on a worker thread and registers the textures on the client thread.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.StudioExport;
import de.dranetor.client.module.general.StudioProject;
import de.dranetor.client.module.general.StudioScene;
import de.dranetor.client.module.general.StudioSceneCapture;
import de.dranetor.client.module.general.StudioScenePlayer;
import de.dranetor.client.module.general.VideoRender;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;

/** Studio: der Videoeditor. Projektliste und Editoransicht in einem Screen. Die Vorschau zeigt
 *  Quellbilder per ffmpeg (gecacht). */
public final class StudioScreen extends GuiScreen {

	/**
	 * Screen shown again when Back is pressed in list mode.
	 */
	private final GuiScreen parent;
	/** null = Projektliste, sonst offenes Projekt. */
	private StudioProject project;
	/**
	 * Reloaded on every list-mode rebuild; the open and delete button ids index into it as scroll
	 * plus row offset.
	 */
	private List<StudioProject> projects;
	/**
	 * Index of the first visible row; it moves in steps of 7, matching the seven rows shown.
	 */
	private int scroll;

	private GuiTextField nameField;
	/**
	 * Panel geometry, recomputed on every rebuild, capped at 680×380 and centred.
	 */
	private int px, py, pw, ph;
	/**
	 * Position in project time in milliseconds; mouse input snaps it to 50 ms and the arrow keys
	 * move it in 500 or 5000 ms steps.
	 */
	private long playhead;
	/**
	 * Indices into project.tracks and that track's clips, with -1 meaning nothing is selected;
	 * selected() bounds-checks them, so stale indices yield null.
	 */
	private int selTrack = -1, selClip = -1;
	/**
	 * Message drawn at the bottom of the panel whenever it is non-empty.
	 */
	private String status = "";

	/** Zeitleiste: Geometrie (von der Renderung übernommen) + Ziehen. */
	private float tlX, tlW;
	/**
	 * Written during rendering and read by the mouse handlers, so hit tests use the geometry that
	 * was last drawn.
	 */
	private int tlTop;
	private int drag;               // 0 keins, 1 Kopf, 2 Clip bewegen, 3 linke Kante, 4 rechte Kante
	/**
	 * Clip state captured at mouse-down. Every drag event recomputes from these originals plus the
	 * total mouse offset, so rounding does not pile up over many events.
	 */
	private long dragStart, dragIn, dragSrcDur;
	private int dragMouseX, dragFromTrack;
	/**
	 * Row height of a track; rows sit 22 px apart, which leaves a 2 px gap between them.
	 */
	private static final int TRACK_H = 20;

	public StudioScreen(GuiScreen parent) {
		this(parent, null);
	}

	/**
	 * A null project opens the project list instead of the editor.
	 */
	public StudioScreen(GuiScreen parent, StudioProject open) {
		this.parent = parent;
		this.project = open;
	}

	/**
	 * Reads the language setting on every call, so labels follow it whenever the buttons are
	 * rebuilt.
	 */
	private static String tr(String de, String en) {
		return Lang.english() ? en : de;
	}

	/**
	 * Rebuilds all buttons from the current state. List mode uses ids 20–26 (open), 40–46
	 * (delete), 60–63 and 0. Editor mode uses ids 0–11, and ids 7–11 appear only while a clip is
	 * selected, which is why selection changes call this method.
	 */
	@Override
	public void func_73866_w_() {
		Keyboard.enableRepeatEvents(true);
		pw = Math.min(this.field_146294_l - 20, 680);
		ph = Math.min(this.field_146295_m - 16, 380);
		px = (this.field_146294_l - pw) / 2;
		py = (this.field_146295_m - ph) / 2;
		this.field_146292_n.clear();
		if (project == null) {
			projects = StudioProject.list();
			int top = py + 46;
			// At most seven rows, so ids 20+i and 40+i never reach the fixed ids from 60 upward.
			for (int i = 0; i < 7 && scroll + i < projects.size(); i++) {
				int y = top + i * 26;
				this.field_146292_n.add(new RoundButton(20 + i, px + pw - 146, y, 100, 20,
						"§l" + tr("Öffnen", "Open")));
				this.field_146292_n.add(new RoundButton(40 + i, px + pw - 42, y, 26, 20, "§h✕"));
			}
			int by = py + ph - 30;
			this.field_146292_n.add(new RoundButton(60, px + 16, by, 130, 20,
					"§l+ " + tr("Neues Projekt", "New project")));
			this.field_146292_n.add(new RoundButton(61, px + 150, by, 40, 20, "◀"));
			this.field_146292_n.add(new RoundButton(62, px + 194, by, 40, 20, "▶"));
			this.field_146292_n.add(new RoundButton(63, px + 238, by, 120, 20,
					"§e" + tr("Meine Videos", "My videos")));
			this.field_146292_n.add(new RoundButton(0, px + pw - 116, by, 100, 20, tr("Zurück", "Back")));
			return;
		}
		// Recreated on each rebuild and filled from project.name, which is why save() copies the
		// typed text into the project before most rebuilds.
		nameField = new GuiTextField(99, this.field_146289_q, px + 16, py + 28, 160, 18);
		nameField.func_146203_f(40);
		nameField.func_146180_a(project.name);
		// Kopfleiste
		this.field_146292_n.add(new RoundButton(2, px + 184, py + 27, 56, 20, project.fps + " FPS"));
		this.field_146292_n.add(new RoundButton(1, px + pw - 196, py + 27, 90, 20,
				"§b§l" + tr("Export", "Export")));
		this.field_146292_n.add(new RoundButton(0, px + pw - 102, py + 27, 86, 20, tr("Zurück", "Back")));
		// Fußleiste: Clip-Knöpfe nur bei Auswahl
		int ay = py + ph - 30;
		this.field_146292_n.add(new RoundButton(3, px + 16, ay, 74, 20, "+ Video"));
		this.field_146292_n.add(new RoundButton(4, px + 94, ay, 74, 20, "+ " + tr("Szene", "Scene")));
		this.field_146292_n.add(new RoundButton(5, px + 172, ay, 64, 20, "+ Text"));
		this.field_146292_n.add(new RoundButton(6, px + 240, ay, 64, 20, "+ " + tr("Spur", "Track")));
		// The clip controls depend on the selection; the last button becomes the camera-path
		// button for scene clips (type 1) and the text editor for text clips (type 2).
		StudioProject.Clip sel = selected();
		if (sel != null) {
			this.field_146292_n.add(new RoundButton(7, px + 320, ay, 62, 20, tr("Teilen", "Split")));
			this.field_146292_n.add(new RoundButton(8, px + 386, ay, 62, 20, "×" + trim(sel.speed)));
			if (sel.type == 1) { }
			this.field_146292_n.add(new RoundButton(9, px + 452, ay, 78, 20, sizeLabel(sel)));
			this.field_146292_n.add(new RoundButton(10, px + 534, ay, 26, 20, "§h✕"));
			if (sel.type == 1) {
				this.field_146292_n.add(new RoundButton(11, px + 564, ay, 100, 20,
						"§b" + tr("Kamerafahrt", "Camera path")));
			} else if (sel.type == 2) {
				this.field_146292_n.add(new RoundButton(11, px + 564, ay, 100, 20,
						tr("Text ändern", "Edit text")));
			}
		}
	}

	/**
	 * Drops a zero fraction: 2.0 becomes "2" while 0.5 stays "0.5".
	 */
	private static String trim(float f) {
		return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
	}

	/**
	 * Text clips show only their position. Other clips show "Full" at scale 100 or more, else for
	 * example "50% ↖".
	 */
	private static String sizeLabel(StudioProject.Clip clip) {
		if (clip.type == 2 || clip.scale >= 100) return clip.type == 2 ? posName(clip.pos) : tr("Vollbild", "Full");
		return clip.scale + "% " + posName(clip.pos);
	}

	/**
	 * Positions 1–4 are the corners; any other value means the centre.
	 */
	private static String posName(int pos) {
		return switch (pos) {
			case 1 -> "↖";
			case 2 -> "↗";
			case 3 -> "↙";
			case 4 -> "↘";
			default -> tr("Mitte", "Center");
		};
	}

	private StudioProject.Clip selected() {
		if (project == null || selTrack < 0 || selTrack >= project.tracks.size()) return null;
		List<StudioProject.Clip> clips = project.tracks.get(selTrack).clips;
		return selClip >= 0 && selClip < clips.size() ? clips.get(selClip) : null;
	}

	/**
	 * In list mode nameField is null and project is null, so nothing is written.
	 */
	private void save() {
		if (project != null) {
			project.name = nameField == null ? project.name : nameField.func_146179_b().trim();
			project.save();
		}
	}

	/**
	 * Runs when this screen is closed: turns key repeat off and persists the open project.
	 */
	@Override
	public void func_146281_b() {
		Keyboard.enableRepeatEvents(false);
		save();
	}

	@Override
	public void func_73876_c() {
		if (nameField != null) nameField.func_146178_a();
	}

	/**
	 * Reads the selection before the switch so the clip-specific ids (7–11) can share one null
	 * check.
	 */
	@Override
	protected void func_146284_a(GuiButton button) {
		if (project == null) {
			listAction(button);
			return;
		}
		StudioProject.Clip sel = selected();
		switch (button.field_146127_k) {
			// Returns to the project list without leaving the screen; the rebuild reloads the list
			// from storage.
			case 0 -> {
				save();
				project = null;
				selClip = -1;
				selTrack = -1;
				func_73866_w_();
			}
			case 1 -> {
				save();
				// Starts the export with a no-op progress callback, and switches to the export
				// screen only when the start succeeds.
				if (StudioExport.start(project, progress -> { })) {
					this.field_146297_k.func_147108_a(new StudioExportScreen());
				}
			}
			case 2 -> {
				// Toggles between 30 and 60; any value other than 60 becomes 60.
				project.fps = project.fps == 60 ? 30 : 60;
				func_73866_w_();
			}
			case 3 -> {
				// Saves first because the picker comes back through addClip and then shows this
				// screen again.
				save();
				this.field_146297_k.func_147108_a(new VideoPicker(this));
			}
			case 4 -> {
				save();
				this.field_146297_k.func_147108_a(new ScenePicker(this));
			}
			// A null clip tells TextDialog to create a new text clip.
			case 5 -> this.field_146297_k.func_147108_a(new TextDialog(this, null));
			case 6 -> {
				// A project holds at most four tracks.
				if (project.tracks.size() < 4) {
					project.tracks.add(new StudioProject.Track());
					func_73866_w_();
				}
			}
			default -> {
				if (sel == null) return;
				switch (button.field_146127_k) {
					case 7 -> split(sel);
					case 8 -> {
						int i = 0;
						// Finds the entry of SPEEDS that matches the current speed within 0.01 and
						// moves to the next one, wrapping to the first. If no entry matches, i
						// stays 0 and the speed becomes SPEEDS[1].
						for (int j = 0; j < StudioProject.SPEEDS.length; j++) {
							if (Math.abs(StudioProject.SPEEDS[j] - sel.speed) < 0.01F) i = j;
						}
						sel.speed = StudioProject.SPEEDS[(i + 1) % StudioProject.SPEEDS.length];
					}
					case 9 -> {
						// Text clips cycle their position 0→1→2→3→4→0.
						if (sel.type == 2) sel.pos = (sel.pos + 1) % 5;
						else {
							// Cycle for other clips: full, then 50% centre, then 50% at corners
							// 1–4, then 33% centre, then 33% corners, then full again. For
							// example, scale 50 at pos 4 becomes 33 at pos 0, and scale 33 at pos
							// 4 becomes 100.
							if (sel.scale >= 100) {
								sel.scale = 50;
								sel.pos = 0;
							} else if (sel.pos < 4) {
								sel.pos++;
							} else if (sel.scale == 50) {
								sel.scale = 33;
								sel.pos = 0;
							} else {
								sel.scale = 100;
								sel.pos = 0;
							}
						}
					}
					case 10 -> {
						// Removes by index and clears only selClip, so later clips are added to
						// the same track.
						project.tracks.get(selTrack).clips.remove(selClip);
						selClip = -1;
					}
					case 11 -> {
						if (sel.type == 2) this.field_146297_k.func_147108_a(
								new TextDialog(this, sel));
						else openScene(sel);
						// Returns early because another screen takes over; openScene saves on its
						// own and the text dialog saves through addClip.
						return;
					}
				}
				// Every other clip edit is persisted, and the rebuild refreshes the speed and size
				// labels.
				save();
				func_73866_w_();
			}
		}
	}

	/**
	 * Handles list-mode buttons; the id ranges are tested in order, so the delete range 40–59 is
	 * checked before the open range.
	 */
	private void listAction(GuiButton button) {
		if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(parent);
		else if (button.field_146127_k == 60) {
			project = new StudioProject();
			save();
			func_73866_w_();
		} else if (button.field_146127_k == 61) {
			// Pages back by seven rows and stops at 0.
			scroll = Math.max(0, scroll - 7);
			func_73866_w_();
		} else if (button.field_146127_k == 62) {
			// Pages forward only while a further row exists.
			if (scroll + 7 < projects.size()) scroll += 7;
			func_73866_w_();
		} else if (button.field_146127_k == 63) RoundArchive.reveal(VideoRender.videoDir());
		else if (button.field_146127_k >= 40 && button.field_146127_k < 60) {
			// Deletes the project's file directly; the rebuild then lists the remaining projects
			// from storage.
			StudioProject picked = projects.get(scroll + button.field_146127_k - 40);
			picked.file().delete();
			status = "§7" + tr("Projekt gelöscht", "Project deleted");
			func_73866_w_();
		} else if (button.field_146127_k >= 20) {
			// Opens a fresh copy loaded from the file and starts with the playhead at 0 and
			// nothing selected.
			project = StudioProject.load(projects.get(scroll + button.field_146127_k - 20).file());
			playhead = 0;
			selClip = -1;
			selTrack = -1;
			func_73866_w_();
		}
	}

	/**
	 * Opens a scene clip in the scene player to edit its camera path. The current server is left
	 * first through ReplayOpen. The player's close callback saves and shows this same screen
	 * again, with any camera changes in the clip. A false return from open is thrown so that it
	 * follows the same path as a load error: log, toast, return here.
	 */
	private void openScene(StudioProject.Clip clip) {
		if (clip.missing()) {
			status = "§h" + tr("Die Szenendatei fehlt", "The scene file is missing");
			return;
		}
		save();
		StudioScreen self = this;
		ReplayOpen.leaveServer(this, () -> {
			try {
				StudioScene scene = StudioScene.load(clip.file(), false);
				if (!StudioScenePlayer.open(scene, clip.camera, () -> {
					save();
					Minecraft.func_71410_x().func_147108_a(self);
				})) throw new IllegalStateException("Player");
			} catch (Exception e) {
				BwLog.LOG.warn("Studio: Szene nicht geöffnet", e);
				ToastHud.notice(tr("Szene konnte nicht geöffnet werden", "Scene could not be opened"), 0xFFEF4444);
				Minecraft.func_71410_x().func_147108_a(self);
			}
		});
	}

	/**
	 * Cuts the clip at the playhead into two clips on the same track. The playhead must lie more
	 * than 100 ms inside both ends. Example: start 2000, in 500, srcDur 6000, speed 2 and playhead
	 * 3000 give outOff 1000 and srcOff 2000. The new rest clip then starts at 3000 with in 2500
	 * and srcDur 4000, and the original keeps srcDur 2000.
	 */
	private void split(StudioProject.Clip clip) {
		long at = playhead;
		if (at <= clip.start + 100 || at >= clip.end() - 100) {
			status = "§7" + tr("Abspielkopf in die Mitte des Clips stellen", "Place the playhead inside the clip");
			return;
		}
		long outOff = at - clip.start;
		// Output time is scaled by speed to get source time; text clips have no source, so they
		// are not scaled.
		long srcOff = clip.type == 2 ? outOff : (long) (outOff * clip.speed);
		StudioProject.Clip rest = clip.copy();
		rest.start = at;
		rest.in = clip.in + srcOff;
		rest.srcDur = clip.srcDur - srcOff;
		clip.srcDur = srcOff;
		project.tracks.get(selTrack).clips.add(rest);
		// The caller saves and rebuilds after this, so the split does not persist here.
		project.tracks.get(selTrack).sort();
		status = "§7" + tr("Clip geteilt", "Clip split");
	}

	/** Vom Auswahlscreen: Clip an den Abspielkopf auf die gewählte Spur. */
	void addClip(StudioProject.Clip clip) {
		if (project == null) return;
		// Clamps the track into range: selTrack -1 gives track 0, and selTrack 5 with three tracks
		// gives track 2.
		int track = Math.max(0, Math.min(project.tracks.size() - 1, selTrack));
		clip.start = playhead;
		project.tracks.get(track).clips.add(clip);
		project.tracks.get(track).sort();
		playhead = clip.end();
		save();
	}

	/**
	 * Lets the scene-cut callback check whether a project is still open before adding its clip.
	 */
	StudioProject project() {
		return project;
	}

	/**
	 * Draws the editor: name field, preview, info text, ruler, tracks, clips and playhead. It also
	 * stores the timeline geometry that the mouse handlers read.
	 */
	@Override
	public void func_73863_a(int mx, int my, float pt) {
		Theme.backdrop(this.field_146294_l, this.field_146295_m, 0x9905070D);
		Theme.window(px, py, pw, ph, 12, 245);
		if (project == null) {
			drawList(mx, my);
			super.func_73863_a(mx, my, pt);
			return;
		}
		Theme.title("Studio", px + 16, py + 8, 1f);
		Render.text(tr("Projektname:", "Project name:"), px + 16 + Render.width("§lStudio") + 10, py + 10,
				0xFFB3BFD1, false);
		Render.rounded(px + 14, py + 26, 164, 22, 6, 0x22FFFFFF);
		nameField.func_146194_f();
		// The timeline spans at least 10 s and runs 2 s past the project end, leaving room to drag
		// past the end. A 30 s project spans 32 s.
		long total = Math.max(10_000, project.duration() + 2000);
		int pvX = px + 16, pvY = py + 54, pvW = 240, pvH = 135;
		// Vorschau
		Theme.box(pvX - 2, pvY - 2, pvW + 4, pvH + 4, 6, Theme.card());
		drawPreview(pvX, pvY, pvW, pvH);
		// Infos rechts neben der Vorschau
		float ix = pvX + pvW + 14;
		Render.text(tr("Abspielkopf: ", "Playhead: ") + "§f" + clock(playhead) + "§7 / "
				+ clock(project.duration()), ix, pvY, 0xFFB3BFD1, false);
		StudioProject.Clip sel = selected();
		if (sel != null) {
			Render.text("§f" + Render.trim(sel.label(), 220), ix, pvY + 14, 0xFFFFFFFF, false);
			Render.text(clock(sel.start) + " – " + clock(sel.end()) + " §8· §7×" + trim(sel.speed)
					+ (sel.type == 1 ? " §8· §7" + sel.camera.size() + " "
					+ tr("Kamerapunkte", "camera points") + " §8· §7" + tr("ohne Ton", "no audio") : "")
					+ (sel.missing() ? " §8· §h" + tr("Datei fehlt!", "file missing!") : ""), ix,
					pvY + 26, 0xFFB3BFD1, false);
		} else Render.text(tr("Clip anklicken: verschieben, Kanten ziehen = kürzen.",
				"Click a clip: drag to move, drag edges to trim."), ix, pvY + 14, 0xFFB3BFD1, false);
		Render.text(tr("Obere Spuren verdecken untere; verkleinerte Clips = Bild im Bild.",
				"Upper tracks cover lower ones; shrunken clips = picture in picture."), ix, pvY + 40, 0xFFB3BFD1, false);
		Render.text(tr("Szenen-Clips sind stumm und werden beim Export so ausgewiesen.",
				"Scene clips are silent and reported as such on export."), ix, pvY + 52, 0xFFB3BFD1, false);
		if (project.anyMissing()) Render.text("§h" + tr("Es fehlen Quelldateien (rot markiert).",
				"Source files are missing (marked red)."), ix, pvY + 68, 0xFFFFFFFF, false);
		// Zeitleiste
		tlX = px + 16;
		tlW = pw - 32;
		int tracks = project.tracks.size();
		// The timeline sits above the status line and grows upward as tracks are added.
		tlTop = py + ph - 44 - tracks * 22 - 16;
		Render.rect(tlX, tlTop + 10, tlW, 1, 0x33FFFFFF);
		// Ticks fall every 1 s up to 15 s, every 5 s up to 60 s and every 10 s beyond that; every
		// second tick is labelled in whole seconds.
		long stepMs = total <= 15_000 ? 1000 : total <= 60_000 ? 5000 : 10_000;
		for (long tick = 0; tick <= total; tick += stepMs) {
			float x = tlX + tlW * tick / total;
			Render.rect(x, tlTop + 6, 1, 5, 0x66FFFFFF);
			if (tick % (stepMs * 2) == 0) Render.text("§8" + (tick / 1000), x + 2, tlTop, 0xFFB3BFD1, false);
		}
		for (int ti = 0; ti < tracks; ti++) {
			// Track 0 is drawn in the bottom row, so higher tracks appear on top, matching the
			// priority used by topClipAt.
			int row = tracks - 1 - ti;              // oberste Spur oben
			float y = tlTop + 14 + row * 22;
			Render.rounded(tlX, y, tlW, TRACK_H, 4, 0x18FFFFFF);
			Render.text("§8" + (ti + 1), tlX - 10, y + 6, 0xFFB3BFD1, false);
			List<StudioProject.Clip> clips = project.tracks.get(ti).clips;
			for (int ci = 0; ci < clips.size(); ci++) {
				StudioProject.Clip clip = clips.get(ci);
				// Screen x is the clip time's share of total, scaled to tlW. The mouse handlers
				// repeat this formula for their hit tests.
				float x1 = tlX + tlW * clip.start / total;
				float x2 = tlX + tlW * clip.end() / total;
				int col = clip.type == 1 ? 0x8B5CF6 : clip.type == 2 ? 0xB08A2E : 0x2F6FE0;
				if (clip.missing()) col = 0xB91C1C;
				boolean isSel = ti == selTrack && ci == selClip;
				// A minimum width of 3 px keeps very short clips visible.
				Render.rounded(x1, y + 1, Math.max(3, x2 - x1), TRACK_H - 2, 4, 0xFF000000 | col);
				if (isSel) {
					Render.rounded(x1, y + 1, Math.max(3, x2 - x1), 2, 1, 0xFFFFFFFF);
					Render.rounded(x1, y + TRACK_H - 3, Math.max(3, x2 - x1), 2, 1, 0xFFFFFFFF);
				}
				// Labels are drawn only on clips wider than 30 px and are trimmed to fit inside
				// them.
				if (x2 - x1 > 30) Render.text(Render.trim(clip.label(), (int) (x2 - x1) - 8), x1 + 4,
						y + 7, 0xFFFFFFFF, false);
			}
		}
		// Clamped to the timeline because the right arrow key can move the playhead beyond total.
		float phX = tlX + tlW * Math.max(0, Math.min(1, (float) playhead / total));
		Render.rect(phX, tlTop + 4, 1.5f, 14 + tracks * 22, 0xFFEF4444);
		if (!status.isEmpty()) Render.text(status, px + 16, py + ph - 44, 0xFFFFFFFF, false);
		super.func_73863_a(mx, my, pt);
	}

	/**
	 * Rows use the same y formula (py + 46 + i × 26) as the buttons built in list mode, so each
	 * button lines up with its project row.
	 */
	private void drawList(int mx, int my) {
		Theme.title("Studio", px + 16, py + 10, 1.2f);
		Render.text(tr("Videoeditor: Aufnahmen, Replay-Szenen und Text auf einer Zeitleiste – Export als MP4.",
				"Video editor: recordings, replay scenes and text on one timeline – export as MP4."), px + 16,
				py + 32, 0xFFB3BFD1, false);
		if (projects.isEmpty()) Render.text(tr("Noch keine Projekte. Links unten beginnt dein erstes.",
				"No projects yet. Start your first one below."), px + 16, py + 56, 0xFFB3BFD1, false);
		for (int i = 0; i < 7 && scroll + i < projects.size(); i++) {
			StudioProject item = projects.get(scroll + i);
			int y = py + 46 + i * 26;
			Theme.box(px + 14, y - 2, pw - 28, 24, 6, Theme.card());
			Render.text("§f" + Render.trim(item.title(), pw - 200), px + 20, y + 4, 0xFFFFFFFF, false);
		}
		if (!status.isEmpty()) Render.text(status, px + 16, py + ph - 52, 0xFFFFFFFF, false);
	}

	/**
	 * Shows the topmost clip under the playhead. Text clips show their text, and scene clips show
	 * only a caption because a scene cannot be rendered here. For video, source second = (in +
	 * (playhead − start) × speed) / 1000; for example in 1000, start 2000, speed 2 and playhead
	 * 3500 give 4.0 s. Frames returns null until the image is ready, so each frame asks again
	 * until it is cached.
	 */
	private void drawPreview(int x, int y, int w, int h) {
		StudioProject.Clip top = topClipAt(playhead);
		if (top == null) {
			Render.centered(tr("Keine Clips am Abspielkopf", "No clips at the playhead"), x + w / 2f,
					y + h / 2f - 4, 0xFFB3BFD1);
			return;
		}
		if (top.type == 2) {
			Render.centered("§f" + top.text, x + w / 2f, y + h / 2f - 4, 0xFFFFFFFF);
			return;
		}
		if (top.type == 1) {
			Render.centered(tr("Szene – Vorschau über ", "Scene – preview via ") + "§b"
					+ tr("Kamerafahrt", "Camera path"), x + w / 2f, y + h / 2f - 10, 0xFFB3BFD1);
			Render.centered("§8" + Render.trim(top.label(), 200), x + w / 2f, y + h / 2f + 4, 0xFFB3BFD1);
			return;
		}
		double srcSec = (top.in + (playhead - top.start) * top.speed) / 1000.0;
		ResourceLocation frame = Frames.get(top.file(), srcSec);
		if (frame == null) {
			Render.centered(top.missing() ? "§h" + tr("Datei fehlt", "File missing")
					: tr("Bild wird geladen …", "Loading frame …"), x + w / 2f, y + h / 2f - 4, 0xFFB3BFD1);
			return;
		}
		GlStateManager.func_179131_c(1, 1, 1, 1);
		this.field_146297_k.func_110434_K().func_110577_a(frame);
		// Stretches the whole texture into the w×h preview box.
		Gui.func_146110_a(x, y, 0, 0, w, h, w, h);
	}

	/**
	 * Searches from the highest track down and returns the first clip with start ≤ at < end, so a
	 * clip ending exactly at the playhead is not shown.
	 */
	private StudioProject.Clip topClipAt(long at) {
		for (int ti = project.tracks.size() - 1; ti >= 0; ti--) {
			for (StudioProject.Clip clip : project.tracks.get(ti).clips) {
				if (clip.start <= at && at < clip.end()) return clip;
			}
		}
		return null;
	}

	/**
	 * The name field sees every click first. Clicks outside the timeline band go to the default
	 * handling, which includes the buttons. Inside the band, a clip hit starts a move or trim, and
	 * any other spot moves the playhead. That last case clears selClip but keeps selTrack, so
	 * addClip still targets the last track used.
	 */
	@Override
	protected void func_73864_a(int mx, int my, int button) throws IOException {
		if (project != null) {
			nameField.func_146192_a(mx, my, button);
			long total = Math.max(10_000, project.duration() + 2000);
			int tracks = project.tracks.size();
			// The band runs 4 px past each side horizontally and vertically from tlTop to the
			// bottom of the lowest row.
			if (mx < tlX - 4 || mx > tlX + tlW + 4 || my < tlTop
					|| my > tlTop + 14 + tracks * 22) {
				super.func_73864_a(mx, my, button);
				return;
			}
			for (int ti = 0; ti < tracks; ti++) {
				int row = tracks - 1 - ti;
				float y = tlTop + 14 + row * 22;
				if (my < y || my > y + TRACK_H) continue;
				List<StudioProject.Clip> clips = project.tracks.get(ti).clips;
				for (int ci = 0; ci < clips.size(); ci++) {
					StudioProject.Clip clip = clips.get(ci);
					float x1 = tlX + tlW * clip.start / total;
					float x2 = tlX + tlW * clip.end() / total;
					// The hit area reaches 2 px beyond each clip end to help with thin clips.
					if (mx < x1 - 2 || mx > x2 + 2) continue;
					selTrack = ti;
					selClip = ci;
					dragMouseX = mx;
					dragStart = clip.start;
					dragIn = clip.in;
					dragSrcDur = clip.srcDur;
					dragFromTrack = ti;
					// Within 3 px of the left edge the drag trims the start, within 3 px of the
					// right edge it trims the end, and anywhere else it moves the clip. The left
					// test comes first, so it wins on very narrow clips.
					drag = mx <= x1 + 3 ? 3 : mx >= x2 - 3 ? 4 : 2;
					func_73866_w_();
					return;
				}
			}
			// Leere Zeitleiste: Abspielkopf setzen
			drag = 1;
			// The click's x is converted to timeline milliseconds and snapped to 50 ms.
			playhead = snap((long) ((mx - tlX) / tlW * total));
			selClip = -1;
			func_73866_w_();
			return;
		}
		super.func_73864_a(mx, my, button);
	}

	/**
	 * Mode 1 only moves the playhead. The other modes change the selected clip using the mouse
	 * offset from the press.
	 */
	@Override
	protected void func_146273_a(int mx, int my, int button, long time) {
		if (project == null || drag == 0) {
			super.func_146273_a(mx, my, button, time);
			return;
		}
		long total = Math.max(10_000, project.duration() + 2000);
		if (drag == 1) {
			playhead = snap(Math.max(0, (long) ((mx - tlX) / tlW * total)));
			return;
		}
		StudioProject.Clip clip = selected();
		if (clip == null) return;
		// Example: with tlW 648 and total 10000, moving the mouse 65 px gives 1003 ms, which snaps
		// to 1000.
		long deltaMs = snap((long) ((mx - dragMouseX) / tlW * total));
		if (drag == 2) {
			// The start cannot go below 0. If the pointer is over another track's row (with 2 px
			// of slack), the clip moves there, and selTrack and selClip follow it to its sorted
			// index.
			clip.start = Math.max(0, dragStart + deltaMs);
			// Spurwechsel durch vertikales Ziehen
			int tracks = project.tracks.size();
			for (int ti = 0; ti < tracks; ti++) {
				int row = tracks - 1 - ti;
				float y = tlTop + 14 + row * 22;
				if (my < y - 2 || my > y + TRACK_H + 2 || ti == selTrack) continue;
				project.tracks.get(selTrack).clips.remove(selClip);
				project.tracks.get(ti).clips.add(clip);
				project.tracks.get(ti).sort();
				selTrack = ti;
				selClip = project.tracks.get(ti).clips.indexOf(clip);
			}
			return;
		}
		// Left-edge trim. srcDelta is clamped so in and start never drop below 0 and at least
		// 200 ms of source remain. Text clips have no source offset, so only their start and length change.
		// Example: dragIn 1000, dragSrcDur 4000, speed 2 and a mouse delta of 1500 ms give
		// srcDelta 3000 (under the 3800 limit), in 4000, srcDur 1000 and start +1500.
		if (drag == 3) {
			long srcDelta = clip.type == 2 ? deltaMs : (long) (deltaMs * clip.speed);
			srcDelta = Math.max(-dragIn, Math.min(dragSrcDur - 200, srcDelta));
			// A second bound keeps the output start at 0 or above. With dragStart 500 and speed 2,
			// srcDelta cannot drop below −1000, so start becomes 500 − 1000/2 = 0.
			srcDelta = Math.max(clip.type == 2 ? -dragStart : -(long) (dragStart * clip.speed), srcDelta);
			// Text clips keep their in value; only their start and length move.
			clip.in = dragIn + (clip.type == 2 ? 0 : srcDelta);
			clip.srcDur = dragSrcDur - srcDelta;
			clip.start = dragStart + (clip.type == 2 ? srcDelta : (long) (srcDelta / clip.speed));
		} else {
			// Right-edge trim: the length changes by the speed-scaled delta, never goes below 200
			// ms and, when srcLen is positive, never beyond srcLen − dragIn. Example: srcLen 10000
			// and dragIn 2000 limit srcDur to 8000. When srcLen is not positive, there is no upper
			// limit.
			long srcDelta = clip.type == 2 ? deltaMs : (long) (deltaMs * clip.speed);
			long max = clip.srcLen > 0 ? clip.srcLen - dragIn : Long.MAX_VALUE;
			clip.srcDur = Math.max(200, Math.min(max, dragSrcDur + srcDelta));
		}
	}

	/**
	 * Ends a drag. Tracks are re-sorted because moves and trims can break their order. The
	 * selected clip is found again by identity, because sorting can change its index. Then the
	 * project is saved and the buttons rebuilt.
	 */
	@Override
	protected void func_146286_b(int mx, int my, int button) {
		if (drag != 0) {
			drag = 0;
			if (project != null) {
				for (StudioProject.Track track : project.tracks) track.sort();
				if (selected() != null) {
					StudioProject.Clip clip = selected();
					project.tracks.get(selTrack).sort();
					selClip = project.tracks.get(selTrack).clips.indexOf(clip);
				}
				save();
				func_73866_w_();
			}
		}
		super.func_146286_b(mx, my, button);
	}

	/** Abspielkopf und Ziehen rasten auf 50 ms ein. */
	private static long snap(long ms) {
		return Math.round(ms / 50.0) * 50;
	}

	/**
	 * While the name field has focus it receives every key, and Escape only removes its focus.
	 * Otherwise the arrow keys move the playhead by 500 ms, or by 5000 ms when func_146272_n() is
	 * true. Only the left key stops at 0. Escape in the editor goes back to the list; in the list
	 * it falls through to the default handling.
	 */
	@Override
	protected void func_73869_a(char ch, int key) throws IOException {
		if (project != null && nameField.func_146206_l()) {
			if (key == Keyboard.KEY_ESCAPE) nameField.func_146195_b(false);
			else nameField.func_146201_a(ch, key);
			return;
		}
		if (project != null) {
			if (key == Keyboard.KEY_LEFT) {
				playhead = Math.max(0, playhead - (func_146272_n() ? 5000 : 500));
				return;
			}
			if (key == Keyboard.KEY_RIGHT) {
				playhead += func_146272_n() ? 5000 : 500;
				return;
			}
			if (key == Keyboard.KEY_DELETE && selected() != null) {
				project.tracks.get(selTrack).clips.remove(selClip);
				selClip = -1;
				save();
				func_73866_w_();
				return;
			}
			if (key == Keyboard.KEY_ESCAPE) {
				save();
				project = null;
				selClip = -1;
				selTrack = -1;
				func_73866_w_();
				return;
			}
		}
		super.func_73869_a(ch, key);
	}

	/**
	 * Formats as m:ss.t; for example 83456 ms gives "1:23.4".
	 */
	static String clock(long ms) {
		return ms / 60000 + ":" + String.format("%02d", ms / 1000 % 60) + "." + (ms / 100 % 10);
	}

	/** Vorschaubilder per ffmpeg, gecacht. Bilder, die gerade laden, liefern null → Platzhalter,
	 *  nie doppeltes Laden. */
	static final class Frames {

		private static final LinkedHashMap<String, ResourceLocation> CACHE =
				new LinkedHashMap<>(16, 0.75f, true);
		private static final Set<String> LOADING = Collections.synchronizedSet(new HashSet<>());

		static ResourceLocation get(File file, double second) {
			if (file == null || !file.isFile()) return null;
			// Example: 3.74 rounds to 3.5 and 3.76 rounds to 4.0; negative times become 0.
			double rounded = Math.max(0, Math.round(second * 2) / 2.0);     // 0,5-s-Raster
			String key = file.getAbsolutePath() + "@" + rounded;
			synchronized (CACHE) {
				ResourceLocation hit = CACHE.get(key);
				if (hit != null) return hit;
			}
			if (!LOADING.add(key)) return null;
			String ffmpegPath = VideoRender.ffmpeg();
			if (ffmpegPath == null) return null;
			Thread t = new Thread(() -> {
				try {
					// Seeks before opening the input, decodes one frame, scales it to a width of
					// 320 with an even height that keeps the aspect ratio, and writes it as PNG to
					// stdout.
					Process p = new ProcessBuilder(ffmpegPath, "-loglevel", "error", "-ss",
							String.format(Locale.ROOT, "%.3f", rounded), "-i", file.getAbsolutePath(),
							"-frames:v", "1", "-vf", "scale=320:-2", "-f", "image2pipe", "-vcodec", "png", "-")
							.start();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] chunk = new byte[65536];
					int count;
					while ((count = p.getInputStream().read(chunk)) > 0) buf.write(chunk, 0, count);
					p.waitFor(15, TimeUnit.SECONDS);
					BufferedImage img = buf.size() == 0 ? null
							: ImageIO.read(new ByteArrayInputStream(buf.toByteArray()));
					if (img == null) return;
					// Texture creation and registration are queued through func_152344_a so they
					// run on the client thread rather than this worker thread.
					Minecraft.func_71410_x().func_152344_a(() -> {
						DynamicTexture tex = new DynamicTexture(img);
						ResourceLocation loc = Minecraft.func_71410_x().func_110434_K().func_110578_a(
								"studio-frame", tex);
						synchronized (CACHE) {
							CACHE.put(key, loc);
							// Evicts the least recently used entry and deletes its texture before
							// removing it from the map.
							if (CACHE.size() > 32) {
								Iterator<Map.Entry<String, ResourceLocation>> it = CACHE.entrySet().iterator();
								Map.Entry<String, ResourceLocation> oldest = it.next();
								Minecraft.func_71410_x().func_110434_K().func_147645_c(oldest.getValue());
								it.remove();
							}
						}
					});
				} catch (Exception e) {
					BwLog.LOG.debug("Studio-Vorschau: " + e);
				} finally {
					LOADING.remove(key);
				}
			}, "Ascend-Studio-Vorschau");
			// A daemon thread, so pending loads do not keep the JVM running.
			t.setDaemon(true);
			t.start();
			return null;
		}
	}

	/** Auswahl einer Videoaufnahme als Clip, POV-Aufnahmen zuerst. */
	static final class VideoPicker extends GuiScreen {

		private final StudioScreen studio;
		private List<Object[]> items;   // File, Label, duration-ms (0 = unbekannt)
		private int scroll;

		VideoPicker(StudioScreen studio) {
			this.studio = studio;
		}

		@Override
		public void func_73866_w_() {
			items = new ArrayList<>();
			// POV-Aufnahmen zuerst, Länge aus der JSON-Begleitdatei.
			File pov = new File(VideoRender.videoDir(), "POV");
			File[] povs = pov.listFiles((dir, name) -> name.endsWith(".mp4"));
			if (povs != null) {
				Arrays.sort(povs,
						(x, y) -> Long.compare(y.lastModified(), x.lastModified()));
				for (File video : povs) {
					long dur = 0;
					try {
						JsonObject meta = new JsonParser().parse(
								JsonFiles.read(
										new File(pov, video.getName() + ".json"))).getAsJsonObject();
						// A missing or unreadable .json file leaves the duration at 0, and the
						// clip is measured later instead.
						dur = (long) (meta.get("seconds").getAsDouble() * 1000);
					} catch (Exception ignored) { }
					// The label shows whole seconds, so 0 s appears when the duration is unknown.
					items.add(new Object[]{video, "POV §8· §7" + when(video.lastModified())
							+ " §8· §7" + (dur / 1000) + " s", dur});
				}
			}
			File[] vids = VideoRender.videoDir().listFiles((dir, name) -> name.endsWith(".mp4"));
			if (vids != null) {
				Arrays.sort(vids,
						(x, y) -> Long.compare(y.lastModified(), x.lastModified()));
				for (File video : vids) {
					items.add(new Object[]{video, Render.trim(video.getName().replace(".mp4", ""), 190)
							+ " §8· §7" + when(video.lastModified()), 0L});
				}
			}
			this.field_146292_n.clear();
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 110;
			// Row buttons use ids 100+i; ids 1 and 2 page through the list and id 0 goes back.
			for (int i = 0; i < 7 && scroll + i < items.size(); i++) {
				this.field_146292_n.add(new RoundButton(100 + i, cx + 96, top + 26 + i * 26, 84, 20,
						"§l+ " + tr("Einfügen", "Add")));
			}
			this.field_146292_n.add(new RoundButton(1, cx - 180, top + 26 + 7 * 26 + 8, 60, 20, "◀"));
			this.field_146292_n.add(new RoundButton(2, cx - 116, top + 26 + 7 * 26 + 8, 60, 20, "▶"));
			this.field_146292_n.add(new RoundButton(0, cx + 80, top + 26 + 7 * 26 + 8, 100, 20,
					tr("Zurück", "Back")));
		}

		/**
		 * Formats with the default locale, for example a day, short month name and 24-hour time.
		 */
		private static String when(long ms) {
			return new SimpleDateFormat("d. MMM HH:mm").format(new Date(ms));
		}

		@Override
		protected void func_146284_a(GuiButton button) {
			if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(studio);
			else if (button.field_146127_k == 1) {
				scroll = Math.max(0, scroll - 7);
				func_73866_w_();
			} else if (button.field_146127_k == 2) {
				if (scroll + 7 < items.size()) scroll += 7;
				func_73866_w_();
			} else if (button.field_146127_k >= 100) {
				Object[] entry = items.get(scroll + button.field_146127_k - 100);
				File file = (File) entry[0];
				long dur = (Long) entry[2];
				// A duration still not positive after measuring leaves the picker open with an
				// error toast.
				if (dur <= 0) dur = StudioExport.durationMs(file);   // Länge nicht bekannt: aus der Datei
				if (dur <= 0) {
					ToastHud.notice(tr("Länge der Datei unbekannt", "Unknown file length"), 0xFFEF4444);
					return;
				}
				// A new video clip (type 0) covers the whole file: srcDur and srcLen are both the
				// full length.
				StudioProject.Clip clip = new StudioProject.Clip();
				clip.type = 0;
				clip.src = file.getAbsolutePath();
				clip.srcDur = dur;
				clip.srcLen = dur;
				studio.addClip(clip);
				// addClip has already saved, so this only shows the editor again.
				this.field_146297_k.func_147108_a(studio);
			}
		}

		@Override
		public void func_73863_a(int mx, int my, float pt) {
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 110;
			Theme.backdrop(this.field_146294_l, this.field_146295_m, 0x9905070D);
			Theme.window(cx - 196, top - 10, 392, 260, 12, 245);
			Theme.title(tr("Video einfügen", "Add video"), cx - 180, top, 1f);
			if (items.isEmpty()) Render.text(tr("Keine Aufnahmen gefunden (Videos/Ascend).",
					"No recordings found (Videos/Ascend)."), cx - 180, top + 30, 0xFFB3BFD1, false);
			for (int i = 0; i < 7 && scroll + i < items.size(); i++) {
				int y = top + 26 + i * 26;
				Theme.box(cx - 182, y - 2, 364, 24, 6, Theme.card());
				Render.text("§f" + items.get(scroll + i)[1], cx - 176, y + 4, 0xFFFFFFFF, false);
			}
			super.func_73863_a(mx, my, pt);
		}

		@Override
		protected void func_73869_a(char ch, int key) {
			if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(studio);
		}
	}

	/**
	 * Picks either an existing scene to insert or, in cut mode, a replay to cut a new scene from.
	 * Both lists are reloaded on every rebuild. The row buttons, paging and empty text all follow
	 * cutMode.
	 */
	static final class ScenePicker extends GuiScreen {

		private final StudioScreen studio;
		private List<StudioScene> scenes;
		private List<EchtReplay.Info> replays;
		private boolean cutMode;
		private int scroll;

		ScenePicker(StudioScreen studio) {
			this.studio = studio;
		}

		@Override
		public void func_73866_w_() {
			scenes = StudioScene.list();
			replays = EchtReplay.list();
			this.field_146292_n.clear();
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 110;
			List<?> rows = cutMode ? replays : scenes;
			for (int i = 0; i < 7 && scroll + i < rows.size(); i++) {
				this.field_146292_n.add(new RoundButton(100 + i, cx + 96, top + 26 + i * 26, 84, 20,
						cutMode ? "§b" + tr("Ausstanzen", "Cut") : "§l+ " + tr("Einfügen", "Add")));
			}
			int by = top + 26 + 7 * 26 + 8;
			this.field_146292_n.add(new RoundButton(1, cx - 180, by, 60, 20, "◀"));
			this.field_146292_n.add(new RoundButton(2, cx - 116, by, 60, 20, "▶"));
			this.field_146292_n.add(new RoundButton(3, cx - 50, by, 124, 20,
					cutMode ? tr("Szenenliste", "Scene list") : "§b+ "
					+ tr("Neu aus Replay", "New from replay")));
			this.field_146292_n.add(new RoundButton(0, cx + 80, by, 100, 20, tr("Zurück", "Back")));
		}

		@Override
		protected void func_146284_a(GuiButton button) {
			if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(studio);
			else if (button.field_146127_k == 1) {
				scroll = Math.max(0, scroll - 7);
				func_73866_w_();
			} else if (button.field_146127_k == 2) {
				if (scroll + 7 < (cutMode ? replays.size() : scenes.size())) scroll += 7;
				func_73866_w_();
			} else if (button.field_146127_k == 3) {
				// Resets scroll because the two lists can differ in length.
				cutMode = !cutMode;
				scroll = 0;
				func_73866_w_();
			} else if (button.field_146127_k >= 100) {
				if (cutMode) {
					// Cut mode opens the cut dialog for that replay; SceneCutDialog adds the clip
					// itself once the capture finishes.
					this.field_146297_k.func_147108_a(new SceneCutDialog(
							studio, replays.get(scroll + button.field_146127_k - 100)));
					return;
				}
				StudioScene scene = scenes.get(scroll + button.field_146127_k - 100);
				StudioProject.Clip clip = new StudioProject.Clip();
				clip.type = 1;
				// Scene clips store only the file name, while video clips store an absolute path.
				clip.src = scene.file.getName();
				clip.srcDur = scene.duration;
				clip.srcLen = scene.duration;
				studio.addClip(clip);
				this.field_146297_k.func_147108_a(studio);
			}
		}

		@Override
		public void func_73863_a(int mx, int my, float pt) {
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 110;
			Theme.backdrop(this.field_146294_l, this.field_146295_m, 0x9905070D);
			Theme.window(cx - 196, top - 10, 392, 260, 12, 245);
			Theme.title(cutMode ? tr("Replay wählen", "Choose a replay")
					: tr("Szene einfügen", "Add scene"), cx - 180, top, 1f);
			List<?> rows = cutMode ? replays : scenes;
			if (rows.isEmpty()) Render.text(cutMode
							? tr("Keine Echt-Replays vorhanden.", "No real replays available.")
							: tr("Noch keine Szenen – stanze eine aus einem Replay aus.",
									"No scenes yet – cut one from a replay."),
					cx - 180, top + 30, 0xFFB3BFD1, false);
			for (int i = 0; i < 7 && scroll + i < rows.size(); i++) {
				int y = top + 26 + i * 26;
				Theme.box(cx - 182, y - 2, 364, 24, 6, Theme.card());
				// The cast follows cutMode, matching the list chosen above.
				String label = cutMode ? ((EchtReplay.Info) rows.get(scroll + i)).title()
						: ((StudioScene) rows.get(scroll + i)).title();
				Render.text("§f" + Render.trim(label, 250), cx - 176, y + 4, 0xFFFFFFFF, false);
			}
			super.func_73863_a(mx, my, pt);
		}

		@Override
		protected void func_73869_a(char ch, int key) {
			if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(studio);
		}
	}

	/** Szenen-Ausschnitt aus einem Echt-Replay: Startzeit (Marken als Stichwort), Länge, Name. */
	static final class SceneCutDialog extends GuiScreen {

		private final StudioScreen studio;
		private final EchtReplay.Info info;
		private GuiTextField startField, nameField;
		private int lenIdx = 1;
		private static final int[] LENS = {10, 20, 30, 60};
		private String status = "";

		SceneCutDialog(StudioScreen studio, EchtReplay.Info info) {
			this.studio = studio;
			this.info = info;
		}

		@Override
		public void func_73866_w_() {
			Keyboard.enableRepeatEvents(true);
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 80;
			String oldStart = startField == null ? "0" : startField.func_146179_b();
			String oldName = nameField == null ? "" : nameField.func_146179_b();
			startField = new GuiTextField(1, this.field_146289_q, cx - 180, top + 42, 60, 18);
			startField.func_146180_a(oldStart);
			nameField = new GuiTextField(2, this.field_146289_q, cx - 180, top + 84, 160, 18);
			nameField.func_146203_f(30);
			nameField.func_146180_a(oldName);
			this.field_146292_n.clear();
			for (int i = 0; i < LENS.length; i++) {
				this.field_146292_n.add(new RoundButton(10 + i, cx - 110 + i * 48, top + 41, 44, 20,
						(i == lenIdx ? "§b§l" : "") + LENS[i] + " s"));
			}
			int shown = 0;
			for (int i = 0; i < info.marks.size() && shown < 5; i++) {
				Object[] mark = info.marks.get(i);
				if ("C".equals(mark[1])) continue;
				this.field_146292_n.add(new RoundButton(30 + i, cx - 180 + shown * 73, top + 126, 69, 20,
						"§7" + mark[1] + " " + StudioScenePlayer.clock((Long) mark[0])));
				shown++;
			}
			this.field_146292_n.add(new RoundButton(1, cx - 180, top + 152, 174, 20,
					"§b§l" + tr("Szene ausstanzen", "Cut scene")));
			this.field_146292_n.add(new RoundButton(0, cx + 2, top + 152, 174, 20, tr("Zurück", "Back")));
		}

		@Override
		public void func_146281_b() {
			Keyboard.enableRepeatEvents(false);
		}

		@Override
		public void func_73876_c() {
			startField.func_146178_a();
			nameField.func_146178_a();
		}

		@Override
		protected void func_146284_a(GuiButton button) {
			if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(new ScenePicker(studio));
			else if (button.field_146127_k >= 30) {
				// Stichwort: 3 s vor der Marke anfangen.
				Object[] mark = info.marks.get(button.field_146127_k - 30);
				// Example: a mark at 12500 ms gives 12500/1000 − 3 = 9 s; marks in the first 3 s
				// give 0.
				startField.func_146180_a(String.valueOf(Math.max(0, (Long) mark[0] / 1000 - 3)));
			} else if (button.field_146127_k >= 10 && button.field_146127_k < 20) {
				lenIdx = button.field_146127_k - 10;
				func_73866_w_();
			} else if (button.field_146127_k == 1) {
				long from;
				try {
					// A comma is accepted as the decimal separator, so "12,5" gives 12500 ms.
					from = (long) (Double.parseDouble(startField.func_146179_b().trim().replace(',', '.'))
							* 1000);
				} catch (NumberFormatException e) {
					status = "§h" + tr("Startzeit in Sekunden angeben", "Enter the start in seconds");
					return;
				}
				// The end is clamped to the recording; a window shorter than 1 s is refused.
				// Example: duration 60000 and start 59500 leave only 500 ms.
				long to = Math.min(info.duration, from + LENS[lenIdx] * 1000L);
				if (to - from < 1000) {
					status = "§h" + tr("Der Ausschnitt liegt außerhalb der Aufnahme",
							"The window is outside the recording");
					return;
				}
				String name = nameField.func_146179_b().trim();
				long start = from;
				ReplayOpen.leaveServer(this, () -> {
					// Starts a capture after leaving the server. The callback adds a scene clip
					// only when a file was produced and the studio still has a project open, and
					// it always shows the studio again. If the capture cannot start, a toast
					// appears and the studio is shown.
					if (!StudioSceneCapture.begin(info, start, to, name, file -> {
						if (file != null && studio.project() != null) {
							StudioProject.Clip clip = new StudioProject.Clip();
							clip.type = 1;
							clip.src = file.getName();
							clip.srcDur = to - start;
							clip.srcLen = to - start;
							studio.addClip(clip);
						}
						Minecraft.func_71410_x().func_147108_a(studio);
					})) {
						ToastHud.notice(tr("Ausstanzen konnte nicht starten", "Cutting could not start"),
								0xFFEF4444);
						Minecraft.func_71410_x().func_147108_a(studio);
					}
				});
			}
		}

		@Override
		public void func_73863_a(int mx, int my, float pt) {
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 80;
			Theme.backdrop(this.field_146294_l, this.field_146295_m, 0x9905070D);
			Theme.window(cx - 196, top - 12, 392, 200, 12, 245);
			Theme.title(tr("Neue Szene", "New scene"), cx - 180, top, 1f);
			Render.text(Render.trim(info.title(), 240), cx - 180
					+ Render.width("§l" + tr("Neue Szene", "New scene")) + 8, top + 2, 0xFFB3BFD1, false);
			Render.text(tr("Start (s) und Länge:", "Start (s) and length:"), cx - 180, top + 28,
					0xFFB3BFD1, false);
			Render.rounded(cx - 182, top + 40, 64, 22, 6, 0x22FFFFFF);
			startField.func_146194_f();
			Render.text(tr("Name (für die Szenenliste):", "Name (for the scene list):"), cx - 180, top + 70,
					0xFFB3BFD1, false);
			Render.rounded(cx - 182, top + 82, 164, 22, 6, 0x22FFFFFF);
			nameField.func_146194_f();
			Render.text(tr("Momente:", "Moments:"), cx - 180, top + 114, 0xFFB3BFD1, false);
			if (!status.isEmpty()) Render.text(status, cx - 180, top + 176, 0xFFFFFFFF, false);
			super.func_73863_a(mx, my, pt);
		}

		@Override
		protected void func_73864_a(int mx, int my, int button) throws IOException {
			startField.func_146192_a(mx, my, button);
			nameField.func_146192_a(mx, my, button);
			super.func_73864_a(mx, my, button);
		}

		@Override
		protected void func_73869_a(char ch, int key) {
			// Typing goes to whichever field has focus; only Escape passes on and leaves for the
			// scene list.
			if (startField.func_146206_l()) {
				startField.func_146201_a(ch, key);
				if (key != Keyboard.KEY_ESCAPE) return;
			}
			if (nameField.func_146206_l()) {
				nameField.func_146201_a(ch, key);
				if (key != Keyboard.KEY_ESCAPE) return;
			}
			if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(new ScenePicker(studio));
		}
	}

	/**
	 * Creates a new text clip when edit is null, and otherwise changes only the text of an
	 * existing clip. The duration buttons 10–12 exist only for new clips, so the ids from 10 up
	 * handled below come only from them.
	 */
	static final class TextDialog extends GuiScreen {

		private final StudioScreen studio;
		private final StudioProject.Clip edit;   // null = neu
		private GuiTextField textField;
		private int durIdx = 1;
		private static final int[] DURS = {3, 5, 10};

		TextDialog(StudioScreen studio, StudioProject.Clip edit) {
			this.studio = studio;
			this.edit = edit;
		}

		@Override
		public void func_73866_w_() {
			Keyboard.enableRepeatEvents(true);
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 60;
			// Keeps the text typed before a rebuild; otherwise starts from the edited clip's text
			// or from empty.
			String old = textField != null ? textField.func_146179_b() : edit != null ? edit.text : "";
			textField = new GuiTextField(1, this.field_146289_q, cx - 180, top + 30, 356, 18);
			textField.func_146203_f(80);
			textField.func_146180_a(old);
			textField.func_146195_b(true);
			this.field_146292_n.clear();
			if (edit == null) {
				for (int i = 0; i < DURS.length; i++) {
					this.field_146292_n.add(new RoundButton(10 + i, cx - 180 + i * 50, top + 58, 46, 20,
							(i == durIdx ? "§b§l" : "") + DURS[i] + " s"));
				}
			}
			this.field_146292_n.add(new RoundButton(1, cx - 180, top + 86, 174, 20,
					"§l" + (edit == null ? tr("Einfügen", "Add") : tr("Übernehmen", "Apply"))));
			this.field_146292_n.add(new RoundButton(0, cx + 2, top + 86, 174, 20, tr("Zurück", "Back")));
		}

		@Override
		public void func_146281_b() {
			Keyboard.enableRepeatEvents(false);
		}

		@Override
		public void func_73876_c() {
			textField.func_146178_a();
		}

		@Override
		protected void func_146284_a(GuiButton button) {
			if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(studio);
			else if (button.field_146127_k >= 10) {
				durIdx = button.field_146127_k - 10;
				func_73866_w_();
			} else if (button.field_146127_k == 1) {
				// The edit changes the clip in place; it is written to disk on the studio's next
				// save.
				if (edit != null) edit.text = textField.func_146179_b().trim();
				else {
					StudioProject.Clip clip = new StudioProject.Clip();
					clip.type = 2;
					clip.text = textField.func_146179_b().trim();
					// The chosen duration in seconds becomes srcDur in ms, for example 5 s becomes
					// 5000; pos 0 places the text in the centre.
					clip.srcDur = DURS[durIdx] * 1000L;
					clip.pos = 0;
					studio.addClip(clip);
				}
				this.field_146297_k.func_147108_a(studio);
			}
		}

		@Override
		public void func_73863_a(int mx, int my, float pt) {
			int cx = this.field_146294_l / 2;
			int top = this.field_146295_m / 2 - 60;
			Theme.backdrop(this.field_146294_l, this.field_146295_m, 0x9905070D);
			Theme.window(cx - 196, top - 12, 392, 134, 12, 245);
			Theme.title(tr("Texteinblendung", "Text overlay"), cx - 180, top, 1f);
			Render.rounded(cx - 182, top + 28, 360, 22, 6, 0x22FFFFFF);
			textField.func_146194_f();
			super.func_73863_a(mx, my, pt);
		}

		@Override
		protected void func_73864_a(int mx, int my, int button) throws IOException {
			textField.func_146192_a(mx, my, button);
			super.func_73864_a(mx, my, button);
		}

		@Override
		protected void func_73869_a(char ch, int key) {
			// Escape leaves without applying the text; every other key goes to the field.
			if (key == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(studio);
			else textField.func_146201_a(ch, key);
		}
	}
}
