/*
 * Draws and drives a rank cosmetics panel: six rank buttons, six tabs, and the selected page's
 * content, plus a seventh rank-moments page opened from the appearance tab. Each draw clears and
 * refills the hit list as it lays out buttons. click matches the pointer against that list and
 * passes the stored code to action, so clicks act on whatever the most recent draw produced.
 * Selection state (rank, page, slot, variant, nametag working values, moment and poll paging)
 * lives in fields and persists between frames. Item lists, rank previews and titles are built once
 * in the constructor; the profile text fields are created lazily and get keys through key.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.CosmeticRanks;
import de.dranetor.client.module.general.NametagLooks;
import de.dranetor.client.module.general.RankAppearance;
import de.dranetor.client.module.general.RankBenefitsClient;
import de.dranetor.client.module.general.RankInteractions;
import de.dranetor.client.module.general.RankMoments;
import de.dranetor.client.module.general.ShopCosmetics;
import de.dranetor.client.module.general.Wardrobe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiTextField;

final class RankWardrobePanel {
    /**
     * rankIndex picks one of six ranks, page is 0–5 for the tabs or 6 for rank moments, kind
     * indexes SLOTS and variant indexes the current item list. The tag fields hold the nametag
     * page's working choice; tagRank of -1 makes the next nametag draw reload them (stored values
     * for the owned rank, otherwise level+1 and accent 0). In action, border and icon cycle as
     * (v+1)%(level+2), so level 2 gives 0..3, and accent cycles 0..6. Motion flips only if the
     * rank has feature 3, and choices are stored only when the selected rank is the owned one.
     */
    private int rankIndex, page, kind, variant, tagRank=-1,tagBorder,tagIcon,tagAccent; private boolean tagMotion=true; private RankAppearance.Profile tagPreview;
    // Clickable areas of the last frame: x, y, width, height, action code.
    private final float[][] hits = new float[48][5];
    /**
     * hitCount is reset at the start of each draw. MOMENTS order matters: codes 200+i toggle and
     * 220+i run moment i, and momentAction and moments treat indices 0, 1, 4, 5 and 6 specially by
     * position.
     */
    private int hitCount, momentPage; private static final String[] MOMENTS={"duo-emotes","pet-interactions","lobby-entry","victory-pose","animated-cards","party-photo","ascend-signature"};
    /**
     * Parallel to MOMENTS and used only in English; otherwise the name comes from
     * CosmeticRanks.FEATURES through the moment's feature index.
     */
    private static final String[] MOMENT_EN={"Duo emotes","Pet interactions","Lobby arrival","Victory pose","Animated player cards","Shared victory photo","Ascend signature effect"};
    /**
     * The text fields stay null until the profile page is drawn. editing keeps the owned rank id
     * they were loaded for ("" with no rank), so they are rebuilt when that rank changes. Codes
     * 170/171 need an owned rank with feature 16 and step the stored outfit to the next name in
     * outfits. The last name or an empty list gives "" (off), and an unlisted name moves to the
     * first. Code 172 sets nightHour to (hour+1)%24.
     */
    private GuiTextField bio, status, group; private String editing=""; private java.util.List<String> outfits=java.util.Collections.emptyList();

    /**
     * preview receives the id of an item to try on; closePreview runs whenever another rank is
     * chosen.
     */
    private final java.util.function.Consumer<String> preview; private final Runnable closePreview;
    /**
     * One appearance preview per rank, drawn on the collection page.
     */
    private final RankAppearance.Profile[] previews = new RankAppearance.Profile[6];
    /**
     * Keyed "rankId:slot" for all six ranks and four slots, so items finds a list for any selected
     * rank and slot.
     */
    private final java.util.Map<String,java.util.List<CosmeticRanks.Item>> collections = new java.util.HashMap<>();
    private final String[] titles = new String[6];
    /**
     * Parallel arrays; kind indexes both, and slot buttons use codes 120–123.
     */
    private static final String[] SLOTS={"capes","pets","aura","emote"}, SLOT_NAMES={"Capes","Begleiter","Auren","Emotes"};
    /**
     * OPTIONS, LABELS and FEATURES are parallel: option i uses code 150+i. It can be toggled only
     * if the owned rank has FEATURES[i], and it defaults to on when i<5.
     */
    private static final String[] OPTIONS={"badge","frame","banner","animated","welcome","photo","replay","theme","autoOutfit"}, LABELS={"Rangzeichen","Profilrahmen","Profilbanner","Badge-Animation","Startgruß","Foto-Extras","Replay-Titelkarten","Rangfarben im Menü","Outfit-Regeln"};
    private static final int[] FEATURES={1,4,5,3,13,17,18,14,16};
    /**
     * Only incremented, by code 193; readers wrap it with Math.floorMod over the option count, so
     * 7 with three options selects index 1.
     */
    private int pollOption;
    /**
     * Reads indices 0–5 of CosmeticRanks.ALL, so at least six ranks must exist.
     */
    RankWardrobePanel(java.util.function.Consumer<String> preview, Runnable closePreview){
        this.preview=preview; this.closePreview=closePreview;
        // Prices are in cents and formatted with the German locale, so 499 gives "4,99 €".
        for(int i=0;i<6;i++){CosmeticRanks.Rank rank=CosmeticRanks.ALL.get(i); previews[i]=RankAppearance.preview(rank); titles[i]=rank.name+" · "+String.format(java.util.Locale.GERMANY,"%.2f €",rank.price/100.0)+" / 30 Tage";
            // An item joins a rank's slot list when its slot matches and it is either not monthly
            // (monthly<0) or a cape for the current month. Emotes go to every rank whose level is
            // at least the item's level; other slots go only to the exact rank id. The month is
            // read once, here.
            for(String slot:SLOTS){java.util.List<CosmeticRanks.Item> items=new java.util.ArrayList<>(); for(CosmeticRanks.Item item:CosmeticRanks.ITEMS) if(item.slot.equals(slot)&&(item.monthly<0||slot.equals("capes")&&item.monthly==CosmeticRanks.month(System.currentTimeMillis()))&&(slot.equals("emote")?item.level<=rank.level:item.rank.equals(rank.id))) items.add(item); collections.put(rank.id+":"+slot,java.util.Collections.unmodifiableList(items));}}}
    /**
     * Both setters clamp; debugPage also loads outfit names for page 3, as the tab click does.
     */
    void debugRank(int rank){rankIndex=Math.max(0,Math.min(5,rank));} void debugPage(int page){this.page=Math.max(0,Math.min(6,page));if(page==3)outfits=Wardrobe.outfitNames();}
    /**
     * Unknown ids are ignored. kind is set first because the searched list depends on it. If the
     * item is not in the selected rank's list, variant is left unchanged.
     */
    void debugItem(String id){CosmeticRanks.Item item=CosmeticRanks.item(id);if(item==null)return;for(int i=0;i<SLOTS.length;i++)if(SLOTS[i].equals(item.slot))kind=i;java.util.List<CosmeticRanks.Item>items=items(CosmeticRanks.ALL.get(rankIndex));for(int i=0;i<items.size();i++)if(items.get(i).id.equals(id))variant=i;}

    private static String tr(String de,String en){return Lang.tr(de,en);}
    /**
     * Indices 0–6, the range tagAccent cycles through.
     */
    private static String tagColour(int colour){String[]de={"Rang-Verlauf","Weiß","Eisblau","Gold","Lavendel","Mint","Rosé"},en={"Rank gradient","White","Ice blue","Gold","Lavender","Mint","Rose"};return tr(de[colour],en[colour]);}
    /**
     * A name colour is passed only when previewing the owned rank, read with bounds 0 and level+1;
     * other ranks preview with 0.
     */
    private void updateTagPreview(CosmeticRanks.Rank r){tagPreview=RankAppearance.previewNametag(r,tagBorder,tagIcon,tagAccent,tagMotion,ShopCosmetics.rank()==r?RankAppearance.number("nameColor",0,r.level+1):0);}

    /**
     * After 48 areas, further buttons are still drawn but get no hit entry and cannot be clicked.
     */
    private void hit(float x,float y,float w,float h,int code){if(hitCount<hits.length)hits[hitCount++]=new float[]{x,y,w,h,code};}
    /**
     * Buttons are 22 high. Six rank buttons of (w-20)/6 plus five 4-pixel gaps fill w exactly, so
     * w=320 gives 50 each. Page 6 skips the title and status lines.
     */
    private void button(String label,float x,float y,float w,int code,int mouseX,int mouseY,boolean active){boolean hover=mouseX>=x&&mouseX<x+w&&mouseY>=y&&mouseY<y+22;Theme.box(x,y,w,22,5,active?Render.mix(Theme.card(),Theme.accent(),.20f):hover?Theme.cardHover():Theme.button());if(active)Render.rect(x+5,y+5,2,12,Theme.accent());Render.textCentered(Render.trim(label,(int)w-16),x+w/2,y+7,active?0xfff4f6fb:0xffb3bfd1);hit(x,y,w,22,code);}    void draw(float x,float y,float w,float bottom,int mouseX,int mouseY){hitCount=0;CosmeticRanks.Rank rank=CosmeticRanks.ALL.get(rankIndex);CosmeticRanks.Rank owned=ShopCosmetics.rank();float ranksWidth=(w-20)/6;for(int i=0;i<6;i++)button(CosmeticRanks.ALL.get(i).name,x+i*(ranksWidth+4),y,ranksWidth,100+i,mouseX,mouseY,i==rankIndex);y+=33;if(page!=6){Render.text(titles[rankIndex],x,y,rank.color,false);y+=15;String status=owned==null?tr("Anprobe · keine aktive Rangfreigabe","Try on · no active rank entitlement"):tr("Aktiv: ","Active: ")+owned.name;Render.text(Render.trim(status,(int)w),x,y,0xffb3bfd1,false);y+=22;}
        // Tab codes 110–115 map to pages 0–5; page 6 has no tab and is reached through code 195.
        String[]tabs={tr("Kollektion","Collection"),tr("Profil","Profile"),tr("Gestaltung","Appearance"),tr("Outfit-Regeln","Outfit rules"),"Nametag",tr("Vorteile","Benefits")};ranksWidth=(w-20)/6f;for(int i=0;i<6;i++)button(tabs[i],x+i*(ranksWidth+4),y,ranksWidth,110+i,mouseX,mouseY,page==i);y+=32;
        // Four slot buttons of (w-12)/4 plus three gaps fill w. On an empty list the clamp gives 0
        // and the page returns before any item is read.
        if(page==0){ranksWidth=(w-12)/4;for(int i=0;i<4;i++)button(Lang.t(SLOT_NAMES[i]),x+i*(ranksWidth+4),y,ranksWidth,120+i,mouseX,mouseY,kind==i);y+=33;java.util.List<CosmeticRanks.Item> items=items(rank);variant=Math.max(0,Math.min(variant,items.size()-1));if(items.isEmpty()){Render.text(tr("Für diesen Rang keine Rang-Emotes.","No rank emotes for this tier."),x,y,0xffb3bfd1,false);return;}
            CosmeticRanks.Item item=items.get(variant);Render.text(Render.trim(item.name,(int)w),x,y,0xfff4f6fb,false);y+=22;
            // The arrows (130/131) wrap variant with floorMod and preview the new item. The
            // counter reads like 2 / 5; its code 132 matches no case in action, so clicking it
            // does nothing.
            ranksWidth=(w-12)/3;button("<",x,y,36,130,mouseX,mouseY,false);button((variant+1)+" / "+items.size(),x+42,y,w-84,132,mouseX,mouseY,false);button(">",x+w-36,y,36,131,mouseX,mouseY,false);y+=34;
            RankAppearance.profile(previews[rankIndex],x,y,w,48);Render.text(rank.name+" · "+tr("eigener Kollektion-Look","original collection look"),x+12,y+12,rank.color,false);Render.text(tr("Drehe die Figur links für die Rückansicht.","Rotate the player on the left to see the back."),x+12,y+29,0xffb3bfd1,false);y+=62;
            // Each row is drawn only if it fits above bottom. Try on (133) previews the item, and
            // equip (134) calls ShopCosmetics.choose only for owned items, otherwise it shows a
            // toast. The capes-only monthly button (135) selects and previews the first item with
            // monthly>=0.
            if(y+22<=bottom){button(tr("Anprobieren","Try on"),x,y,(w-8)/2,133,mouseX,mouseY,false);button(ShopCosmetics.owns(item.id)?tr("Anlegen / ablegen","Equip / remove"):tr("Rang erforderlich","Rank required"),x+(w+8)/2,y,(w-8)/2,134,mouseX,mouseY,ShopCosmetics.equipped(item.id));y+=35;}if(kind==0&&y+22<=bottom){button(tr("Aktuelles Monats-Cape ansehen","Try current monthly cape"),x,y,w,135,mouseX,mouseY,false);y+=30;}
            if(y+12<=bottom)Render.text(Render.trim(tr("Nur eine bestätigte Freigabe erlaubt das Anlegen.","Equipping requires a verified entitlement."),(int)w),x,y,0xffb3bfd1,false);
        } else if(page==1){if(bio==null||!editing.equals(owned==null?"":owned.id)){editing=owned==null?"":owned.id;bio=field(60,RankAppearance.value("bio"));status=field(48,RankAppearance.value("status"));group=field(20,RankAppearance.value("group"));}y=fieldRow(bio,tr("Kurzbeschreibung","Bio"),x,y,w);y=fieldRow(status,tr("Ascend-Status","Ascend status"),x,y,w);y=fieldRow(group,tr("Gruppen-Look / Kürzel","Group label"),x,y,w);if(y+22<=bottom)button(tr("Profil speichern","Save profile"),x,y,w,140,mouseX,mouseY,false);}
        else if(page==2){if(RankInteractions.hasInvitation()){button(tr("Einladung ansehen","Review invitation"),x,y,w,196,mouseX,mouseY,true);y+=30;}button(tr("Rang-Momente öffnen","Open rank moments"),x,y,w,195,mouseX,mouseY,false);y+=30;int columns=w>=390?2:1,rows=(OPTIONS.length+columns-1)/columns;float pw=(w-8*(columns-1))/columns;for(int i=0;i<OPTIONS.length;i++){float px=x+(i%columns)*(pw+8),py=y+(i/columns)*29;if(py+22>bottom)break;boolean locked=!(owned!=null&&owned.has(FEATURES[i]));button((locked?"– ":(RankAppearance.on(OPTIONS[i],i<5)?"✓ ":"○ "))+Lang.t(LABELS[i]),px,py,pw,150+i,mouseX,mouseY,!locked&&RankAppearance.on(OPTIONS[i],i<5));}
            // Skips the whole option grid even if the loop stopped early: nine options in two
            // columns make five rows, 151 pixels. With an owned rank, code 160 sets nameColor to
            // (n+1)%(level+2), so level 2 cycles 0..3, and code 161 steps the variant modulo
            // owned.variants.
            y+=rows*29+6;if(y+22<=bottom){button(tr("Namensfarbe wechseln","Change name colour"),x,y,w,160,mouseX,mouseY,false);y+=30;}if(y+22<=bottom){button(tr("Profilmotiv wechseln","Change profile motif"),x,y,w,161,mouseX,mouseY,false);y+=30;}if(y+12<=bottom){String milestone=RankAppearance.milestone(ShopCosmetics.paidRankMonths());Render.text(tr("Unterstützung: ","Support: ")+(milestone.isEmpty()?tr("noch kein Meilenstein","no milestone yet"):milestone),x,y,0xffb3bfd1,false);}return; }
        else if(page==3){Render.text(Render.trim(tr("Zuerst unter Outfits zwei Looks speichern.","First save two looks in the Outfits section."),(int)w),x,y,0xffb3bfd1,false);y+=28;button(tr("Abends: ","Evening: ")+label(RankAppearance.value("nightOutfit")),x,y,w,170,mouseX,mouseY,false);y+=31;button(tr("Bedwars: ","Bedwars: ")+label(RankAppearance.value("bedwarsOutfit")),x,y,w,171,mouseX,mouseY,false);y+=31;button(tr("Abends ab ","Evening starts at ")+RankAppearance.number("nightHour",20,23)+":00",x,y,w,172,mouseX,mouseY,false);y+=31;button((RankAppearance.on("autoOutfit",false)?"✓ ":"○ ")+tr("Automatisch wechseln","Switch automatically"),x,y,w,158,mouseX,mouseY,RankAppearance.on("autoOutfit",false));}
        else if(page==5)benefits(x,y,w,bottom,mouseX,mouseY,rank,owned);
        else if(page==6)moments(x,y,w,bottom,mouseX,mouseY);
        else { if(tagRank!=rankIndex){tagRank=rankIndex;boolean own=owned==rank;tagBorder=own?RankAppearance.number("tagBorder",rank.level+1,rank.level+1):rank.level+1;tagIcon=own?RankAppearance.number("tagIcon",rank.level+1,rank.level+1):rank.level+1;tagAccent=own?RankAppearance.number("tagAccent",0,6):0;tagMotion=!own||RankAppearance.on("tagAnimated",true);updateTagPreview(rank);}Theme.box(x,y,w,60,6,Theme.card());NametagLooks.preview(tagPreview,Minecraft.func_71410_x().func_110432_I().func_111285_a(),x,y,w,60);y+=70;button(tr("Rahmen: ","Border: ")+NametagLooks.styleName(tagBorder),x,y,(w-8)/2,181,mouseX,mouseY,false);button(tr("Icon: ","Icon: ")+NametagLooks.iconName(tagIcon),x+(w+8)/2,y,(w-8)/2,182,mouseX,mouseY,false);y+=30;button(tr("Zweitfarbe: ","Accent: ")+tagColour(tagAccent),x,y,(w-8)/2,183,mouseX,mouseY,false);button((tagMotion&&rank.has(3)?"✓ ":"○ ")+tr("Animation","Animation"),x+(w+8)/2,y,(w-8)/2,184,mouseX,mouseY,tagMotion&&rank.has(3));y+=30;boolean active=owned==rank&&RankAppearance.on("nametag",false);if(y+22<=bottom){button((active?"✓ ":"○ ")+tr("Nametag aktivieren","Enable nametag"),x,y,w,180,mouseX,mouseY,active);y+=30;}if(y+22<=bottom){Module own=ModuleManager.byId("ownnametag");button((own!=null&&own.enabledSetting().on()?"✓ ":"○ ")+tr("Eigenen Namen in F5 zeigen","Show own name in F5"),x,y,w,185,mouseX,mouseY,false);y+=30;}if(y+12<=bottom)Render.text(Render.trim(owned==rank?tr("Auswahl gespeichert · Serverfarben bleiben erhalten.","Selection saved · server colours are preserved."):tr("Anprobe · Aktivieren benötigt diesen Rang.","Preview · enabling requires this rank."),(int)w),x,y,0xffb3bfd1,false);}}


    /**
     * Rows of 52 pixels fit between y and a 22-pixel bar above bottom, capped at three. Pages are
     * ceil(7/rows), so three rows give 3 pages and two give 4. momentPage is clamped into that
     * range, and pages is stored for codes 240/241. With no room the method returns early, and
     * pages keeps its previous value.
     */
    private void moments(float x,float y,float w,float bottom,int mouseX,int mouseY){Render.text(tr("Rang-Momente","Rank moments"),x,y,0xfff4f6fb,false);y+=18;if(RankInteractions.hasInvitation()){button(tr("Einladung ansehen","Review invitation"),x,y,w,196,mouseX,mouseY,true);y+=30;}float bottomBar=bottom-22,row=52;int rows=Math.max(0,Math.min(3,(int)((bottomBar-y-6)/row)));if(rows==0){Render.text(Render.trim(tr("Fenster für Rang-Momente vergrößern.","Enlarge this window for rank moments."),(int)w),x,y,0xffb3bfd1,false);return;}int page2=(MOMENTS.length+rows-1)/rows;momentPage=Math.min(momentPage,page2-1);for(int row2=0;row2<rows;row2++){int momentIndex=momentPage*rows+row2;if(momentIndex>=MOMENTS.length)break;String key=MOMENTS[momentIndex];boolean available=RankMoments.available(key),enabled=RankMoments.enabled(key);String name=Lang.english()?MOMENT_EN[momentIndex]:CosmeticRanks.FEATURES.get(CosmeticRanks.momentFeature(key));Render.text(Render.trim(name,(int)w),x,y,0xfff4f6fb,false);y+=14;String minimum=CosmeticRanks.ALL.get(CosmeticRanks.momentMinimum(key)).name;Render.text(tr("Ab ","From ")+minimum+(available?" · "+tr("freigeschaltet","unlocked"):" · "+tr("Rang erforderlich","rank required")),x,y,0xffb3bfd1,false);y+=14;float half=(w-6)/2;button((enabled?"✓ ":"○ ")+tr("Aktiv","Enabled"),x,y,half,200+momentIndex,mouseX,mouseY,available&&enabled);String action=(momentIndex==0||momentIndex==5)?tr("Gemeinsam …","Together …"):(momentIndex==4?tr("Karte öffnen","Open card"):((momentIndex==1||momentIndex==6)?tr("Ausführen","Play"):tr("Automatisch","Automatic")));button(action,x+half+6,y,half,220+momentIndex,mouseX,mouseY,false);y+=24;}button("<",x,bottomBar,32,240,mouseX,mouseY,false);Render.textCentered((momentPage+1)+" / "+page2,x+w/2,bottomBar+7,0xffb3bfd1);button(">",x+w-32,bottomBar,32,241,mouseX,mouseY,false);pages=page2;}
    /**
     * pages starts at 3, the three-row count. Availability is checked first. The animated card
     * (index 4) opens without the toggle, but other moments must be enabled. Indices 0 and 5 open
     * a shared interaction. Indices 1 and 6 start at once and, if accepted, pass null to the
     * screen setter to leave this screen. Indices 2 and 3 only show a hint.
     */
    private int pages=3; private void momentAction(int momentIndex){String key=MOMENTS[momentIndex];Minecraft mc=Minecraft.func_71410_x();if(!RankMoments.available(key)){ToastHud.notice(tr("Dieser Moment benötigt einen aktiven Rang.","This moment requires an active rank."),Theme.accent());return;}if(momentIndex==4){mc.func_147108_a(PlayerCardScreen.animated(mc.field_71462_r));return;}if(!RankMoments.enabled(key)){ToastHud.notice(tr("Diesen Moment zuerst einschalten.","Enable this moment first."),Theme.accent());return;}if(momentIndex==0||momentIndex==5){openInteraction(key);return;}if(momentIndex==1||momentIndex==6){boolean accepted=momentIndex==1?RankMoments.petInteraction():RankMoments.activateSignature();if(accepted)mc.func_147108_a(null);else ToastHud.notice(tr("In einer ruhigen Lobby starten; für Pet-Momente einen Rang-Begleiter anlegen.","Start in a quiet lobby; equip a rank companion for pet moments."),Theme.accent());return;}ToastHud.notice(tr("Läuft bei aktivem Schalter im passenden Moment automatisch.","Plays automatically at the appropriate moment when enabled."),Theme.accent());}
    private void openInteraction(String key){RankInteractions.open(key);}

    /**
     * Cards are 112 high, with a button at y+76. Without a view, only the message and refresh
     * (190) appear, and benefits need the owned rank selected. Code 191 syncs Discord when linked,
     * otherwise it opens the account page, and both 192 buttons open the shop. Voting (194) sends
     * the floorMod-selected option, or "" to withdraw when it is already the choice.
     */
    private void benefitCard(String title,String main,String detail,float x,float y,float w){Theme.box(x,y,w,112,5,Theme.card());Render.text(title,x+10,y+11,0xfff4f6fb,false);Render.text(Render.trim(main,(int)w-20),x+10,y+33,0xffb3bfd1,false);Render.text(Render.trim(detail,(int)w-20),x+10,y+49,0xffb3bfd1,false);}private void benefits(float x,float y,float w,float bottom,int mouseX,int mouseY,CosmeticRanks.Rank rank,CosmeticRanks.Rank owned){RankBenefitsClient.View view=RankBenefitsClient.view();if(view==null){Render.text(Render.trim(RankBenefitsClient.message(),(int)w),x,y,0xffb3bfd1,false);button(tr("Erneut laden","Refresh"),x,y+25,w,190,mouseX,mouseY,false);return;}if(owned!=rank){Render.text(tr("Wähle deinen aktiven Rang für bestätigte Vorteile.","Select your active rank for verified benefits."),x,y,0xffb3bfd1,false);return;}float column=(w-10)/2f;String status=!view.linked?tr("Discord-Konto noch nicht verknüpft","Discord account not linked"):(!view.configured?tr("Server-Einrichtung erforderlich","Server setup required"):(view.discord.equals("synced")?tr("Rolle bestätigt","Role confirmed"):view.discord.equals("permissions-required")?tr("Bot-Berechtigungen prüfen","Check bot permissions"):view.discord.equals("retry-later")?tr("Wird später erneut versucht","Retrying later"):tr("Abgleich ausstehend","Sync pending")));benefitCard(tr("Discord-Rolle","Discord role"),view.role,status,x,y,column);button(view.linked?tr("Rolle abgleichen","Sync role"):tr("Konto verknüpfen","Link account"),x+10,y+76,column-20,191,mouseX,mouseY,false);benefitCard(tr("Shop-Rabatt","Shop discount"),view.discount+" % · "+tr("auf Einzel-Cosmetics","on individual cosmetics"),tr("Nicht stapelbar · ","Not stacked · ")+view.example,x+column+10,y,column);button(tr("Shop öffnen","Open shop"),x+column+20,y+76,column-20,192,mouseX,mouseY,false);y+=122;benefitCard(tr("Früher Cosmetic-Zugang","Early cosmetic access"),view.earlyDays>0?(view.earlyDays+tr(" Tage früher · Ascend+"," days early · Ascend+")):tr("Regulärer Cosmetic-Zugang","Regular cosmetic access"),view.release,x,y,column);button(tr("Kollektion ansehen","View collection"),x+10,y+76,column-20,192,mouseX,mouseY,false);benefitCard(tr("Design-Abstimmungen","Design polls"),view.poll,view.canVote&&view.optionLabels.length>0?view.optionLabels[Math.floorMod(pollOption,view.optionLabels.length)]:tr("Ab Nova · eine Stimme pro Konto","From Nova · one vote per account"),x+column+10,y,column);if(view.canVote&&view.optionIds.length>0){button("< >",x+column+20,y+76,42,193,mouseX,mouseY,false);String option=view.optionIds[Math.floorMod(pollOption,view.optionIds.length)];button(option.equals(view.choice)?tr("Zurücknehmen","Withdraw"):tr("Abstimmen","Vote"),x+column+67,y+76,column-67,194,mouseX,mouseY,option.equals(view.choice));}if(y+128<bottom)Render.text(tr("Serverbestätigt · gilt nur während der Ranglaufzeit","Server verified · valid only during the rank term"),x,y+124,0xffb3bfd1,false);}private static String label(String outfit){return outfit.isEmpty()?tr("Aus","Off"):outfit;}
    /**
     * Placed at 0,0 with width 100; fieldRow repositions and resizes it every frame.
     */
    private static GuiTextField field(int length,String text){GuiTextField field=new GuiTextField(0,Minecraft.func_71410_x().field_71466_p,0,0,100,20);field.func_146203_f(length);field.func_146180_a(text);field.func_146185_a(false);return field;}
    /**
     * Position and width come from the current layout before drawing, so the field's own click
     * handling matches where it appears. Each row takes 46 pixels, and the next y is returned.
     */
    private float fieldRow(GuiTextField field,String label,float x,float y,float w){Render.text(label,x,y,0xffb3bfd1,false);Theme.box(x,y+14,w,26,5,field.func_146206_l()?Render.mix(Theme.card(),Theme.accent(),.15f):Theme.card());Render.rect(x+7,y+39,w-14,.7f,Render.withAlpha(field.func_146206_l()?Theme.accent():0xffb3bfd1,100));field.field_146209_f=(int)x+8;field.field_146210_g=(int)y+22;field.field_146218_h=(int)w-16;field.func_146194_f();return y+46;}
    private java.util.List<CosmeticRanks.Item> items(CosmeticRanks.Rank rank){return collections.get(rank.id+":"+SLOTS[kind]);}
    /**
     * On the profile page the fields see every click first so focus can move. Hit areas are then
     * scanned newest first, so a later-drawn control wins on overlap. Only a hit area yields true.
     */
    boolean click(int mouseX,int mouseY,int button){if(page==1&&bio!=null){bio.func_146192_a(mouseX,mouseY,button);status.func_146192_a(mouseX,mouseY,button);group.func_146192_a(mouseX,mouseY,button);}for(int i=hitCount-1;i>=0;i--){float[] hit=hits[i];if(mouseX>=hit[0]&&mouseX<hit[0]+hit[2]&&mouseY>=hit[1]&&mouseY<hit[1]+hit[3]){action((int)hit[4]);return true;}}return false;}
    /**
     * Keys go only to the first focused field on the profile page. Escape (key code 1) removes
     * focus and is consumed; with no field focused, false lets the caller handle the key. Saving
     * (140) writes all three fields only with an owned rank.
     */
    boolean key(char character,int code){if(page!=1||bio==null)return false;for(GuiTextField field:new GuiTextField[]{bio,status,group})if(field.func_146206_l()){if(code==1){field.func_146195_b(false);return true;}return field.func_146201_a(character,code);}return false;}
    /**
     * Moment toggles (200–206) change only available moments, and enabling the signature moment
     * adds a hint. Arrows 240/241 wrap momentPage with floorMod: from 0, going back with 3 pages
     * gives 2. Choosing a rank or slot resets variant, and a rank change also closes the preview.
     * Entering the nametag tab sets tagRank to -1, and entering outfit rules reloads outfit names.
     * Code 185 toggles the ownnametag module and saves the config.
     */
    private void action(int code){if(code==196)RankInteractions.openInvitation();else if(code==195)page=6;
        else if(code>=200&&code<207){String key=MOMENTS[code-200];if(RankMoments.available(key)){RankMoments.setEnabled(key,!RankMoments.enabled(key));if(code==206&&RankMoments.enabled(key))ToastHud.notice(tr("Fenster schließen, um den Signaturmoment in der Lobby zu starten.","Close this window to start the signature moment in the lobby."),Theme.accent());}else ToastHud.notice(tr("Dieser Moment benötigt einen aktiven Rang.","This moment requires an active rank."),Theme.accent());}
        else if(code>=220&&code<227)momentAction(code-220);else if(code==240||code==241){momentPage=Math.floorMod(momentPage+(code==240?-1:1),pages);}
        else if(code>=100&&code<106){rankIndex=code-100;variant=0;closePreview.run();}
        else if(code>=110&&code<116){page=code-110;if(page==4)tagRank=-1;if(page==3)outfits=Wardrobe.outfitNames();}
        else if(code>=120&&code<124){kind=code-120;variant=0;}
        else {CosmeticRanks.Rank rank=CosmeticRanks.ALL.get(rankIndex);CosmeticRanks.Rank owned=ShopCosmetics.rank();java.util.List<CosmeticRanks.Item> items=items(rank);if(code==190)RankBenefitsClient.refresh();else if(code==191){RankBenefitsClient.View view=RankBenefitsClient.view();if(view!=null&&view.linked)RankBenefitsClient.syncDiscord();else AscendWeb.openPath("/konto#discord");}else if(code==192)AscendWeb.openPath("/shop");else if(code==193)pollOption++;else if(code==194){RankBenefitsClient.View view=RankBenefitsClient.view();if(view!=null&&view.canVote&&view.optionIds.length>0){String vote=view.optionIds[Math.floorMod(pollOption,view.optionIds.length)];RankBenefitsClient.vote(view.pollId,vote.equals(view.choice)?"":vote);}} else if(code==130||code==131){if(!items.isEmpty()){variant=Math.floorMod(variant+(code==130?-1:1),items.size());preview.accept(items.get(variant).id);}}else if(code==133&&!items.isEmpty())preview.accept(items.get(Math.min(variant,items.size()-1)).id);else if(code==134&&!items.isEmpty()){String id=items.get(Math.min(variant,items.size()-1)).id;if(ShopCosmetics.owns(id))ShopCosmetics.choose(id);else ToastHud.notice(tr("Dieser Look benötigt einen aktiven Rang.","This look requires an active rank."),Theme.accent());}else if(code==135){for(int i=0;i<items.size();i++)if(items.get(i).monthly>=0){variant=i;preview.accept(items.get(i).id);break;}} else if(code==140){if(owned!=null){RankAppearance.set("bio",bio.func_146179_b());RankAppearance.set("status",status.func_146179_b());RankAppearance.set("group",group.func_146179_b());ToastHud.notice(tr("Profil gespeichert.","Profile saved."),Theme.accent());}}else if(code>=150&&code<159){int feature=code-150;if(owned!=null&&owned.has(FEATURES[feature]))RankAppearance.set(OPTIONS[feature],!RankAppearance.on(OPTIONS[feature],feature<5));}else if(code==160&&owned!=null){RankAppearance.set("nameColor",(RankAppearance.number("nameColor",0,6)+1)%(owned.level+2));}if(code==161&&owned!=null)RankAppearance.set("variant",(RankAppearance.number("variant",0,5)+1)%owned.variants);if((code==170||code==171)&&owned!=null&&owned.has(16)){String key=code==170?"nightOutfit":"bedwarsOutfit",old=RankAppearance.value(key);int next=outfits.indexOf(old)+1;RankAppearance.set(key,next>=outfits.size()?"":outfits.get(next));}if(code==172&&owned!=null&&owned.has(16))RankAppearance.set("nightHour",(RankAppearance.number("nightHour",20,23)+1)%24);
            else if(code==180){if(owned==rank)RankAppearance.set("nametag",!RankAppearance.on("nametag",false));else ToastHud.notice(tr("Dieser Look benötigt den ausgewählten Rang.","This look requires the selected rank."),Theme.accent());}else if(code>=181&&code<=184){int max=rank.level+1;if(code==181)tagBorder=(tagBorder+1)%(max+1);if(code==182)tagIcon=(tagIcon+1)%(max+1);if(code==183)tagAccent=(tagAccent+1)%7;if(code==184&&rank.has(3))tagMotion=!tagMotion;if(owned==rank){if(code==181)RankAppearance.set("tagBorder",tagBorder);if(code==182)RankAppearance.set("tagIcon",tagIcon);if(code==183)RankAppearance.set("tagAccent",tagAccent);if(code==184&&rank.has(3))RankAppearance.set("tagAnimated",tagMotion);}updateTagPreview(rank);}
            else if(code==185){Module own=ModuleManager.byId("ownnametag");if(own!=null){own.setEnabled(!own.isEnabled());ClientConfig.save();}}}}

}
