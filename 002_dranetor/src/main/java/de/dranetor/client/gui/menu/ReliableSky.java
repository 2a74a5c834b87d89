/*
 * Binds a custom sky to the overworld while the reliable design is on and the reliable pack tops
 * the resource pack list, and unbinds it otherwise. The tick handler decides this once per client
 * tick, installs the Sky renderer and an empty cloud renderer, and remembers the world and the
 * previous cloud renderer so that restore() can undo exactly what it set. The fog handler reads
 * that same bound-world state to darken the fog. The Sky renderer draws two textured cubes, then
 * the sun and moon quads.
 */
package de.dranetor.client.gui.menu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Replaces the overworld sky with a nebula cube, a logo cube, sun and moon while the
 * pack of {@link ReliablePackBinding} is the topmost resource pack.
 */
public final class ReliableSky
{

   private static final ResourceLocation NEBULA = new ResourceLocation("minecraft", "mcpatcher/sky/world0/sky1.png");
   private static final ResourceLocation LOGO = new ResourceLocation("minecraft", "mcpatcher/sky/world0/sky3.png");
   private static final ResourceLocation SUN = new ResourceLocation("minecraft", "textures/environment/sun.png");
   private static final ResourceLocation MOON = new ResourceLocation("minecraft", "textures/environment/moon_phases.png");

   /**
    * One shared instance, so getSkyRenderer() can be compared by identity to tell whether this
    * class's renderer is the one installed.
    */
   private final IRenderHandler sky = new Sky();
   /** Renders no clouds while the sky is bound. */
   private final IRenderHandler clouds = new IRenderHandler() {
      @Override public void render(float partialTicks, WorldClient world, Minecraft mc)
      { }
   };



   /** The world the sky is currently bound to, or {@code null}. */
   private WorldClient world;
   /** What was installed as cloud renderer before, to be put back. */
   private IRenderHandler previousClouds;

   @SubscribeEvent
   public void tick(TickEvent.ClientTickEvent event)
   {
      // Running only in the END phase lets the check see the world state left by the rest of the
      // tick.
      if (event.phase != TickEvent.Phase.END)
         return;
      Minecraft mc = Minecraft.func_71410_x();
      boolean wanted = Design.reliable() && ReliableSky.topPackIsReliable(mc)
         && mc.field_71441_e != null
         && mc.field_71441_e.field_73011_w.func_177502_q() == 0; // overworld

      // Unbind when the world changed or the sky is no longer wanted.
      if (this.world != null && (this.world != mc.field_71441_e || !wanted))
         this.restore();

      if (!wanted)
         return;
      // Another sky renderer that is already installed is left alone, and this.world stays null,
      // so nothing is later restored on it.
      if (mc.field_71441_e.field_73011_w.getSkyRenderer() != null && mc.field_71441_e.field_73011_w.getSkyRenderer() != this.sky)
         return;

      if (this.world == null)
      {
         // The previous cloud renderer is captured only on the first bind. Re-binding on later
         // ticks would otherwise save this class's own empty renderer as the one to put back.
         this.world = mc.field_71441_e;
         this.previousClouds = this.world.field_73011_w.getCloudRenderer();
         this.world.field_73011_w.setCloudRenderer(this.clouds);
      }
      // Called on every tick while wanted, so the sky is put back if it is cleared to null.
      this.world.field_73011_w.setSkyRenderer(this.sky);
   }

   /**
    * Whether the reliable pack, or a numbered copy of its zip, is the topmost
    * selected resource pack.
    */
   private static boolean topPackIsReliable(Minecraft mc)
   {
      if (mc.func_110438_M() == null)
         return false;
      List<ResourcePackRepository.Entry> entries = mc.func_110438_M().func_110613_c();
      if (entries.isEmpty())
         return false;
      // The last entry is taken as the topmost pack.
      String name = entries.get(entries.size() - 1).func_110515_d();
      // Cutting the last four characters gives the stem. A name such as stem plus "-2" plus ".zip"
      // then also matches.
      String stem = ReliablePackBinding.FILE_NAME.substring(0, ReliablePackBinding.FILE_NAME.length() - 4);
      return name.equals(ReliablePackBinding.FILE_NAME) || (name.startsWith(stem + "-") && name.endsWith(".zip"));
   }

   private void restore()
   {
      // Each renderer is reset only if it is still this class's own, so one installed by other
      // code in the meantime is kept.
      if (this.world.field_73011_w.getSkyRenderer() == this.sky)
         this.world.field_73011_w.setSkyRenderer(null);
      if (this.world.field_73011_w.getCloudRenderer() == this.clouds)
         this.world.field_73011_w.setCloudRenderer(this.previousClouds);
      this.world = null;
      this.previousClouds = null;
   }

   /** Turns the fog dark grey while the sky is bound. */
   @SubscribeEvent
   public void fog(EntityViewRenderEvent.FogColors event)
   {
      // The identity checks keep the grey from applying after the world changed but before the
      // next tick has restored it.
      if (this.world != null && this.world == Minecraft.func_71410_x().field_71441_e && this.world.field_73011_w.getSkyRenderer() == this.sky)
      {
         // 0x1A / 255 is about 0.102 per channel, an even dark grey.
         event.blue = 0.0F + 0x1A / 255.0F;
         event.green = 0F + 0x1A / 255.0F;
         event.red = 0F + 0x1A / 255.0F;
      }
   }



