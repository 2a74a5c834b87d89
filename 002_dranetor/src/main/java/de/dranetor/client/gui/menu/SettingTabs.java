package de.dranetor.client.gui.menu;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Groups a module's settings into tabs - 'Allgemein/General, Aussehen/Look' and so on.
 * A setting can name its tab through {@link Setting#tab()}; everything else is
 * classified from what it is, its name and the group it came from.
 *
 * <p>Modules with at least two sections and many settings are split by
 * {@link SectionSetting} instead, with tabs of at most one row merged into a neighbour.
 */
final class SettingTabs
{

   // stable keys, translated where they are shown
   static final String GENERAL = "Allgemein";
   static final String LOOK = "Aussehen";
   static final String BEHAVIOR = "Verhalten";
   static final String KEYS = "Tasten";
   static final String ADVANCED = "Erweitert";
   /** Key of the tab listing every setting. */
   static final String ALL = "Alle";

   /** One tab, with the settings it holds in order. */
   static final class Tab
   {
      final String key;
      final List<Setting<?>> settings = new ArrayList<>();

      /** The section heading that opened this tab, if any. */
      SectionSetting section;
      /** Whether this tab carries the module's HUD rows. */
      boolean hud;

      Tab(String key) { this.key = key; }

      String title() { return Lang.t(this.key); }

      /** The icon name shown next to the title. */
      String icon()
      {
         // Keys match by exact string. A tab named after a section gets the default icon.
         switch (this.key)
         {
            case GENERAL: return "star";
            case LOOK: return "palette";
            case BEHAVIOR: return "gear";
            case KEYS: return "keys";
            case ADVANCED: return "layers";
            case ALL: return "list";
            default: return "chevron_r";
         }
      }

      /**
       * The number of rows to lay out - sections and informational text are not
       * counted, the HUD rows count as two.
       */
      int count()
      {
         // HUD rows count as two, so a tab holding only the HUD never falls under the one-row
         // merge limit.
         int n = hud ? 2 : 0;
         for (Setting<?> s : this.settings)
            if (!(s instanceof SectionSetting) && !(s instanceof InfoSetting))
               n++;
         return n;
      }

      /** Whether any setting here was bound to this tab explicitly. */
      boolean explicit()
      {
         for (Setting<?> s : this.settings)
            if (this.key.equals(s.tab()))
               return true;
         return false;
      }
   }

   /** What looks like appearance rather than behaviour, by name. */
   private static final String[] LOOK_WORDS = { "farb", "color", "colour", "größe", "groesse",
      "size", "scale", "schrift", "font", "hintergrund", "background", "rahmen", "border",
      "stil", "style", "deckkraft", "opacity", "alpha", "transpar", "schatten", "shadow",
      "symbol", "icon", "position", "rund", "breite", "width", "höhe", "height", "dicke",
      "thick", "glanz", "glow", "leucht", "design", "aussehen", "optik", "skin", "partikel",
      "particle", "anim", "ecke", "corner", "layout", "theme" };

   private SettingTabs() { }

   /** Whether a setting reads as appearance rather than behaviour. */
   static boolean looksLikeLook(Setting<?> s)
   {
      if (s instanceof ColorSetting)
         return true;
      // the id is matched as well as the name
      String n = (s.name + " " + s.id).toLowerCase(Locale.ROOT);
      for (String w : SettingTabs.LOOK_WORDS)
         if (n.contains(w))
            return true;
      return false;
   }

   /**
    * The tabs for a module, empty tabs dropped.
    *
    * <p>Falls back to a single General tab holding every row when tabs would not help.
    */
   static List<Tab> of(Module m)
   {
      List<Setting<?>> rows = ModuleDetail.rows(m);
      boolean hud = MenuModel.hasHud(m);

      // count rows the way Tab.count() does
      int sections = 0, total = hud ? 2 : 0;
      for (Setting<?> s : rows)
         if (s instanceof SectionSetting)
            sections++;
         else if (!(s instanceof InfoSetting))
            total++;

      LinkedHashMap<String, Tab> tabs = new LinkedHashMap<>();
      // split by section only with at least two sections and many settings
      boolean bySection = sections >= 2 && total > 12;

      // With two sections and 13 counted rows this takes the section split; with 12 rows it takes
      // the fixed tabs.
      if (bySection)
      {
         // Rows before the first section, and the HUD rows, belong to General.
         Tab cur = SettingTabs.tab(tabs, GENERAL);
         cur.hud = hud;
         for (Setting<?> s : rows)
            if (s instanceof SectionSetting)
            {
               // The section name becomes the tab key, so sections with the same name share one
               // tab, and a section named "Allgemein" joins General.
               cur = SettingTabs.tab(tabs, s.name);
               cur.section = (SectionSetting) s;
            }
            // an explicit tab overrides the section the setting is written in
            else
               SettingTabs.tab(tabs, s.tab() != null ? s.tab() : cur.key).settings.add(s);

         // tabs with at most one row merge into the previous tab, the first into the next
         List<Tab> list = new ArrayList<>(tabs.values());
         for (int i = 0; i < list.size(); i++)
         {
            Tab t = list.get(i);
            // The size check keeps the last remaining tab from merging and list.get(1) in range.
            if (t.count() <= 1 && !t.hud && !t.explicit() && list.size() >= 2)
            {
               Tab into = i > 0 ? list.get(i - 1) : list.get(1);
               if (t.section != null && t.count() > 0)
               {
                  if (i > 0)
                  {
                     // When merging backwards, the heading goes along, so the rows still sit under
                     // their own section in the neighbouring tab.
                     into.settings.add(t.section);
                     into.settings.addAll(t.settings);
                  }
                  else
                  {
                     List<Setting<?>> head = new ArrayList<>(t.settings);
                     // Merged into the front of the next tab; the heading of the first tab is
                     // dropped.
                     into.settings.addAll(0, head);
                  }
               }
               else if (i > 0)
                  into.settings.addAll(t.settings);
               else
                  into.settings.addAll(0, t.settings);
               tabs.remove(t.key);
               list.remove(i);
               // Steps back so the tab that shifted into index i is checked next.
               i--;
            }
         }
      }
      else
      {
         // fixed tabs in a fixed order
         for (String k : new String[] { GENERAL, LOOK, BEHAVIOR, KEYS, ADVANCED })
            tabs.put(k, new Tab(k));
         // In fixed mode the HUD rows live in the Look tab.
         tabs.get(LOOK).hud = hud;
         String last = GENERAL;
         for (Setting<?> s : rows)
         {
            if (s instanceof SectionSetting)
               continue;
            // Order decides ties. A key setting goes to Keys even in the "adv" group, and a look
            // word beats the "basic" group. A sub setting before any parent falls to General.
            String k;
            // an explicit tab wins, sub settings follow their parent, then type, group and name decide
            if (s.tab() != null)
               k = s.tab();
            else if (s.isSub())
               k = last;
            else if (s instanceof KeySetting)
               k = KEYS;
            else if ("adv".equals(ModuleDetail.group(m, s)))
               k = ADVANCED;
            else if (SettingTabs.looksLikeLook(s))
               k = LOOK;
            else if ("basic".equals(ModuleDetail.group(m, s)))
               k = GENERAL;
            else
               k = BEHAVIOR;
            SettingTabs.tab(tabs, k).settings.add(s);
            if (!s.isSub())
               last = k;
         }

         // tabs with at most one row dissolve into General unless bound explicitly
         Tab general = tabs.get(GENERAL);
         for (String k : new String[] { LOOK, BEHAVIOR, KEYS, ADVANCED })
         {
            Tab t = tabs.get(k);
            // General is not in this list, so it never dissolves.
            if (t.count() <= 1 && !t.hud && !t.explicit())
            {
               general.settings.addAll(t.settings);
               t.settings.clear();
            }
         }

         // an empty General takes over the first non-empty tab
         if (general.count() == 0)
            for (String k : new String[] { BEHAVIOR, LOOK, ADVANCED, KEYS })
            {
               // Behaviour is checked first, then Look, Advanced and Keys. The tab carrying the
               // HUD is never emptied.
               Tab t = tabs.get(k);
               if (t.count() > 0 && !t.hud)
               {
                  general.settings.addAll(t.settings);
                  t.settings.clear();
                  break;
               }
            }
      }

      List<Tab> out = new ArrayList<>();
      // Leftover rows of a dropped tab are kept only when an earlier tab was already kept;
      // otherwise they are not carried over.
      for (Tab t : tabs.values())
         // a dropped tab's leftover rows (sections, notes) go to the first tab
         if (t.count() > 0 || t.hud || t.explicit())
            out.add(t);
         else if (!t.settings.isEmpty() && !out.isEmpty())
            out.get(0).settings.addAll(t.settings);

      // tabs only when there is enough to split and more than one tab remains
      if (total > 5 && out.size() > 1)
      {
         // Tabs are used only when there are more than 5 counted rows. With 5 rows every setting
         // shows in one tab.
         Tab all = new Tab(ALL);
         out.add(all);
         return out;
      }
      // otherwise a single tab with every row
      Tab one = new Tab(GENERAL);
      one.hud = hud;
      one.settings.addAll(rows);
      List<Tab> single = new ArrayList<>();
      single.add(one);
      return single;
   }

   /** The tab for a key, created on first use. */
   private static Tab tab(Map<String, Tab> tabs, String key)
   {
      Tab t = tabs.get(key);
      if (t == null)
         tabs.put(key, t = new Tab(key));
      return t;
   }

   /** The tab a module was left on, per module and session; first one otherwise. */
   private static final Map<String, String> CHOSEN = new HashMap<>();

   static String chosen(Module m, List<Tab> tabs)
   {
      // A remembered key that is no longer among the tabs is ignored. With a single tab, the All
      // tab does not exist, so the first tab is used even in expert mode.
      String c = SettingTabs.CHOSEN.get(m.id);
      if (c != null)
         for (Tab t : tabs)
            if (t.key.equals(c))
               return c;
      // in expert mode the 'all' tab is the default
      return ModuleDetail.expert() && tabs.size() > 1 ? ALL : tabs.get(0).key;
   }

   static void choose(Module m, String key) { SettingTabs.CHOSEN.put(m.id, key); }
}
