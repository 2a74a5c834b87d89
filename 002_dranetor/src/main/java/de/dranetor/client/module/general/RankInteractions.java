/*
 * Coordinates two consent-based rank moments, a duo high five and a shared victory photo, between
 * the local player and one nearby peer. Outgoing requests become one sequenced command that
 * shared() exposes on every publish until the server acknowledges it, and accept() takes in the
 * server's interaction state, converting its millisecond times to local nanoTime instants. The
 * client tick rechecks a running interaction on every tick and cancels it on movement, peer loss
 * or an expired lease, then starts the emote or arms a photo capture. The render tick takes the
 * screenshot and reports done. Finished ids are remembered for a time so late server echoes cannot
 * reopen them.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.HypixelLocation;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.RankInteractionScreen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class RankInteractions
{
	private static final String DUO="duo-emotes";
	private static final String PHOTO="party-photo";
	private static boolean initialized;
	/**
	 * capable follows the server's interactionProtocol. capturing is a one-shot flag from the
	 * client tick to the next render tick. captured stops a second photo. startedPose records
	 * whether this class started the duo emote.
	 */
	private static boolean capable,capturing,captured,startedPose;
	private static Object world;
	/**
	 * id and peerId hold 32 lowercase hex characters as sent by the server, or are empty when no
	 * interaction is active.
	 */
	private static String account="",id="",kind="",phase="",peerId="",lastNotice="",message="";
	private static boolean host;
	private static int sequence;
	private static JsonObject command=new JsonObject();
	/**
	 * lease, startAt, expires and victoryUntil are System.nanoTime instants, and 0 means unset.
	 * poseToken stores Emotes.started from the moment this class began its pose.
	 */
	private static long lease,startAt,expires,victoryUntil,poseToken;
	private static AiCoach.RoundLog observedVictory,lastRound;
	/**
	 * Position captured when the countdown is scheduled. The tick cancels if the player drifts
	 * from it.
	 */
	private static double x,y,z;
	/**
	 * Last whole second announced in the countdown. -1 means nothing has been announced yet.
	 */
	private static int countdown=-1;
	/**
	 * 45 seconds expressed in nanoseconds.
	 */
	private static final long CLOSED_TTL=45_000_000_000L;
	private static final int CLOSED_LIMIT=512;
	/**
	 * Maps each finished interaction id to the nanoTime at which it may be accepted again.
	 */
	private static final LinkedHashMap<String,Long> CLOSED=new LinkedHashMap<>();
	private static long closedOverflowUntil;
	private RankInteractions(){}
	private static String tr(String de,String en){return Lang.tr(de,en);}
	/**
	 * Rank moments need all four shared-cosmetics toggles on. Turning off any one of them cancels
	 * a running moment on the next tick.
	 */
	private static boolean sharing(){return SharedCosmetics.ON.on()&&SharedCosmetics.SHARE.on()&&SharedCosmetics.SHOW.on()&&SharedCosmetics.EFFECTS.on();}
	public static void init(){if(initialized)return;initialized=true;SafeEvents.register(new RankInteractions());RankPhotoFrame.init();}

	/**
	 * Only the guest side can hold an invitation, and only while it is still in the invited phase
	 * and the server lease has not run out.
	 */
	public static boolean hasInvitation(){return sharing()&&!id.isEmpty()&&phase.equals("invited")&&!host&&System.nanoTime()<lease;}
	public static void openInvitation(){if(hasInvitation())Minecraft.func_71410_x().func_147108_a(new RankInteractionScreen(Minecraft.func_71410_x().field_71462_r,kind,true));}
	/**
	 * Unknown kinds are ignored without a message. A disabled moment shows a notice instead of
	 * opening the screen.
	 */
	public static void open(String kind){if(!DUO.equals(kind)&&!PHOTO.equals(kind))return;if(!RankMoments.enabled(kind)){notice(tr("Rang-Moment zuerst einschalten.","Enable this rank moment first."));return;}Minecraft mc=Minecraft.func_71410_x();if(mc.field_71439_g!=null&&mc.field_71441_e!=null)mc.func_147108_a(new RankInteractionScreen(mc.field_71462_r,kind,false));}
	/**
	 * Checks run in order: sharing, server support, an active interaction of this kind, the
	 * photo's victory window, and finally any stored message.
	 */
	public static String status(String kind){if(!sharing())return tr("Gemeinsame Cosmetics und Effekte einschalten","Enable shared cosmetics and effects");if(!capable)return tr("Warte auf kompatiblen Ascend-Server","Waiting for a compatible Ascend server");if(kind.equals(RankInteractions.kind)&&!id.isEmpty())return phase.equals("accepted")?tr("Gemeinsamer Countdown","Shared countdown"):host?tr("Warte auf Zustimmung","Waiting for consent"):tr("Einladung erhalten","Invitation received");if(PHOTO.equals(kind)&&System.nanoTime()>=victoryUntil)return tr("Nach einem bestätigten Sieg verfügbar","Available after a confirmed win");return message.isEmpty()?tr("Bereit · nur mit Zustimmung","Ready · mutual consent required"):message;}
	public static String invitationName(){EntityPlayer p=peer();return p==null?tr("Spieler","Player"):p.func_70005_c_();}
	public static String invitationKind(){return kind;}
	public static boolean incoming(){return hasInvitation();}
	/**
	 * A duo needs a lobby outside a running Bedwars game. A photo is only allowed inside the
	 * 60-second window set by afterRound.
	 */
	public static boolean enabledForInvite(String kind){return sharing()&&capable&&RankMoments.enabled(kind)&&safeSelf(true)&&(DUO.equals(kind)?HypixelLocation.lobby(Minecraft.func_71410_x())&&!Bedwars.inGame(Minecraft.func_71410_x()):System.nanoTime()<victoryUntil);}
	/**
	 * The result holds at most 16 players. The cap is applied in world list order before sorting,
	 * so the returned list is sorted nearest first but may leave out closer players.
	 */
	public static List<EntityPlayer> targets(String kind)
	{
		Minecraft mc=Minecraft.func_71410_x();
		ArrayList<EntityPlayer> out=new ArrayList<>();
		if(mc.field_71439_g==null||mc.field_71441_e==null)return out;
		for(EntityPlayer p:mc.field_71441_e.field_73010_i)
		{
			// The duo range limit of 6.25 is much tighter than the photo limit of 64. The same
			// limits are reused in acceptInvitation and the tick checks.
			if(!validPeer(p,DUO.equals(kind)?6.25d:64d))continue;
			SharedCosmetics.Peer shared=SharedCosmetics.peer(p);
			if(shared==null)continue;
			if(DUO.equals(kind))
			{
				RankAppearance.Profile rank=RankAppearance.of(p.func_110124_au());
				// A duo partner also needs a current rank profile with level at least 1 and
				// rank.has(26).
				if(rank==null||!rank.current()||rank.rank.level<1||!rank.rank.has(26))continue;
			}
			out.add(p);
			if(out.size()==16)break;
		}
		out.sort(Comparator.comparingDouble(p->p.func_70068_e(mc.field_71439_g)));
		return out;
	}
	public static void invite(String kind,UUID target)
	{
		Minecraft mc=Minecraft.func_71410_x();
		if(!enabledForInvite(kind)||target==null)return;
		EntityPlayer p=mc.field_71441_e.func_152378_a(target);
		// Rechecking against targets() rejects a UUID whose player is absent or no longer
		// eligible. contains(null) is false when the lookup finds nobody.
		if(!targets(kind).contains(p))return;
		if(DUO.equals(kind)&&!aligned(p)){notice(stagingHint(p));return;}
		JsonObject c=new JsonObject();
		c.addProperty("op","invite");
		c.addProperty("kind",kind);
		c.addProperty("target",compact(target));
		send(c);
		// This message stays in status() until an error reply or a notice replaces it.
		message=tr("Einladung wird gesendet …","Sending invitation …");
		mc.func_147108_a(null);
	}
	public static void acceptInvitation()
	{
		// Accepting repeats the inviter's checks on the local side, so a guest who has moved away
		// or disabled the duo cannot accept.
		if(!hasInvitation()||!safeSelf(true)||!validPeer(peer(),DUO.equals(kind)?6.25d:64d)||DUO.equals(kind)&&!RankMoments.enabled(DUO))return;
		if(DUO.equals(kind)&&!aligned(peer())){notice(stagingHint(peer()));return;}
		JsonObject c=new JsonObject();c.addProperty("op","accept");c.addProperty("id",id);send(c);Minecraft.func_71410_x().func_147108_a(null);
	}
	/**
	 * clear() runs even when no id exists, so local state is always reset and the old id is moved
	 * to the closed list.
	 */
	public static void decline(){if(!id.isEmpty()){JsonObject c=new JsonObject();c.addProperty("op","decline");c.addProperty("id",id);send(c);}clear();}

	/**
	 * Only the newest command is kept, so a second send before acknowledgement replaces the first.
	 * It is cleared once the server's ack reaches its seq (see accept).
	 */
	private static void send(JsonObject c){c.addProperty("seq",++sequence);command=c;SharedCosmetics.changed();}
	private static void notice(String s){message=s;ToastHud.notice(s,Theme.accent(),4500L);}
	private static String compact(UUID id){return id.toString().replace("-","");}
	private static EntityPlayer peer()
	{
		Minecraft mc=Minecraft.func_71410_x();
		if(mc.field_71441_e==null||!peerId.matches("[a-f0-9]{32}"))return null;
		try
		{
			// Rebuilds the dashed form from the 8-4-4-4-12 hex groups at offsets 0, 8, 12, 16 and
			// 20.
			return mc.field_71441_e.func_152378_a(UUID.fromString(peerId.substring(0,8)+'-'+peerId.substring(8,12)+'-'+peerId.substring(12,16)+'-'+peerId.substring(16,20)+'-'+peerId.substring(20)));
		}
		catch(RuntimeException invalid){return null;}
	}
	private static boolean validPeer(EntityPlayer p,double range)
	{
		Minecraft mc=Minecraft.func_71410_x();
		// Requires a live player other than ourselves, in our world, whose UUID lookup returns
		// this exact instance, not hurt, not invisible to us, within range and in line of sight.
		return p!=null&&p!=mc.field_71439_g&&p.field_70170_p==mc.field_71441_e&&mc.field_71441_e.func_152378_a(p.func_110124_au())==p&&!p.field_70128_L&&!p.func_98034_c(mc.field_71439_g)&&p.field_70737_aN==0&&p.func_70068_e(mc.field_71439_g)<=range&&mc.field_71439_g.func_70685_l(p);
	}
	private static String stagingHint(EntityPlayer p)
	{
		EntityPlayer own=Minecraft.func_71410_x().field_71439_g;
		if(own==null||p==null)return tr("Spieler nicht mehr in der Nähe.","Player is no longer nearby.");
		// Horizontal distance only. Height is checked separately with a 0.1 tolerance.
		double dx=own.field_70165_t-p.field_70165_t,dz=own.field_70161_v-p.field_70161_v,d=Math.sqrt(dx*dx+dz*dz);
		if(Math.abs(own.field_70163_u-p.field_70163_u)>.1d)return tr("Für High Five auf dieselbe Höhe stellen.","Stand at the same height for the high five.");
		// For d in [0.80, 1.50], including NaN, it asks the player to stand still. Outside that
		// range it shows the distance, for example d=2.0 gives "now 2.00".
		if(!(d<.80d)&&!(d>1.50d))return tr("Langsam aufeinander zugehen, dann stillstehen.","Walk slowly towards each other, then stand still.");
		return tr("High Five: etwa 1–1,2 Blöcke Abstand · aktuell ","High five: about 1–1.2 blocks apart · now ")+String.format(Locale.ROOT,"%.2f",d);
	}
	private static boolean aligned(EntityPlayer p)
	{
		EntityPlayer own=Minecraft.func_71410_x().field_71439_g;
		if(own==null||p==null)return false;
		// While the local player is a guest in an interaction, the peer's pose is passed first.
		// Otherwise the local player's pose is passed first.
		return !id.isEmpty()&&!host
				?RankInteractionMotion.aligned(p.field_70165_t,p.field_70163_u,p.field_70161_v,p.field_70761_aq,own.field_70165_t,own.field_70163_u,own.field_70161_v,own.field_70761_aq)
				:RankInteractionMotion.aligned(own.field_70165_t,own.field_70163_u,own.field_70161_v,own.field_70761_aq,p.field_70165_t,p.field_70163_u,p.field_70161_v,p.field_70761_aq);
	}
	private static boolean safeSelf(boolean ui)
	{
		Minecraft mc=Minecraft.func_71410_x();
		EntityPlayer p=mc.field_71439_g;
		// With ui=true, the rank interaction screen or any screen class named WardrobeScreen also
		// counts, so the player can act from inside those menus.
		boolean menu=mc.field_71462_r==null||ui&&(mc.field_71462_r instanceof RankInteractionScreen||mc.field_71462_r.getClass().getSimpleName().equals("WardrobeScreen"));
		return p!=null&&mc.field_71441_e!=null&&menu&&!p.field_70128_L&&p.func_110143_aJ()>0f&&p.field_70122_E&&!p.func_70093_af()&&!p.func_175149_v()&&!p.func_82150_aj()&&p.field_70737_aN==0&&p.field_110158_av==0&&!p.func_71039_bw()
				&&Math.abs(p.field_70165_t-p.field_70142_S)<.015d&&Math.abs(p.field_70161_v-p.field_70136_U)<.015d&&Math.abs(p.field_70163_u-p.field_70137_T)<.025d
				&&!mc.field_71474_y.field_74312_F.func_151470_d()&&!mc.field_71474_y.field_74313_G.func_151470_d()
				&&(mc.field_71439_g.field_71158_b==null||mc.field_71439_g.field_71158_b.field_78900_b==0f&&mc.field_71439_g.field_71158_b.field_78902_a==0f&&!mc.field_71439_g.field_71158_b.field_78901_c);
	}
	public static JsonObject shared()
	{
		Minecraft mc=Minecraft.func_71410_x();
		JsonObject out=new JsonObject();
		// The flags and coordinates are only sent while the player is standing still and no replay
		// is playing.
		boolean ready=sharing()&&safeSelf(true)&&!EchtReplayPlayer.playing();
		out.addProperty("ready",ready);
		out.addProperty("duo",ready&&RankMoments.enabled(DUO)&&HypixelLocation.lobby(mc)&&!Bedwars.inGame(mc));
		out.addProperty("photo",ready&&RankMoments.enabled(PHOTO)&&System.nanoTime()<victoryUntil);
		if(ready)
		{
			// Coordinates go through wireCoordinate with world bounds, and y is limited to 0–256.
			out.addProperty("x",RankInteractionMotion.wireCoordinate(mc.field_71439_g.field_70165_t,-30_000_000d,30_000_000d));
			out.addProperty("y",RankInteractionMotion.wireCoordinate(mc.field_71439_g.field_70163_u,0d,256d));
			out.addProperty("z",RankInteractionMotion.wireCoordinate(mc.field_71439_g.field_70161_v,-30_000_000d,30_000_000d));
		}
		// The pending command is resent with every publish until an ack clears it.
		out.add("command",command);
		return out;
	}
	static void accept(JsonObject response,long requested,long received)
	{
		long delivered=System.nanoTime();
		// Drops responses stamped in the future or more than 5 seconds old.
		if(received>delivered||delivered-received>5_000_000_000L)return;
		capable=SharedLook.integer(response,"interactionProtocol",0,1,1)==1;
		// Losing server support ends any active interaction locally, without sending a decline.
		if(!capable){if(!id.isEmpty())clear();return;}
		JsonObject value=SharedLook.object(response,"interaction");
		int ack=SharedLook.integer(value,"ack",0,0,Integer.MAX_VALUE);
		if(command.has("seq")&&ack>=command.get("seq").getAsInt())command=new JsonObject();
		if(!sharing()){if(!id.isEmpty())decline();return;}
		String error=text(value,"error");
		if(!error.isEmpty())message=error.equals("rate")?tr("Kurz warten, dann erneut einladen.","Wait briefly before inviting again."):tr("Einladung nicht verfügbar · Abstand und Einstellungen prüfen","Invitation unavailable · check distance and settings");
		String next=text(value,"id");
		// A missing or malformed id means the server has no interaction, so any local one is
		// cleared.
		if(!next.matches("[a-f0-9]{32}")){if(!id.isEmpty())clear();return;}
		if(closed(next,delivered))return;
		String nextKind=text(value,"kind"),nextPhase=text(value,"phase"),other=text(value,"peer");
		// Replies with an unknown kind, a malformed peer or an unknown phase are ignored without
		// changing local state.
		if(!DUO.equals(nextKind)&&!PHOTO.equals(nextKind)||!other.matches("[a-f0-9]{32}")||!nextPhase.equals("invited")&&!nextPhase.equals("accepted")&&!nextPhase.equals("complete"))return;
		boolean changed=!next.equals(id);
		if(changed)
		{
			// clear() closes the old id, which can start the overflow window. That is why the new
			// id is checked against the closed list again.
			clear();
			if(closed(next,delivered))return;
			id=next;kind=nextKind;peerId=other;host=SharedLook.bool(value,"host");
		}
		phase=nextPhase;
		if(phase.equals("complete")){clear();return;}
		// Each valid reply extends the lease by 5 seconds from its receipt. Without fresh replies
		// the tick cancels the interaction.
		lease=received+5_000_000_000L;
		long server=number(value,"serverTime"),start=number(value,"startAt"),end=number(value,"expiresAt"),rtt=received-requested;
		// number() returns 0 for missing or bad fields, so a missing serverTime fails here. The
		// server may allow at most 25 seconds, and the round trip at most 1.5 seconds.
		if(server<=0||end<server||end-server>25_000||rtt<0||rtt>1_500_000_000L){cancel(tr("Verbindung zu langsam · bitte erneut versuchen","Connection too slow · please retry"));return;}
		// Server times are in milliseconds; map them onto the local nanoTime clock, corrected by half the round trip.
		long offset=rtt/2;
		// Example: end-server=20000 ms and rtt=200 ms give expires = received + 20 s - 100 ms.
		expires=received+(end-server)*1_000_000-offset;
		if(phase.equals("accepted")&&startAt==0L)
		{
			// The start must fall between 400 ms ago and 3.5 s ahead in server time. A missing
			// startAt reads as 0 and fails this check.
			if(start-server>3500||start-server<-400){cancel(tr("Countdown abgelaufen","Countdown expired"));return;}
			startAt=received+(start-server)*1_000_000-offset;
			Minecraft mc=Minecraft.func_71410_x();
			if(mc.field_71439_g!=null){x=mc.field_71439_g.field_70165_t;y=mc.field_71439_g.field_70163_u;z=mc.field_71439_g.field_70161_v;}
			countdown=-1;
		}
		// Notifies the guest only once per new id, even if the same id returns after a reset.
		if(!host&&changed&&!next.equals(lastNotice))
		{
			lastNotice=next;
			notice(invitationName()+tr(" lädt dich ein · Garderobe → Rang-Momente"," invited you · Wardrobe → Rank moments"));
		}
	}
	/**
	 * Returns an empty string for absent, non-string or over-64-character values and for any parse
	 * error.
	 */
	private static String text(JsonObject o,String key){try{JsonPrimitive p=o.getAsJsonPrimitive(key);return p!=null&&p.isString()&&p.getAsString().length()<=64?p.getAsString():"";}catch(RuntimeException invalid){return"";}}
	/**
	 * Accepts only finite, whole, non-negative values up to 9E15. Anything else, including errors,
	 * becomes 0.
	 */
	private static long number(JsonObject o,String key){try{double n=o.get(key).getAsDouble();return Double.isFinite(n)&&n==Math.rint(n)&&n>=0&&n<=9E15?(long)n:0L;}catch(RuntimeException invalid){return 0L;}}
	static EntityPlayer photoPeer(){return !id.isEmpty()&&PHOTO.equals(kind)&&phase.equals("accepted")&&!captured?peer():null;}
	static boolean duoAuthorized()
	{
		// The duo pose is allowed only from the countdown start until expiry, and only while the
		// lease is fresh.
		return sharing()&&!id.isEmpty()&&DUO.equals(kind)&&phase.equals("accepted")&&System.nanoTime()>=startAt&&System.nanoTime()<expires&&System.nanoTime()<lease&&RankMoments.enabled(DUO);
	}
	/**
	 * Drops entries whose reopen time has passed. It runs before every lookup or insert.
	 */
	private static void expireClosed(long now){CLOSED.values().removeIf(until->now>=until);}
	private static boolean closed(String nonce,long now){expireClosed(now);return now<closedOverflowUntil||CLOSED.containsKey(nonce);}
	private static void close(String nonce,long now)
	{
		if(nonce.isEmpty())return;
		expireClosed(now);
		// A repeated close extends the entry but never shortens it.
		if(CLOSED.containsKey(nonce)){CLOSED.put(nonce,Math.max(CLOSED.get(nonce),now+CLOSED_TTL));return;}
		// When the list is full, treat every interaction as closed until the overflow window passes.
		if(CLOSED.size()>=CLOSED_LIMIT){closedOverflowUntil=Math.max(closedOverflowUntil,now+CLOSED_TTL);return;}
		CLOSED.put(nonce,now+CLOSED_TTL);
	}
	private static void clear()
	{
		// Closing the id first stops an echo of the same interaction from restarting it for 45
		// seconds.
		close(id,System.nanoTime());
		// Stops the emote only if this class started it, the token still matches and the running
		// emote is 74 or 75, so an emote the player chose later is left alone.
		if(startedPose&&Emotes.started==poseToken&&(Emotes.emote==74||Emotes.emote==75))Emotes.stop();
		peerId=phase=kind=id="";poseToken=expires=startAt=lease=0;captured=capturing=startedPose=false;countdown=-1;
	}
	private static void cancel(String why){decline();notice(why);}

	public static void afterRound(AiCoach.RoundLog round)
	{
		// Each round is handled once. It counts only if it is the same object the tick marked as a
		// victory.
		if(round==null||round==lastRound)return;
		lastRound=round;
		if(round==observedVictory&&round.won()&&round.confirmedResult&&!round.sim&&!round.abrupt&&RankMoments.enabled(PHOTO))
		{
			// Opens a 60-second window for the victory photo.
			victoryUntil=System.nanoTime()+60_000_000_000L;
			notice(tr("Siegfoto bereit · Garderobe → Rang-Momente","Victory photo ready · Wardrobe → Rank moments"));
		}
	}
	@SubscribeEvent
	public void tick(TickEvent.ClientTickEvent event)
	{
		if(event.phase!=TickEvent.Phase.END)return;
		Minecraft mc=Minecraft.func_71410_x();
		long now=System.nanoTime();
		String nextAccount=FriendsOnline.myUuid(mc);
		if(world!=mc.field_71441_e||!account.equals(nextAccount))
		{
			// Changing world or account resets everything, including the closed list and sequence
			// numbers. Capability then has to be re-established by the next server reply.
			clear();CLOSED.clear();closedOverflowUntil=0;world=mc.field_71441_e;account=nextAccount;capable=false;command=new JsonObject();sequence=0;victoryUntil=0;lastRound=null;observedVictory=null;
		}
		if(!sharing()){if(!id.isEmpty())cancel(tr("Freigabe ausgeschaltet · Rang-Moment abgebrochen","Sharing disabled · rank moment cancelled"));return;}
		AiCoach.RoundLog round=AiCoach.currentRound();
		// A real round counts as an observed victory once it has run at least 30 seconds on
		// Hypixel with only the player's own team left.
		if(round!=null&&!round.sim&&round.sec()>=30&&ServerGuard.isHypixel()&&Bedwars.onlyOwnTeamLeft(mc))observedVictory=round;
		if(id.isEmpty())return;
		// Menus are tolerated only while still invited. After acceptance, any open screen cancels
		// the moment.
		if(now>=lease||now>=expires||!safeSelf(phase.equals("invited"))||!validPeer(peer(),DUO.equals(kind)?6.25d:64d)||DUO.equals(kind)&&!RankMoments.enabled(DUO)||host&&PHOTO.equals(kind)&&!RankMoments.enabled(PHOTO)){cancel(tr("Rang-Moment abgebrochen","Rank moment cancelled"));return;}
		if(!phase.equals("accepted"))return;
		if(DUO.equals(kind)&&!aligned(peer())){cancel(tr("Ausrichtung geändert · High Five abgebrochen","Alignment changed · high five cancelled"));return;}
		// Cancels when the player has moved more than .040 from the position captured at countdown
		// scheduling.
		if(mc.field_71439_g.func_70092_e(x,y,z)>.040d){cancel(tr("Bewegung · Rang-Moment abgebrochen","Movement · rank moment cancelled"));return;}
		// Example: 2.3 s left rounds up to 3, which is announced once, then 2 and 1.
		int seconds=(int)Math.ceil((startAt-now)/1_000_000_000d);
		if(seconds>0&&seconds!=countdown)
		{
			countdown=seconds;
			notice((DUO.equals(kind)?tr("High Five in ","High five in "):tr("Siegfoto in ","Victory photo in "))+seconds);
		}
		if(now<startAt)return;
		if(DUO.equals(kind)&&!startedPose)
		{
			// Starts the role's pose, with the guest flagged by !host, passing how many
			// milliseconds late it starts so both sides line up.
			startedPose=Emotes.startDuo(!host,Math.max(0,(now-startAt)/1_000_000));
			poseToken=Emotes.started;
			if(!startedPose)cancel(tr("Emote nicht verfügbar","Emote unavailable"));
		}
		// The host expects emote 74 and the guest 75. A different emote or token means the pose
		// was interrupted.
		if(DUO.equals(kind)&&startedPose&&(Emotes.started!=poseToken||Emotes.emote!=(host?74:75))){cancel(tr("Emote beendet","Emote ended"));return;}
		if(PHOTO.equals(kind)&&!capturing&&!captured)
		{
			// A view-mode setting of 0 means F5 has not been chosen, which cancels the photo
			// instead of switching views.
			if(mc.field_71474_y.field_74320_O==0){cancel(tr("Für ein gemeinsames Foto vorher selbst F5 wählen.","Choose F5 yourself before taking a shared photo."));return;}
			capturing=true;
		}
	}
	@SubscribeEvent
	public void frame(TickEvent.RenderTickEvent event)
	{
		// capturing is cleared before any check, so each tick request produces at most one capture
		// attempt.
		if(event.phase!=TickEvent.Phase.END||!capturing)return;
		capturing=false;
		Minecraft mc=Minecraft.func_71410_x();
		if(!sharing()){decline();return;}
		if(id.isEmpty()||!PHOTO.equals(kind)||!safeSelf(false)||!validPeer(peer(),64d)||mc.field_71474_y.field_74320_O==0)return;
		if(!RankPhotoFrame.visible(mc,peer())){cancel(tr("Beide Spieler müssen vollständig im Bild sein.","Both players must be fully visible in frame."));return;}
		// The file name combines the local time to milliseconds with the first 8 characters of the
		// id.
		String filename="Ascend-Siegfoto-"+new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date())+"-"+id.substring(0,8)+".png";
		IChatComponent result=ScreenShotHelper.func_148259_a(mc.field_71412_D,filename,mc.field_71443_c,mc.field_71440_d,mc.func_147110_a());
		// Use the locale-independent vanilla key; the displayed success text must not decide capture success.
		boolean success=result instanceof ChatComponentTranslation&&((ChatComponentTranslation)result).func_150268_i().equals("screenshot.success");
		if(!success){cancel(result.func_150260_c());return;}
		captured=true;
		notice(result.func_150260_c());
		// Tells the server the photo is done. captured keeps photoPeer and the tick from capturing
		// again.
		JsonObject done=new JsonObject();done.addProperty("op","done");done.addProperty("id",id);send(done);
	}
}
