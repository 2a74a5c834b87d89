/*
 * Lists finished replay recordings page by page and lets the user start or stop a recording, open
 * sharing, import old formats, and view, reveal or delete a single recording. Init rebuilds every
 * widget from the fields page, selected and confirm. Without a selection it shows one button per
 * recording, with a selection it shows view, folder and delete actions, and with confirm set it
 * shows a two-step delete prompt. Each state-changing action calls the rebuild so the widgets
 * match the fields.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.replay.ReplayArchive;
import de.dranetor.modern.replay.ReplaySession;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ReplayBrowserScreen extends class_437 {
    /**
     * The list is fetched anew on every init, and rows and pages are derived from the screen
     * height at that moment.
     */
    private final AscendClient client; private final class_437 back; private int x, w, page, rows, pages; private ReplayArchive.Info selected; private boolean confirm; private List<ReplayArchive.Info> list=List.of();
    public ReplayBrowserScreen(AscendClient client,class_437 back){super(class_2561.method_43470("Replay-Aufnahmen"));this.client=client;this.back=back;}
    private AscendButton button(int x,int y,int width,String title,Runnable action){return method_37063(new AscendButton(x,y,width,22,class_2561.method_43470(title),b->action.run()));}
    /**
     * Rows are 25 px from y=82; 26 recordings with 10 rows give ceil(26/10) = 3 pages, and the
     * page is clamped in case deletion shortened the list.
     */
    @Override protected void method_25426(){w=Math.min(700,field_22789-24);x=(field_22789-w)/2;rows=Math.max(1,(field_22790-164)/25);list=client.replay().list();pages=Math.max(1,(list.size()+rows-1)/rows);page=Math.min(page,pages-1);
        // The three top buttons split w-32 evenly with 4 px gaps.
        button(x+12,42,(w-32)/3,"Aufnahme starten",()->{client.replay().start(field_22787,"Manuelle Aufnahme");method_41843();});
        button(x+16+(w-32)/3,42,(w-32)/3,"Beenden",()->{client.replay().finishRecording();method_41843();});
        button(x+20+2*(w-32)/3,42,(w-32)/3,"Gemeinsam",()->client.sharing().open(field_22787));
        // The question is a disabled button used as a label; confirming deletes the selected file
        // and returns to the list.
        if(confirm&&selected!=null){button(x+12,88,w-24,"Ausgewähltes Replay wirklich löschen?",()->{}).field_22763=false;button(x+12,118,(w-28)/2,"Löschen bestätigen",()->{client.replay().delete(selected.file());selected=null;confirm=false;method_41843();});button(x+16+(w-28)/2,118,(w-28)/2,"Abbrechen",()->{confirm=false;method_41843();});}
        else if(selected==null)for(int i=0;i<rows&&page*rows+i<list.size();i++){ReplayArchive.Info info=list.get(page*rows+i);String date=DateTimeFormatter.ofPattern("dd.MM. HH:mm").format(Instant.ofEpochMilli(info.header().started()).atZone(ZoneId.systemDefault()));button(x+12,82+i*25,w-24,field_22793.method_27523(date+" · "+info.header().title()+" · "+ReplaySession.format(info.duration()),w-40),()->{selected=info;method_41843();});}
        else{button(x+12,88,w-24,field_22793.method_27523("Ansehen · "+selected.header().title(),w-40),()->client.replay().open(selected.file()));button(x+12,172,w-24,"Ordner öffnen",()->client.replay().folder());button(x+12,116,w-24,"Diese Aufnahme löschen …",()->{confirm=true;method_41843();});}
        // The import screen receives this screen so it can return here.
        button(x+108,field_22790-36,w-224,"Altformat importieren",()->field_22787.method_1507(new LegacyImportScreen(client,this)));
        // Both arrows stay disabled while a recording is selected.
        button(x+12,field_22790-36,40,"←",()->{page--;method_41843();}).field_22763=selected==null&&page>0;button(x+58,field_22790-36,40,"→",()->{page++;method_41843();}).field_22763=selected==null&&page+1<pages;
        // With a selection this button returns to the list instead of closing the screen.
        button(x+w-112,field_22790-36,100,selected==null?"Zurück":"Liste",()->{if(selected!=null){selected=null;confirm=false;method_41843();}else method_25419();});}
    /**
     * The size is whole MiB by integer division, so 5,000,000 bytes shows as 4 MB; the detail line
     * is hidden during the delete prompt.
     */
    @Override public void method_25394(class_332 graphics,int mx,int my,float delta){graphics.method_25294(0,0,field_22789,field_22790,MenuTheme.bg0);graphics.method_25294(x,12,x+w,14,MenuTheme.acc);graphics.method_51433(field_22793,"Replay-Aufnahmen · 1.21.11",x+12,24,MenuTheme.TEXT,false);if(selected==null&&list.isEmpty())graphics.method_51433(field_22793,"Noch keine abgeschlossenen Aufnahmen.",x+12,88,MenuTheme.DESC,false);graphics.method_51433(field_22793,field_22793.method_27523(client.replay().status(),w-24),x+12,field_22790-77,MenuTheme.TEXT,false);graphics.method_51433(field_22793,field_22793.method_27523("Lokale Weltdaten · unvollständige/alte Formate bleiben erhalten.",w-24),x+12,field_22790-61,MenuTheme.DESC,false);if(selected!=null&&!confirm)graphics.method_51433(field_22793,ReplaySession.format(selected.duration())+" · "+selected.bytes()/1048576L+" MB · "+selected.records()+" Einträge",x+12,150,MenuTheme.DESC,false);super.method_25394(graphics,mx,my,delta);}
    /**
     * Cancels a pending open before handing control back to the previous screen.
     */
    @Override public void method_25419(){client.replay().cancelOpen();field_22787.method_1507(back);}@Override public boolean method_25421(){return false;}}
