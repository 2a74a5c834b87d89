/*
 * Fixed identifiers for the stats code; NAME and VERSION form the User-Agent that CheaterDb sends
 * with each HTTP request.
 */
package de.dranetor.client.stats;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Konstanten des Stats-Teils. */
public final class BwStatsMod {
    private BwStatsMod(){}
    public static final String MODID = "bwclient";
    public static final String NAME  = "Ascend";
    public static final String VERSION = "9.47.319";
    public static final Logger LOG = LogManager.getLogger("Ascend/Stats");
}
