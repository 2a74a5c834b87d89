/*
 * Provides a HUD line with the total of a fixed set of building blocks in the main inventory,
 * coloured by the warn threshold. A tick handler plays a note when that total falls below the
 * threshold. It remembers the previous total, so the sound plays once per crossing rather than on
 * every tick.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Shows how many buildable blocks are in the inventory and warns when they run low. The number
 * turns yellow below twice the threshold and red below it; optionally a low note sounds once when
 * the supply drops under the limit.
 */
public final class BlockCounter extends SimpleHudModule {

    /**
     * Only stacks whose ItemBlock places one of these blocks are counted.
     */
    private static final List<Block> BUILD = Arrays.asList(
            Blocks.field_150325_L, Blocks.field_150406_ce, Blocks.field_150405_ch,
            Blocks.field_150344_f, Blocks.field_150377_bs, Blocks.field_150359_w,
            Blocks.field_150399_cn, Blocks.field_150343_Z, Blocks.field_150468_ap);

    private final SliderSetting warn = new SliderSetting("warn", "Warnen unter", 0, 32, 4, 16);
    private final BoolSetting beep = new BoolSetting("beep", "Warnton", true);
    private final BoolSetting onlyGame = new BoolSetting("onlyGame", "Nur im Spiel", true);

    /**
     * Total from the previous enabled tick; -1 before the first one, so the first tick never
     * beeps.
     */
    private int last = -1;

    public BlockCounter() {
        super("blockcounter", "Block-Z\u00e4hler",
                "Zeigt deine Bau-Bl\u00f6cke und warnt, wenn sie knapp werden.", false, 0.5f, 0.80f);
    }

    /** Building blocks from the list above, summed over the main inventory. */
    static int blocks() {
        final Minecraft mc = Minecraft.func_71410_x();
        int n = 0;
        // Stack sizes are summed, so two stacks of 64 count as 128; with no player the total is 0.
        if (mc.field_71439_g != null)
            for (final ItemStack s: mc.field_71439_g.field_71071_by.field_70462_a)
                if (s != null && s.func_77973_b() instanceof ItemBlock &&
                        BUILD.contains(((ItemBlock) s.func_77973_b()).func_179223_d()))
                    n += s.field_77994_a;
        return n;
    }

    @Override
    public String icon() {
        return "cube";
    }

    @Override
    protected void extraSettings() {
        add(warn.format(v -> v < 1 ? "aus" : Math.round(v) + " Bl\u00f6cke")
                .desc("Ab hier wird die Zahl rot"));
        add(beep.desc("Kurzer Ton, wenn du unter die Grenze f\u00e4llst").visibleIf(() -> warn.value() >= 1).sub());
        add(onlyGame.desc("Nur w\u00e4hrend einer Bedwars-Runde anzeigen"));
        SafeEvents.register(this);
    }

    private String text(final int n) {
        final int w = (int) warn.value();
        // A threshold below 1 turns the colouring off; with 16, a total of 10 shows red, 20 shows
        // yellow and 40 stays uncoloured.
        final String col = w >= 1 && n < w ? "\u00a7c" : w >= 1 && n < w * 2 ? "\u00a7e" : "";
        return label("Bl\u00f6cke") + col + n;
    }

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent event) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null || !isEnabled())
            return;
        final int n = blocks();
        final int w = (int) warn.value();
        // Beeps only on the tick when the total drops from at least w to below it during a round;
        // last is updated either way, so a drop outside a round never beeps later.
        if (beep.on() && w >= 1 && last >= w && n < w && Bedwars.inGame(mc))
            BedwarsModules.sound("note.bassattack", 0.8f, 1.2f);
        last = n;
    }

    @Override
    protected List<String> lines() {
        final Minecraft mc = Minecraft.func_71410_x();
        // An empty list hides the line outside a round when onlyGame is on.
        if (onlyGame.on() && !Bedwars.inGame(mc)) return Collections.emptyList();
        return Collections.singletonList(text(blocks()));
    }

    @Override
    protected List<String> preview() {
        // The preview always shows a fixed total of 48.
        return Collections.singletonList(text(48));
    }
}
