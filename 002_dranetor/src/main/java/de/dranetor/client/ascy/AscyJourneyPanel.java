/*
 * Builds and draws the Journey, Paths, Adventure and Stardust tabs of the Ascy overview, plus the
 * tab strip that also lists Care. layout rebuilds the buttons, the reward row list and the list
 * geometry (listY, visible, rowHeight) from the current tab, view and progress. draw, click,
 * overList and scroll then rely on those cached values. Every button id stands for one action, and
 * action(int) maps the id back to a state change or an AscyState call. The fields tab, view,
 * scroll, selected, milestoneIndex, storyPage and status hold the focus between calls.
 */
package de.dranetor.client.ascy;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Style;
import de.dranetor.client.gui.Theme;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;

/**
 * Journey, paths, weekly adventures and stardust tabs of the Ascy overview.
 **/
final class AscyJourneyPanel {
    /**
     * Tab labels are indexed by tab number 0 to 4, so the order must match the tab checks in
     * layout, click and draw.
     */
    private static final String[] TAB_DE={"Pflege","Reise","Wege","Abenteuer","Sternenstaub"};
    private static final String[] TAB_EN={"Care","Journey","Paths","Adventure","Stardust"};
    /**
     * One task per weekly adventure, indexed the same way as AscyProgress.ADVENTURE_GOALS and the
     * adventure buttons 300 to 302.
     */
    private static final String[] TASK_DE={"Spiele 5 Runden mit Ascy","Zerstöre 3 Betten","Gewinne 2 Runden"};
    private static final String[] TASK_EN={"Play 5 rounds with Ascy","Destroy 3 beds","Win 2 rounds"};
    private static String tr(String german,String en){return Lang.tr(german,en);}
    /**
     * Uses the current calendar day in the Europe/Berlin zone as an epoch-day number, which is
     * passed to adventureAvailable.
     */
    private static long day(){return LocalDate.now(ZoneId.of("Europe/Berlin")).toEpochDay();}

    /**
     * storyPage starts at -1, meaning no page has been picked yet, and layout then opens the
     * current chapter.
     */
    int tab,scroll,view,milestoneIndex,storyPage=-1;private final List<AscyProgress.Reward>rows=new ArrayList<>();
    AscyProgress.Reward selected;private int x,y,w,h,listY,visible;
    /**
     * The wrapped story lines are cached and keyed by page, wrap width and language, so that text
     * is only rewrapped when one of these changes.
     */
    private static final int ROW_HEIGHT=36;private int rowHeight=ROW_HEIGHT;private String status="";private String[]storyLines=new String[0];private int wrappedStoryPage=-1,wrappedStoryWidth;private boolean wrappedStoryEnglish;

