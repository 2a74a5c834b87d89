/*
 * Drives a mascot's face, speech bubble and spin animation from clicks, presses and named
 * situations, using lines read from a bundled JSON resource. show and say set timed state, react
 * maps a situation's mood to a face and cycles its lines, and click and hold turn input into
 * reactions. pose and bubble are polled with the caller's millisecond clock and revert state that
 * has expired.
 */
package de.dranetor.modern.ascy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class AscyReactions {
    /**
     * petGlow cycles 0 to 3 every 160 ms while holding and is -1 otherwise, and red is 0.3 only
     * for face 4.
     */
    public record Pose(int expression, int previous, float blend, float spin, float yaw, float red, int petGlow) {}
    private static final JsonObject LINES = load();
    /**
     * next holds a face queued to follow the current one, with -1 meaning none.
     */
    private int expression, previous, next = -1, clicks; private long at, until, bubbleUntil, spinAt = -1, sulkUntil, lastClick = -100000, lastHoldLine = -100000;
    private float ring; private String bubble = ""; private boolean holding;
    private final Map<String,Integer> lastLine = new HashMap<>();
    private static JsonObject load(){try(InputStream stream=AscyReactions.class.getResourceAsStream("/assets/bwclient/ascy/ascy_sprueche.json")){return JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("situationen");}catch(IOException e){throw new UncheckedIOException(e);}}
    /**
     * Repeating the current id only extends its timeout, so the blend start time stays unchanged.
     */
    public void show(int id,long milliseconds,long now){if(id<0||id>22)return;if(id!=expression){previous=expression;expression=id;at=now;}until=now+Math.max(1,Math.min(600000,milliseconds));}
    public void say(String text,long milliseconds,long now){bubble=text;bubbleUntil=now+milliseconds;}
    /**
     * Lines rotate per situation id, so with three lines successive calls pick 0, 1, 2, 0.
     */
    public void react(String id,String playerName,long now){JsonObject data=JsonStore.object(LINES,id);String mood=JsonStore.text(data,"gesicht","normal");int face=switch(mood){case"freude","verliebt"->1;case"essen"->2;case"traurig"->3;case"ueberrascht","wuetend","alarm"->4;case"muede"->5;case"winken"->6;case"sieg"->7;default->0;};show(face,2600,now);JsonArray array=data.has("zeilen")&&data.get("zeilen").isJsonArray()?data.getAsJsonArray("zeilen"):new JsonArray();if(array.isEmpty())return;int index=(lastLine.getOrDefault(id,-1)+1)%array.size();lastLine.put(id,index);String text=JsonStore.text(array.get(index).getAsJsonObject(),"de","").replace("{player}",playerName).replace("{version}","1.21.11").replaceAll("\\{[^}]+\\}","…");say(text,3800,now);}
    /**
     * The sixth click within 2500 ms gaps shows face 8, queues face 3 until the sulk ends and
     * ignores clicks for 4400 ms.
     */
    public void click(String playerName,long now){if(now<sulkUntil)return;clicks=now-lastClick>2500?1:clicks+1;lastClick=now;spinAt=now;ring=900;if(clicks>=6){react("zu_viele_klicks",playerName,now);show(8,1800,now);next=3;sulkUntil=now+4400;ring=1400;clicks=0;}else{react("begruessung",playerName,now);show(1,1800,now);}}
    /**
     * A press counts as holding only after 600 ms, and the petting line repeats at most every 6000
     * ms.
     */
    public void hold(boolean down,long duration,String playerName,long now){holding=down&&duration>=600;if(holding){show(1,650,now);if(now-lastHoldLine>6000){react("gestreichelt",playerName,now);lastHoldLine=now;}}}
    // rotation eases out over 650 ms after a click; spin approaches the ring value exponentially
    public Pose pose(long now,boolean motion){if(now>until&&next>=0){show(next,Math.max(1,sulkUntil-now),now);next=-1;}if(now>until&&expression!=0){previous=expression;expression=0;at=now;}float progress=spinAt<0?2:(now-spinAt)/650f;float rotation=progress>=1?0:360*(1-(1-progress)*(1-progress)*(1-progress));float squish=motion&&spinAt>=0?ring*(1-(float)Math.exp(-Math.max(0,now-spinAt)/500.0)):0;return new Pose(expression,previous,motion?Math.min(1,Math.max(0,(now-at)/250f)):1,squish,motion?rotation:0,expression==4?.3f:0,holding?(int)((now/160)%4):-1);}
    /**
     * An expired bubble yields an empty string.
     */
    public String bubble(long now){return now<bubbleUntil?bubble:"";}
}
