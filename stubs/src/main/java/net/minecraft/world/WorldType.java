// Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldType: the default and the flat world type.
package net.minecraft.world;

public class WorldType {
    public static final WorldType field_77137_b = new WorldType("default");
    public static final WorldType field_77138_c = new WorldType("flat");

    private final String name;

    private WorldType(String name) { this.name = name; }

}
