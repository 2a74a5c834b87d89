/*
 * Holds the coach's display name and a Log4j logger named after it, in a class that cannot be
 * instantiated.
 */
package de.dranetor.client.coach;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Name und Logger des Kampf-Coachs. */
public final class KampfCoachMod {

    public static final String NAME = "Kampf-Coach";
    public static final Logger LOG = LogManager.getLogger("Ascend/" + NAME);

    private KampfCoachMod() {}
}
