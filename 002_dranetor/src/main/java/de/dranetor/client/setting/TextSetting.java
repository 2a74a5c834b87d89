/*
 * A text setting whose editable draft is kept apart from the stored value. The UI edits draft and
 * calls onDraftChanged, which stores the draft at once when the validator accepts it, unless
 * commitOnEnter was set. The enter method passes the draft to a custom handler, or otherwise
 * stores it when valid. syncDraft pulls the draft back from the stored value, and loading from
 * JSON passes through the same validator.
 */
package de.dranetor.client.setting;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Texteingabe mit Entwurf {@code draft}, Prüfer und optionalem Enter-Handler. */
public class TextSetting extends Setting<String> {
    /**
     * The shown methods only store and return maxLength, masked and placeholder; nothing here
     * enforces them.
     */
    private int maxLength=100; private boolean masked=false; private boolean onlyOnEnter=false;
    /**
     * The default validator accepts every string.
     */
    private String placeholder=""; private Predicate<String> validator=s->true;
    private Consumer<String> onEnter;

    /** aktueller Text während des Bearbeitens. */
    public String draft;

    /**
     * The draft starts equal to the default.
     */
    public TextSetting(String key,String title,String def){ super(key,title,def); draft=def; }

    public TextSetting(String key,String title,java.util.function.Supplier<String> get,java.util.function.Consumer<String> set){
        super(key,title,get,set); draft=get.get(); }

    public TextSetting maxLength(int n){ maxLength=n; return this; }
    public TextSetting masked(){ masked=true; return this; }
    public TextSetting placeholder(String p){ placeholder=p; return this; }
    public TextSetting validator(Predicate<String> v){ validator=v; return this; }
    public TextSetting commitOnEnter(){ onlyOnEnter=true; return this; }
    /** Handler für Enter; ersetzt dann das Übernehmen des Entwurfs. */
    public TextSetting onEnter(Consumer<String> handler){ onEnter=handler; return this; }

    public int maxLength(){ return maxLength; }
    public boolean isMasked(){ return masked; }
    public String placeholder(){ return placeholder; }

    public boolean isDraftValid(){
        // A validator that throws counts as rejecting the draft.
        try { return validator.test(draft); } catch (RuntimeException e){ return false; } }

    /** übernimmt einen gültigen Entwurf sofort, außer bei commitOnEnter. */
    public void onDraftChanged(){ if(!onlyOnEnter && isDraftValid()) set(draft); }

    /** Enter gedrückt. */
    public void enter(){ if(onEnter!=null) onEnter.accept(draft); else if(isDraftValid()) set(draft); }

    /** Entwurf auf den aktuellen Wert nachziehen. */
    public void syncDraft(){ String v=get(); draft=(v==null?"":v); }

    @Override public com.google.gson.JsonElement toJson(){
        // A null value is saved as an empty string.
        String v=get(); return new com.google.gson.JsonPrimitive(v==null?"":v); }
    @Override public void fromJson(com.google.gson.JsonElement e){
        if(e==null||!e.isJsonPrimitive())return; String v=e.getAsString();
        // Unlike isDraftValid, an exception from the validator is not caught here. The draft is
        // only synced when the value is accepted.
        if(validator.test(v)){ set(v); draft=v; } }
}
