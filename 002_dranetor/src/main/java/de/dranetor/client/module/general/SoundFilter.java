/*
 * Stops selected ambient sounds just before they play. Each enabled category matches sound names
 * by prefix, and setting the event's result to null means no sound is played. Any sound that
 * matches no enabled prefix passes through unchanged.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Mutes ambient "noise" sounds. Combat sounds (sword hits, fall damage, explosions) are never
 * touched – the filter only matches known nuisance prefixes.
 */
public final class SoundFilter extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting VILLAGER = new BoolSetting("villager", "Shop-NPCs (Dorfbewohner)", true);
    static final BoolSetting FIREWORKS = new BoolSetting("fireworks", "Feuerwerk", false);
    static final BoolSetting WEATHER = new BoolSetting("weather", "Regen und Donner", true);
    static final BoolSetting ANIMALS = new BoolSetting("animals", "Tiere", false);
    static final BoolSetting PORTAL = new BoolSetting("portal", "Portale", true);

    public SoundFilter() {
        super("soundfilter", "Geräusche stummschalten",
            "Nervige Geräusche aus, Kampf-Geräusche bleiben an", Category.ALLGEMEIN);
    }

    @Override public String icon() { return "bolt"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(VILLAGER); add(FIREWORKS); add(WEATHER); add(ANIMALS); add(PORTAL);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onSound(PlaySoundEvent e) {
        // While the module is off, or when a sound has no name, the sound plays normally.
        if (!ON.on() || e.name == null) return;
        String n = e.name;
        // Because matching is by prefix, a category covers every name that starts with it. The
        // animals category checks six mob prefixes, and no other mob sounds are caught by it.
        boolean mute =
            (VILLAGER.on() && n.startsWith("mob.villager"))
                || (FIREWORKS.on() && n.startsWith("fireworks"))
                || (WEATHER.on() && n.startsWith("ambient.weather"))
                || (PORTAL.on() && n.startsWith("portal"))
                || (ANIMALS.on() && (n.startsWith("mob.cow") || n.startsWith("mob.pig") || n.startsWith("mob.sheep")
                    || n.startsWith("mob.chicken") || n.startsWith("mob.wolf") || n.startsWith("mob.cat")));
        // When no category matches, result stays as it was and the sound plays.
        if (mute) e.result = null;
    }
}
