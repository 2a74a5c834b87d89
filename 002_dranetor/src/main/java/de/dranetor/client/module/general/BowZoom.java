/*
 * Narrows the field of view while the player draws a bow, scaling the zoom with how far the bow is
 * drawn. It handles the FOV update event at the lowest priority, so it works on the value that
 * other handlers have already set. It first divides out the bow narrowing the value is assumed to
 * carry, then divides by an eased factor up to the FACTOR setting.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class BowZoom extends Module {
 static final BoolSetting ON=(BoolSetting)new BoolSetting("enabledState","Aktiv",false).hidden();
 static final SliderSetting FACTOR=new SliderSetting("factor","Bogen-Vergrößerung",1.25,4.0,.25,2.0);
 public BowZoom(){super("bowzoom","Bogen-Zoom","Beim Spannen des Bogens automatisch heranzoomen",Category.OPTIK);}
 @Override public void init(){bindEnabled(ON::get,ON::set);add(FACTOR.suffix("×"));SafeEvents.register(this);}
 /** Smoothly eases from no zoom to the maximum factor over a full draw. */
 static float factor(float ticks,float maximum){float t=Math.max(0f,Math.min(1f,ticks/20f));return 1f+(maximum-1f)*t*t*(3f-2f*t);}
 @SubscribeEvent(priority=EventPriority.LOWEST)public void fov(FOVUpdateEvent e){Minecraft mc=Minecraft.func_71410_x();
  // Leaves the FOV untouched unless the module is on, the event is for the local player, no screen
  // is open and the item in use is the checked bow item.
  if(!ON.on()||e.entity!=mc.field_71439_g||mc.field_71462_r!=null||e.entity.func_71011_bu()==null||e.entity.func_71011_bu().func_77973_b()!=Items.field_151031_f)return;
  // vanillaBow rebuilds the 1−t²·0.15 narrowing, floored at 0.85, so dividing by it cancels that
  // narrowing. It is 1 when StaticFov is on without KEEP_BOW, because that case is treated as
  // already removed. For example, at 10 ticks with a factor of 2, smoothstep(0.5)=0.5 gives 1.5,
  // so the FOV is divided by 1.5.
  float t=Math.min(1f,e.entity.func_71057_bx()/20f);float vanillaBow=StaticFov.ON.on()&&!StaticFov.KEEP_BOW.on()?1f:Math.max(.85f,1f-t*t*.15f);e.newfov=e.newfov/vanillaBow/factor(e.entity.func_71057_bx(),(float)FACTOR.value());}}
