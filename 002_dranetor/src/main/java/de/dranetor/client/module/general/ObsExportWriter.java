/*
 * Writes the seven export strings to files on a single daemon thread and keeps only the newest
 * request. submit overwrites any pending values and starts a drain task only when none is running.
 * drain takes the latest pending folder and values under the lock, then passes them to the sink
 * outside the lock, so callers never wait for disk I/O. The default sink skips each file whose
 * content equals the value last written to it, provided the file still exists.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

final class ObsExportWriter {
    static final String[] NAMES = {"session.txt", "winstreak.txt", "finals.txt", "kills.txt",
            "beds.txt", "kd.txt", "summary.txt"};

    private final Map<File, String> written = new HashMap<>();
    /**
     * A null sink passed to the constructor selects this instance's write method.
     */
    private final BiConsumer<File, String[]> sink;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Ascend-OBSExport");
        thread.setDaemon(true);
        return thread;
    });
    private File pendingFolder;
    private String[] pending;
    /**
     * running is set by submit and cleared only by drain, both under the same lock, so at most one
     * drain task exists at a time. A submit that races with drain's final check either sees
     * running as true, and its values get drained, or starts a new task.
     */
    private boolean running;

    ObsExportWriter() {
        this(null);
    }

    ObsExportWriter(BiConsumer<File, String[]> sink) {
        this.sink = sink == null ? this::write : sink;
    }

    synchronized void submit(File folder, String[] values) {
        pendingFolder = folder;
        // The values are cloned, so later changes to the caller's array do not alter what gets
        // written.
        pending = values.clone();
        if (!running) {
            running = true;
            worker.execute(this::drain);
        }
    }

    synchronized boolean busy() {
        return running;
    }

    private void drain() {
        while (true) {
            File folder;
            String[] values;
            synchronized (this) {
                if (pending == null) {
                    running = false;
                    return;
                }
                folder = pendingFolder;
                values = pending;
                pending = null;
            }
            try {
                sink.accept(folder, values);
            } catch (RuntimeException failure) {
                BwLog.LOG.debug("OBS-Export konnte nicht geschrieben werden", failure);
            }
        }
    }

    private void write(File folder, String[] values) {
        folder.mkdirs();
        for (int i = 0; i < NAMES.length; i++) {
            File file = new File(folder, NAMES[i]);
            // values needs at least NAMES.length entries. A file is skipped only when the cached
            // value matches and the file still exists, so a deleted file gets rewritten; written
            // is touched only on the worker thread.
            if (values[i].equals(written.get(file)) && file.isFile()) {
                continue;
            }
            try {
                Files.write(file.toPath(), values[i].getBytes(StandardCharsets.UTF_8));
                written.put(file, values[i]);
            } catch (IOException failure) {
                BwLog.LOG.debug("OBS-Export: " + NAMES[i] + " nicht geschrieben: " + failure);
            }
        }
    }
}
