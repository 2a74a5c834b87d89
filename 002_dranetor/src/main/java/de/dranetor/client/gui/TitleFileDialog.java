/*
 * Shows the AWT file dialog on the AWT event thread and returns a future at once, so the caller
 * reacts only when the dialog closes. The future holds the chosen file, null when the dialog is
 * cancelled, or the error that kept the dialog from opening.
 */
package de.dranetor.client.gui;

import java.awt.AWTError;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.CompletableFuture;

/** Opens the operating system's file picker without blocking the game. */
public final class TitleFileDialog {
    private TitleFileDialog() {
    }

    /**
     * Builds a German or English title and lists only files that TitleMedia.supported accepts.
     */
    static CompletableFuture<File> open(String current, boolean english) {
        return open(current, english ? "Choose a background image or video" : "Hintergrundbild oder Video auswählen",
                (directory, name) -> TitleMedia.supported(new File(directory, name)));
    }

    /** Opens a non-blocking native picker with the given title and filename filter. */
    public static CompletableFuture<File> open(String current, String title, FilenameFilter filter) {
        CompletableFuture<File> result = new CompletableFuture<File>();
        // All the work, including the call on current, runs on the AWT thread inside the try, so
        // even a null current ends as an exceptional completion.
        EventQueue.invokeLater(() -> {
            FileDialog dialog = null;
            File selected = null;
            Throwable failure = null;
            try {
                dialog = new FileDialog((Frame) null, title, FileDialog.LOAD);
                File previous = current.isEmpty() ? null : new File(current);
                // Starts in the previous file's folder, or in Pictures under the user's home when
                // no file was set.
                File folder = previous == null ? new File(System.getProperty("user.home"), "Pictures")
                        : previous.getParentFile();
                if (folder != null && folder.isDirectory()) dialog.setDirectory(folder.getAbsolutePath());
                if (previous != null && previous.isFile()) dialog.setFile(previous.getName());
                dialog.setFilenameFilter(filter);
                dialog.setMultipleMode(false);
                dialog.setAlwaysOnTop(true);
                dialog.setVisible(true); // blocks the AWT event thread until the dialog closes.
                if (dialog.getFile() != null) selected = new File(dialog.getDirectory(), dialog.getFile());
            } catch (Exception | LinkageError | AWTError e) {
                failure = e;
            } finally {
                if (dialog != null) dialog.dispose();
            }
            // The future completes only after dispose, so callers never get a result while the
            // dialog still exists.
            if (failure == null) result.complete(selected);
            else result.completeExceptionally(failure);
        });
        return result;
    }
}
