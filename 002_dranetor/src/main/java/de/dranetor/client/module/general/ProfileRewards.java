/*
 * Draws profile rewards through Minecraft textures and GL state, plays reward sounds, and hooks
 * mouse input and the connecting and terrain screens. Textures load lazily per id into TEXTURES.
 * The time of the last left click drives a short spark burst on gold rewards, and combo counters
 * track hit streaks. The player's own island banner is refreshed from ProfileRewardImages at most
 * every two seconds. register() must run for the click and loading-screen handlers to fire, and
 * every draw records its id and frame for debugTexture().
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.Render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.I18n;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;

import org.lwjgl.input.Mouse;

public final class ProfileRewards {
    /**
     * TEXTURES is filled once per id and never cleared; clickedAt holds the wall-clock time of the
     * last left press.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>(); private static long clickedAt;
    /**
     * comboNote stays in the range 0..4 and picks the combo sample; comboAt is when the last hit
     * counted.
     */
    private static int comboNote; private static long comboAt;
    private static String textureId = ""; private static int textureFrame;
    private static DynamicTexture islandTexture; private static ResourceLocation islandLocation; private static BufferedImage islandImage; private static long islandChecked;
    private ProfileRewards() { }
    public static void register(){ SafeEvents.register(new ProfileRewards()); }
    public static void click(){ clickedAt = System.currentTimeMillis(); }
    public static void ownBanner(String id, float x, float y, float w, float h, long now, boolean motion) {
        if (!"inselbauer".equals(id)) {
            draw(id, x, y, w, h, now, motion);
            return;
        }
        long checked = System.currentTimeMillis();
        // ProfileRewardImages hands back the same object until it rebuilds the island, so a new
        // reference means new pixels; the check runs at most every 2000 ms.
        if (islandImage == null || checked - islandChecked > 2000) {
            BufferedImage next = ProfileRewardImages.image(id);
            islandChecked = checked;
            if (next != islandImage) {
                islandImage = next;
                if (islandTexture == null) {
                    // On first use a texture is created from the image and registered under
                    // "reward_own_island".
                    islandTexture = new DynamicTexture(next);
                    islandLocation = Minecraft.func_71410_x().func_110434_K().func_110578_a("reward_own_island", islandTexture);
                } else {
                    // Later updates copy the 640x160 pixels into the existing texture's buffer
                    // with a 640-wide scanline and re-upload them, instead of registering a new
                    // texture.
                    next.getRGB(0, 0, 640, 160, islandTexture.func_110565_c(), 0, 640);
                    islandTexture.func_110564_a();
                }
            }
        }
        Minecraft.func_71410_x().func_110434_K().func_110577_a(islandLocation);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        Gui.func_152125_a((int)x, (int)y, 0, 0, 640, 160, (int)w, (int)h, 640, 160);
        textureId = id; textureFrame = 0;
    }
    public static void ownFrame(String id, float x, float y, float w, float h, long now, boolean motion) {
        draw(id, x, y, w, h, now, motion);
        // Offsetting by 36% with a width of 28% centres the crest, since .36 + .28 / 2 = .5.
        if ("clan_held".equals(id) && !FriendsOnline.clanCrest().isEmpty())
            ClanCrest.draw(FriendsOnline.clanCrest(), x + w * .36f, y, w * .28f);
        if ("platziert".equals(id)) {
            Ranked.State state = Ranked.get();
            int color = state != null && state.placed() ? Ranked.COLOR[Ranked.tier(state.rating)] : 0xFFB8C4D2;
            Render.outline(x + 2, y + 2, w - 4, h - 4, 3, color);
        }
    }
    public static String active(String type){ return Rewards.active(type); }
    /**
     * A tint of -1 is opaque white, so the texture is drawn with its own colours.
     */
    public static void draw(String id, float x, float y, float w, float h, long now, boolean motion){ drawTint(id, x, y, w, h, now, motion, -1); }
    private static void drawTint(String id, float x, float y, float w, float h, long now, boolean motion, int tint){
        // Sound rewards and unknown ids have no picture, so nothing is drawn.
        if(ProfileRewardCatalog.type(id).isEmpty() || "sound".equals(ProfileRewardCatalog.type(id))) return;
        ResourceLocation tex = TEXTURES.get(id); if(tex == null){
            // The resource is read and registered once as "profile_reward_" + id; an IOException
            // becomes an IllegalStateException naming the id.
            try(InputStream in=ProfileRewards.class.getResourceAsStream("/assets/bwclient/textures/rewards/profile/"+id+".png")){ tex=Minecraft.func_71410_x().func_110434_K().func_110578_a("profile_reward_"+id,new DynamicTexture(ImageIO.read(in))); TEXTURES.put(id,tex); } catch(IOException e){ throw new IllegalStateException("Missing profile reward: "+id,e);}
        }
        int frameIndex = ProfileRewardCatalog.frame(id, now, motion); int iw = ProfileRewardArt.width(id), ih = ProfileRewardArt.height(id);
        // Blend factors 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA for colour, and 1
        // and 0 for alpha.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(tex); GlStateManager.func_179147_l(); GlStateManager.func_179120_a(770,771,1,0); GlStateManager.func_179140_f();
        // ARGB tint is split into channels; for example 0x80FF0000 becomes red 1, green 0, blue 0
        // and alpha about 0.5.
        GlStateManager.func_179131_c(((tint >> 16) & 255) / 255f, ((tint >> 8) & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f);
        // Sheets have at most two columns: 8 frames give 2 columns and 4 rows, while static art is
        // 1x1.
        int cols = Math.min(2, ProfileRewardCatalog.frames(id)), rows = (ProfileRewardCatalog.frames(id) + cols - 1) / cols;
        // Frame 5 reads column 1 and row 2, so u = iw and v = 2*ih. The colour is reset afterwards
        // so later drawing is not tinted.
        Gui.func_152125_a((int)x,(int)y,(frameIndex%cols)*iw,(frameIndex/cols)*ih,iw,ih,(int)w,(int)h,iw*cols,ih*rows); textureId=id; textureFrame=frameIndex; GlStateManager.func_179131_c(1,1,1,1);
        long reaction = System.currentTimeMillis() - clickedAt;
        // Gold rewards burst into six sparks shortly after a click.
        if (motion && ProfileRewardCatalog.gold(id) && (tint & 0xFFFFFF) != 0 && reaction >= 0 && reaction < 600) {
            // Black outline tints fail the RGB test above, so only the main copy sparks. Progress
            // runs from 0 to 1 over 600 ms; for example 300 ms gives 0.5.
            float progress = reaction / 600f;
            for (int i = 0; i < 6; i++) {
                // Six sparks sit 60 degrees apart at 30% of the size plus up to 10 px, and fade
                // from 78% of the tint alpha; at progress .5 with full alpha that is 99.
                float angle = (float)(i * Math.PI / 3);
                Render.rect(x + w / 2 + (float)Math.cos(angle) * (w * .30f + progress * 10), y + h / 2 + (float)Math.sin(angle) * (h * .30f + progress * 10), 2, 2, Render.withAlpha(0xFFF4C55B, (int)((1 - progress) * (tint >>> 24) * .78f)));
            }
        }
    }
    public static void crosshair(String id, float x, float y, float size, int color, boolean outline) {
        long now = System.currentTimeMillis(); boolean motion = RewardEffects.motion();
        // Four black copies shifted one pixel left, right, up and down keep the caller's alpha and
        // are drawn first, so the main copy sits on a dark outline.
        if (outline) { int black = color & 0xFF000000; drawTint(id, x - size / 2 - 1, y - size / 2, size, size, now, motion, black); drawTint(id, x - size / 2 + 1, y - size / 2, size, size, now, motion, black); drawTint(id, x - size / 2, y - size / 2 - 1, size, size, now, motion, black); drawTint(id, x - size / 2, y - size / 2 + 1, size, size, now, motion, black); }
        drawTint(id, x - size / 2, y - size / 2, size, size, now, motion, color);
    }
    public static void preview(String id,float x,float y,float w,float h,long age){
        String type=ProfileRewardCatalog.type(id);
        // Sound previews are 32 bars 6 px apart around the centre, each 8 to 48 px tall and
        // phase-shifted by the sound's index; with motion off every bar is 24 px.
        if("sound".equals(type)){ int soundIndex=ProfileRewardCatalog.index(ProfileRewardCatalog.SOUNDS,id); for(int i=0;i<32;i++){ float wave=RewardEffects.motion()?(float)Math.sin(age/130.0+i*.7+soundIndex):.4f; float bh=8+Math.abs(wave)*40; Render.rect(x+w/2-94+i*6,y+h/2-bh/2,3,bh,0xFF61D6EC); } return; }
        if("rahmen".equals(type)){ ownFrame(id,x+w/2-55,y+h/2-55,110,110,age,RewardEffects.motion()); return; }
        if("fadenkreuz".equals(type)){ draw(id,x+w/2-48,y+h/2-48,96,96,age,RewardEffects.motion()); return; }
        // Banners fit at 4:1 and other types at 16:9 inside w by h; for example a 400x200 area
        // gives a banner of dh = min(200, 100) = 100 and dw = 400.
        float ratio= "banner".equals(type)?4f:16f/9f, dh=Math.min(h,w/ratio), dw=dh*ratio;
        if("banner".equals(type)) ownBanner(id,x+(w-dw)/2,y+(h-dh)/2,dw,dh,age,RewardEffects.motion());
        else draw(id,x+(w-dw)/2,y+(h-dh)/2,dw,dh,age,RewardEffects.motion());
    }
    /**
     * Maps a UI sound event to the active reward's sample. "spielhalle" has one sample per menu
     * event, six ids replace every menu event with their single sample, and "clutch" replaces
     * events starting with "erfolg_". Any other case keeps the event unchanged.
     */
    public static String sound(String id, String event){
        boolean menu="ui_klick".equals(event)||"ui_hover".equals(event)||"schalter_an".equals(event)||"schalter_aus".equals(event)||"menue_auf".equals(event)||"menue_zu".equals(event)||"tab_wechsel".equals(event);
        if("spielhalle".equals(id)&&menu) return "profil_spielhalle_"+event;
        if(("setup10".equals(id)||"fallen".equals(id)||"sim25".equals(id)||"ruhepol".equals(id)||"konami".equals(id)||"rueckwaertsgang".equals(id))&&menu) return ProfileRewardCatalog.sample(id);
        if("clutch".equals(id)&&event.startsWith("erfolg_")) return ProfileRewardCatalog.sample(id);
        return event;
    }
    /**
     * The sample plays only while this id is the active sound reward.
     */
    public static void event(String id){ if(id.equals(active("sound"))) UiSound.play(ProfileRewardCatalog.sample(id)); }
    /**
     * A hit within 1800 ms of the previous one raises the note, capped at 4; a longer gap restarts
     * at 0, matching the five combo samples listed in sounds().
     */
    public static void ownHit(){ if(!"combo".equals(active("sound")))return; long now=System.currentTimeMillis(); comboNote=now-comboAt>1800?0:Math.min(4,comboNote+1); comboAt=now; UiSound.play("profil_combo_"+comboNote,.55f); }
    /**
     * When SoundPacks reports that it handled the id, nothing more is played here.
     */
    public static void sample(String id){ if(SoundPacks.rewardSample(id)) return; String sample=ProfileRewardCatalog.sample(id); if(!sample.isEmpty()) UiSound.play(sample); }
    /**
     * Left presses, both in game and inside GUI screens (handler below), restart the spark timer.
     */
    @SubscribeEvent public void onClick(InputEvent.MouseInputEvent e){ if(Mouse.getEventButton()==0&&Mouse.getEventButtonState())click(); }
    @SubscribeEvent public void onMenuClick(GuiScreenEvent.MouseInputEvent.Pre e){ if(Mouse.getEventButton()==0&&Mouse.getEventButtonState())click(); }
    /**
     * Lists every sample name: 12 catalog samples (the two soundpack ids give none), 5 combo notes
     * and 7 spielhalle menu variants. The menu events here must stay in step with sound().
     */
    public static String[] sounds(){ List<String>list=new ArrayList<>(); for(String id:ProfileRewardCatalog.SOUNDS){ String sample=ProfileRewardCatalog.sample(id); if(!sample.isEmpty()) list.add(sample); } for(int i=0;i<5;i++)list.add("profil_combo_"+i); for(String s:new String[]{"ui_klick","ui_hover","schalter_an","schalter_aus","menue_auf","menue_zu","tab_wechsel"})list.add("profil_spielhalle_"+s); return list.toArray(new String[0]); }
    /**
     * Lowest priority paints the loading picture after other background handlers, and only on the
     * connecting screen.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public void onBackground(GuiScreenEvent.BackgroundDrawnEvent e){ String id=active("ladebild"); if(!id.isEmpty()&&e.gui instanceof GuiConnecting)loading(id,e.gui.field_146294_l,e.gui.field_146295_m); }
    /**
     * On the terrain screen the loading picture and the terrain message are drawn here, then the
     * event is cancelled so the default screen does not draw over them.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public void onTerrain(GuiScreenEvent.DrawScreenEvent.Pre e){ String id=active("ladebild"); if(!id.isEmpty()&&e.gui instanceof GuiDownloadTerrain){ loading(id,e.gui.field_146294_l,e.gui.field_146295_m); String t=I18n.func_135052_a("multiplayer.downloadingTerrain"); Minecraft.func_71410_x().field_71466_p.func_175063_a(t,(e.gui.field_146294_l-Minecraft.func_71410_x().field_71466_p.func_78256_a(t))/2f,e.gui.field_146295_m/2f-50,0xFFFFFF); e.setCanceled(true); } }
    /**
     * Cover scaling fills the screen and crops any overflow; for example 1280x600 gives s = max(2,
     * 1.67) = 2, so the picture is 1280x720 at y = -60. The dark band sits behind the message
     * drawn at h/2 - 50.
     */
    private static void loading(String id,int w,int h){float s=Math.max(w/640f,h/360f);draw(id,(w-640*s)/2,(h-360*s)/2,640*s,360*s,System.currentTimeMillis(), RewardEffects.motion());Render.rect(0,h/2f-58,w,22,0x990D172A);}
    /**
     * Returns the last drawn id and frame as "id:frame".
     */
    public static String debugTexture(){ return textureId + ":" + textureFrame; }
}