    /** Builds every tab-specific button and render row. **/
    void layout(int px,int py,int pw,int ph,List<GuiButton>buttons){
        // The detail area sits to the right of a 286-pixel left column and below the tab strip.
        x=px+286;y=py+76;w=pw-302;h=ph-88;
        // Five tabs share four 4-pixel gaps, so with w=400 each tab is (400-16)/5=76 pixels wide.
        int gap=4,tw=(w-gap*4)/5;
        // Tab buttons get ids 100 to 104, and the active one is prefixed with a formatting code so
        // it stands out.
        for(int i=0;i<5;i++)buttons.add(new RoundButton(100+i,x+i*(tw+gap),py+49,tw,20,(tab==i?"§l":"")+(Lang.english()?TAB_EN[i]:TAB_DE[i])));
        // Rows are rebuilt from scratch on every layout, so any cached index into rows is only
        // valid until the next layout.
        rows.clear();AscyProgress p=AscyState.progress();
        if(tab==1){
            // Four sub-view buttons share three 4-pixel gaps, hence (w-12)/4.
            int sw=(w-12)/4;String[]names=Lang.english()?new String[]{"Rewards","Choice","Story","Constellations"}:new String[]{"Belohnungen","Wahl","Geschichte","Sternbilder"};
            // The Choice label shows how many milestone choices are still open, for example
            // "Choice (2)".
            int pending=pendingChoices(p);if(pending>0)names[1]=names[1]+" ("+pending+")";
            for(int i=0;i<4;i++)buttons.add(new RoundButton(500+i,x+i*(sw+4),y,sw,20,(view==i?"§l":"")+names[i]));
            if(view==1){
                rowHeight=46;
                // Milestone buttons get ids 600 to 603, and a star marks a milestone whose free
                // choice is still available.
                for(int i=0;i<4;i++){int level=AscyJourney.milestone(i);String label="L"+level+(p.journey().choiceAvailable(level,p.highestLevel())?" *":"");buttons.add(new RoundButton(600+i,x+i*(sw+4),y+28,sw,20,(milestoneIndex==i?"§l":"")+label));}
                // Each milestone offers exactly three choice rewards, which is why the visible
                // count is capped at 3 below.
                for(int i=0;i<3;i++)rows.add(AscyJourney.choiceReward(AscyJourney.milestone(milestoneIndex),i));
                listY=y+76;
            }
            else if(view==2){
                // Clamps the page to the range 0 to min(5, chapter), and a page of -1 opens the
                // current chapter; with chapter 3, -1 becomes 3 and 7 becomes 3.
                storyPage=Math.max(0,Math.min(Math.min(5,p.journey().chapter()),storyPage<0?p.journey().chapter():storyPage));selected=AscyJourney.storyReward(storyPage);
                // The text is wrapped to w-20, the width the story card leaves for text.
                boolean english=Lang.english();if(wrappedStoryPage!=storyPage||wrappedStoryWidth!=w-20||wrappedStoryEnglish!=english){List<String>lines=Render.font().func_78271_c(AscyJourney.text(storyPage,english),w-20);storyLines=lines.toArray(new String[lines.size()]);wrappedStoryPage=storyPage;wrappedStoryWidth=w-20;wrappedStoryEnglish=english;}
                RoundButton previous=new RoundButton(800,x+w-138,y+h-22,66,20,tr("Vorige","Previous"));
                // The enabled flag blocks paging before the first page and past the current
                // chapter, the same bound action uses.
                previous.field_146124_l=storyPage>0;
                RoundButton next=new RoundButton(801,x+w-68,y+h-22,68,20,tr("Weiter","Next"));
                next.field_146124_l=storyPage<Math.min(5,p.journey().chapter());
                buttons.add(previous);buttons.add(next);
                // Pages before the current chapter are already claimed, so their button becomes an
                // equip toggle (803) instead of a claim (802).
                boolean claimed=storyPage<p.journey().chapter();
                RoundButton claimButton=new RoundButton(claimed?803:802,x,y+h-22,Math.min(172,w-146),20,claimed?equipLabel(p,selected):tr("Belohnung abholen","Claim reward"));
                // Since && binds tighter than ||, claiming is only enabled on the current chapter
                // once its task is ready.
                claimButton.field_146124_l=claimed||storyPage==p.journey().chapter()&&p.journey().chapterReady(p.highestLevel());
                // Returns early because the story view has no rows, so the shared list, action and
                // paging buttons are skipped.
                buttons.add(claimButton);return;
            }else{
                rowHeight=ROW_HEIGHT;
                // The Rewards view keeps ids starting with "level_", and the Constellations view
                // keeps constellation rewards.
                for(AscyProgress.Reward r:AscyProgress.rewards())if(view==0&&r.id.startsWith("level_")||view==3&&AscyJourney.isConstellation(r))rows.add(r);
                // The Rewards list starts lower to leave room for the 58-pixel journey header
                // drawn at y+26.
                listY=y+(view==0?92:48);
            }
        }else{
            rowHeight=ROW_HEIGHT;
            // Paths lists rewards with a positive path and Stardust lists "dust_" rewards; Care
            // and Adventure get no rows, so the list code below is skipped for them.
            for(AscyProgress.Reward r:AscyProgress.rewards())if(tab==2&&r.path>0||tab==4&&r.id.startsWith("dust_"))rows.add(r);
            listY=y+(tab==2?104:24);
        }
        // The Rewards view reserves 68 pixels at the bottom for the replay button row above the
        // action bar; other views reserve 44.
        int reserved=tab==1&&view==0?68:44;
        // With h=300, listY=y+92 and 68 reserved, (300-68-92)/36 gives 3 visible rows, and at
        // least one row is always counted.
        visible=Math.max(1,(y+h-reserved-listY)/rowHeight);
        if(tab==1&&view==1)visible=Math.min(3,visible);
        // Clamps scroll so the last page is full; with 10 rows and 3 visible, scroll stays in the
        // range 0 to 7.
        scroll=Math.max(0,Math.min(scroll,Math.max(0,rows.size()-visible)));
        if(!rows.isEmpty()){
            // A selection from another list is replaced by the next reward for the current level
            // in the Rewards view, or by the first row elsewhere.
            if(!rows.contains(selected))selected=tab==1&&view==0?p.nextReward(AscyState.level()):rows.get(0);
            // Falls back to the last row when there is no next reward or it is not listed, so
            // selected is never null past this point.
            if(selected==null||!rows.contains(selected))selected=rows.get(rows.size()-1);
            // By default the action is the equip toggle (id 200), enabled only for owned rewards.
            boolean own=p.unlocked(selected),enabled=own;String action=equipLabel(p,selected);int actionId=200;
            // In the choice view, owned rewards equip (702), an open free pick chooses (700), and
            // otherwise the reward is bought (701). Buying also needs the milestone level, an
            // existing free pick at that milestone and enough dust.
            if(tab==1&&view==1){boolean free=p.journey().choiceAvailable(selected.level,p.highestLevel());actionId=own?702:(free?700:701);action=own?action:(free?tr("Kostenlos wählen","Choose free"):p.highestLevel()<selected.level?tr("Ab Level ","At level ")+selected.level:tr("Kaufen: ","Buy: ")+selected.cost);enabled=own||free||p.highestLevel()>=selected.level&&!p.journey().chosen(selected.level).isEmpty()&&p.dust()>=selected.cost;}
            else if(!own){action=tab==4?tr("Kaufen: ","Buy: ")+selected.cost:tr("Ab Level ","At level ")+selected.level;enabled=tab==4&&p.dust()>=selected.cost;}
            // The action button shrinks on narrow panels so the 138-pixel paging pair to its right
            // still fits.
            RoundButton use=new RoundButton(actionId,x,y+h-22,Math.min(148,w-146),20,action);use.field_146124_l=enabled;buttons.add(use);
            // Paging buttons 210 and 211 exist only when the list overflows, and each is disabled
            // at its end.
            if(rows.size()>visible){RoundButton pr=new RoundButton(210,x+w-138,y+h-22,66,20,tr("Vorige","Previous")),nx=new RoundButton(211,x+w-68,y+h-22,68,20,tr("Weitere","More"));pr.field_146124_l=scroll>0;nx.field_146124_l=scroll+visible<rows.size();buttons.add(pr);buttons.add(nx);}
        }
        // Replay buttons 401 to 405 cover the five stages, and a stage is only enabled once it has
        // been reached.
        if(tab==1&&view==0)for(int stage=1;stage<=5;stage++){RoundButton replay=new RoundButton(400+stage,x+(stage-1)*(w/5),y+h-48,w/5-4,20,"Level "+AscyState.STAGE_LEVEL[stage-1]);replay.field_146124_l=stage<=AscyState.stage();buttons.add(replay);}
        // Path buttons 221 to 223 need stage 3, and the current path is highlighted.
        if(tab==2)for(int i=0;i<3;i++){RoundButton b=new RoundButton(221+i,x+i*(w/3),y,w/3-4,20,(AscyPath.current()==i+1?"§l":"")+AscyPath.name(i+1));b.field_146124_l=AscyState.stage()>=3;buttons.add(b);}
        if(tab==2){RoundButton c=new RoundButton(230,x+w-120,y+75,120,20,tr("Geste ansehen","View gesture"));c.field_146124_l=AscyState.stage()>=3&&AscyPath.current()!=0;buttons.add(c);}
        // Adventure buttons are usable when today's adventure is available, except for the one
        // already active and unclaimed, which is labelled Active.
        if(tab==3)for(int i=0;i<3;i++){RoundButton b=new RoundButton(300+i,x+w-100,y+49+i*adventureRowHeight(),90,20,!p.adventureClaimed()&&p.chosenAdventure()==i?tr("Aktiv","Active"):tr("Wählen","Choose"));b.field_146124_l=p.adventureAvailable(day())&&(p.adventureClaimed()||p.chosenAdventure()!=i);buttons.add(b);}
    }
    /** Switches tab and resets tab-specific focus. **/
    void setTab(int value){tab=value;scroll=0;selected=null;status="";if(tab==1){view=0;selected=AscyState.progress().nextReward(AscyState.level());if(selected==null)for(AscyProgress.Reward r:AscyProgress.rewards())if(r.level>0)selected=r;if(selected!=null)scroll=Math.max(0,selected.level/5-2);}}
    /** Counts milestone choices that are still open. **/
    static int pendingChoices(AscyProgress p){int count=0;for(int i=0;i<4;i++)if(p.journey().choiceAvailable(AscyJourney.milestone(i),p.highestLevel()))count++;return count;}
    /** Selects a sub-view and opens relevant content. **/
    void setView(int value){view=Math.max(0,Math.min(3,value));scroll=0;selected=null;status="";if(view==1)for(int i=0;i<4;i++)if(AscyState.progress().journey().choiceAvailable(AscyJourney.milestone(i),AscyState.progress().highestLevel())){milestoneIndex=i;break;}if(view==2)storyPage=Math.min(5,AscyState.progress().journey().chapter());}
    /** Selects a reward and switches to its matching view. **/
    void select(AscyProgress.Reward reward){selected=reward;if(AscyJourney.isChoice(reward)){tab=1;view=1;for(int i=0;i<4;i++)if(AscyJourney.milestone(i)==reward.level)milestoneIndex=i;}else if(AscyJourney.isStory(reward)){tab=1;view=2;storyPage=reward.tier-1;}else if(AscyJourney.isConstellation(reward)){tab=1;view=3;}}
    /** Whether the cursor is anywhere on the reward list. **/
    boolean overList(int mx,int my){return mx>=x&&mx<x+w&&my>=listY&&my<listY+visible*rowHeight;}
    /** Selects a reward row; clicks on the gap between rows are ignored. **/
    boolean click(int mx,int my){if(tab==0||tab==3||tab==1&&view==2||!overList(mx,my))return false;int row=scroll+(my-listY)/rowHeight;if((my-listY)%rowHeight>=rowHeight-3)return false;if(row>=0&&row<rows.size()){selected=rows.get(row);status="";return true;}return false;}
    /** Scrolls the boundary-aware reward list. **/
    void scroll(int direction){scroll=Math.max(0,Math.min(Math.max(0,rows.size()-visible),scroll+direction));}
    /** Scrolls so the selected row is visible, one row below the top. **/
    void revealSelected(){int at=rows.indexOf(selected);if(at>=0)scroll=Math.max(0,Math.min(Math.max(0,rows.size()-visible),at-1));}
    /** Handles the panel's button actions. **/
    void action(int id){
        AscyProgress p=AscyState.progress();
        // Sub-view buttons 500 to 503 map straight to setView, which also resets the scroll,
        // selection and status.
        if(id>=500&&id<=503){setView(id-500);return;}
        // Clearing selected lets the next layout pick the first choice of the new milestone.
        if(id>=600&&id<=603){milestoneIndex=id-600;selected=null;scroll=0;status="";return;}
        // Steps a story page by one, clamped to the same range layout uses.
        if(id==800||id==801){storyPage=Math.max(0,Math.min(Math.min(5,p.journey().chapter()),storyPage+(id==800?-1:1)));return;}
        // A claim only counts on the current chapter page, and the status reports whether
        // AscyState accepted it.
        if(id==802){if(storyPage==p.journey().chapter())status=AscyState.claimJourneyChapter()?tr("Abgeholt · separat anlegen","Claimed · equip separately"):tr("Aufgabe noch offen","Task incomplete");return;}
        // Choose and buy act only when a choice reward is selected, so a stale selection from
        // another view does nothing.
        if(id==700&&AscyJourney.isChoice(selected)){status=AscyState.chooseJourney(selected.id)?tr("Gewählt · separat anlegen","Chosen · equip separately"):tr("Wahl nicht verfügbar","Choice unavailable");return;}
        if(id==701&&AscyJourney.isChoice(selected)){status=AscyState.buyProgress(selected.id)?tr("Gekauft · separat anlegen","Bought · equip separately"):tr("Kauf nicht verfügbar","Purchase unavailable");return;}
        // Handles both the choice view and claimed story pages; the status changes only when
        // equipping succeeds.
        if((id==702||id==803)&&selected!=null){if(AscyState.equipProgress(selected.id))status=tr("Gespeichert","Saved");return;}
        if(id==210||id==211){scroll(id==210?-1:1);return;}
        // Clicking the current path again sets the path to 0, which clears it.
        if(id>=221&&id<=223){if(AscyState.stage()>=3)AscyState.setPath(AscyPath.current()==id-220?0:id-220);return;}
        if(id>=300&&id<=302){AscyState.chooseAdventure(id-300);return;}
        // Paid rewards that are not owned are bought first, and a later click equips them;
        // equipping a pose also plays it on the emote wheel.
        if(id==200&&selected!=null){if(selected.cost>0&&!AscyState.progress().unlocked(selected))status=AscyState.buyProgress(selected.id)?tr("Gekauft","Purchased"):tr("Zu wenig Staub","Need more dust");else if(AscyState.equipProgress(selected.id)){if(selected.slot.equals("pose"))AscyEmoteWheel.play(selected.id);status=tr("Gespeichert","Saved");}}
    }
    /** Draws the active tab marker. **/
    void drawTabMarker(){int tw=(w-16)/5;Theme.box(x+tab*(tw+4)+8,y-5,tw-16,2.0F,1.0F,Theme.accent());}
    /** Draws the active tab detail. **/
    void draw(int mx,int my){AscyProgress p=AscyState.progress();if(tab==3){adventures(p);return;}if(tab==1&&view==2){story(p);return;}if(tab==1&&view==1){int level=AscyJourney.milestone(milestoneIndex);String info=p.highestLevel()<level?tr("Kostenlose Wahl ab Level ","Free choice at level ")+level:(p.journey().chosen(level).isEmpty()?tr("1 kostenlose Wahl · weitere für Staub","1 free choice · others for dust"):tr("Wahl behalten · weitere für Staub","Choice kept · others for dust"));Render.text(Render.trim(info,w),x,y+58,0xFFB3BFD1,false);}
        // Picks the header text: a rewards caption, a masteries caption, or the dust balance on
        // Stardust.
        String head=tab==1?tr("Belohnungen · alle 5 Level","Rewards · every 5 levels"):tab==2?tr("Meisterschaften","Masteries"):p.dust()+tr(" Sternenstaub"," stardust");
        // Below tier 4 each column shows the next MASTERY threshold, and from tier 4 it shows
        // Diamond.
        if(tab==2){for(int i=0;i<3;i++){int n=p.masteryRounds(i+1),stage=p.masteryTier(i+1);int px=x+i*(w/3);Render.text(n+tr(" Runden"," rounds"),px+4,y+26,0xFFB3BFD1,false);Render.text(stage<4?n+" / "+AscyProgress.MASTERY[stage]:tr("Diamant","Diamond"),px+4,y+38,0xFFB3BFD1,false);}
            // Below stage 3 a hint replaces the header, explaining that paths open at level 50.
            Render.text(AscyState.stage()<3?tr("Wege ab Level 50 · Fortschritt bleibt erhalten","Paths at level 50 · progress is permanent"):head,x,y+53,0xFFB3BFD1,false);
            if(AscyPath.current()!=0){Render.text(Render.trim(p.personalityTitle(AscyPath.current(),Lang.english()),w),x,y+65,Style.accText(),false);Render.text(tr("Gelernt durch Meisterschaft","Learned through mastery"),x,y+83,0xFFB3BFD1,false);}}
        else if(tab==1&&view==0)journeyHeader(p);else if(tab==1&&view==3)Render.text(tr("Sternbilder · Vorschau immer frei","Constellations · always preview"),x,y+31,0xFFB3BFD1,false);else if(!(tab==1&&view==1))Render.text(head,x,y+4,0xFFB3BFD1,false);
        // Hover leaves out the bottom 3 pixels of each row, the same gap that click ignores. The
        // chip shows the level, else the cost, else the mastery threshold for the reward's tier.
        // Voice-line names drop the text up to ": ".
        for(int i=0;i<visible&&scroll+i<rows.size();i++){AscyProgress.Reward r=rows.get(scroll+i);int ry=listY+i*rowHeight;boolean hover=mx>=x&&mx<x+w&&my>=ry&&my<ry+rowHeight-3,own=p.unlocked(r),active=r.id.equals(p.equipped(r.slot));Theme.box(x,ry,w,rowHeight-3,6.0F,!hover&&r!=selected?Theme.card():Theme.cardHover());if(r==selected)Theme.box(x,ry+5,3.0F,rowHeight-13,1.0F,Theme.accent());String chip=r.level>0?"L"+r.level:r.cost>0?""+r.cost:""+AscyProgress.MASTERY[r.tier-1];Render.text(chip,x+9,ry+13,own?Style.accText():0xFFB3BFD1,false);String name=r.name(Lang.english());if(r.slot.equals("line"))name=name.substring(name.indexOf(": ")+2);Render.text(Render.trim(name,w-160),x+50,ry+6,0xFFF4F6FB,false);Render.text(slotName(r.slot),x+50,ry+20,0xFFB3BFD1,false);if(AscyJourney.isChoice(r))Render.text(p.unlocked(r)?tr("Dauerhaft","Permanent"):(r.cost+tr(" Staub nach der Wahl"," dust after free pick")),x+50,ry+32,0xFFB3BFD1,false);String state=active?tr("Angelegt","Equipped"):own?tr("Freigeschaltet","Unlocked"):r.cost>0?tr("Staub","dust"):tr("Gesperrt","Locked");int sw=Render.width(state)+12;Theme.box(x+w-sw-7,ry+7,sw,19.0F,5.0F,Theme.field());Render.text(state,x+w-sw-1,ry+13,active||own?Style.accText():0xFFB3BFD1,false);}
        // The scrollbar thumb is proportional with a 12-pixel minimum. With 10 rows, 3 visible and
        // height 36, the track is 105 pixels, the thumb 31, and at scroll 7 the thumb sits 74
        // pixels down. The divisor is positive because the list overflows.
        if(rows.size()>visible){int track=visible*rowHeight-3,th=Math.max(12,track*visible/rows.size());Theme.box(x+w+3,listY,2.0F,track,1.0F,Theme.off());Theme.box(x+w+3,listY+(track-th)*scroll/(rows.size()-visible),2.0F,th,1.0F,Theme.accent());}
        if(tab==1&&view==0)Render.text(tr("ENTWICKLUNG ANSEHEN","VIEW EVOLUTION"),x,y+h-62,0xFFB3BFD1,false);
        // The status line is hidden in the Rewards view, where the replay buttons use that space.
        if(!status.isEmpty()&&!(tab==1&&view==0))Render.text(Render.trim(status,w),x,y+h-34,0xFFB3BFD1,false);
    }

