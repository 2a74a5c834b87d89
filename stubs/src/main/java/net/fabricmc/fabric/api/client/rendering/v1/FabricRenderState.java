// Stand-in for Fabric API's FabricRenderState: extra data kept on a render state, under keys.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

public class FabricRenderState {
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) { return (T) data.get(key); }

    public <T> void setData(RenderStateDataKey<T> key, T value) { data.put(key, value); }
}
