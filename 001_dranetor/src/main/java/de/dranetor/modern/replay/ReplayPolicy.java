/*
 * Classifies outgoing game packets for replay handling by first turning a packet's runtime class
 * into a fixed text name and then testing that name against fixed sets. Callers pass a packet to
 * name() and feed the returned string to visual() or sound(), so only these strings link the three
 * methods. All state is two immutable static collections built once when the class loads. Each of
 * the 49 names in NAMES also appears in VISUAL, so any packet that name() recognises counts as
 * visual, and only the placeholder "Unsupported" does not.
 */
package de.dranetor.modern.replay;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_10264;
import net.minecraft.class_2604;
import net.minecraft.class_2616;
import net.minecraft.class_2622;
import net.minecraft.class_2623;
import net.minecraft.class_2626;
import net.minecraft.class_2637;
import net.minecraft.class_2663;
import net.minecraft.class_2664;
import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2673;
import net.minecraft.class_2675;
import net.minecraft.class_2676;
import net.minecraft.class_2683;
import net.minecraft.class_2684;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_2718;
import net.minecraft.class_2726;
import net.minecraft.class_2736;
import net.minecraft.class_2739;
import net.minecraft.class_2740;
import net.minecraft.class_2743;
import net.minecraft.class_2744;
import net.minecraft.class_2751;
import net.minecraft.class_2752;
import net.minecraft.class_2757;
import net.minecraft.class_2761;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_2775;
import net.minecraft.class_2777;
import net.minecraft.class_2783;
import net.minecraft.class_4273;
import net.minecraft.class_4282;
import net.minecraft.class_5889;
import net.minecraft.class_5895;
import net.minecraft.class_5896;
import net.minecraft.class_5897;
import net.minecraft.class_5898;
import net.minecraft.class_5899;
import net.minecraft.class_5900;
import net.minecraft.class_7828;
import net.minecraft.class_8143;
import net.minecraft.class_8212;
import net.minecraft.class_9006;

/**
 * Holds no instance state and cannot be instantiated; every member is static and reads only the
 * constant collections below.
 */
public final class ReplayPolicy {
  /**
   * Set.of rejects duplicates when the class initialises, so adding a name that is already listed
   * fails at load time with IllegalArgumentException rather than being silently ignored. A new
   * name placed here has no effect on real packets until NAMES also maps a class to exactly the
   * same string.
   */
  private static final Set<String> VISUAL = Set.of(
    "ClientboundLevelChunkWithLightPacket", "ClientboundLightUpdatePacket",
    "ClientboundForgetLevelChunkPacket", "ClientboundSetChunkCacheCenterPacket",
    "ClientboundSetChunkCacheRadiusPacket", "ClientboundChunksBiomesPacket",
    "ClientboundBlockUpdatePacket", "ClientboundSectionBlocksUpdatePacket",
    "ClientboundBlockEntityDataPacket", "ClientboundBlockEventPacket",
    "ClientboundAddEntityPacket", "ClientboundRemoveEntitiesPacket",
    "ClientboundMoveEntityPacket$Pos", "ClientboundMoveEntityPacket$Rot",
    "ClientboundMoveEntityPacket$PosRot", "ClientboundEntityPositionSyncPacket",
    "ClientboundTeleportEntityPacket", "ClientboundRotateHeadPacket",
    "ClientboundSetEntityMotionPacket", "ClientboundSetEntityDataPacket",
    "ClientboundSetEquipmentPacket", "ClientboundSetPassengersPacket",
    "ClientboundSetEntityLinkPacket", "ClientboundUpdateMobEffectPacket",
    "ClientboundRemoveMobEffectPacket", "ClientboundAnimatePacket",
    "ClientboundDamageEventPacket", "ClientboundEntityEventPacket",
    "ClientboundTakeItemEntityPacket", "ClientboundExplodePacket",
    "ClientboundSetTimePacket", "ClientboundLevelEventPacket",
    "ClientboundLevelParticlesPacket", "ClientboundSoundPacket",
    "ClientboundSoundEntityPacket", "ClientboundInitializeBorderPacket",
    "ClientboundSetBorderCenterPacket", "ClientboundSetBorderLerpSizePacket",
    "ClientboundSetBorderSizePacket", "ClientboundSetBorderWarningDelayPacket",
    "ClientboundSetBorderWarningDistancePacket", "ClientboundSetPlayerTeamPacket",
    "ClientboundPlayerInfoUpdatePacket", "ClientboundPlayerInfoRemovePacket",
    "ClientboundSetObjectivePacket", "ClientboundSetDisplayObjectivePacket",
    "ClientboundSetScorePacket", "ClientboundResetScorePacket",
    "ClientboundMapItemDataPacket"
  );