    /** Draws the journey summary with the XP progress towards the next reward. **/
    private void journeyHeader(AscyProgress p){
        // Counts how many of the listed level rewards are unlocked, for the counter on the right.
        int level=AscyState.level(),unlocked=0;for(AscyProgress.Reward r:rows)if(p.unlocked(r))unlocked++;
        int yy=y+26;Theme.box(x,yy,w,58.0F,7.0F,Theme.card());
        Render.text(tr("DEINE REISE","YOUR JOURNEY"),x+10,yy+9,0xFFF4F6FB,false);
        int pending=pendingChoices(p);
        // Open free choices take priority over the unlocked count.
        String count=pending>0?pending+tr(" Wahlen frei"," free choices"):unlocked+" / "+rows.size()+tr(" frei"," unlocked");
        Render.text(count,x+w-10-Render.width(count),yy+9,0xFFB3BFD1,false);
        AscyProgress.Reward next=p.nextReward(level);
        // Aims at the next reward's level, or at the next star level once all rewards are reached.
        int target=next==null?AscyProgress.nextStarLevel(level):next.level;
        // Rewards come every 5 levels, so the bar spans from 5 levels below the target, but never
        // below level 1; for example, the next reward at 15 starts at 10. A star target spans 50
        // levels.
        int start=next==null?target-50:Math.max(1,target-5);
        long startXp=AscyLeveling.xpForLevel(start),endXp=AscyLeveling.xpForLevel(target);
        // XP is turned into a fraction of the span and clamped to 0 to 1, so XP outside the span
        // cannot overfill the bar.
        float progress=Math.max(0F,Math.min(1F,(float)(AscyState.xp()-startXp)/(endXp-startXp)));
        String label=next==null?tr("Nächster Stern","Next star"):tr("Nächste Belohnung","Next reward");
        Render.text(label+" · "+tr("Level ","Level ")+target,x+10,yy+27,0xFFB3BFD1,false);
        // Remaining XP is never shown as negative.
        String remaining=Math.max(0L,endXp-AscyState.xp())+" XP";
        Render.text(remaining,x+w-10-Render.width(remaining),yy+27,Style.accText(),false);
        // The fill is drawn only when there is some progress, so an empty bar shows just the
        // track.
        Theme.box(x+10,yy+44,w-20,5.0F,2.0F,Theme.off());if(progress>0)Theme.box(x+10,yy+44,(w-20)*progress,5.0F,2.0F,Theme.accent());
    }

