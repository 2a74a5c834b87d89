// Stand-in for the current Minecraft's net.minecraft.class_1541 (intermediary name): primed TNT with the game's fuse of 80 ticks, which each tick
// counts down; at its end the TNT leaves the client's world (the server's explosion is no part of the client).
package net.minecraft;

public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1937 world) { super(class_1299.field_6063, world); }

    public int method_6969() { return fuse; }

    @Override public void method_5773() {
        super.method_5773();
        if (--fuse <= 0 && method_73183() instanceof class_638 world) world.remove(method_5628());
    }
}
