/*
 * Holds the display name and the shared log4j logger (named "Ascend/Rivalen") for this feature;
 * never instantiated.
 */
package de.dranetor.client.rivalen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RivalenMod {

    public static final String NAME = "Rivalen-Gedächtnis";
    public static final Logger LOG = LogManager.getLogger("Ascend/Rivalen");

    private RivalenMod() {
    }

}
