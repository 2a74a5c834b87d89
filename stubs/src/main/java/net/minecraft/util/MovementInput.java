// Stand-in for Minecraft 1.8.9's net.minecraft.util.MovementInput: the player's movement input (strafe, forward, jump, sneak) as set; this plain one isn't read from the keys.
package net.minecraft.util;

public class MovementInput {
    public float field_78902_a;
    public float field_78900_b;
    public boolean field_78901_c;
    public boolean field_78899_d;

    /** Reads the input for this tick: a plain one keeps what is set. */
    public void func_78898_a() { }
}
