// Boots the Mixin library's host service for the stand-in Fabric loader (MixinServiceKnot); nothing to prepare.
package net.fabricmc.loader.launch.knot;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinServiceKnotBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Knot (stand-in)"; }
    @Override public String getServiceClassName() { return MixinServiceKnot.class.getName(); }
    @Override public void bootstrap() { }
}
