/*
 * Runs the round coach by rebuilding a StrategyRules.Context once per second from the current
 * round, inventory slots and nearby players. It keeps the top tips for a HUD line and an optional
 * chat message. Finished rounds go into a bounded queue and are written to a JSON store as
 * per-account reports, retried from tick until the store accepts them. A generation counter,
 * bumped on every round change, settings change, suspend and close, lets an Ollama answer computed
 * on a worker thread be dropped if it arrives for a context that is no longer current.
 */
package de.dranetor.modern.strategy;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.game.RoundData;
import de.dranetor.modern.gui.StrategyScreen;
import de.dranetor.modern.jarvis.OllamaChat;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_742;

public final class StrategyModule extends ModernModule {
	public final ToggleSetting live = add(new ToggleSetting("live","Live-Hinweise",true));
	public final ToggleSetting chat = add(new ToggleSetting("chat","Hinweise im Chat",false));
	/**
	 * The value is read as seconds by tick, which multiplies it by 1000 to set the earliest time
	 * of the next chat hint.
	 */
	public final SliderSetting interval = add(new SliderSetting("interval","Hinweisabstand",15,120,5,45).suffix(" s"));
	public final ToggleSetting ai = add(new ToggleSetting("ai","Lokale KI verwenden",false));
	public final TextSetting url = add(new TextSetting("url","Ollama-Adresse","http://localhost:11434").maxLength(100));
	public final TextSetting model = add(new TextSetting("model","KI-Modell","llama3.1").maxLength(100));
	private final AscendClient client;
	private final JsonStore store;
	/**
	 * A single daemon worker runs Ollama requests one after another off the client thread, and an
	 * unfinished request does not keep the process alive on exit.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor(r -> { Thread t=new Thread(r,"Ascend-Runden-Coach"); t.setDaemon(true); return t; });
	private List<StrategyRules.Tip> tips = List.of();
	/**
	 * round holds the "owner:roundId" key last seen by tick, and any change to it resets all
	 * per-round state.
	 */
	private String round="", status="Warte auf eigene Bedwars-Runde", answer="";
	/**
	 * next is a System.nanoTime deadline that limits context rebuilds to one per second, hintAt is
	 * a wall-clock deadline for the next chat hint, and generation is compared by ask's callback
	 * before it applies a result.
	 */
	private long next, hintAt, generation;
	private boolean busy;
	private String facts="";
	/**
	 * Rounds not yet written to the store are kept here in arrival order; roundFinished caps the
	 * queue at 8.
	 */
	private final ArrayDeque<RoundData> pending = new ArrayDeque<>();
	/**
	 * retry is the earliest wall-clock millisecond at which tick may call flush again, so a
	 * failing store is retried at most every 5 seconds.
	 */
	private long retry;

	public StrategyModule(AscendClient client, Path dir) {
		super("strategy","Runden-Coach & Taktik","Belegte Live-Hinweise, Rundenanalyse und optionale lokale KI", Category.KI, true);
		// validate is handed to the store as its check of the JSON structure.
		this.client=client; store=new JsonStore(dir.resolve("round-coach.json"), StrategyModule::validate);
		add(new ButtonSetting("open","Runden-Coach öffnen",this::open));
		// Changing any AI setting clears the shown answer and releases busy, and bumping
		// generation makes a request still in flight discard its result.
		Runnable invalidate=()->{generation++; busy=false; answer="";};
		ai.onChange(invalidate); url.onChange(invalidate); model.onChange(invalidate);
		add(new InfoSetting("privacy", "Arbeitsweise", () -> List.of("Verwendet nur beobachtete Runden-, Inventar- und sichtbare Teamdaten.","Lokale KI ist optional und erhält nur den angezeigten Kontext.","Keine Spieleingaben, Serverbefehle oder automatischen Shopkäufe.")));
		// The HUD text is the highest-priority tip's title plus its action shortened by shortHint,
		// or empty text when there are no tips.
		client.registry().add(new HudModule("strategyhud","Runden-Coach","Priorisierter Live-Hinweis",true,new HudLayout(.5F,.82F,0,0),()->tips.isEmpty()?"":tips.getFirst().title()+"\n"+shortHint(tips.getFirst().action())){});
	}