  // Maps runtime packet classes to stable, mapping-independent packet names
  private static final Map<Class<?>, String> NAMES = Map.ofEntries(
    Map.entry(class_2672.class, "ClientboundLevelChunkWithLightPacket"),
    Map.entry(class_2676.class, "ClientboundLightUpdatePacket"),
    Map.entry(class_2666.class, "ClientboundForgetLevelChunkPacket"),
    Map.entry(class_4282.class, "ClientboundSetChunkCacheCenterPacket"),
    Map.entry(class_4273.class, "ClientboundSetChunkCacheRadiusPacket"),
    Map.entry(class_8212.class, "ClientboundChunksBiomesPacket"),
    Map.entry(class_2626.class, "ClientboundBlockUpdatePacket"),
    Map.entry(class_2637.class, "ClientboundSectionBlocksUpdatePacket"),
    Map.entry(class_2622.class, "ClientboundBlockEntityDataPacket"),
    Map.entry(class_2623.class, "ClientboundBlockEventPacket"),
    Map.entry(class_2604.class, "ClientboundAddEntityPacket"),
    Map.entry(class_2716.class, "ClientboundRemoveEntitiesPacket"),
    Map.entry(class_2684.class_2685.class, "ClientboundMoveEntityPacket$Pos"),
    Map.entry(class_2684.class_2687.class, "ClientboundMoveEntityPacket$Rot"),
    Map.entry(class_2684.class_2686.class, "ClientboundMoveEntityPacket$PosRot"),
    Map.entry(class_10264.class, "ClientboundEntityPositionSyncPacket"),
    Map.entry(class_2777.class, "ClientboundTeleportEntityPacket"),
    Map.entry(class_2726.class, "ClientboundRotateHeadPacket"),
    Map.entry(class_2743.class, "ClientboundSetEntityMotionPacket"),
    Map.entry(class_2739.class, "ClientboundSetEntityDataPacket"),
    Map.entry(class_2744.class, "ClientboundSetEquipmentPacket"),
    Map.entry(class_2752.class, "ClientboundSetPassengersPacket"),
    Map.entry(class_2740.class, "ClientboundSetEntityLinkPacket"),
    Map.entry(class_2783.class, "ClientboundUpdateMobEffectPacket"),
    Map.entry(class_2718.class, "ClientboundRemoveMobEffectPacket"),
    Map.entry(class_2616.class, "ClientboundAnimatePacket"),
    Map.entry(class_8143.class, "ClientboundDamageEventPacket"),
    Map.entry(class_2663.class, "ClientboundEntityEventPacket"),
    Map.entry(class_2775.class, "ClientboundTakeItemEntityPacket"),
    Map.entry(class_2664.class, "ClientboundExplodePacket"),
    Map.entry(class_2761.class, "ClientboundSetTimePacket"),
    Map.entry(class_2673.class, "ClientboundLevelEventPacket"),
    Map.entry(class_2675.class, "ClientboundLevelParticlesPacket"),
    Map.entry(class_2767.class, "ClientboundSoundPacket"),
    Map.entry(class_2765.class, "ClientboundSoundEntityPacket"),
    Map.entry(class_5889.class, "ClientboundInitializeBorderPacket"),
    Map.entry(class_5895.class, "ClientboundSetBorderCenterPacket"),
    Map.entry(class_5896.class, "ClientboundSetBorderLerpSizePacket"),
    Map.entry(class_5897.class, "ClientboundSetBorderSizePacket"),
    Map.entry(class_5898.class, "ClientboundSetBorderWarningDelayPacket"),
    Map.entry(class_5899.class, "ClientboundSetBorderWarningDistancePacket"),
    Map.entry(class_5900.class, "ClientboundSetPlayerTeamPacket"),
    Map.entry(class_2703.class, "ClientboundPlayerInfoUpdatePacket"),
    Map.entry(class_7828.class, "ClientboundPlayerInfoRemovePacket"),
    Map.entry(class_2751.class, "ClientboundSetObjectivePacket"),
    Map.entry(class_2736.class, "ClientboundSetDisplayObjectivePacket"),
    Map.entry(class_2757.class, "ClientboundSetScorePacket"),
    Map.entry(class_9006.class, "ClientboundResetScorePacket"),
    Map.entry(class_2683.class, "ClientboundMapItemDataPacket")
  );

  /**
   * Looks the name up by exact string match in VISUAL. For example, "ClientboundSetTimePacket"
   * gives true, while "Unsupported" gives false because it is not in the set. The set comes from
   * Set.of, whose contains throws NullPointerException for a null argument instead of returning
   * false.
   */
  public static boolean visual(String name) {
    return VISUAL.contains(name);
  }

  /**
   * Accepts only the two sound packet names, and both are also in VISUAL, so a name that passes
   * this test always passes visual() as well. Calling it on a null name throws
   * NullPointerException because equals is invoked on the argument.
   */
  public static boolean sound(String name) {
    return name.equals("ClientboundSoundPacket") || name.equals("ClientboundSoundEntityPacket");
  }

  /**
   * Looks up the packet's exact runtime class, so a subclass of a mapped class is not matched and
   * maps to "Unsupported". This is why the three nested classes of class_2684 each have their own
   * entry and the outer class itself has none. A null packet throws NullPointerException at
   * getClass(). Any class without an entry, such as a packet type added later but not mapped,
   * returns "Unsupported", which both visual() and sound() reject.
   */
  public static String name(Object packet) {
    return NAMES.getOrDefault(packet.getClass(), "Unsupported");
  }

  /**
   * The private constructor stops the class from being instantiated, so it is used only through
   * its static methods.
   */
  private ReplayPolicy() {
  }
}
