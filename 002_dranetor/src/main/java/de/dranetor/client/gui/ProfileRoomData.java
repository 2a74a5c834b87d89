/*
 * Gathers a one-time snapshot of the current player's profile when constructed: totals from the
 * round archive, unlocked achievements, saved replay clips, memory album cards and the current
 * design settings. Each source becomes one localized text block in lines, headed by a count.
 * Values are read only in the constructor, so later changes need a new instance.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.MemoryAlbum;
import de.dranetor.client.module.general.RoundArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

final class ProfileRoomData {
    private static String tr(String de, String en) { return Lang.tr(de, en); }
    final String name;
    /**
     * Slots in order: 0 round stats, 1 achievements, 2 highlights, 3 album, 4 settings.
     */
    final String[][] lines = new String[5][];
    final List<Erfolge.Def> trophies = new ArrayList<>();
    /**
     * picture stays null when no album card has an existing image file.
     */
    File picture; int rounds, wins, finals, beds, bestFinals, clips;

    ProfileRoomData() {
        Minecraft mc = Minecraft.func_71410_x();
        name = mc.func_110432_I().func_111285_a();
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // only the player's own real rounds count, not simulated or shared ones
            if (e.sim || (e.sharedBy != null && !e.sharedBy.isEmpty())) continue;
            // bestFinals keeps the maximum, e.g. rounds with 2, 5 and 3 finals give 5.
            rounds++; if (e.won) wins++; finals += e.finals; beds += e.beds; bestFinals = Math.max(bestFinals, e.finals);
        }
        lines[0] = new String[]{rounds + tr(" erfasste Runden", " recorded games"), wins + tr(" Siege", " wins"), finals + " Finals · " + beds + tr(" Betten", " beds"), tr("Beste Runde: ", "Best game: ") + bestFinals + " Finals"};
        for (Erfolge.Def d : Erfolge.all()) if (Erfolge.unlocked(d)) trophies.add(d);
        // most recently unlocked first
        trophies.sort((a, b) -> Long.compare(Erfolge.unlockedAt(b), Erfolge.unlockedAt(a)));
        // Headline plus at most the three newest titles; with no trophies a hint line takes their
        // place.
        List<String> al = new ArrayList<>(); al.add(trophies.size() + tr(" freigeschaltete Erfolge", " unlocked achievements")); for (int i = 0; i < Math.min(3, trophies.size()); i++) al.add(trophies.get(i).title()); if (trophies.isEmpty()) al.add(tr("Hier stehen deine nächsten Erfolge.", "Your next achievements will appear here.")); lines[1] = al.toArray(new String[0]);
        List<String> cl = new ArrayList<>(); List<EchtReplay.Info> recs = EchtReplay.list();
        // Every clip across all recordings is counted, but only the first three labels (element 2
        // of each clip array) are kept.
        for (EchtReplay.Info i : recs) for (Object[] o : i.clips()) { clips++; if (cl.size() < 3) cl.add(String.valueOf(o[2])); }
        // The headline is inserted at index 0 after the loop, so the block has at most four lines.
        cl.add(0, clips + tr(" gespeicherte Highlights", " saved highlights")); if (clips == 0) cl.add(tr("Mit Ascend Clips deinen ersten Moment speichern.", "Save your first moment with Ascend Clips.")); lines[2] = cl.toArray(new String[0]);
        MemoryAlbum album = MemoryAlbum.current(); List<MemoryAlbum.Card> cards = album.list(); List<String> al2 = new ArrayList<>(); al2.add(cards.size() + tr(" Erinnerungen im Album", " memories in the album"));
        // The first card with an existing image supplies picture; the block stops at four lines,
        // the headline plus three cards.
        for (MemoryAlbum.Card c : cards) { if (picture == null && album.picture(c.id).isFile()) picture = album.picture(c.id); if (al2.size() < 4) al2.add(c.map + " · " + c.finals + " Finals"); }
        if (cards.isEmpty()) al2.add(tr("Besondere Runden im Album merken.", "Keep special games in your album.")); lines[3] = al2.toArray(new String[0]);
        lines[4] = new String[]{tr("Design: ", "Design: ") + ClientModule.DESIGN_MOOD.get(), tr("Modus: ", "Mode: ") + ClientModule.THEME_MODE.get(), tr("HUD, Tasten und Design", "HUD, controls and design"), tr("Einstellungen ansehen und als Setup teilen.", "Review settings and share your setup.")};
    }
}
