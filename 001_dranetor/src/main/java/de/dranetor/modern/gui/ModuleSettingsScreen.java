/*
 * Lists a module's visible settings as a paged column of widgets, one row each. Sliders and text
 * settings get their own widget types. Every other kind becomes a button whose press changes the
 * setting according to its type and whose label shows the current value. method_25426 rebuilds
 * everything from page, and the arrows change page and call method_41843. "Standard" runs
 * module::resetSettings inside client.config().batch, and leaving through method_25419 calls
 * client.config().save() before returning to parent.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ModuleKeySetting;
import de.dranetor.modern.core.ToggleSetting;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class ModuleSettingsScreen extends class_437 {
  private final AscendClient client;
  private final ModernModule module;
  private final class_437 parent;
  /**
   * page survives calls to method_25426, so the view stays on the same page after a setting
   * changes.
   */
  private int page,rows,x,y,panelWidth;
  public ModuleSettingsScreen(AscendClient client,ModernModule module,class_437 parent){super(class_2561.method_43470(module.name()));this.client=client;this.module=module;this.parent=parent;}

  @Override protected void method_25426(){
    // Each row takes 28 px, so a field_22790 of 340 gives (340-116)/28 = 8 settings per page.
    panelWidth=Math.min(600,field_22789-24);x=(field_22789-panelWidth)/2;y=12;rows=Math.max(1,(field_22790-116)/28);
    List<Setting<?>>settings=module.settings().stream().filter(Setting::isVisible).toList();
    // The clamp is needed because the isVisible filter can shrink the list after a change, which
    // would otherwise leave page past the end.
    int pages=Math.max(1,(settings.size()+rows-1)/rows);page=Math.max(0,Math.min(pages-1,page));
    // &= keeps field_22763 false if the widget already set it, and clears it when requirementMet
    // fails. Description lines are joined with newlines into one tooltip.
    for(int i=0;i<rows && page*rows+i<settings.size();i++){Setting<?>setting=settings.get(page*rows+i);class_339 widget=widget(setting,x+12,54+i*28,panelWidth-24);widget.field_22763&=setting.requirementMet();if(setting.description().length>0)widget.method_47400(class_7919.method_47407(class_2561.method_43470(String.join("\n",setting.description()))));method_37063(widget);}
    // The "Standard" width is min(120, panelWidth-216), so it narrows on small panels instead of
    // overlapping "Zurück".
    int bottom=field_22790-39;AscendButton prev=method_37063(new AscendButton(x+12,bottom,34,22,class_2561.method_43470("←"),btn->{page--;method_41843();}));prev.field_22763=page>0;AscendButton next=method_37063(new AscendButton(x+50,bottom,34,22,class_2561.method_43470("→"),btn->{page++;method_41843();}));next.field_22763=page<pages-1;method_37063(new AscendButton(x+92,bottom,Math.min(120,panelWidth-216),22,class_2561.method_43470("Standard"),btn->{client.config().batch(module::resetSettings);method_41843();}));method_37063(new AscendButton(x+panelWidth-100,bottom,88,22,class_2561.method_43470("Zurück"),btn->method_25419()));
  }

  private class_339 widget(Setting<?>setting,int left,int top,int w){
    if(setting instanceof SliderSetting slider)return new SettingSlider(left,top,w,slider);
    if(setting instanceof TextSetting text)return new SettingTextField(left,top,w,text);
    AscendButton button=new AscendButton(left,top,w,22,label(setting),btn->{
      // A ColorSetting with no presets does nothing. Otherwise it steps to the next preset and
      // wraps after the last one.
      if(setting instanceof ToggleSetting toggle)toggle.toggle();
      else if(setting instanceof ModeSetting mode)mode.cycle(1);
      else if(setting instanceof ColorSetting color&&color.presets.length>0)color.set(color.presets[(color.presetIndex()+1)%color.presets.length]);
      else if(setting instanceof ModuleKeySetting key)field_22787.method_1507(new KeyCaptureScreen(this,key));
      else if(setting instanceof ButtonSetting action)action.press();
      // A key press opens KeyCaptureScreen, so method_41843 runs only if this screen is still
      // field_1755.
      if(field_22787.field_1755==this)method_41843();
    });
    // Section and info entries become buttons with field_22763 false and no action.
    button.field_22763=!(setting instanceof SectionSetting)&&!(setting instanceof InfoSetting);return button;
  }
  private class_2561 label(Setting<?>setting){
    if(setting instanceof ToggleSetting toggle)return class_2561.method_43470(setting.name+": "+(toggle.on()?"An":"Aus"));
    if(setting instanceof ModeSetting mode)return class_2561.method_43470(setting.name+": "+mode.get());
    if(setting instanceof ColorSetting color)return class_2561.method_43470(setting.name+": "+color.display(color.get()));
    // Key code 0 is shown as "Keine"; any other code is named through
    // class_3675.class_307.field_1668.
    if(setting instanceof ModuleKeySetting key)return class_2561.method_43470(setting.name+": "+(key.key()==0?"Keine":class_3675.class_307.field_1668.method_1447(key.key()).method_27445().getString()));
    if(setting instanceof ButtonSetting action)return class_2561.method_43470(action.label());if(setting instanceof InfoSetting info)return class_2561.method_43470(String.join(" · ",info.lines()));return class_2561.method_43470(setting.name);
  }
  @Override public void method_25394(class_332 g,int mouseX,int mouseY,float delta){client.preferences().updatePalette();g.method_25294(0,0,field_22789,field_22790,0xE00B1220);g.method_25294(x,y,x+panelWidth,field_22790-12,MenuTheme.bg0);g.method_25294(x,y,x+panelWidth,y+2,MenuTheme.acc);g.method_51433(field_22793,module.name(),x+12,24,MenuTheme.TEXT,false);super.method_25394(g,mouseX,mouseY,delta);}
  /**
   * Saves the config before switching back to parent, so changes made here are written when the
   * screen is left this way.
   */
  @Override public void method_25419(){client.config().save();field_22787.method_1507(parent);}
  @Override public boolean method_25421(){return false;}
}
