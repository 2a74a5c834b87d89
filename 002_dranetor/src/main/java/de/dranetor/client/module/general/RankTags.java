/*
 * Adds ranked-rating and role markers for players in four places, each gated by ON and its own
 * setting: a tab-list suffix, a hoverable chat prefix, a label above other players and a particle
 * ring. rating() is the shared lookup: the own name reads Ranked.get(), other names read
 * FriendsOnline.friendStats(). Role tags come from Roles, and the head label is positioned and
 * drawn through LevelHead.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.EnumParticleTypes;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class RankTags extends Module {
  static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
  static final BoolSetting HEAD = new BoolSetting("head", "\u00dcber dem Kopf", true);
  static final BoolSetting TAB = new BoolSetting("tab", "In der Tab-Liste", true);
  static final BoolSetting CHAT = new BoolSetting("chat", "Im Chat", true);
  static final BoolSetting AURA = new BoolSetting("aura", "Rang-Aura (Meister, Ascendant)", true);
  /**
   * Counts ticks that pass the guards in onTick; drives both the every-third-tick throttle and the
   * ring angle.
   */
  private int auraTick;

  public RankTags() {
    super("ranktags", "Rang-Anzeige", "Ranked-Rang deiner Ascend-Freunde über dem Kopf und in der Tab-Liste",
        Category.STATS);
  }

  @Override public String icon() { return "trophy"; }

  @Override
  public void init() {
    // Binds the enabled state to ON's getter and setter; the handlers still check ON.on()
    // themselves.
    bindEnabled(ON::get, ON::set);
    add(HEAD.desc("z.B. \"◆ Platin II\" über dem Namensschild", "Nur Freunde mit Ascend, deren Rang du kennst"));
    add(TAB.desc("Kleines Rang-Symbol hinter dem Namen", "Braucht die Ascend-Tab-Liste (Tab-Statistiken)"));
    add(CHAT.desc("Rang-Symbol vor Chat-Nachrichten deiner Ascend-Freunde"));
    add(AURA.desc("Ab Meister: leuchtender Ring um dich und deine Ascend-Freunde – nur in der Lobby"));
    SafeEvents.register(this);
  }

  /** Rang eines Namens: der eigene Rang oder der gespeicherte Rang eines Freundes aus der aktuellen Saison, sonst -1.
   *  Freunde werden ohne Beachtung der Gross-/Kleinschreibung zugeordnet. */
  static int rating(String name) {
    Minecraft mc = Minecraft.func_71410_x();
    // The own name, matched ignoring case, uses the Ranked state and is -1 until placed().
    if (name.equalsIgnoreCase(mc.func_110432_I().func_111285_a())) {
      Ranked.State s = Ranked.get();
      return s != null && s.placed() ? s.rating : -1;
    }
    // Exact key first, then a case-insensitive scan; the scan does not stop, so when several keys
    // match the last one iterated wins.
    JsonObject o = FriendsOnline.friendStats().get(name);
    if (o == null) {
      for (Map.Entry<String, JsonObject> e : FriendsOnline.friendStats().entrySet())
        if (e.getKey().equalsIgnoreCase(name)) o = e.getValue();
    }
    if (o == null || !o.has("elo")) return -1;
    // An entry without rseason is accepted; one from another season returns -1.
    if (o.has("rseason") && o.get("rseason").getAsInt() != Ranked.currentSeason()) return -1;
    // elo is truncated toward zero, e.g. 1234.9 becomes 1234.
    return (int) o.get("elo").getAsDouble();
  }

  /** Anzeige-Suffix fuer die Tab-Liste. */
  public static String tabSuffix(String name) {
    if (!ON.on() || !TAB.on() || name == null) return "";
    int r = rating(name);
    String role = Roles.of(name);
    // Each part is optional, so an unrated friend can still get a role symbol or prestige star.
    return (r < 0 ? "" : " " + Ranked.chatColor(Ranked.tier(r)) + "\u25C6")
        + (Roles.known(role) ? " " + Roles.symbolTag(role) : "")
        + prestigeSuffix(name);
  }

  /** Prestige-Stern hinter dem Namen: eigene Stufe direkt, Freunde ueber ihre gespeicherten Daten ({@code lvl}) */
  private static String prestigeSuffix(String name) {
    Minecraft mc = Minecraft.func_71410_x();
    int rawLevel;
    // Own level comes from Career.level(); friends use the same exact-then-case-insensitive lookup
    // as rating(), on the lvl key.
    if (name.equalsIgnoreCase(mc.func_110432_I().func_111285_a())) rawLevel = Career.level()[0];
    else {
      JsonObject o = FriendsOnline.friendStats().get(name);
      if (o == null) for (Map.Entry<String, JsonObject> e : FriendsOnline.friendStats().entrySet())
        if (e.getKey().equalsIgnoreCase(name)) o = e.getValue();
      if (o == null || !o.has("lvl")) return "";
      rawLevel = o.get("lvl").getAsInt();
    }
    int star = Career.prestigeStars(rawLevel);
    return star < 1 ? "" : " " + Career.prestigeTag(star);
  }

  @SubscribeEvent
  public void onChat(ClientChatReceivedEvent e) {
    if (!ON.on() || !CHAT.on() || e.type == 2 || e.message == null) return;
    String plain = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
    int colon = plain.indexOf(": ");
    // Only a ": " between index 1 and 60 is taken as ending a sender prefix.
    if (colon <= 0 || colon > 60) return;
    /* der Name ist das letzte Wort vor dem Doppelpunkt – Rang-Woerter davor sind erlaubt */
    String[] words = plain.substring(0, colon).split(" ");
    String who = words[words.length - 1];
    if (!who.matches("\\w{3,16}")) return;
    int r = rating(who);
    String role = Roles.of(who);
    if (r < 0 && !Roles.known(role)) return;
    ChatComponentText tag = new ChatComponentText((Roles.known(role) ? Roles.tag(role) + "§r " : "")
        + (r >= 0 ? Ranked.chatColor(Ranked.tier(r)) + "◆ " : ""));
    tag.func_150255_a(new ChatStyle().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
        new ChatComponentText((Roles.known(role) ? Roles.tag(role) + "\n" : "") + (r >= 0
            ? Ranked.chatColor(Ranked.tier(r)) + Ranked.rankName(r) + " §7· " + r + " RP" : "")))));
    // The original message is passed into func_150257_a on the tag and the result replaces
    // e.message, putting the prefix first.
    e.message = tag.func_150257_a(e.message);
  }

  @SubscribeEvent
  public void onTick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.func_71410_x();
    // Runs only in the END phase, with world and player present, func_147113_T false and outside a
    // Bedwars game.
    if (e.phase != TickEvent.Phase.END || !ON.on() || !AURA.on() || mc.field_71441_e == null
        || mc.field_71439_g == null || mc.func_147113_T() || Bedwars.inGame(mc)) return;
    // Spawns on every third passing tick, e.g. auraTick 3, 6, 9.
    if (++auraTick % 3 != 0) return;
    for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
      if (p.func_70032_d(mc.field_71439_g) > 24 || p.func_82150_aj()) continue;
      int r = rating(p.func_70005_c_());
      String role = Roles.of(p.func_70005_c_());
      if (!Roles.known(role) && (r < 0 || Ranked.tier(r) < 5)) continue; // Rollen immer, sonst erst ab Meister
      int c = Roles.known(role) ? Roles.color(role) : Ranked.COLOR[Ranked.tier(r)]; // Rollenfarbe vor Rangfarbe
      // Channels of the packed 0xRRGGBB colour scaled to 0..1, e.g. 0x3366FF gives 0.2, 0.4, 1.0;
      // red is floored at 0.01.
      double red = Math.max(.01d, ((c >> 16) & 0xff) / 255d), green = ((c >> 8) & 0xff) / 255d, blue = (c & 0xff) / 255d;
      for (int i = 0; i < 2; i++) {
        double a = auraTick * 0.12 + i * Math.PI; // langsamer Umlauf, zwei Partikel gegenueber
        // Between spawns auraTick has risen by 3, so the ring turns 0.36 rad per spawn, at radius
        // 0.7 and 0.15 above field_70163_u.
        mc.field_71441_e.func_175688_a(EnumParticleTypes.REDSTONE, p.field_70165_t + Math.cos(a) * 0.7,
            p.field_70163_u + 0.15, p.field_70161_v + Math.sin(a) * 0.7, red, green, blue);
      }
    }
  }

  /** Ob ueber diesem Spieler der Rang-Text angezeigt wird */
  static boolean shownFor(EntityPlayer p) {
    Minecraft mc = Minecraft.func_71410_x();
    // Same checks as onRenderName except the cleanVisuals and field_74319_N tests.
    return ON.on() && HEAD.on() && p instanceof EntityOtherPlayerMP && mc.field_71439_g != null
        && !p.func_82150_aj() && !p.func_70093_af() && p.func_70032_d(mc.field_71439_g) <= 32
        && (rating(p.func_70005_c_()) >= 0 || Roles.known(Roles.of(p.func_70005_c_())));
  }

  @SubscribeEvent
  public void onRenderName(RenderPlayerEvent.Post event) {
    if (PovCapture.cleanVisuals()) return; // keine Labels bei sauberen Aufnahmen
    Minecraft mc = Minecraft.func_71410_x();
    if (!ON.on() || !HEAD.on() || !(event.entityPlayer instanceof EntityOtherPlayerMP)
        || mc.field_71439_g == null || mc.field_71474_y.field_74319_N) return;
    EntityPlayer p = event.entityPlayer;
    // Skipped when func_82150_aj or func_70093_af is true or the player is more than 32 blocks
    // away.
    if (p.func_82150_aj() || p.func_70093_af() || p.func_70032_d(mc.field_71439_g) > 32) return;
    int r = rating(p.func_70005_c_());
    String role = Roles.of(p.func_70005_c_());
    if (r < 0 && !Roles.known(role)) return;
    // Role tag, then a grey " · " only when both parts exist, then the coloured diamond and rank
    // name with §l removed.
    String text = (Roles.known(role) ? Roles.tag(role) + (r >= 0 ? " §8· " : "") : "")
        + (r >= 0 ? Ranked.chatColor(Ranked.tier(r)) + "◆ " + Ranked.rankName(r).replace("§l", "") : "");
    // The count of labels shown for p goes to LevelHead.labelY for the vertical offset; with
    // LevelHead and BedTags both shown, lines is 3.
    int lines = 1 + (LevelHead.shownFor(p) ? 1 : 0) + (BedTags.shownFor(p) ? 1 : 0); // eigene Zeile zaehlt mit
    double[] s = LevelHead.smooth(p);
    // A drawing failure is logged and not rethrown, so the event handler returns normally.
    try {
      LevelHead.draw(mc, text, s[0], s[1] + LevelHead.labelY(p, lines), s[2]);
    } catch (Throwable ex) {
      BwLog.LOG.error("Rang-Anzeige konnte nicht gezeichnet werden", ex);
    }
  }
}
