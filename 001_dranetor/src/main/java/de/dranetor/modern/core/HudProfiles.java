/*
 * Keeps up to 24 named HUD profiles in a JSON store, keyed by random UUIDs. capture() snapshots
 * each module's enabled flag, layout and persisted settings into a profile, and validate() checks
 * each profile against size and range limits. add(), get(), delete() and rows() manage the store.
 * apply() first captures the current state, then restores the chosen profile inside a config
 * transaction whose rollback restores that capture.
 */
package de.dranetor.modern.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.setting.Setting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class HudProfiles {
	/**
	 * One listing entry: the profile id, its name and its module count.
	 */
	public record Row(String id, String name, int modules) {}
	private final JsonStore store;
	/**
	 * The store's check rejects a version other than 1, a missing profiles object, more than 24
	 * entries, keys that are not UUIDs, and any profile that fails validate().
	 */
	public HudProfiles(Path directory) { store = new JsonStore(directory.resolve("hud-profiles-1.21.11.json"), root -> { if(root.has("version")&&JsonStore.integer(root,"version",-1,1,1)!=1) throw new IllegalArgumentException("Neueres HUD-Profilformat"); JsonStore.requireObject(root,"profiles"); if(JsonStore.object(root,"profiles").size()>24) throw new IllegalArgumentException("Höchstens 24 HUD-Profile"); for(var entry:JsonStore.object(root,"profiles").entrySet()) { UUID.fromString(entry.getKey()); validate(entry.getValue().getAsJsonObject()); } }); }
	/**
	 * Key-binding settings and settings whose toJson yields null are left out; the profile is
	 * validated and then reparsed from its own text, so the caller gets freshly built objects.
	 */
	public static JsonObject capture(String name, List<HudModule> huds) { JsonObject profile=new JsonObject(); profile.addProperty("format","ascend-hud-1.21.11"); profile.addProperty("name",name.strip()); JsonObject modules=new JsonObject(); for(HudModule hud:huds) { JsonObject value=new JsonObject(); value.addProperty("enabled", hud.isEnabled()); value.add("layout", hud.layout.toJson()); JsonObject settings=new JsonObject(); for(Setting<?> setting:hud.settings()) if(setting.persists()&&!(setting instanceof ModuleKeySetting)) { JsonElement saved=setting.toJson(); if(saved!=null) settings.add(setting.id,saved.deepCopy()); } value.add("settings",settings); modules.add(hud.id(),value); } profile.add("modules",modules); validate(profile); return JsonParser.parseString(profile.toString()).getAsJsonObject(); }
	/**
	 * Requires the exact format tag and a 1–32 character name with no control, format or section
	 * characters. Each of the 1–256 module ids must be lowercase, and each module needs a boolean
	 * enabled flag. Its layout needs fx and fy in 0..1, whole ox and oy within ±2000, and a whole
	 * visibility in 0..15. It may hold at most 64 primitive settings, with finite numbers and
	 * strings of up to 200 characters.
	 */
	public static void validate(JsonObject profile) { String name=JsonStore.text(profile,"name",""); if(!JsonStore.text(profile,"format","").equals("ascend-hud-1.21.11")||name.isBlank()||name.length()>32||name.matches(".*[\\p{Cntrl}\\p{Cf}§].*")) throw new IllegalArgumentException("HUD-Profilname oder Format"); JsonStore.requireObject(profile,"modules"); JsonObject modules=JsonStore.object(profile,"modules"); if(modules.isEmpty()||modules.size()>256) throw new IllegalArgumentException("HUD-Profilumfang"); for(var entry:modules.entrySet()) { if(!entry.getKey().matches("[a-z0-9_-]{1,64}")||!entry.getValue().isJsonObject()) throw new IllegalArgumentException("HUD-Profilmodul"); JsonObject m=entry.getValue().getAsJsonObject(); if(!m.has("enabled")||!m.get("enabled").isJsonPrimitive()||!m.getAsJsonPrimitive("enabled").isBoolean()) throw new IllegalArgumentException("HUD-Profilzustand"); JsonStore.requireObject(m,"layout","settings"); JsonObject l=JsonStore.object(m,"layout"); for(String key:List.of("fx","fy","ox","oy","visibility")) { double n=JsonStore.number(l,key,Double.NaN); if(!Double.isFinite(n)||key.matches("fx|fy")&&(n<0||n>1)||key.matches("ox|oy")&&(Math.abs(n)>2000||n!=Math.rint(n))||key.equals("visibility")&&(n<0||n>15||n!=Math.rint(n))) throw new IllegalArgumentException("HUD-Profilposition"); } JsonObject settings=JsonStore.object(m,"settings"); if(settings.size()>64) throw new IllegalArgumentException("HUD-Profiloptionen"); for(var setting:settings.entrySet()) if(!setting.getKey().matches("[A-Za-z0-9_-]{1,80}")||!setting.getValue().isJsonPrimitive()) throw new IllegalArgumentException("HUD-Profiloption"); else { var p=setting.getValue().getAsJsonPrimitive(); if(p.isNumber()&&!Double.isFinite(p.getAsDouble())||p.isString()&&p.getAsString().length()>200) throw new IllegalArgumentException("HUD-Profilwert"); } } }
	/**
	 * Lists the id, name and module count of each stored profile; List.copyOf makes the result
	 * unmodifiable.
	 */
	public List<Row> rows() { var rows=new ArrayList<Row>(); JsonStore.object(store.snapshot(),"profiles").entrySet().forEach(e -> { JsonObject p=e.getValue().getAsJsonObject(); rows.add(new Row(e.getKey(),JsonStore.text(p,"name",""),JsonStore.object(p,"modules").size())); }); return List.copyOf(rows); }
	/**
	 * The 24-profile limit is checked again inside the update, and a deep copy is stored, so later
	 * edits to the argument do not reach the store.
	 */
	public String add(JsonObject profile) throws IOException { validate(profile); String id=UUID.randomUUID().toString(); store.update(root -> { root.addProperty("version",1); JsonObject profiles=JsonStore.ensure(root,"profiles"); if(profiles.size()>=24) throw new IllegalArgumentException("Höchstens 24 HUD-Profile"); profiles.add(id,profile.deepCopy()); }); return id; }
	/**
	 * A malformed id throws in UUID.fromString, and an empty result is treated as an unknown id;
	 * callers receive a deep copy.
	 */
	public JsonObject get(String id) { UUID.fromString(id); JsonObject profile=JsonStore.object(store.object("profiles"),id); if(profile.isEmpty()) throw new IllegalArgumentException("HUD-Profil nicht gefunden"); return profile.deepCopy(); }
	public void delete(String id) throws IOException { UUID.fromString(id); store.update(root -> JsonStore.ensure(root,"profiles").remove(id)); }
	/**
	 * Text over 128,000 characters is refused before parsing, and JSON that is not an object
	 * throws in getAsJsonObject.
	 */
	public static JsonObject parse(String text) { if(text.length()>128_000) throw new IllegalArgumentException("HUD-Profil zu groß"); JsonObject profile=JsonParser.parseString(text).getAsJsonObject(); validate(profile); return profile; }
	/**
	 * Returns false without changing anything when the profile shares no module id with the given
	 * modules; otherwise it returns the transaction's result.
	 */
	public boolean apply(String id, List<HudModule> huds, ModernConfig config) { JsonObject profile=get(id); validate(profile); if(huds.stream().noneMatch(h->JsonStore.object(profile,"modules").has(h.id()))) return false; JsonObject before=capture("Wiederherstellung",huds); return config.transaction(()->restore(profile,huds),()->restore(before,huds)); }
	/**
	 * Modules missing from the profile and settings missing from its settings object stay as they
	 * are; layouts go through fromJson, so bad values fall back to the defaults.
	 */
	private static void restore(JsonObject profile, List<HudModule> huds) { JsonObject modules=JsonStore.object(profile,"modules"); for(HudModule hud:huds) if(modules.has(hud.id())) { JsonObject m=modules.getAsJsonObject(hud.id()); hud.enabled.set(JsonStore.bool(m,"enabled")); hud.layout.fromJson(JsonStore.object(m,"layout")); JsonObject settings=JsonStore.object(m,"settings"); for(Setting<?> setting:hud.settings()) if(setting.persists()&&!(setting instanceof ModuleKeySetting)&&settings.has(setting.id)) setting.fromJson(settings.get(setting.id)); } }
}
