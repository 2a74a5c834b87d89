package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

/** A thread-local render scope that sets the emote clip and time for model previews. */
public final class EmotePreview implements AutoCloseable {
   /**
    * Innermost open scope. Each scope keeps the one it replaced, so scopes must close in reverse
    * order of entry, for example with try-with-resources.
    */
   private static final ThreadLocal<EmotePreview> CURRENT = new ThreadLocal<>();
   /**
    * Built on the first renderSteve call and reused afterwards.
    */
   private static SteveRenderer steveRenderer;
   final int clip;
   final float time;
   private final EmotePreview previous;

   private static final class SteveRenderer extends RenderPlayer {
      SteveRenderer() {
         super(Minecraft.func_71410_x().func_175598_ae(), false);
         field_77045_g = new FunModules.EmoteModel(false);
         // Exact class match, so only the stock armor and held-item layers are swapped for the
         // emote versions added below.
         field_177097_h.removeIf(layer -> layer.getClass().equals(LayerBipedArmor.class) || layer.getClass().equals(LayerHeldItem.class));
         func_177094_a(new FunModules.EmoteHeldItem(this));
         func_177094_a(new LayerBipedArmor(this) { protected void func_177177_a() { field_177189_c = new FunModules.EmoteArmor(0.5F); field_177186_d = new FunModules.EmoteArmor(1.0F); } });
      }
      @Override
      protected ResourceLocation func_110775_a(AbstractClientPlayer player) { return DefaultPlayerSkin.func_177335_a(); }
   }

   private EmotePreview(int clip, float time) {
      this.clip = clip;
      this.time = time;
      previous = CURRENT.get();
      CURRENT.set(this);
   }

   /** A negative clip opens a scope that does not count as an active preview. */
   public static EmotePreview enter(int clip, float time) { return new EmotePreview(clip, time); }

   public static boolean active() {
      EmotePreview preview = CURRENT.get();
      return preview != null && preview.clip >= 0;
   }

   /** Renders the player at the origin with the default Steve skin. */
   public static void renderSteve(AbstractClientPlayer player) {
      if (steveRenderer == null) steveRenderer = new SteveRenderer();
      steveRenderer.func_76986_a(player, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F);
   }

   /** Reduced motion uses a fixed pose time; finite clips repeat with a short pause, looping clips run on. */
   public static float time(int clip, float elapsed, boolean reduced) {
      if (reduced) return 1.15F;
      // clip must index DURATION. Finite clips repeat with a 0.7 s pause: wave (3.4 s) cycles
      // every 4.1 s, so 5.0 s elapsed gives 0.9 s.
      float duration = EmoteAnimation.DURATION[clip];
      return duration > 0 ? elapsed % (duration + 0.7F) : elapsed;
   }

   static EmotePreview current() { return CURRENT.get(); }
   /**
    * Restores the enclosing scope, or clears the thread-local when this was the outermost one.
    */
   @Override public void close() { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); }
}
