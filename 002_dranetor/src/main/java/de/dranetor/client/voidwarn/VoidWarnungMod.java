package de.dranetor.client.voidwarn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Name and logger of the Void-Warnung feature. */
public final class VoidWarnungMod {
    public static final String NAME = "Void-Warnung";
    /**
     * Shared logger; DangerTracker reports its one-time calculation error here.
     */
    public static final Logger LOG = LogManager.getLogger("Ascend/Void-Warnung");

    private VoidWarnungMod() {}
}
