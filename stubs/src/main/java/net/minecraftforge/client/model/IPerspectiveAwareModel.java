// Stand-in for Forge 1.8.9's net.minecraftforge.client.model.IPerspectiveAwareModel: a baked model with its own per-perspective transforms; MapWrapper is Forge's wrapper model.
package net.minecraftforge.client.model;

import net.minecraft.client.resources.model.IBakedModel;

public interface IPerspectiveAwareModel extends IBakedModel {
    public abstract static class MapWrapper implements IPerspectiveAwareModel {
    }
}