   /** Draws the nebula and logo cubes, then sun and moon. */
   private static final class Sky extends IRenderHandler
   {

      @Override
      public void render(float partialTicks, WorldClient world, Minecraft mc)
      {
         // The active texture unit and its bound texture are read before anything changes, because
         // glPushAttrib does not restore the binding the way GlStateManager tracks it.
         int savedTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
         GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
         int destinationTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
         GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
         GL11.glPushMatrix();

         try
         {
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDepthMask(false);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);

            // shrink the 200 block box
            GL11.glScalef(0.16F, 0.16F, 0.16F);

            GL11.glDisable(GL11.GL_BLEND);
            // The nebula is drawn opaque. The logo cube is then added on top with GL_ONE, GL_ONE,
            // which only brightens it.
            ReliableSky.cube(mc, ReliableSky.NEBULA);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE); // additive
            ReliableSky.cube(mc, ReliableSky.LOGO);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

            GL11.glRotatef(-90.0F, 0.0F, 1.0F, 0.0F);
            // The sun and moon are rotated together by world.func_72826_c(partialTicks) times 360
            // degrees, so they stay on opposite sides.
            GL11.glRotatef(world.func_72826_c(partialTicks) * 360.0F, 1.0F, 0.0F, 0.0F);
            mc.func_110434_K().func_110577_a(ReliableSky.SUN);
            // With the 0.16 scale, a radius of 30 at y 100 becomes a 9.6 unit half-width at 16
            // units out. The moon sits at y -100, directly opposite.
            ReliableSky.celestial(30.0F, 100.0F, 0.0F, 0.0F, 1.0F, 1.0F);
            mc.func_110434_K().func_110577_a(ReliableSky.MOON);
            int phase = world.func_72853_d();
            // The moon texture is read as a 4 by 2 grid. For example, phase 5 gives u 0.25 and v
            // 0.5, the second cell of the lower row.
            float u = (phase % 4) / 4.0F, v = (phase / 4) / 2.0F;
            ReliableSky.celestial(20.0F, -100.0F, u, v, u + 0.25F, v + 0.5F);
         }
         finally
         {
            // The finally block undoes state in reverse order of saving, so an exception while
            // drawing cannot leave the rest of the frame with fog, depth or blending off.
            GL11.glPopMatrix();
            GL11.glPopAttrib();
            GlStateManager.func_179144_i(destinationTexture);
            GlStateManager.func_179138_g(savedTexture);
         }
      }
   }

   /** Draws a texture laid out as a 3x2 cube net onto the six faces of a box. */
   private static void cube(Minecraft mc, ResourceLocation texture)
   {
      mc.func_110434_K().func_110577_a(texture);
      GL11.glPushMatrix();
      // These two base rotations orient the net before the per-side turns are applied.
      GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
      GL11.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
      for (int side = 0; side < 6; ++side)
      {
         GL11.glPushMatrix();
         if (side == 1)
            GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
         else if (side == 0)
            GL11.glRotatef(-90.0F, 1.0F, 0.0F, 0.0F);
         else if (side == 5)
            GL11.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
         else if (side == 2)
            GL11.glRotatef(180.0F, 0.0F, 0.0F, 1.0F);
         else if (side == 3)
            GL11.glRotatef(270.0F, 0.0F, 0.0F, 1.0F);

         // Each face takes one cell of a 3 by 2 net. For example, side 4 gives u 1/3 and v 0.5,
         // the middle cell of the bottom row. Every face is the same quad at y -100, turned into
         // place by the rotation above.
         float u = (side % 3) / 3.0F, v = (side / 3) / 2.0F;
         GL11.glBegin(GL11.GL_QUADS);
         GL11.glTexCoord2f(u, v);
         GL11.glVertex3f(-100.0F, -100.0F, -100.0F);
         GL11.glTexCoord2f(u + 0.33333334F, v);
         GL11.glVertex3f(100.0F, -100.0F, -100.0F);
         GL11.glTexCoord2f(u + 0.33333334F, v + 0.5F);
         GL11.glVertex3f(100.0F, -100.0F, 100.0F);
         GL11.glTexCoord2f(u, v + 0.5F);
         GL11.glVertex3f(-100.0F, -100.0F, 100.0F);
         GL11.glEnd();
         GL11.glPopMatrix();
      }
      GL11.glPopMatrix();
   }

   /** A horizontal textured quad at height {@code y}. */
   private static void celestial(float radius, float y, float u0, float v0, float u1, float v1)
   {
      GL11.glBegin(GL11.GL_QUADS);
      GL11.glTexCoord2f(u0, v0);
      GL11.glVertex3f(-radius, y, -radius);
      GL11.glTexCoord2f(u1, v0);
      GL11.glVertex3f(radius, y, -radius);
      GL11.glTexCoord2f(u1, v1);
      GL11.glVertex3f(radius, y, radius);
      GL11.glTexCoord2f(u0, v1);
      GL11.glVertex3f(-radius, y, radius);
      GL11.glEnd();
   }
}
