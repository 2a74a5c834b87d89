/*
 * Shows facts about the block under the crosshair: name and break time, and, with DETAILS on, the
 * suited tool, coordinates and a light value. `lines` reads the current hit result on each call.
 * ONLY_TOOL hides everything unless a tool is held. Coordinates are left out when StreamerPrivacy
 * asks to hide them.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemTool;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovingObjectPosition;

/**
 * Block-Inspektor – zeigt Blockname, Abbauzeit,
 * das passende Werkzeug, Koordinaten und Lichtlevel des anvisierten Blocks.
 */
public final class BreakTime extends Module {
 static final BoolSetting ON=(BoolSetting)new BoolSetting("enabledState","Aktiv",false).hidden();
 static final BoolSetting ONLY_TOOL=new BoolSetting("onlyTool","Nur mit Werkzeug in der Hand",false);
 static final BoolSetting DETAILS=new BoolSetting("details","Werkzeug, Position und Licht",true);
 public BreakTime(){super("breaktime","Block-Inspektor","Blockname, Abbauzeit, passendes Werkzeug, Position und Licht.",Category.WELT);}
 @Override public String icon(){return "world";}
 @Override public void init(){
  bindEnabled(ON::get,ON::set);add(DETAILS);add(ONLY_TOOL.desc("Nur anzeigen, wenn du Spitzhacke, Axt oder Schere hältst"));
  addHud(new TextHud("breaktime","Block-Inspektor",.5f,.42f,BreakTime::lines,()->Collections.singletonList("§fEnd Stone §7"+GameplayModules.tr("in","in")+" §e1,5 s"),ON::on,()->-1,()->true,()->false));}
 private static List<String> lines(){Minecraft mc=Minecraft.func_71410_x();EntityPlayer p=mc.field_71439_g;
  MovingObjectPosition hit=mc.field_71476_x;
  if(p==null||mc.field_71441_e==null||hit==null||hit.field_72313_a!=MovingObjectPosition.MovingObjectType.BLOCK)return Collections.emptyList();
  ItemStack held=p.func_70694_bm();
  // With ONLY_TOOL on, the HUD hides for an empty hand or for an item that is neither an ItemTool
  // nor the one extra item checked, which the setting describes as shears.
  if(ONLY_TOOL.on()&&(held==null||!(held.func_77973_b() instanceof ItemTool)&&held.func_77973_b()!=Items.field_151097_aZ))return Collections.emptyList();
  BlockPos pos=hit.func_178782_a();IBlockState  state=mc.field_71441_e.func_180495_p(pos);net.minecraft.block.Block b=state.func_177230_c();
  /* Abbau-Fortschritt pro Tick (1 = sofort, 0 = unzerstoerbar). */
  float per=b.func_180647_a(p,mc.field_71441_e,pos);String name=b.func_149732_F();List<String> lines=new ArrayList<String>();
  // Break time is ceil(1/per) ticks divided by 20. For example, per=0.03 gives 33.3, rounded up to
  // 34 ticks, shown as 1.7 s. German uses a comma, as in "1,7", while English uses ROOT with a
  // dot.
  String time=per<=0?GameplayModules.tr("unzerstörbar","unbreakable"):per>=1?GameplayModules.tr("sofort","instant"):String.format(Lang.english()?Locale.ROOT:Locale.GERMANY,"%.1f",Math.ceil(1f/per)/20D)+" s";
  lines.add("§f"+name+" §r"+time);
  if(DETAILS.on()){
   /* Gibt der Block kein Werkzeug an, wird es aus dem Material abgeleitet. */
   String tool=b.getHarvestTool(mc.field_71441_e.func_180495_p(pos));net.minecraft.block.material.Material material=b.func_149688_o();
   // When getHarvestTool gives null, the material is matched against fixed groups for pickaxe,
   // axe, shears and shovel. Anything else means hand.
   if(tool==null){if(material==net.minecraft.block.material.Material.field_151576_e||material==net.minecraft.block.material.Material.field_151573_f||material==net.minecraft.block.material.Material.field_151574_g)tool="pickaxe";
    else if(material==net.minecraft.block.material.Material.field_151575_d)tool="axe";
    else if(material==net.minecraft.block.material.Material.field_151580_n||material==net.minecraft.block.material.Material.field_151584_j||material==net.minecraft.block.material.Material.field_151569_G||material==net.minecraft.block.material.Material.field_151582_l)tool="shears";
    else if(material==net.minecraft.block.material.Material.field_151578_c||material==net.minecraft.block.material.Material.field_151577_b||material==net.minecraft.block.material.Material.field_151595_p||material==net.minecraft.block.material.Material.field_151571_B||material==net.minecraft.block.material.Material.field_151597_y||material==net.minecraft.block.material.Material.field_151596_z)tool="shovel";
    else tool="hand";}
   // Any harvest tool name other than the four known ones is shown as Hand.
   String label=tool.equals("pickaxe")?GameplayModules.tr("Spitzhacke","Pickaxe"):tool.equals("axe")?GameplayModules.tr("Axt","Axe"):tool.equals("shovel")?GameplayModules.tr("Schaufel","Shovel"):tool.equals("shears")?GameplayModules.tr("Schere","Shears"):GameplayModules.tr("Hand","Hand");
   lines.add(GameplayModules.tr("Werkzeug: ","Tool: ")+label);if(!StreamerPrivacy.hideCoordinates())lines.add("X "+pos.func_177958_n()+" · Y "+pos.func_177956_o()+" · Z "+pos.func_177952_p());
   // Light levels run up to 15, hence the fixed "/ 15".
   lines.add(GameplayModules.tr("Licht: ","Light: ")+mc.field_71441_e.func_175671_l(pos.func_177984_a())+" / 15");}
  return lines;
 }
}
