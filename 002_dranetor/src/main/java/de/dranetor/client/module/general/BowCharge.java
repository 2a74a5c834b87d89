/*
 * Shows a HUD line while the player draws a bow: a coloured draw percentage, or FULL, plus an
 * optional count of arrows. `lines` reads the player state on each call and passes the strength
 * and count to `text`. The HUD preview calls `text(.72f,12)` directly as a fixed sample. The
 * enabled state lives in the hidden ON setting through `bindEnabled`.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBow;

/** Shows the bow draw strength and the remaining arrows while charging. */
public final class BowCharge extends Module {
 static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
 static final BoolSetting ARROWS = new BoolSetting("arrows", "Pfeile zählen", true);
 public BowCharge() { super("bowcharge", "Bogen-Spannung", "Zeigt beim Spannen die Schussstärke", Category.HUD); }
 public String icon() { return "target"; }
 public void init(){ bindEnabled(ON::get,ON::set); add(ARROWS.desc("Zeigt auch deine übrigen Pfeile"));
  addHud(new TextHud("bowcharge","Bogen-Spannung",.5f,.54f,BowCharge::lines,()->Collections.singletonList(text(.72f,12)),ON::on,()->-1,()->true,()->false)); }
 /**
  * Colour bands: green bold at full draw, yellow from 0.6 and red below that. For example, f=0.72
  * gives "72%" in yellow. The arrow part is added only when ARROWS is on and the count is not
  * negative.
  */
 private static String text(float f,int arrows){int pct=Math.round(f*100);String col=f>=1?"§a§l":f>=.6f?"§e":"§c";String s=col+(f>=1?(Lang.english()?"FULL":"VOLL"):pct+"%"); if(ARROWS.on()&&arrows>=0)s+=" §7· §f"+arrows+" §7"+(Lang.english()?"arrows":"Pfeile"); return s;}
 /**
  * An empty list hides the HUD unless a player exists, is using an item, and that item is an
  * ItemBow.
  */
 private static List<String> lines(){EntityPlayer p=Minecraft.func_71410_x().field_71439_g; if(p==null||!p.func_71039_bw()||p.func_71011_bu()==null||!(p.func_71011_bu().func_77973_b() instanceof ItemBow))return Collections.emptyList();
  // Draw ticks become seconds, then pass through (f²+2f)/3 capped at 1. For example, 10 ticks
  // gives 0.5, which becomes (0.25+1)/3 ≈ 0.42, shown as 42%. Twenty ticks or more gives FULL.
  float f=p.func_71057_bx()/20f;f=Math.min(1f,(f*f+f*2f)/3f); int arrows=0;
  // Adds the stack sizes of every non-null main-inventory stack holding the arrow item.
  for(net.minecraft.item.ItemStack s:p.field_71071_by.field_70462_a)if(s!=null&&s.func_77973_b()==Items.field_151032_g)arrows+=s.field_77994_a;
  return Collections.singletonList(text(f,arrows));}}
