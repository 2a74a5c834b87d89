/*
 * Overlay for a playing replay that forwards buttons, keys and mouse drags to a ReplaySession. A
 * bottom row holds transport buttons and a timeline slider; a top row holds camera, sound, marker,
 * studio and sharing buttons. Each frame render relabels the play, speed and sound buttons from
 * the session clock and syncs the slider. When controls are hidden, init adds no widgets and
 * render only draws a hint; H toggles them and rebuilds. Unhandled keys reach replay.key as
 * presses, releases as releases, and held keys are cleared when the screen is removed.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.replay.ReplaySession;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class ReplayPlayerScreen extends class_437 {
    /**
     * These widgets exist only when init ran with controls visible; render returns before touching
     * them otherwise.
     */
    private final ReplaySession replay; private Timeline timeline; private AscendButton play,speed,sound,note; private int x,w;
    public ReplayPlayerScreen(ReplaySession replay){super(class_2561.method_43470("Replay-Wiedergabe"));this.replay=replay;}
    private AscendButton button(int x,int y,int width,String text,Runnable action){return method_37063(new AscendButton(x,y,width,20,class_2561.method_43470(text),b->action.run()));}
    @Override protected void method_25426(){
        // Six bottom buttons share w with 3 px gaps: bw = (w-18)/6.
        w=Math.min(700,field_22789-16);x=(field_22789-w)/2;int bw=(w-18)/6;
        // With hidden controls note stays null, which is why tick checks it.
        if(replay.controlsHidden())return;
        play=button(x,field_22790-29,bw,"Start / Pause",replay::toggle);
        // Seeks are in milliseconds relative to the current clock position.
        button(x+bw+3,field_22790-29,bw,"−10 s",()->replay.seek(replay.clock.position()-10_000L));
        button(x+2*(bw+3),field_22790-29,bw,"+10 s",()->replay.seek(replay.clock.position()+10_000L));
        speed=button(x+3*(bw+3),field_22790-29,bw,"Tempo",()->replay.clock.cycle());
        button(x+4*(bw+3),field_22790-29,bw,"Folgen",replay::followNext);
        button(x+5*(bw+3),field_22790-29,bw,"Beenden",replay::close);
        button(x,8,74,"Frei",replay::free);
        sound=button(x+78,8,66,"Ton aus",()->replay.sound(!replay.sound()));
        // Disabled when the replay has no markers.
        AscendButton marker=button(x+148,8,72,"Markierung",replay::nextMarker);marker.field_22763=replay.hasMarkers();
        button(x+224,8,62,"Studio",()->field_22787.method_1507(new ReplayStudioScreen(replay)));
        // The party: hosting needs the replay that plays here; the share screen comes back to this one.
        button(x+290,8,86,"Gemeinsam",()->AscendClient.get().sharing().open(field_22787));
        // Starts invisible; tick shows it once an end note exists.
        note=button(field_22789-26,field_22790-102,18,"?",replay::collectEndNote);note.field_22764=false;
        timeline=method_37063(new Timeline(x,field_22790-54,w,18));
    }
    private final class Timeline extends class_357 {
        /**
         * The start value is position/duration, 30,000 of 120,000 ms giving 0.25, or 0 for a
         * zero-length replay to avoid dividing by zero.
         */
        Timeline(int x,int y,int width,int height){super(x,y,width,height,class_2561.method_43473(),
                replay.clock.duration()==0L?0.0:(double)replay.clock.position()/replay.clock.duration());method_25346();}
        @Override protected void method_25346(){method_25355(class_2561.method_43470(ReplaySession.format(replay.clock.position())+" / "+ReplaySession.format(replay.clock.duration())));}
        /**
         * Maps the slider value back to milliseconds: 0.5 of 120,000 seeks to 60,000.
         */
        @Override protected void method_25344(){replay.seek(Math.round(field_22753*replay.clock.duration()));}
        /**
         * The value is not overwritten while the slider has focus, so a drag in progress is not
         * pulled back to the clock.
         */
        void sync(){if(!method_25370())field_22753=replay.clock.duration()==0L?0.0:(double)replay.clock.position()/replay.clock.duration();method_25346();}}
    /**
     * Shows the note button only when an end note exists and controls are visible.
     */
    @Override public void method_25393(){if(note!=null)note.field_22764=replay.endNote()&&!replay.controlsHidden();}
    @Override public void method_25394(class_332 graphics,int mx,int my,float delta){
        // Called per frame so the note button updates without waiting for a tick.
        method_25393();
        // Nothing is drawn while the studio is exporting.
        if(replay.studio.exporting())return;
        if(replay.controlsHidden()){graphics.method_51433(field_22793,"H: Bedienung",12,field_22790-18,MenuTheme.TEXT,true);return;}
        graphics.method_25294(0,0,field_22789,34,MenuTheme.alpha(MenuTheme.bg0,220));
        graphics.method_25294(0,field_22790-78,field_22789,field_22790,MenuTheme.alpha(MenuTheme.bg0,220));
        // Status and camera text are trimmed to at least 50 px beside the top buttons.
        graphics.method_51433(field_22793,field_22793.method_27523(replay.status()+" · "+replay.camera(),Math.max(50,w-390)),x+382,14,MenuTheme.TEXT,false);
        graphics.method_51433(field_22793,field_22793.method_27523("WASD · Space/Shift · Strg: schnell · Maus ziehen · H: Bedienung",w),x,field_22790-72,MenuTheme.DESC,false);
        play.method_25355(class_2561.method_43470(replay.clock.paused()?"Abspielen":"Pause"));speed.method_25355(class_2561.method_43470(replay.clock.speed()+"×"));sound.method_25355(class_2561.method_43470(replay.sound()?"Ton an":"Ton aus"));timeline.sync();
        super.method_25394(graphics,mx,my,delta);}
    @Override public boolean method_25404(class_11908 event){
        int k=event.comp_4795();
        // H rebuilds because init adds widgets only when controls are visible.
        if(k==GLFW.GLFW_KEY_H){replay.toggleControls();method_41843();return true;}
        if(k==GLFW.GLFW_KEY_ESCAPE){replay.close();return true;}
        if(k==GLFW.GLFW_KEY_P){replay.toggle();return true;}
        // Arrow keys step 5 s, half the button step.
        if(k==GLFW.GLFW_KEY_LEFT){replay.seek(replay.clock.position()-5_000L);return true;}
        if(k==GLFW.GLFW_KEY_RIGHT){replay.seek(replay.clock.position()+5_000L);return true;}
        // Other keys are recorded as held for the replay camera and still passed to the widgets.
        replay.key(k,true);return super.method_25404(event);}
    @Override public boolean method_16803(class_11908 event){replay.key(event.comp_4795(),false);return super.method_16803(event);}
    /**
     * Drags rotate the camera when controls are hidden or the pointer is between the top bar
     * (y>35) and the bottom panel (y<h-80); elsewhere they reach widgets such as the timeline.
     */
    @Override public boolean method_25403(class_11909 event,double dx,double dy){if(replay.controlsHidden()||(event.comp_4799()>35&&event.comp_4799()<field_22790-80)){replay.rotate(dx,dy);return true;}return super.method_25403(event,dx,dy);}
    /**
     * Clearing keys on removal stops a held key from staying pressed; closing the screen ends the
     * replay.
     */
    @Override public void method_25432(){replay.clearKeys();} @Override public void method_25419(){replay.close();} @Override public boolean method_25421(){return false;}
}