	/**
	 * Accepts schema 1 or no schema field, at most 128 accounts keyed by 32 lowercase hex
	 * characters, up to 512 receipt UUIDs per account, and up to 200 reports of at most 64 string
	 * lines of up to 1000 characters each. These limits match the ones flush writes with. Any
	 * violation, including a malformed UUID rejected by UUID.fromString, throws
	 * IllegalArgumentException.
	 */
	static void validate(JsonObject root) {
		if (root.has("schema") && JsonStore.integer(root,"schema",-1,1,1) != 1) throw new IllegalArgumentException("Runden-Coach-Version");
		JsonStore.requireObject(root,"accounts"); if (JsonStore.object(root,"accounts").size()>128) throw new IllegalArgumentException("Runden-Coach-Kontogrenze");
		for (Map.Entry<String, JsonElement> entry: JsonStore.object(root,"accounts").entrySet()) {
			if (!entry.getKey().matches("[a-f0-9]{32}") || !entry.getValue().isJsonObject()) throw new IllegalArgumentException("Runden-Coach-Konto"); var account=entry.getValue().getAsJsonObject();
			if (account.has("receipts")) { if (!account.get("receipts").isJsonArray() || account.getAsJsonArray("receipts").size()>512) throw new IllegalArgumentException("Runden-Coach-Belege"); for (var id: account.getAsJsonArray("receipts")) UUID.fromString(id.getAsString()); }
			if (account.has("reports")) { if (!account.get("reports").isJsonArray() || account.getAsJsonArray("reports").size()>200) throw new IllegalArgumentException("Runden-Coach-Verlauf"); for (var row: account.getAsJsonArray("reports")) { var object=row.getAsJsonObject(); UUID.fromString(JsonStore.text(object,"round","")); if (!object.has("lines") || !object.get("lines").isJsonArray() || object.getAsJsonArray("lines").size()>64) throw new IllegalArgumentException("Runden-Coach-Bericht"); for (var line: object.getAsJsonArray("lines")) if (!(line.isJsonPrimitive() && line.getAsJsonPrimitive().isString() && line.getAsString().length()<=1000)) throw new IllegalArgumentException("Runden-Coach-Text"); } }
		}
	}
	/**
	 * Text of up to 60 characters is kept as it is; a 70-character action becomes its first 57
	 * characters plus an ellipsis, 58 characters in all.
	 */
	private static String shortHint(String text) { return text.length()<=60?text:text.substring(0,57)+"…"; }
	/**
	 * The account key is the returned id's string with every dash removed, which is the form
	 * validate requires for keys.
	 */
	public String owner() { return class_310.method_1551().method_1548().method_44717().toString().replace("-",""); }
	public String status() { return status; }
	public String answer() { return answer; }
	public String context() { return facts; }
	public List<StrategyRules.Tip> tips() { return tips; }
	public void open() { class_310 mc=class_310.method_1551(); mc.method_1507(new StrategyScreen(client, mc.field_1755)); }
	/**
	 * Copies each report's lines from a store snapshot for the current account, then reverses the
	 * list so the newest report comes first; an account object without reports yields an empty
	 * list.
	 */
	public List<List<String>> history() { List<List<String>> out=new ArrayList<>(); JsonObject own=JsonStore.object(JsonStore.object(store.snapshot(),"accounts"),owner()); if (own.has("reports")) for (var row: own.getAsJsonArray("reports")) { List<String> lines=new ArrayList<>(); for (var line: row.getAsJsonObject().getAsJsonArray("lines")) lines.add(line.getAsString()); out.add(List.copyOf(lines)); } Collections.reverse(out); return out; }

	/**
	 * While disabled, finished rounds are ignored; with 8 already queued, the new round is dropped
	 * and only the status text reports it.
	 */
	public void roundFinished(RoundData round) {
		if (!isEnabled()) return;
		if (pending.size()<8) pending.add(round); else status="Runden-Coach: Speicherwarteschlange voll";
		flush();
	}

	/**
	 * Writes queued rounds oldest first and removes each one only after store.update returns. The
	 * first exception stops the loop and leaves that round and later ones queued for tick's retry.
	 * When claim returns false for the round id, the update adds nothing, so a retried round is
	 * not reported twice. The report list keeps at most the last 199 old entries plus the new one:
	 * with 200 old entries, indices 1 to 199 are copied and the oldest is dropped.
	 */
	private void flush() { while(!pending.isEmpty()) { RoundData current=pending.getFirst(); try { store.update(root -> { root.addProperty("schema",1); JsonObject own=JsonStore.ensure(JsonStore.ensure(root,"accounts"),current.owner); if (!JsonStore.claim(own,"receipts",current.id,512)) return; JsonArray old=own.has("reports")?own.getAsJsonArray("reports"):new JsonArray(); JsonArray next=new JsonArray(); for(int i=Math.max(0,old.size()-199);i<old.size();i++) next.add(old.get(i)); JsonObject entry=new JsonObject(); entry.addProperty("round",current.id); JsonArray lines=new JsonArray(); StrategyRules.review(current).forEach(lines::add); entry.add("lines",lines); next.add(entry); own.add("reports",next); }); pending.removeFirst(); } catch(Exception e) { status="Runden-Coach nicht speicherbar; vorhandene Datei bleibt erhalten"; break; } } }

