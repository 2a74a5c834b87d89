/*
 * Collects exactly 24 card frames of at most 660 pixels a side and encodes them into a GIF on a
 * daemon thread. The UI thread calls add per frame, then save once the set is full, and polls
 * done, result and error; cancel may come at any time. The volatile fields are what the two
 * threads share. The synchronized cancel and the synchronized final rename block decide whether a
 * cancel or a finished file wins.
 */
package de.dranetor.client.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class AnimatedPlayerCardExport {
    static final int FRAMES = 24;
    static final int DELAY_CS = 8;
    private final List<BufferedImage> frames = new ArrayList<BufferedImage>(24);
    private volatile boolean cancelled;
    private volatile boolean encoding;
    private volatile boolean done;
    private volatile File result;
    private volatile String error;

    int size() {
        return this.frames.size();
    }

    boolean encoding() {
        return this.encoding;
    }

    boolean done() {
        return this.done;
    }

    File result() {
        return this.result;
    }

    String error() {
        return this.error;
    }

    void add(BufferedImage image) {
        if (this.cancelled || this.encoding || this.frames.size() >= 24) {
            return;
        }
        if (image.getWidth() > 660 || image.getHeight() > 660) {
            throw new IllegalArgumentException("card size");
        }
        this.frames.add(image);
    }

    synchronized void cancel() {
        if (this.result == null) {
            this.cancelled = true;
        }
        if (!this.encoding) {
            this.frames.clear();
        }
    }

    void save(File directory, String name) {
        if (this.cancelled || this.encoding || this.frames.size() != 24) {
            return;
        }
        this.encoding = true;
        // Any character outside letters, digits, underscore and hyphen becomes an underscore:
        // "Ranked Game!" gives "Ranked_Game_".
        String safe = name.replaceAll("[^a-zA-Z0-9_-]", "_");
        Thread worker = new Thread(() -> {
            Path partial = null;
            try {
                Files.createDirectories(directory.toPath(), new java.nio.file.attribute.FileAttribute[0]);
                // Encoding goes to a temporary .gif.part file so a half-written GIF never carries
                // the final name; GifClip is handed the cancel flag as a callback.
                partial = Files.createTempFile(directory.toPath(), "Ascend-Karte-" + safe + "-", ".gif.part", new java.nio.file.attribute.FileAttribute[0]);
                GifClip.write(this.frames, 8, partial.toFile(), () -> this.cancelled);
                Path target = partial.resolveSibling(partial.getFileName().toString().replaceFirst("\\.part$", ""));
                // Holding the lock here means cancel lands either before the rename, leaving
                // result null, or after it, when result is already set and the cancel flag stays
                // false.
                synchronized (this) {
                    if (this.cancelled) {
                        return;
                    }
                    try {
                        Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
                    }
                    catch (AtomicMoveNotSupportedException e) {
                        Files.move(partial, target);
                    }
                    this.result = target.toFile();
                }
            }
            catch (Exception e) {
                if (!this.cancelled) {
                    this.error = e.getClass().getSimpleName();
                }
            }
            finally {
                // After a successful move the temporary path no longer exists, so this delete only
                // removes leftovers from a failed or cancelled write.
                if (partial != null) {
                    try {
                        Files.deleteIfExists(partial);
                    }
                    catch (Exception ignored) {
                    }
                }
                this.frames.clear();
                this.done = true;
            }
        }, "ascend-card-gif");
        worker.setDaemon(true);
        worker.start();
    }
}
