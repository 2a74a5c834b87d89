// Stand-in for Forge 1.8.9's net.minecraftforge.client.GuiIngameForge: the in-game HUD with Forge's overlay events around it;
// left_height/right_height are how high the bars above the hotbar stack on each side.
package net.minecraftforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent.ElementType;
import net.minecraftforge.common.MinecraftForge;

public class GuiIngameForge extends GuiIngame {
    public static int left_height = 39;
    public static int right_height = 39;

    private final Minecraft mc;

    public GuiIngameForge(Minecraft mc) {
        super(mc);
        this.mc = mc;
    }

    /** Pre(ALL) may cancel the HUD; the chat goes through its own event; mods draw their overlays on Post(ALL). */
    @Override
    public void func_175180_a(float partialTicks) {
        ScaledResolution res = new ScaledResolution(mc);
        left_height = right_height = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partialTicks, res, ElementType.ALL))) return;
        RenderGameOverlayEvent.Chat chat = new RenderGameOverlayEvent.Chat(partialTicks, res, 0, res.func_78328_b() - 48);
        if (!MinecraftForge.EVENT_BUS.post(chat)) {
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(chat.posX, chat.posY, 0.0F);
            func_146158_b().func_146230_a(func_73834_c());
            GlStateManager.func_179121_F();
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, ElementType.CHAT));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, ElementType.ALL));
    }
}
