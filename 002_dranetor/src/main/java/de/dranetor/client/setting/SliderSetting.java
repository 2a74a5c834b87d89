/*
 * A numeric setting kept between min and max and moved in steps of step, stored as a Double
 * through the base Setting's get and set. The setClamped method snaps input to the step grid and
 * then clamps it before storing. The fraction method maps the value onto 0..1, and show formats it
 * with a custom function or with German decimal commas plus the suffix. Loading from JSON clamps
 * the value but does not snap it to a step.
 */
package de.dranetor.client.setting;

import java.util.Locale;
import java.util.function.DoubleFunction;

/** Zahl mit Schritt und Grenzen. */
public class SliderSetting extends Setting<Double> {
    public final double min, max, step;
    private String suffix=""; private DoubleFunction<String> format;

    public SliderSetting(String key,String title,double min,double max,double step,double def){
        super(key,title,def); this.min=min; this.max=max; this.step=step; }

    public SliderSetting(String key,String title,double min,double max,double step,
                         java.util.function.Supplier<Double> get,java.util.function.Consumer<Double> set){
        super(key,title,get,set); this.min=min; this.max=max; this.step=step; }

    /** bequeme Brücke für ganze Zahlen ohne int <-> Double per Hand durchzureichen. */
    public static SliderSetting ofInt(String key,String title,int min,int max,int step,
                                      java.util.function.IntSupplier get,java.util.function.IntConsumer set){
        // The getter widens the int to double, and the setter rounds to the nearest int, so 2.6 is
        // stored as 3.
        return new SliderSetting(key,title,min,max,step,
                () -> (double) get.getAsInt(),
                v -> set.accept((int) Math.round(v)));
    }

    public SliderSetting suffix(String s){ suffix=s; return this; }
    public SliderSetting format(DoubleFunction<String> f){ format=f; return this; }

    /** aktueller Wert, ohne Wert das Minimum. */
    public double value(){ Double d=get(); return d==null? min : d; }
    public void set(double v){ set(Double.valueOf(v)); }

    /** setzt auf Schritt gerundet, immer innerhalb der Grenzen. */
    public void setClamped(double v){
        // Rounding is measured from min, so the grid starts at min: with min 0.5, step 0.25 and v
        // 1.1, round(2.4)=2 gives 1.0. A step of zero or below leaves v unrounded.
        double s = step>0 ? Math.round((v-min)/step)*step + min : v;
        // Clamping comes after rounding because the grid can overshoot: with min 0, max 1, step
        // 0.4 and v 1, round(2.5)=3 gives 1.2, which is clamped to 1.
        s = Math.max(min, Math.min(max, s));
        s = Math.round(s*1000.0)/1000.0;   // gegen 2.3000000000000003
        // set is only called when the result differs from the current value.
        if (s != value()) set(s); }

    /**
     * An empty or inverted range gives 0 instead of dividing by zero or by a negative span.
     */
    public double fraction(){ return max<=min ? 0 : (value()-min)/(max-min); }

    public String display(){ return show(value()); }
    /**
     * null displays as an empty string.
     */
    @Override public String display(Double v){ return v==null? "" : show(v); }

    private String show(double v){
        if (format!=null) return format.apply(v);
        // An integer step of 1 or more shows a rounded whole number, so step 5 shows 15. A step of
        // 0.5 uses one decimal ("2,5"), and a step of 0.05 uses two.
        boolean whole = step>=1 && step==Math.rint(step);
        String num = whole ? String.valueOf(Math.round(v))
                : String.format(Locale.GERMANY, step>=0.1 ? "%.1f" : "%.2f", v);
        return num + suffix; }

    /**
     * This writes value(), so a null value is saved as min.
     */
    @Override public com.google.gson.JsonElement toJson(){ return new com.google.gson.JsonPrimitive(value()); }
    @Override public void fromJson(com.google.gson.JsonElement e){
        if (e==null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return;
        // Non-numeric elements and NaN leave the setting unchanged.
        double v = e.getAsDouble(); if (!Double.isNaN(v)) set(Math.max(min,Math.min(max,v))); }
}
