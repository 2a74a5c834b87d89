package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;

/** Removes the client-side chat line limit instead of replacing chat. */
public final class InfiniteChat extends Module
{
    private static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    public InfiniteChat()
    {
        super("infinitechat", "Infinite Chat", "Chatverlauf ohne 100-Zeilen-Limit",
                Category.CHAT);
    }

    @Override
    public String icon()
    {
        return "chat";
    }

    @Override
    public void init()
    {
        bindEnabled(ON::get, ON::set);
    }

    /** Keeps the original limit only while this feature is off. */
    public static int historyLimit(int originalLimit)
    {
        // With the feature on, no line count reaches Integer.MAX_VALUE, so a limit check against
        // it never trims history. When off, the caller's limit passes through unchanged.
        return ON.on() ? Integer.MAX_VALUE : originalLimit;
    }
}
