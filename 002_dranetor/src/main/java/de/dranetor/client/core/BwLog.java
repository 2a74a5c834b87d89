/*
 * Holds the single log4j logger, named "Ascend", shared by the client classes.
 */
package de.dranetor.client.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BwLog
{
	/** Einheitlicher Logger des Clients. */
	public static final Logger LOG = LogManager.getLogger("Ascend");

	private BwLog() {}
}
