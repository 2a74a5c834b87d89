/*
 * Shows stored Bedwars statistics at three levels: a totals tab (tab 0), a paged list of saved
 * rounds (tab 1 with no round chosen), and detail pages for one chosen round or one of its fights.
 * The fields tab, round, fight and page hold the navigation state. Each button action changes them
 * and then calls method_41843. method_25426 derives the layout, the line list and the button set
 * from that state, and method_25394 draws the current page of lines with the rows and rowHeight
 * worked out there. The back button steps out from fight to round to list before method_25419
 * hands over to back.
 */
package de.dranetor.modern.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.game.CombatTracker;
import de.dranetor.modern.game.RoundData;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class MatchStatsScreen extends class_437 {
  private final AscendClient client;
  private final class_437 back;
  /**
   * 0 selects the totals view and 1 the round list; once round is set, the detail pages are shown
   * regardless of this value.
   */
  private int tab;
  /**
   * Zero-based and clamped in method_25426 to pages-1, so it stays valid even if the list gets
   * shorter.
   */
  private int page;
  private int x;
  private int w;
  private int rows;
  private int pages = 1;
  /**
   * 24 for the round list, where each entry is a 24 px button, and 14 for plain text lines;
   * method_25394 uses it as the line spacing.
   */
  private int rowHeight = 14;
  private RoundData round;
  private CombatTracker.FightData fight;
  /**
   * Text for method_25394. It stays empty on a non-empty round list, because those entries are
   * buttons rather than lines.
   */
  private List<String> lines = List.of();

  public MatchStatsScreen(AscendClient client,class_437 back){super(class_2561.method_43470("Bedwars-Runden & Kämpfe"));this.client=client;this.back=back;}
  private AscendButton button(int x,int y,int width,String text,Runnable action){return method_37063(new AscendButton(x,y,width,22,class_2561.method_43470(text),btn->action.run()));}

  @Override protected void method_25426(){
    // w is capped at 680, at most 24 less than field_22789, but never below 120. With field_22790
    // = 400 there are (400-148)/14 = 18 text rows, or (400-148)/24 = 10 list rows.
    w=Math.min(680,Math.max(120,field_22789-24)); x=(field_22789-w)/2; rowHeight=tab==1 && round==null ?24:14; rows=Math.max(1,(field_22790-148)/rowHeight);
    button(x+12,42,(w-28)/2,"Gesamt",()->{tab=0;round=null;fight=null;page=0;method_41843();});
    button(x+16+(w-28)/2,42,(w-28)/2,"Runden",()->{tab=1;round=null;fight=null;page=0;method_41843();});
    List<RoundData> history=client.bedwars().stats().history(client.bedwars().owner());
    // pages is ceil(size/rows), so 25 rounds at 10 rows gives 3 pages. Each button captures its
    // own entry, and clicking it opens that round's detail on page 0. Labels are cut to w-40 so
    // they fit the button.
    if(tab==1 && round==null){pages=Math.max(1,(history.size()+rows-1)/rows);page=Math.min(page,pages-1);for(int i=0;i<rows && page*rows+i<history.size();i++){RoundData entry=history.get(page*rows+i);String label=date(entry.started)+" · "+(entry.map.isEmpty()?"Karte unbekannt":entry.map)+" · "+outcome(entry.outcome)+" · "+entry.kills+" K / "+entry.finals+" FK";button(x+12,82+i*24,w-24,field_22793.method_27523(label,w-40),()->{round=entry;page=0;method_41843();});}lines=history.isEmpty()?List.of("Noch keine eigenen Runden gespeichert."):List.of();navigation(pages);}
    else{lines=tab==0?overview():fight==null?roundLines():fightLines();pages=Math.max(1,(lines.size()+rows-1)/rows);page=Math.min(page,pages-1);navigation(pages);if(round!=null && fight==null)button(x+106,field_22790-36,w-230,"Kämpfe ("+round.fights.size()+")",()->{if(!round.fights.isEmpty()){fight=round.fights.get(0);page=0;method_41843();}});else if(fight!=null)button(x+106,field_22790-36,w-230,"Nächster Kampf",()->{fight=round.fights.get((round.fights.indexOf(fight)+1)%round.fights.size());page=0;method_41843();});}
    // Steps back one level at a time: fight first, then round. Only at the top level does it call
    // method_25419.
    button(x+w-112,field_22790-36,100,round==null?"Zurück":"Übersicht",()->{if(fight!=null){fight=null;page=0;method_41843();}else if(round!=null){round=null;page=0;method_41843();}else method_25419();});
    // Shares its slot with the fight button, which exists only while a round is chosen, so the two
    // never overlap.
    if(round==null)button(x+106,field_22790-36,w-230,"Entwicklung",()->client.analytics().open());
  }
  /**
   * The ← button's field_22763 is false on the first page, and the → button's is false on the
   * last. Both clamp page before calling method_41843.
   */
  private void navigation(int pages){button(x+12,field_22790-36,40,"←",()->{page=Math.max(0,page-1);method_41843();}).field_22763=page>0;button(x+58,field_22790-36,40,"→",()->{page=Math.min(pages-1,page+1);method_41843();}).field_22763=page+1<pages;}

  /**
   * The live-round lines appear only when the detector reports a current round. All stored figures
   * come from the totals object through n, so a missing key shows as 0.
   */
  private List<String> overview(){JsonObject totals=client.bedwars().stats().totals(client.bedwars().owner());RoundData now=client.bedwars().detector().current();List<String> out=new ArrayList<>();out.add(client.bedwars().detector().phase()+(now==null?"":" · "+(now.partial?"ab Beitritt erfasst":"vollständig beobachtet")));if(now!=null)out.add("Aktuell: "+now.kills+" K / "+now.deaths+" T / "+now.finals+" FK / "+now.beds+" Betten");out.add("Gespeichert: "+n(totals,"rounds")+" Runden · "+n(totals,"wins")+" Siege / "+n(totals,"losses")+" Niederlagen");out.add("Kills / Tode: "+n(totals,"kills")+" / "+n(totals,"deaths")+" · K/D "+ratio(totals,"kills","deaths"));out.add("Finals / finale Tode: "+n(totals,"finals")+" / "+n(totals,"finalDeaths")+" · FKDR "+ratio(totals,"finals","finalDeaths"));out.add("Betten: "+n(totals,"beds")+" · Siegesserie "+n(totals,"streak")+" · Beste "+n(totals,"bestStreak"));out.add("Treffer: "+n(totals,"hitsGiven")+" gegeben / "+n(totals,"hitsTaken")+" erhalten");out.add("Klicks: "+n(totals,"clicks")+" · davon ohne Spielerziel: "+n(totals,"misses"));out.add("Angriffsversuche: "+n(totals,"attempts")+" · Kämpfe: "+n(totals,"fights"));out.add("Schaden ohne bekannte Spielerquelle: "+n(totals,"unknownDamage"));out.add("Abgebrochen: "+n(totals,"aborted")+" · Ab Beitritt: "+n(totals,"partial"));out.add("Verlauf: letzte 200 Runden; Summen bleiben erhalten.");out.add("Abbrüche zählen nicht als Niederlagen. Daten bleiben lokal.");return out;}
  private List<String> roundLines(){List<String> out=new ArrayList<>();out.add(date(round.started)+" · "+outcome(round.outcome)+" · "+round.seconds()+" s");out.add("Karte: "+(round.map.isEmpty()?"unbekannt":round.map)+" · "+round.mode);out.add(round.partial?"Ab Beitritt erfasst · keine vollständige Rundenwertung":"Rundenstart beobachtet");out.add(round.kills+" K / "+round.deaths+" T / "+round.finals+" FK / "+round.finalDeaths+" FT / "+round.beds+" Betten");out.add("Treffer "+round.hitsGiven+":"+round.hitsTaken+" · Angriffsversuche "+round.attempts);out.add("Klicks "+round.clicks+" · ohne Spielerziel "+round.misses+" · Schaden unbekannt "+round.unknownDamage);out.add("Abschluss: "+round.reason);if(round.recordingTruncated)out.add("Ereignisgrenze erreicht; Summen wurden fortgeführt.");out.addAll(round.events);return out;}
  private List<String> fightLines(){List<String> out=new ArrayList<>();out.add("Gegner: "+fight.name+" · "+outcome(fight.outcome));out.add("Treffer "+fight.given+":"+fight.taken+" · Beste Combo "+fight.bestCombo);out.add("Klicks "+fight.clicks+" · ohne Spielerziel "+fight.misses+" · Angriffsversuche "+fight.attempts);out.add("Waffe zuletzt: "+fight.weapon);out.add("Treffer im Sprint "+fight.sprintHits+" · in der Luft "+fight.airHits);out.add("Seitwärtsbewegung "+fight.strafeTicks+" / "+fight.ticks+" Ticks · Blocken "+fight.blockTicks);out.add("Erfasste Dauer: "+Math.max(0L,(fight.ended-fight.started)/1000L)+" s");out.add("Klicks und Angriffsversuche sind keine bestätigten Treffer.");out.addAll(fight.events);return out;}
  /**
   * Any value outside the four known codes shows as "Offen".
   */
  public static String outcome(String value){return switch(value){case "WIN"->"Sieg";case "LOSS"->"Niederlage";case "ABORTED"->"Abbruch";case "OTHER"->"Anderer Spieler";default->"Offen";};}
  /**
   * The cast truncates toward zero, so a stored 3.9 counts as 3.
   */
  private static long n(JsonObject totals,String key){return (long)JsonStore.number(totals,key,0.0);}
  /**
   * A zero denominator shows "—" instead of dividing. Otherwise, for example, 7 kills and 3 deaths
   * give "2.33"; Locale.ROOT keeps the dot as the decimal separator.
   */
  private static String ratio(JsonObject totals,String numerator,String denominator){return n(totals,denominator)==0?"—":String.format(Locale.ROOT,"%.2f",(double)n(totals,numerator)/n(totals,denominator));}
  /**
   * Always formats in the Europe/Berlin zone, whatever the system zone is, as day.month.
   * hour:minute without a year.
   */
  private static String date(long timestamp){return DateTimeFormatter.ofPattern("dd.MM. HH:mm").format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("Europe/Berlin")));}

  /**
   * Draws only the lines page*rows to page*rows+rows-1, starting at y 88 and spaced rowHeight
   * apart. The status line sits just above the bottom button row.
   */
  @Override public void method_25394(class_332 g,int mouseX,int mouseY,float delta){g.method_25294(0,0,field_22789,field_22790,MenuTheme.bg0);g.method_25294(x,12,x+w,14,MenuTheme.acc);g.method_51433(field_22793,field_22793.method_27523("Bedwars-Runden & Kämpfe",w-74),x+12,24,MenuTheme.TEXT,false);String counter=(page+1)+" / "+pages;g.method_51433(field_22793,counter,x+w-field_22793.method_1727(counter)-12,24,MenuTheme.DESC,false);for(int i=0;i<rows && page*rows+i<lines.size();i++)g.method_51433(field_22793,field_22793.method_27523(lines.get(page*rows+i),w-28),x+14,88+i*rowHeight,MenuTheme.TEXT,false);g.method_51433(field_22793,field_22793.method_27523(client.bedwars().status(),w-24),x+12,field_22790-56,MenuTheme.DESC,false);super.method_25394(g,mouseX,mouseY,delta);}
  @Override public void method_25419(){field_22787.method_1507(back);}
  @Override public boolean method_25421(){return false;}
}
