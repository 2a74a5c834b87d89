// Stand-in for the current Minecraft's client interaction manager (callers never name the class): game mode and block breaking, plain.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;

public class ClientInteractionManager {
    private class_1934 gameMode = class_1934.field_9215;

    public void method_2907(class_1934 gameMode) { this.gameMode = gameMode; }
    public class_1934 method_2920() { return gameMode; }
    /** Whether a block is being broken: never here. */
    public boolean method_2923() { return false; }
    /** How far breaking the current block got, 0..10. */
    public int method_51888() { return 0; }

    /** The player attacks the entity: Fabric's attack callbacks first; unless one of them decides, the player hits it. */
    public void method_2918(class_1657 player, class_1297 target) {
        if (AttackEntityCallback.EVENT.invoker().interact(player, player.method_73183(), class_1268.field_5808, target, new class_3966(target))
            == class_1269.field_5811) player.method_7324(target);
    }
}
