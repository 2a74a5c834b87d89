/*
 * Draws the in-game overlay. render first returns early while a replay runs, when there is no
 * player, when field_1842 is set, when an AscendScreen or HudEditorScreen is open, or in debug
 * view unless showInDebug is on. It then draws the modules, the optional utility overlay and one
 * right-aligned text line. Each module is drawn inside a pushed matrix that is translated to its
 * layout position and scaled by module.scale(). A RuntimeException from one module goes to
 * client.registry().failed, so the remaining modules still draw.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.HudTextValues;
import de.dranetor.modern.game.CompassModule;
import de.dranetor.modern.replay.ReplaySession;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class ModernHud {
  private ModernHud() {}

  public static void render(class_332 graphics,class_9779 delta) {
    class_310 minecraft=class_310.method_1551();
    AscendClient client=AscendClient.get();
    if(ReplaySession.active()||minecraft.field_1724==null||minecraft.field_1690.field_1842||minecraft.field_1755 instanceof AscendScreen||minecraft.field_1755 instanceof HudEditorScreen||(!client.preferences().showInDebug.on()&&minecraft.method_53526().method_53536()))return;
    renderModules(graphics,AscendClient.get());
    if (client.utility()!=null) client.utility().overlay(graphics);
    String line=client.ascy().line();
    // The width is the text width, capped at screen width minus 24 but never below 60. The box is
    // anchored 12 px from the right edge and 70 px from the bottom, with 6 px of horizontal
    // padding.
    if(!line.isEmpty()){int w=Math.min(minecraft.field_1772.method_1727(line),Math.max(60,minecraft.method_22683().method_4486()-24));int x=minecraft.method_22683().method_4486()-w-12;int y=minecraft.method_22683().method_4502()-70;graphics.method_25294(x-6,y-5,x+w+6,y+14,MenuTheme.bg0);graphics.method_51433(minecraft.field_1772,minecraft.field_1772.method_27523(line,w),x,y,MenuTheme.acc,false);}
  }

  public static void renderModules(class_332 graphics,AscendClient client) {
    class_310 minecraft=class_310.method_1551();
    client.preferences().updatePalette();
    // 1: outside Bedwars, 2: alive in a round, 4: spectating or dead
    int context=minecraft.field_1724!=null&&client.bedwars().active()?(!minecraft.field_1724.method_7325()&&!minecraft.field_1724.method_29504()?2:4):1;
    // The try is per module, so a failing module is reported and skipped for this frame only.
    for(HudModule module:client.modules()) if(module.isEnabled()&&module.layout.visible(context,client.preferences().focus.on())) try{renderElement(graphics,module,false);}catch(RuntimeException error){client.registry().failed(module,error);}
  }

  /**
   * Text width is the widest line plus 12, which covers the 6 px left inset used by renderElement
   * and the same space on the right. The compass always reports 160, the width of its strip.
   */
  public static int width(HudModule module,boolean preview){if(module instanceof CompassModule)return 160;int max=0;for(String line:module.lines(preview))max=Math.max(max,class_310.method_1551().field_1772.method_1727(line));return max+12;}
  /**
   * For text, this is the line count times field_2000 plus 8; if field_2000 were 9, three lines
   * would give 35.
   */
  public static int height(HudModule module,boolean preview){if(module instanceof CompassModule compass)return compass.degrees.on()?26:14;return module.lines(preview).size()*class_310.method_1551().field_1772.field_2000+8;}

  public static void renderElement(class_332 graphics,HudModule module,boolean preview){
    // A text module with no lines draws nothing, not even its background; the compass draws
    // regardless.
    class_310 minecraft=class_310.method_1551();List<String>lines=module.lines(preview);if(lines.isEmpty()&&!(module instanceof CompassModule))return;
    if(!preview&&module instanceof CompassModule&&minecraft.field_1690.field_1907.method_1434())return;
    // layout.left and layout.top receive the scaled size, so placement near screen edges accounts
    // for the scale.
    int w=width(module,preview),h=height(module,preview);float scale=module.scale();float x=module.layout.left(minecraft.method_22683().method_4486(),w*scale),y=module.layout.top(minecraft.method_22683().method_4502(),h*scale);
    // The finally block pops the matrix even when the compass branch returns early or drawing
    // throws.
    graphics.method_51448().pushMatrix();
    try{
      graphics.method_51448().translate(x,y).scale(scale,scale);
      if(module instanceof CompassModule compass){compass(graphics,compass,preview);return;}
      // background is a 0–100 percentage mapped onto 0–210 alpha, so 50 gives 105, and 0
      // suppresses the box.
      int alpha=Math.round(210f*(float)module.background.value()/100f);
      if(module.box.on()&&alpha>0){graphics.method_25294(0,0,w,h,MenuTheme.alpha(MenuTheme.bg1,alpha));graphics.method_25294(0,0,2,h,MenuTheme.alpha(MenuTheme.acc,alpha));}
      int color=switch(module.color.index()){case 1->MenuTheme.acc;case 2->0xFF55FF55;case 3->0xFFFFFF55;case 4->0xFF55FFFF;case 5->0xFFFF5555;default->MenuTheme.TEXT;};
      // Preview draws disabled modules in the muted colour; lines start 4 px down and advance by
      // field_2000.
      if(preview&&!module.isEnabled())color=MenuTheme.muted;int lineY=4;for(String line:lines){graphics.method_51433(minecraft.field_1772,line,6,lineY,color,module.shadow.on());lineY+=minecraft.field_1772.field_2000;}
    }finally{graphics.method_51448().popMatrix();}
  }

  /**
   * Indexed by degree/45, so entry i labels heading 45*i.
   */
  private static final String[] COMPASS_NAMES={"N","NO","O","SO","S","SW","W","NW"};
  /**
   * Ticks are placed every 15°, and each offset from the heading is wrapped into -180..180; only
   * those within ±82° are drawn, mapped as px = 80 + offset*160/180. With the preview heading of
   * 30, N has offset -30 and lands at px 53. Multiples of 45 get a label: 0 in red, other
   * multiples of 90 in TEXT, the rest muted. The centre mark sits at 79–81.
   */
  private static void compass(class_332 graphics,CompassModule module,boolean preview){class_310 minecraft=class_310.method_1551();float heading=HudTextValues.heading(minecraft.field_1724==null||preview?30f:minecraft.field_1724.method_36454());int alpha=Math.round(150f*(float)module.background.value()/100f);if(alpha>0)graphics.method_25294(0,0,160,14,MenuTheme.alpha(MenuTheme.bg1,alpha));for(int degree=0;degree<360;degree+=15){float distance=degree-heading;if(distance>180)distance-=360;else if(distance<-180)distance+=360;if(Math.abs(distance)>82)continue;int px=Math.round(80+distance*160f/180f);if(degree%45==0){String name=COMPASS_NAMES[degree/45];graphics.method_51433(minecraft.field_1772,name,px-minecraft.field_1772.method_1727(name)/2,3,degree==0?0xFFFF5555:degree%90==0?MenuTheme.TEXT:MenuTheme.muted,true);}else graphics.method_25294(px,5,px+1,9,0x90FFFFFF);}graphics.method_25294(79,0,81,2,MenuTheme.acc);if(module.degrees.on())graphics.method_25300(minecraft.field_1772,Math.round(heading)+"°",80,17,MenuTheme.TEXT);}
}
