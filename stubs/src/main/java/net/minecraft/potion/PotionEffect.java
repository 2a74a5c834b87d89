// Stand-in for Minecraft 1.8.9's net.minecraft.potion.PotionEffect: an effect id with duration, amplifier and flags, whose time counts
// down by the tick, saved to and read from NBT.
package net.minecraft.potion;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.nbt.NBTTagCompound;

/**
 * The tick only counts the time down here; 1.8.9 also applies the effect to the entity when it is
 * due, such as poison damage or regeneration.
 */
public class PotionEffect {
    private final int potionID;
    private int duration, amplifier;
    private boolean ambient, showParticles;

    public PotionEffect(int id, int duration) { this(id, duration, 0); }
    public PotionEffect(int id, int duration, int amplifier) { this(id, duration, amplifier, false, true); }

    public PotionEffect(int id, int duration, int amplifier, boolean ambient, boolean showParticles) {
        this.potionID = id;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
    }

    public PotionEffect(PotionEffect other) {
        this(other.potionID, other.duration, other.amplifier, other.ambient, other.showParticles);
    }

    public int func_76456_a() { return potionID; }
    public int func_76459_b() { return duration; }
    public int func_76458_c() { return amplifier; }
    public boolean func_82720_e() { return ambient; }

    /** One tick of the effect on the entity: its time counts down; whether time is left. */
    public boolean func_76455_a(EntityLivingBase entity) { return duration > 0 && --duration > 0; }

    public NBTTagCompound func_82719_a(NBTTagCompound tag) {
        tag.func_74774_a("Id", (byte) potionID);
        tag.func_74774_a("Amplifier", (byte) amplifier);
        tag.func_74768_a("Duration", duration);
        tag.func_74757_a("Ambient", ambient);
        tag.func_74757_a("ShowParticles", showParticles);
        return tag;
    }

    public static PotionEffect func_82722_b(NBTTagCompound tag) {
        int id = tag.func_74771_c("Id");
        if (id < 0 || id >= Potion.field_76425_a.length || Potion.field_76425_a[id] == null) return null;
        boolean particles = !tag.func_150297_b("ShowParticles", 1) || tag.func_74767_n("ShowParticles");
        return new PotionEffect(id, tag.func_74762_e("Duration"), tag.func_74771_c("Amplifier"), tag.func_74767_n("Ambient"), particles);
    }
}