    /** Localized type label shown on each reward item. **/
    private static String slotName(String slot){if(slot.equals("constellation"))return tr("Sternbild","Constellation");if(slot.equals("line"))return tr("Spruch","Voice line");if(slot.equals("pose"))return tr("Pose","Pose");if(slot.equals("ring"))return tr("Ring","Ring");if(slot.equals("hat"))return tr("Kopfschmuck","Headwear");if(slot.equals("trail"))return tr("Sternenschweif","Star trail");return tr("Kosmetik","Cosmetic");}

    /** Equip/remove action label for a reward. **/
    private static String equipLabel(AscyProgress p,AscyProgress.Reward r){boolean active=r!=null&&r.id.equals(p.equipped(r.slot));return active?tr("Ablegen","Unequip"):tr("Anlegen","Equip");}

    /** Draws the selected story chapter. **/
    private void story(AscyProgress p){boolean claimed=storyPage<p.journey().chapter();int taskY=y+h-104;Theme.box(x,y+46,w,Math.max(48,taskY-y-52),7.0F,Theme.card());int yy=y+30;Render.text(tr("Kapitel ","Chapter ")+(storyPage+1)+" / 6 · "+(claimed?tr("abgeholt","claimed"):tr("ohne Zeitlimit","no time limit")),x,yy,0xFFB3BFD1,false);yy+=17;Render.text(Render.trim(AscyJourney.title(storyPage,Lang.english()),w-16),x+8,yy,0xFFF4F6FB,false);yy+=19;for(int i=0;i<storyLines.length&&yy+9<taskY-8;i++,yy+=12)Render.text(storyLines[i],x+10,yy,0xFFB3BFD1,false);Render.text(Render.trim(AscyJourney.task(storyPage,Lang.english()),w),x,taskY,0xFFF4F6FB,false);String progress=claimed?tr("Abgeschlossen · erneut lesbar","Completed · read anytime"):p.journey().chapterProgress(p.highestLevel())+" / "+p.journey().chapterGoal()+(p.journey().chapterReady(p.highestLevel())?tr(" · bereit zum Abholen"," · ready to claim"):"");Render.text(Render.trim(progress,w),x,taskY+15,claimed||p.journey().chapterReady(p.highestLevel())?Style.accText():0xFFB3BFD1,false);Render.text(Render.trim(tr("Belohnung: ","Reward: ")+selected.name(Lang.english()),w),x,taskY+36,0xFFB3BFD1,false);if(!status.isEmpty())Render.text(Render.trim(status,w),x,y+h-38,0xFFB3BFD1,false);}

