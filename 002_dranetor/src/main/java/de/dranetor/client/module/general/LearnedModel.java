package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Ein lernendes Modell für einen Ja/Nein-Ausgang: binäre logistische Regression auf den Rohfeatures,
 * online trainiert (Welford für Mittel/Varianz, dann SGD). Ohne Daten liefert es den handgeschriebenen
 * Prior; mit jedem Versuch verschiebt sich die Schätzung weich Richtung des gelernten Modells.
 * {@link #confidence()} misst, wie stark das gelernte Modell schon gewichtet wird.
 */
final class LearnedModel {

   final String id;
   final String[] names;
   private final Function<double[], Double> prior;

   private double[] w;
   private double[] mean;
   private double[] m2;
   private double b;
   int n;

   LearnedModel(String id, String[] names, Function<double[], Double> prior) {
      this.id = id;
      this.names = names;
      this.prior = prior;
      w = new double[names.length];
      mean = new double[names.length];
      m2 = new double[names.length];
   }

   /**
    * With fewer than 2 samples the scale is 1. The floor of 0.001 keeps a constant feature from
    * dividing by zero.
    */
   private double sd(int i) { return n < 2 ? 1 : Math.max(0.001, Math.sqrt(m2[i] / (n - 1))); }

   private double raw(double[] x) {
      double z = b;
      for (int i = 0; i < w.length; i++) z += w[i] * (x[i] - mean[i]) / sd(i);
      // z is clamped to ±30 so Math.exp never overflows. The output stays strictly between 0 and
      // 1.
      return 1.0 / (1.0 + Math.exp(-Math.max(-30, Math.min(30, z))));
   }

   /** 0..1 — wie viel das Modell schon tut (0 = pure Vorkenntnis, bei 12 Versuchen die Hälfte).
    *  Langsamer Start mit sanfter Sättigung. */
   double confidence() { return n / (n + 12.0); }

   /** Aktuelle Schätzung (0..1). */
   double predict(double[] x) {
      double base = prior.apply(x);
      // With no data the prior is returned unchanged.
      if (n == 0) return base;
      double wgt = confidence();
      return wgt * raw(x) + (1 - wgt) * base;
   }

   /** Ein Versuch kommt rein: Normalisierung nachziehen, dann einen SGD-Schritt. */
   void update(double[] x, boolean y) {
      // Welford update, done before the error is computed, so this sample is standardised with the
      // new mean. x must have the same length as names.
      n++;
      for (int i = 0; i < x.length; i++) {
         double d = x[i] - mean[i];
         mean[i] += d / n;
         m2[i] += d * (x[i] - mean[i]);
      }
      double err = (y ? 1 : 0) - raw(x);
      // The learning rate decays: 0.30 at first, 0.15 at n=40, 0.10 at n=80.
      double lr = 0.30 / (1 + n / 40.0);
      for (int i = 0; i < w.length; i++) {
         double xi = (x[i] - mean[i]) / sd(i);
         // The 0.01 term shrinks weights toward 0. The bias gets no such shrinkage.
         w[i] += lr * (err * xi - 0.01 * w[i]);
      }
      b += lr * err;
   }

   /** Stärkste bekannte Einflussfaktoren als verständliche Zeilen. */
   List<String> explain(int max) {
      List<Integer> idx = new ArrayList<Integer>();
      for (int i = 0; i < w.length; i++) idx.add(i);
      // Sorted by absolute weight, largest first.
      idx.sort((ia, ib) -> Double.compare(Math.abs(w[ib]), Math.abs(w[ia])));
      List<String> out = new ArrayList<String>();
      for (int i = 0; i < Math.min(max, idx.size()); i++) {
         int k = idx.get(i);
         // Weights below 0.05 are skipped but still count toward max, so fewer than max lines can
         // come back.
         if (Math.abs(w[k]) < 0.05) continue;
         String st = Math.abs(w[k]) > 0.80 ? Lang.tr("stark", "strong")
               : Math.abs(w[k]) > 0.35 ? Lang.tr("mittel", "medium") : Lang.tr("leicht", "slight");
         out.add((w[k] > 0 ? "§g+ " : "§h– ") + "§f" + names[k] + " §7(" + st + ")");
      }
      return out;
   }

   JsonObject toJson() {
      JsonObject o = new JsonObject();
      o.addProperty("n", n);
      o.addProperty("b", b);
      o.add("w", arr(w));
      o.add("mean", arr(mean));
      o.add("m2", arr(m2));
      return o;
   }

   void fromJson(JsonObject o) {
      // A mismatch leaves the current state untouched. Otherwise the arrays are copied up to the
      // shorter length.
      if (o.getAsJsonArray("w").size() != w.length) return; // andere Feature-Anzahl → gespeicherte Werte ignorieren
      n = o.get("n").getAsInt();
      b = o.get("b").getAsDouble();
      read(o.getAsJsonArray("w"), w);
      read(o.getAsJsonArray("mean"), mean);
      read(o.getAsJsonArray("m2"), m2);
   }

   void reset() {
      w = new double[names.length];
      mean = new double[names.length];
      m2 = new double[names.length];
      b = 0;
      n = 0;
   }

   private static JsonArray arr(double[] v) {
      JsonArray a = new JsonArray();
      for (double d : v) a.add(new JsonPrimitive(d));
      return a;
   }

   private static void read(JsonArray a, double[] v) {
      for (int i = 0; i < v.length && i < a.size(); i++) v[i] = a.get(i).getAsDouble();
   }
}
