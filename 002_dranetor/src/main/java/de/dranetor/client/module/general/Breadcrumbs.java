/*
 * Records the player's positions on client ticks and draws them as a line in the world, relative
 * to the camera. Each point is {x, y, z, tick} in the deque, oldest first. `tick` drops points
 * older than SECONDS*20 ticks and keeps at most 2048. `render` reads the same deque and the stored
 * world, so a trail is only drawn in the world it was recorded in. A world change, disabling, the
 * clear button or a jump of more than 8 blocks empties the trail.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/** Shows your own movement history as a line in the world. */
public final class Breadcrumbs extends Module {
 static final BoolSetting ON=(BoolSetting)new BoolSetting("enabledState","Aktiv",false).hidden();
 static final SliderSetting SECONDS=new SliderSetting("seconds","Weg behalten",10,300,10,60);
 /**
  * `world` is compared by identity to detect a world change. `tick` counts unpaused ticks since
  * the last clear and is the time base for point ages.
  */
 private final Deque<double[]> points=new ArrayDeque<double[]>(); private Object world; private int tick;
 public Breadcrumbs(){super("breadcrumbs","Laufweg-Linie","Deinen tatsächlich zurückgelegten Weg als Linie sehen",Category.OPTIK);}
 @Override public void init(){bindEnabled(ON::get,ON::set);add(SECONDS.suffix(" s"));add(new ButtonSetting("clear","Weg löschen",this::clear));SafeEvents.register(this);}
 private void clear(){points.clear();tick=0;} @Override protected void onDisable(){clear();world=null;}
 /**
  * Compares squared distance against 64, i.e. more than 8 blocks. For example, a move from (0,0,0)
  * to (6,0,6) gives 72, which counts as a jump. There is never a jump when no point exists yet.
  */
 static boolean jump(double[] point,double x,double y,double z){return point!=null&&(x-point[0])*(x-point[0])+(y-point[1])*(y-point[1])+(z-point[2])*(z-point[2])>64;}
 @SubscribeEvent public void tick(TickEvent.ClientTickEvent e){if(e.phase!=TickEvent.Phase.END)return;Minecraft mc=Minecraft.func_71410_x();
  // Storing the new world after clearing makes the reset happen once per change. A paused game
  // neither ages points nor adds them.
  if(mc.field_71441_e!=world||!ON.on()||mc.field_71439_g==null){clear();world=mc.field_71441_e;if(!ON.on()||mc.field_71439_g==null)return;}if(mc.func_147113_T())return;
  // With SECONDS=60, points older than 1200 ticks leave the front. This works because the deque is
  // ordered by tick. The y value is raised by 0.06.
  tick++;while(!points.isEmpty()&&tick-points.peekFirst()[3]>SECONDS.value()*20)points.removeFirst();double x=mc.field_71439_g.field_70165_t,y=mc.field_71439_g.field_70163_u+.06,z=mc.field_71439_g.field_70161_v;double[] last=points.peekLast();
  // `last` keeps its old value after clearing, so the check below adds the new position at once.
  if(jump(last,x,y,z)){clear();}
  // A new point needs a Manhattan distance of at least 0.15 from the last one, so standing still
  // adds nothing.
  if(last==null||Math.abs(x-last[0])+Math.abs(y-last[1])+Math.abs(z-last[2])>=.15){if(points.size()>=2048)points.removeFirst();points.addLast(new double[]{x,y,z,tick});}}
 @SubscribeEvent public void render(RenderWorldLastEvent e){Minecraft mc=Minecraft.func_71410_x();Entity camera=mc.func_175606_aa();
  if(!ON.on()||world!=mc.field_71441_e||camera==null||points.size()<2||PovCapture.cleanVisuals())return;
  // The camera position is interpolated between the previous and current tick using partialTicks,
  // so vertices relative to it stay steady between ticks.
  double x=camera.field_70142_S+(camera.field_70165_t-camera.field_70142_S)*e.partialTicks,y=camera.field_70137_T+(camera.field_70163_u-camera.field_70137_T)*e.partialTicks,z=camera.field_70136_U+(camera.field_70161_v-camera.field_70136_U)*e.partialTicks;int rgb=Theme.accent();
  // All GL attributes are restored in finally. Depth testing is on, but depth writes are off. A
  // point more than 96 blocks away (96²=9216) ends the current strip, leaving a gap instead of a
  // line through it.
  GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);try{GL11.glDisable(GL11.GL_TEXTURE_2D);GL11.glDisable(GL11.GL_LIGHTING);GL11.glEnable(GL11.GL_DEPTH_TEST);GL11.glDepthMask(false);GL11.glLineWidth(2f);GL11.glColor3f(((rgb>>16)&255)/255f,((rgb>>8)&255)/255f,(rgb&255)/255f);boolean open=false;for(double[] p:points){double dx=p[0]-x,dy=p[1]-y,dz=p[2]-z;if(dx*dx+dy*dy+dz*dz>9216){if(open){GL11.glEnd();open=false;}continue;}if(!open){GL11.glBegin(GL11.GL_LINE_STRIP);open=true;}GL11.glVertex3d(dx,dy,dz);}if(open)GL11.glEnd();}finally{GL11.glPopAttrib();}}}
