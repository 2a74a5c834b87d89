/*
 * Signals round start, win and achievement by writing empty marker files named after each event
 * into the folder named by the environment variable ASCEND_DESKTOP_ASCY. Nothing is written unless
 * a regular file "enabled" exists in that folder.
 */
package de.dranetor.client.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * Schreibt leere Ereignismarker in den Ordner aus ASCEND_DESKTOP_ASCY,
 * sofern dort eine Datei "enabled" liegt; sonst bleibt der Client ruhig.
 */
public final class DesktopAscyEvents
{
	/**
	 * Read once at class load; unset or empty turns every signal into a no-op.
	 */
	private static final String PATH = System.getenv("ASCEND_DESKTOP_ASCY");

	private DesktopAscyEvents() {}

	public static void roundStarted()
	{
		signal("runde_start");
	}

	public static void won()
	{
		signal("sieg");
	}

	public static void achievement()
	{
		signal("erfolg");
	}

	private static void signal(final String event)
	{
		if (PATH == null || PATH.isEmpty())
			return;
		final File folder = new File(PATH);
		if (!Files.isRegularFile(new File(folder, "enabled").toPath()))
			return;
		try {
			final Path marker = new File(folder, event).toPath();
			// Creates or truncates the marker to zero bytes, then stamps it with the current time,
			// so a repeated event still shows a new time.
			Files.write(marker, new byte[0]);
			Files.setLastModifiedTime(marker, FileTime.fromMillis(System.currentTimeMillis()));
		} catch (final IOException e) {
			// Write failures go to debug and never reach the caller.
			BwLog.LOG.debug("Desktop-Ascy-Ereignis konnte nicht geschrieben werden", e);
		}
	}
}
