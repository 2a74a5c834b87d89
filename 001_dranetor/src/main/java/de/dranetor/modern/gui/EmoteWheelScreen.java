/*
 * Collects playable entries (base emotes by index, unlocked Ascy emote rewards from RewardStore,
 * and unlocked pose rewards from Ascy progress) and lays out one page of up to eight on an ellipse
 * around the screen centre. Picking an entry runs its action and returns to the previous screen.
 * The arrow buttons wrap through pages and rebuild via method_41843, which reruns method_25426 and
 * rebuilds the whole entry list.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.ascy.AscyProgress;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.cosmetic.Emotes;
import de.dranetor.modern.cosmetic.RewardStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Emote wheel with the base emotes plus unlocked Ascy emotes and poses, eight entries per page. */
public final class EmoteWheelScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private int page;
    /**
     * Pairs a button label with the action run when it is chosen.
     */
    private record Entry(String label, Runnable play) {}
    private final List<Entry> entries = new ArrayList<>();

    public EmoteWheelScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Emote-Rad")); this.client = client; this.back = back;
    }
    @Override protected void method_25426() {
        // method_25426 runs again on every rebuild, so without clearing, the entries would pile up
        // as duplicates.
        entries.clear();
        // clip copies the index so each lambda plays its own emote.
        for (int i = 0; i < Emotes.NAMES.length; i++) { int clip = i; entries.add(new Entry(Emotes.NAMES[i], () -> { client.emotes().play(clip); field_22787.method_1507(back); })); }
        for (RewardStore.Reward reward : RewardStore.REWARDS) if (reward.slot().equals("ascy_emote") && client.rewards().unlocked(reward.id())) entries.add(new Entry("Ascy · " + reward.name(), () -> { client.ascy().show(AscyScreen.expression(reward.id()), 3500); field_22787.method_1507(back); }));
        AscyProgress progress = client.ascy().state.progress();
        for (AscyProgress.Reward reward : AscyProgress.rewards()) if (reward.slot.equals("pose") && progress.unlocked(reward)) entries.add(new Entry("Ascy · " + reward.name(false), () -> { client.ascy().show(reward.expression, 3500); field_22787.method_1507(back); }));
        // pages is the last page index, not the count: 8 entries give 0, 9 give 1, and none give
        // (-1) / 8 = 0.
        int pages = (entries.size() - 1) / 8; page = Math.min(page, pages);
        // Radius is clamped to 42..88, e.g. height 250 gives (250 - 90) / 2 = 80.
        int radius = Math.min(88, Math.max(42, (field_22790 - 90) / 2));
        for (int i = page * 8; i < Math.min(entries.size(), (page + 1) * 8); i++) {
            // Slot 0 sits at the top (-π/2) and each following slot steps 45° clockwise on screen,
            // since y grows downward; slot 2 lands at angle 0, on the right.
            Entry entry = entries.get(i); double angle = -Math.PI / 2 + (Math.PI * 2 * ((i % 8) / 8.0));
            // The x offset is stretched by 1.65 to form a wide ellipse; -53 and -10 centre the
            // 106x20 button on the point.
            int x = field_22789 / 2 + (int) (Math.cos(angle) * radius * 1.65) - 53;
            int y = field_22790 / 2 + (int) (Math.sin(angle) * radius) - 10;
            method_37063(new AscendButton(x, y, 106, 20, class_2561.method_43470(entry.label), b -> entry.play.run()));
        }
        // floorMod wraps page 0 back to the last page; pages + 1 is the page count.
        method_37063(new AscendButton(field_22789 / 2 - 42, field_22790 / 2 - 10, 40, 20, class_2561.method_43470("←"), b -> { page = Math.floorMod(page - 1, pages + 1); method_41843(); }));
        method_37063(new AscendButton(field_22789 / 2 + 2, field_22790 / 2 - 10, 40, 20, class_2561.method_43470("→"), b -> { page = (page + 1) % (pages + 1); method_41843(); }));
        method_37063(new AscendButton(field_22789 / 2 - 70, field_22790 - 29, 140, 20, class_2561.method_43470("Fertig"), b -> method_25419()));
    }
    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xEC0B1220);
        // Page count rounds up, e.g. 9 entries show "/2", and never falls below 1.
        graphics.method_25300(field_22793, "Emote-Rad · " + (page + 1) + "/" + Math.max(1, (entries.size() + 7) / 8), field_22789 / 2, 16, MenuTheme.TEXT);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }
    @Override public void method_25419() { field_22787.method_1507(back); }
    @Override public boolean method_25421() { return false; }
}
