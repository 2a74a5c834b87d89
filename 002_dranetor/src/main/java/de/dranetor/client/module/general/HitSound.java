package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Spielt einen kurzen Sound, sobald einer deiner Schlaege dem Gegner Schaden zufuegt.
 *
 * Erkennung ueber den clientseitigen Hurt-Flag des angegriffenen Ziels: direkt nach dem Schlag
 * springt dessen hurtTime auf ihren Maximalwert, danach klingt sie ueber ein paar Ticks wieder ab.
 * Wir merken uns nur das Ziel des letzten eigenen Angriffs und beobachten fuer ein paar Ticks, ob
 * sein Hurt-Flag in diesem Fenster anschlaegt. Schlaege ohne Schaden bleiben so stumm.
 */
public final class HitSound extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting SOUND = new ModeSetting("sound", "Sound", new String[]{"Klick", "Ping", "Glocke", "Ding"}, "Ping");

    /**
     * Indexed by SOUND.index(), so this order must match the four mode names.
     */
    private static final String[] IDS = {"random.click", "note.pling", "note.harp", "random.orb"};

    private EntityLivingBase target;
    private int ticksLeft;

    public HitSound() {
        super("hitsound", "Treffer-Sound", "Sound, wenn dein Schlag Schaden macht", Category.KAMPF);
    }

    @Override public String icon() { return "sword"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND);
        add(new ButtonSetting("browse", "Sound-Browser", () -> SoundLibrary.open(SoundLibrary.HIT)));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        if (!ON.on()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (e.entityPlayer != mc.field_71439_g || !(e.target instanceof EntityLivingBase)) return;
        target = (EntityLivingBase) e.target;
        // A new attack replaces the previous target and restarts the 6-tick window.
        ticksLeft = 6;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || target == null || mc.field_71439_g == null) return;
        // Disabling drops the pending target, so re-enabling never plays for an old attack.
        if (!ON.on()) { target = null; return; }
        // Frischer Hurt-Puls = Treffer. Kurz nach dem Schlag ist hurtTime nahe hurtTimeMax.
        if (target.field_70737_aN >= 8) {
            // Eigenen Browser-Ton bevorzugen, sonst den gewaehlten Standard-Sound
            if (!SoundLibrary.play(SoundLibrary.HIT.get(), 0.7f))
                mc.field_71439_g.func_85030_a(IDS[SOUND.index()], 0.7f, SOUND.index() == 1 ? 1.8f : 1.2f);
            // Cleared after playing, so one attack sounds at most once.
            target = null;
        } else if (--ticksLeft <= 0) {
            target = null;
        }
    }
}
