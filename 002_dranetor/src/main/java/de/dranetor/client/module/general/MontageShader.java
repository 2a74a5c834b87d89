/*
 * Switches the game's shader mod to an installed pack whose name matches a fixed keyword while a
 * montage is exported, and switches back to the earlier pack on close. open ranks the candidate
 * packs, saves the current pack name, switches, checks the switch took effect and caps a few
 * shader options; any failure closes the scope and rethrows. While it is open, beginCrack and
 * endCrack swap the active shader program for a textured one and back. Every call into the shader
 * mod goes through reflection, and the reflected members used for the program swap are cached
 * after first use.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;

final class MontageShader implements AutoCloseable {
  /**
   * The static setShaderPack and uninit methods of the shaders class; previous is the pack to
   * restore, OFF meaning none.
   */
  private final Method select, uninit;
  private final String previous;
  private Field activeProgram;
  private Method useProgram;
  private Object crackProgram;
  /**
   * Once set, beginCrack returns null at once instead of retrying.
   */
  private boolean crackFailed;

  private MontageShader(Method select, Method uninit, String previous) {
    this.select = select;
    this.uninit = uninit;
    this.previous = previous;
  }

  static MontageShader open(Minecraft mc) throws ReflectiveOperationException {
    Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
    // Accepts zip files or directories in the game directory's shaderpacks folder whose
    // lower-cased name contains the keyword; a missing folder makes listFiles return null, which
    // the next line rejects.
    File[] packs = new File(mc.field_71412_D, "shaderpacks").listFiles((dir, name) -> {
      String lower = name.toLowerCase(Locale.ROOT);
      return lower.contains("sildur") && (lower.endsWith(".zip") || new File(dir, name).isDirectory());
    });
    if (packs == null || packs.length == 0) throw new IllegalStateException("Sildur pack not installed");
    // Lowest preference wins, with ties broken by case-insensitive name.
    Arrays.sort(packs, Comparator.comparingInt(MontageShader::preference)
        .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
    String pack = packs[0].getName();
    String previous = (String) shaders.getField("currentShaderName").get(null);
    // A null or empty current name is stored as OFF so close can switch back to no shader.
    MontageShader scope = new MontageShader(shaders.getMethod("setShaderPack", String.class),
        shaders.getMethod("uninit"), previous == null || previous.isEmpty() ? "OFF" : previous);
    try {
      scope.switchPack(pack);
      // The pack is read back after switching, and a mismatch counts as a load failure.
      if (!pack.equals(PovCapture.activeShaderPack())) throw new IllegalStateException("Sildur did not load");
      scope.soften();
      BwLog.LOG.info("[MontageShader] export pack=" + pack);
      return scope;
    } catch (ReflectiveOperationException | RuntimeException e) {
      scope.close();
      throw e;
    }
  }
  /**
   * Capping is best effort: reflection errors or bad values are logged at debug level and open
   * still succeeds.
   */
  private void soften() {
    try {
      Method find = select.getDeclaringClass().getMethod("getShaderOption", String.class);
      capOption(find, "bloom_strength", "0.5");
      capOption(find, "Godrays_Density", "0.575");
      capOption(find, "MB_strength", "0.008");
    } catch (ReflectiveOperationException | RuntimeException e) {
      BwLog.LOG.debug("Montage shader options unavailable", e);
    }
  }
  /**
   * Lowers an option only when its float value exceeds limit; bloom 0.8 becomes 0.5, while 0.3 is
   * left alone. A missing option is skipped, and a non-numeric value throws NumberFormatException,
   * which soften catches.
   */
  private static void capOption(Method find, String name, String limit)
      throws ReflectiveOperationException {
    Object option = find.invoke(null, name);
    if (option == null) return;
    Method value = option.getClass().getMethod("getValue");
    if (Float.parseFloat((String) value.invoke(option)) <= Float.parseFloat(limit)) return;
    option.getClass().getMethod("setValue", String.class).invoke(option, limit);
  }
  /**
   * Returns the previously active program so it can be passed to endCrack; null means the textured
   * program was not switched in.
   */
  Object beginCrack() {
    if (crackFailed) return null;
    try {
      // Lookups run only on the first call and are then cached.
      if (useProgram == null) {
        Class<?> shaders = select.getDeclaringClass();
        activeProgram = shaders.getField("activeProgram");
        crackProgram = shaders.getField("ProgramTextured").get(null);
        useProgram = shaders.getMethod("useProgram", activeProgram.getType());
      }
      Object program = activeProgram.get(null);
      useProgram.invoke(null, crackProgram);
      return program;
    } catch (ReflectiveOperationException | RuntimeException e) {
      crackFailed = true;
      BwLog.LOG.warn("Could not draw block cracks in the montage shader", e);
      return null;
    }
  }
  void endCrack(Object program) {
    // A failure here also sets crackFailed, so later beginCrack calls do nothing.
    try { useProgram.invoke(null, program); }
    catch (ReflectiveOperationException | RuntimeException e) {
      crackFailed = true;
      BwLog.LOG.warn("Could not restore montage shader program", e);
    }
  }
  /**
   * Names containing vibrant and ending in the word high, with an optional .zip, rank 0; other
   * vibrant names rank 1; everything else ranks 2.
   */
  private static int preference(File file) {
    String name = file.getName().toLowerCase(Locale.ROOT);
    if (!name.contains("vibrant")) return 2;
    return name.matches(".*\\bhigh(?:\\.zip)?$") ? 0 : 1;
  }
  /**
   * Every pack selection is followed by uninit.
   */
  private void switchPack(String name) throws ReflectiveOperationException {
    select.invoke(null, name);
    uninit.invoke(null);
  }

  /**
   * Never throws; a failed restore is only logged as a warning.
   */
  @Override
  public void close() {
    try {
      switchPack(previous);
      BwLog.LOG.info("[MontageShader] restored pack=" + previous);
    } catch (ReflectiveOperationException | RuntimeException e) {
      BwLog.LOG.warn("Could not restore the shader pack", e);
    }
  }
}