	public void tick(class_310 mc) {
		// A change of account or round id resets tips, answer, facts and the chat deadline, and
		// bumps generation. Tips are cleared whenever the module or live hints are off, there is
		// no round, the player is not participating, mc.field_1724 is null or its method_7325
		// returns true.
		if(!pending.isEmpty()&&System.currentTimeMillis()>retry){retry=System.currentTimeMillis()+5000;flush();} RoundData r=client.bedwars().detector().current(); String key=owner()+":"+(r==null?"":r.id); if(!round.equals(key)){round=key;tips=List.of();generation++;answer="";facts="";busy=false;hintAt=0;} if(!isEnabled()||!live.on()||r==null||!client.bedwars().detector().participating()||mc.field_1724==null||mc.field_1724.method_7325()){tips=List.of();status="Warte auf eigene Bedwars-Runde";return;}
		if(System.nanoTime()<next) return; next=System.nanoTime()+1_000_000_000L;
		// Sums stack counts over every inventory slot: blocks counts stacks whose block state
		// carries tag class_3481.field_15481 (the tip text calls these wool blocks), and each
		// currency is matched against one specific item.
		int blocks=0, iron=0, gold=0, diamonds=0, emeralds=0; for(int i=0;i<mc.field_1724.method_31548().method_5439();i++){class_1799 s=mc.field_1724.method_31548().method_5438(i); class_1792 item=s.method_7909(); int count=s.method_7947(); if(item instanceof class_1747 block&&block.method_7711().method_9564().method_26164(class_3481.field_15481)) blocks+=count; if(item==class_1802.field_8620) iron+=count; if(item==class_1802.field_8695) gold+=count; if(item==class_1802.field_8477) diamonds+=count; if(item==class_1802.field_8687) emeralds+=count;}
		// nearest stays -1 when the player's own team is null or no player passes every check;
		// only players on a different non-null team are measured, and StrategyRules treats a
		// negative distance as no enemy.
		double nearest=-1; class_268 own=mc.field_1724.method_5781(); if(own!=null) for(class_742 other:mc.field_1687.method_18456()) if(other!=mc.field_1724&&!other.method_7325()&&other.method_5805()&&!other.method_5756(mc.field_1724)&&other.method_5781()!=null&&other.method_5781()!=own&&mc.field_1724.method_6057(other)){double d=mc.field_1724.method_5739(other); if(nearest<0||d<nearest) nearest=d;}
		// elapsed is clamped at 0 because Context rejects negative values. facts is the JSON of
		// exactly the context that ask sends to the model. With interval at 45, the next chat hint
		// comes no sooner than 45000 ms later.
		StrategyRules.Context context=new StrategyRules.Context(true,r.partial,r.ownBedLost,mc.field_1724.method_6032(),blocks,iron,gold,diamonds,emeralds,mc.field_1724.method_6096(),nearest,Math.max(0,System.currentTimeMillis()-r.started),r.deaths,r.beds); tips=StrategyRules.live(context); facts=new Gson().toJson(context); status="Live-Kontext aktualisiert · "+tips.size()+" priorisierte Hinweise"; if(chat.on()&&!tips.isEmpty()&&System.currentTimeMillis()>hintAt){hintAt=System.currentTimeMillis()+(long)interval.value()*1000L; mc.field_1705.method_1743().method_1812(class_2561.method_43470("[Runden-Coach] "+tips.getFirst().title()+": "+tips.getFirst().action()));}
	}

	/**
	 * The checks run in order, and while busy a further question is ignored without a message.
	 * Generation, account, facts, address and model are copied on the client thread before the
	 * worker runs. The result is posted back to the client thread and applied only if generation
	 * is unchanged, the account is the same and AI is still on.
	 */
	public void ask(String question) { if(!isEnabled()){answer="Runden-Coach ist ausgeschaltet"; return;} if(!ai.on()){answer="Lokale KI in den Optionen zuerst einschalten. Regelbasierte Hinweise funktionieren ohne KI."; return;} if(busy)return; if(question.isBlank()||question.length()>500){answer="Eine Frage mit 1–500 Zeichen eingeben"; return;} long expected=generation; String account=owner(), context=facts, server=url.get(), selectedModel=model.get(); busy=true; answer="Lokale KI wird gefragt …"; io.execute(()->{String result; try{result=OllamaChat.ask(server,selectedModel,question,context,false);}catch(Exception e){result="Lokale KI nicht erreichbar. Ollama-Adresse und Modell prüfen; Regelhinweise bleiben verfügbar.";} String finalResult=result; class_310.method_1551().execute(()->{ if(expected!=generation||!account.equals(owner())||!ai.on()) return; busy=false; answer=finalResult;});}); }
	/**
	 * Does nothing when everything is already clear, so generation is not bumped needlessly;
	 * clearing round makes the next tick see a new key and reset again.
	 */
	public void suspend() { if(round.isEmpty()&&facts.isEmpty()&&tips.isEmpty()&&!busy) return; round=""; facts=""; tips=List.of(); answer=""; busy=false; generation++; }
	@Override protected void onDisable() { suspend(); }
	/**
	 * Makes a last flush attempt, bumps generation so any callback still posted is discarded, then
	 * interrupts the worker.
	 */
	public void close() { flush(); generation++; io.shutdownNow(); }
}