    /** Adventure row height adapts to the available panel height. **/
    private int adventureRowHeight(){return Math.min(67,Math.max(52,(h-88)/3));}

    /** Draws the three weekly adventures. **/
    private void adventures(AscyProgress p){Render.text(Render.trim(tr("Pro Woche: +120 XP · +30 Staub","Per week: +120 XP · +30 dust"),w),x,y+3,0xFFB3BFD1,false);int rh=adventureRowHeight();for(int i=0;i<3;i++){int ry=y+25+i*rh;Theme.box(x,ry,w,rh-6,7.0F,p.chosenAdventure()==i?Theme.cardHover():Theme.card());Render.text(Render.trim((Lang.english()?TASK_EN:TASK_DE)[i],w-20),x+10,ry+9,0xFFF4F6FB,false);Render.text(Render.trim(p.adventureClaimed()&&p.chosenAdventure()==i?tr("Belohnung erhalten","Reward received"):(p.adventureCount(i)+" / "+AscyProgress.ADVENTURE_GOALS[i]+(p.chosenAdventure()==i?tr(" · aktiv"," · active"):"")),w-112),x+10,ry+32,0xFFB3BFD1,false);}int yy=y+31+3*rh;for(String line:Render.font().func_78271_c(tr("Fortschritt bleibt über Wochen und Pausen erhalten. Es zählen echte Runden.","Progress survives new weeks and breaks. Only real rounds count."),w-8)){if(yy>y+h-12)break;Render.text(line,x+4,yy,0xFFB3BFD1,false);yy+=12;}}
}
