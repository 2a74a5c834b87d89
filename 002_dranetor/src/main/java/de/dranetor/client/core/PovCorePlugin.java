/*
 * Registers this client's bytecode transformers with FML as a coremod loading plugin.
 * getASMTransformerClass names the transformers to load, and the TransformerExclusions annotation
 * keeps the plugin and those same classes out of transformation. Every transformer in the array
 * also appears in the exclusions, in the same order. The remaining hooks return null or do
 * nothing, so no mod container, setup class or access transformer is supplied.
 */
package de.dranetor.client.core;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

@IFMLLoadingPlugin.MCVersion("1.8.9")
@IFMLLoadingPlugin.SortingIndex(1001)
@IFMLLoadingPlugin.TransformerExclusions({
        "de.dranetor.client.core.PovCorePlugin",
        "de.dranetor.client.core.PovWorldTransformer",
        "de.dranetor.client.core.RenderPerformanceTransformer",
        "de.dranetor.client.core.BedDesignTransformer",
        "de.dranetor.client.core.SceneRenderTransformer",
        "de.dranetor.client.core.RetiredPacketTransformer",
        "de.dranetor.client.core.BorderlessTransformer",
        "de.dranetor.client.core.AudioDeviceTransformer",
        "de.dranetor.client.core.LunarFontTransformer",
        "de.dranetor.client.core.InfiniteChatTransformer",
        "de.dranetor.client.core.ChatPeekTransformer",
        "de.dranetor.client.core.InventoryGuardTransformer",
        "de.dranetor.client.core.PrivacyTextTransformer",
        "de.dranetor.client.core.WorldSkyTransformer",
        "de.dranetor.client.core.HitGlowTransformer",
        "de.dranetor.client.core.RenderDistanceTransformer",
        "de.dranetor.client.core.RankScreenshotTransformer",
        "de.dranetor.client.core.RankTabTransformer",
        "de.dranetor.client.core.HandBobbingTransformer",
        "de.dranetor.client.core.RankNametagTransformer",
        "de.dranetor.client.core.FirstPersonArmTransformer",
        "de.dranetor.client.core.FontWidthTransformer",
        "de.dranetor.client.core.RenderDirectionsTransformer",
        "de.dranetor.client.core.ParticleFrustumTransformer",
        "de.dranetor.client.core.OwnSkinTransformer",
        "de.dranetor.client.core.MoreUiTransformer",
        "de.dranetor.client.core.SmallVisualTransformer",
        "de.dranetor.client.core.ExtraClientTransformer",
        "de.dranetor.client.core.OneClientTransformer"
})
public final class PovCorePlugin implements IFMLLoadingPlugin {
    @Override
    public String[] getASMTransformerClass() {
        // The array gives the registration order, so when two of these transformers touch the same
        // class, the earlier one's output becomes the later one's input.
        return new String[]{"de.dranetor.client.core.PovWorldTransformer",
                "de.dranetor.client.core.RenderPerformanceTransformer",
                "de.dranetor.client.core.BedDesignTransformer",
                "de.dranetor.client.core.SceneRenderTransformer",
                "de.dranetor.client.core.RetiredPacketTransformer",
                "de.dranetor.client.core.BorderlessTransformer",
                "de.dranetor.client.core.AudioDeviceTransformer",
                "de.dranetor.client.core.LunarFontTransformer",
                "de.dranetor.client.core.InfiniteChatTransformer",
                "de.dranetor.client.core.ChatPeekTransformer",
                "de.dranetor.client.core.InventoryGuardTransformer",
                "de.dranetor.client.core.PrivacyTextTransformer",
                "de.dranetor.client.core.WorldSkyTransformer",
                "de.dranetor.client.core.HitGlowTransformer",
                "de.dranetor.client.core.RenderDistanceTransformer",
                "de.dranetor.client.core.RankScreenshotTransformer",
                "de.dranetor.client.core.RankTabTransformer",
                "de.dranetor.client.core.HandBobbingTransformer",
                "de.dranetor.client.core.RankNametagTransformer",
                "de.dranetor.client.core.FirstPersonArmTransformer",
                "de.dranetor.client.core.FontWidthTransformer",
                "de.dranetor.client.core.RenderDirectionsTransformer",
                "de.dranetor.client.core.ParticleFrustumTransformer",
                "de.dranetor.client.core.OwnSkinTransformer",
                "de.dranetor.client.core.MoreUiTransformer",
                "de.dranetor.client.core.SmallVisualTransformer",
                "de.dranetor.client.core.ExtraClientTransformer",
                "de.dranetor.client.core.OneClientTransformer"};
    }

    @Override
    public String getModContainerClass() {
        // Returning null means no mod container; getSetupClass and getAccessTransformerClass
        // likewise supply nothing.
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    // Data that FML passes in, such as the coremod location, is ignored.
    @Override
    public void injectData(final Map<String, Object> data) {
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
