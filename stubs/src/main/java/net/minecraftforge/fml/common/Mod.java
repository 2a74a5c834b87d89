// Stand-in for Forge 1.8.9: net.minecraftforge.fml.common.Mod. Shell; its callers in this tree say what it holds.
package net.minecraftforge.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface EventHandler {
    }
}
