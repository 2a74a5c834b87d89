/*
 * Fills a player's render state at the end of class_1007.method_62604 with a follower offset, a
 * possibly restyled name tag, and appearance, emote and Ascy data for the cosmetic layers. For the
 * local player (the entity identical to field_1724), the data comes from AscendClient's own
 * wardrobe, emotes, ascy and shop. For any other player it comes from its CosmeticPeers.Peer and
 * is null when no peer is known. The followers map is static, shared by all calls and keyed by
 * entity.method_5667().
 */
package de.dranetor.modern.mixin;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyFollower;
import de.dranetor.modern.ascy.AscyRenderer;
import de.dranetor.modern.cosmetic.CosmeticLayer;
import de.dranetor.modern.cosmetic.Emotes;
import de.dranetor.modern.replay.ReplaySession;
import de.dranetor.modern.sync.CosmeticPeers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Überträgt Ascy-, Emote- und Kosmetikdaten in den Renderzustand eines Spielers. */
@Mixin(class_1007.class) abstract class AvatarRendererMixin {
  /** Ein Folger pro Spieler; wird bei Weltwechsel oder mehr als 64 Einträgen geleert. */
  private static final Map<UUID, AscyFollower> ascend$followers = new LinkedHashMap<>();
  /**
   * Holds the last seen field_1687 object; a reference comparison detects a change and clears the
   * followers.
   */
  private static Object ascend$level;

  @Inject(method = "method_62604", at = @At("TAIL")) private void ascend$appearance(
      final class_11890 entity, final class_10055 state, final float partial, final CallbackInfo ci) {
    AscendClient client = AscendClient.get();
    class_310 minecraft = class_310.method_1551();
    if (ascend$level != minecraft.field_1687) { ascend$level = minecraft.field_1687; ascend$followers.clear(); }
    // Clearing the whole map keeps it at no more than 65 entries; fresh followers are created on
    // the next call for each entity.
    if (ascend$followers.size() > 64) ascend$followers.clear();
    // The offset is sampled on every call with the current nanosecond time, even when client is
    // null, in which case reduced motion counts as off.
    final AscyFollower.Offset offset = ascend$followers.computeIfAbsent(
        entity.method_5667(), ignored -> new AscyFollower()).sample(entity.method_23317(), entity.method_23318(),
        entity.method_23321(), entity.method_36454(), System.nanoTime(),
        client != null && client.preferences().reducedMotion.on());
    state.setData(CosmeticLayer.ASCY_OFFSET, offset);
    boolean self = entity == minecraft.field_1724;
    // Name tags are left unchanged during replay playback.
    if (client != null && client.roles() != null && state.field_53337 != null && !ReplaySession.active()) {
      state.field_53337 = client.roles().decorateNameTag(entity.method_5477().getString(), state.field_53337);
    }
    CosmeticPeers.Peer peer = client == null || self ? null : client.sync().peer(entity);
    final boolean reduced = client != null && client.preferences().reducedMotion.on();
    final boolean frame = client != null && (self ? client.shop().active().contains("aurora-frame")
        : peer != null && peer.look().shop.contains("aurora-frame"));
    // The frame applies only when a name tag exists and field_53410 is false. It wraps the
    // existing text in a colored prefix and a " · Supporter ▐" suffix.
    if (frame && state.field_53337 != null && !state.field_53410) state.field_53337 = class_2561.method_43470("▌ ")
        .method_54663(8378623).method_10852(state.field_53337.method_27661().method_54663(15398911))
        .method_10852(class_2561.method_43470(" · Supporter ▐").method_54663(12558578));
    state.setData(CosmeticLayer.APPEARANCE, client == null ? null : self
        ? client.wardrobe().appearance() : peer == null ? null
        : peer.look().appearance(reduced, client.sync().effects.on()));
    state.setData(Emotes.PLAYBACK, client == null ? null : self
        ? client.emotes().snapshot(reduced) : peer == null || peer.clip() < 0 ? null
        : new Emotes.Playback(peer.clip(), peer.age(System.nanoTime()), reduced));
    state.setData(AscyRenderer.APPEARANCE, client == null ? null : self
        ? client.ascy().appearance(true, client.bedwars().active())
        : peer == null ? null : peer.look().ascy(reduced, peer.expression(System.nanoTime())));
  }
}
