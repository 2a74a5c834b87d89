/*
 * Reacts to party invitation chat lines. onChat strips formatting codes and matches the invite
 * pattern to pull out the inviter's name, then logs each matched invite to NotificationHistory.
 * Only while the hidden ON setting is true does it go on to the note.pling call, two field_71456_v
 * calls and a chat row with an accept link built through GeneralExtras.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.NotificationHistory;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class PartyInvite extends Module {

    /**
     * Defaults to true, so the alert is active until switched off.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    /** "$RANK Name has invited you to join X's party!" */
    private static final Pattern INVITE = Pattern.compile(
            "^(?:\\[[^\\]]+\\] )?(\\w{1,16}) has invited you to join (?:their|[^ ]+) party!");

    public PartyInvite() {
        super("partyinvite", "Party-Einladungs-Alarm",
                "Ton und [Annehmen]-Knopf bei Party-Einladungen", Category.SOZIAL);
    }

    @Override public String icon() { return "bolt"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        // Messages of type 2 and null messages are dropped before any parsing.
        if (e.type == 2 || e.message == null) return;
        String m = EnumChatFormatting.func_110646_a(e.message.func_150260_c()).trim();
        Matcher mt = INVITE.matcher(m);
        // find with the leading ^ requires the match at the start but allows trailing text; e.g.
        // "[MVP+] Steve has invited you to join their party!" gives group 1 "Steve", and "... join
        // Alex's party!" also matches because [^ ]+ takes "Alex's".
        if (!mt.find()) return;
        String who = mt.group(1);

        // Recorded before the ON check, so the history keeps invites even when the alert is
        // switched off.
        NotificationHistory.record(GeneralExtras.tr("Party", "Party"),
                GeneralExtras.tr("Party-Einladung von ", "Party invite from ") + who);
        if (!ON.on()) return;

        Minecraft mc = Minecraft.func_71410_x();
        mc.field_71439_g.func_85030_a("note.pling", 1.0F, 1.5F);
        // Both calls use the same 5/50/10 numbers; this one passes null first and the inviter text
        // second, the next passes the envelope symbol first and null second.
        mc.field_71456_v.func_175178_a(null, SignalText.nativeText("\u00a7e"
                + GeneralExtras.tr("Party-Einladung von ", "Party invite from ") + "\u00a7f" + who), 5, 50, 10);
        mc.field_71456_v.func_175178_a(SignalText.nativeText("\u00a7d\u2709"), null, 5, 50, 10);
        // The button row is built and sent inside the Runnable handed to func_152344_a rather than
        // directly in the handler.
        mc.func_152344_a(() -> {
            ChatComponentText row = SignalText.component("\u00a78\u00bb ");
            // who holds only word characters from the \w{1,16} group, so the command is always
            // "/party accept " plus a single token.
            row.func_150257_a(GeneralExtras.link("\u00a7g\u00a7l[" + GeneralExtras.tr("Annehmen", "Accept") + "]",
                    "/party accept " + who));
            row.func_150257_a(SignalText.component(" \u00a77"
                    + GeneralExtras.tr("Einladung von ", "Invite from ") + who));
            GeneralExtras.chat(row);
        });
    }
}
