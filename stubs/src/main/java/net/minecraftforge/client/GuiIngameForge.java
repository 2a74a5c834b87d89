// Stand-in for Forge 1.8.9's net.minecraftforge.client.GuiIngameForge: the in-game HUD with Forge's overlay events around it;
// left_height/right_height are how high the bars above the hotbar stack on each side.
package net.minecraftforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.scoreboard.ScoreObjective;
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

    /** Pre(ALL) may cancel the HUD; helmet, portal, crosshair and text lines get their events; action bar text, title and sidebar are drawn; the chat goes through its own event, the held player list through its own; mods draw their overlays on Post(ALL). */
    @Override
    public void func_175180_a(float partialTicks) {
        // Unlike Forge, the hotbar, health, food, armour, air, experience and boss bar are not
        // drawn and get no events, so left_height and right_height stay 39.
        ScaledResolution res = new ScaledResolution(mc);
        left_height = right_height = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partialTicks, res, ElementType.ALL))) return;
        // The elements drawn before the chat, each between its Pre (which may cancel it) and its Post; nothing is drawn here.
        for (ElementType type : new ElementType[] {ElementType.HELMET, ElementType.PORTAL, ElementType.CROSSHAIRS})
            if (!MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partialTicks, res, type)))
                MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, type));
        // The text lines (the debug screen's and mods') between their events; Post(TEXT) comes either way.
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Text(partialTicks, res));
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, ElementType.TEXT));
        renderRecordOverlay(res.func_78326_a(), res.func_78328_b(), partialTicks);
        renderTitle(res.func_78326_a(), res.func_78328_b());
        ScoreObjective sidebar = mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U().func_96539_a(1);
        if (sidebar != null) func_180475_a(sidebar, res);
        RenderGameOverlayEvent.Chat chat = new RenderGameOverlayEvent.Chat(partialTicks, res, 0, res.func_78328_b() - 48);
        if (!MinecraftForge.EVENT_BUS.post(chat)) {
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(chat.posX, chat.posY, 0.0F);
            func_146158_b().func_146230_a(func_73834_c());
            GlStateManager.func_179121_F();
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, ElementType.CHAT));
        }
        // The player list while its key is held, drawn between its events.
        if (mc.field_71441_e != null && mc.field_71474_y.field_74321_H.func_151470_d()
                && !MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partialTicks, res, ElementType.PLAYER_LIST))) {
            func_175181_h().func_175249_a(res.func_78326_a());
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, ElementType.PLAYER_LIST));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partialTicks, res, ElementType.ALL));
    }

    /** The action bar text above the hotbar while it shows. */
    protected void renderRecordOverlay(int width, int height, float partialTicks) {
        // The text is drawn plain white here, without the game's fade-out or colour cycling.
        if (field_73845_h > 0 && !field_73838_g.isEmpty())
            mc.field_71466_p.func_175063_a(field_73838_g, (width - mc.field_71466_p.func_78256_a(field_73838_g)) / 2, height - 68, 0xFFFFFF);
    }

    /** The title and its subtitle in the middle of the screen while they show. */
    protected void renderTitle(int width, int height) {
        // There is no fade or scaling here, while the game draws the title at four times and the
        // subtitle at twice the normal size.
        if (field_175195_w <= 0) return;
        if (!field_175201_x.isEmpty()) mc.field_71466_p.func_175063_a(field_175201_x, (width - mc.field_71466_p.func_78256_a(field_175201_x)) / 2, height / 2 - 30, 0xFFFFFF);
        if (!field_175200_y.isEmpty()) mc.field_71466_p.func_175063_a(field_175200_y, (width - mc.field_71466_p.func_78256_a(field_175200_y)) / 2, height / 2 + 5, 0xFFFFFF);
    }
}
