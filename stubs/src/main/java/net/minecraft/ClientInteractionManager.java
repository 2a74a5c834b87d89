// Stand-in for the current Minecraft's client interaction manager (callers never name the class): game mode, attacks, block breaking and
// uses of the held item, which reach the integrated server's player when the world runs on this machine.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;

public class ClientInteractionManager {
    private class_1934 gameMode = class_1934.field_9215;
    /** The block being broken (null: none), and how far, 0..1. */
    private class_2338 breaking;
    private float progress;

    public void method_2907(class_1934 gameMode) { this.gameMode = gameMode; }
    public class_1934 method_2920() { return gameMode; }
    /** Whether a block is being broken. */
    public boolean method_2923() { return breaking != null; }
    /** How far breaking the current block got, 0..10. */
    public int method_51888() { return (int) (progress * 10); }

    /** The player attacks the entity: Fabric's attack callbacks first; unless one of them decides, the player hits it, and on the
     * integrated server its player hits the server's entity. */
    public void method_2918(class_1657 player, class_1297 target) {
        if (AttackEntityCallback.EVENT.invoker().interact(player, player.method_73183(), class_1268.field_5808, target, new class_3966(target))
            != class_1269.field_5811) return;
        // The player hits in every game mode and the attack cooldown is not reset, unlike
        // Minecraft, which skips the hit in spectator mode and resets the cooldown after hitting.
        player.method_7324(target);
        class_3222 host = host();
        class_1297 hit = host == null ? null : host.method_51469().method_8469(target.method_5628());
        if (hit != null) host.method_7324(hit);
    }

    /** A tick of the attack key held (or not) at what the crosshair is on: on a block each tick adds the block's breaking speed, and at
     * 1 the server breaks it; let go or aimed elsewhere, breaking starts over. */
    void breakBlock(class_1657 player, boolean held) {
        class_310 mc = class_310.method_1551();
        class_2338 at = held && mc.field_1765 instanceof class_3965 hit ? hit.method_17777() : null;
        if (at == null || !at.equals(breaking)) {
            breaking = at;
            progress = 0;
            return;
        }
        progress += mc.field_1687.method_8320(at).method_26165(player, mc.field_1687, at);
        if (progress < 1) return;
        if (host() != null) host().breakBlock(at);
        breaking = null;
        progress = 0;
    }

    /** The use key pressed: on a block the held stack is used there (a block placed beside its face), else the held item itself (a bow
     * starts drawing) on both sides. */
    void use(class_1657 player) {
        class_3222 host = host();
        if (class_310.method_1551().field_1765 instanceof class_3965 hit && host != null && host.useOn(hit.method_17777(), hit.method_17780())) return;
        if (player.method_6047().method_31574(class_1802.field_8102)) player.method_6019(class_1268.field_5808);
        if (host != null) host.useItem();
    }

    /** The use key let go: the item stops being used (a drawn bow shoots). */
    void release(class_1657 player) {
        player.method_6021();
        if (host() != null) host().release();
    }

    /** The integrated server's player for the world running on this machine, else null. */
    private static class_3222 host() { return class_310.method_1551().method_1576() instanceof class_1132 server ? server.player() : null; }
}
