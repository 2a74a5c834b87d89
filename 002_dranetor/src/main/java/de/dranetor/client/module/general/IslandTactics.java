/*
 * Builds and referees single-player tactics drills on a fixed island layout. scene() writes each
 * Mode's blocks, player kit and opponents into a ReplayPractice.Scene that carries a fresh
 * IslandTactics instance. During play the host calls tick() every game tick to decide whether the
 * run ends, runs brain() for each fake opponent, and reports player actions through canBreak,
 * broken, placed and hit. These calls share the counters, the placed-block set, the CHAIN stage
 * progress and the seeded READ intentions. reset() clears that state before each attempt, and
 * finish() freezes it into a Result.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.module.general.fake.ActionPack;
import de.dranetor.client.module.general.fake.FakePlayer;
import de.dranetor.client.module.general.fake.FakePlayers;
import de.dranetor.client.module.general.fake.PartnerBrain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDirectional;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.WorldServer;

/** Single-player tactics scenarios built on fixed island layouts. */
public final class IslandTactics
{
/**
 * Each drill carries a key, a time limit in seconds, and German and English texts; tr() picks the
 * language at call time.
 */
public enum Mode
{
	HIGHGROUND("highground", "Highground zurückholen", "Reclaim high ground", 45,
		"Vertreibe den Wächter und halte den Goldblock oben eine halbe Sekunde.",
		"Dislodge the guard and hold the upper gold block for half a second."),
	TRADE("bedtrade", "Bett-Tausch entscheiden", "Choose a bed trade", 40,
		"Rette dein Bett oder zerstöre das andere. Stoppe danach den Angreifer.",
		"Save your bed or break theirs. Then stop the attacker."),
	OUTNUMBERED("twovone", "2-gegen-1 überleben", "Survive two versus one", 35,
		"Überlebe 35 Sekunden oder besiege beide Gegner. Nutze die Engstellen.",
		"Survive 35 seconds or defeat both opponents. Use the chokepoints."),
	FIREBALL("surprisefireball", "Feuerball unter Überraschung", "Surprise fireball", 35,
		"Erreiche den Goldblock. Feuerbälle kommen aus wechselnden Richtungen.",
		"Reach the gold block. Fireballs arrive from changing directions."),
	SCARCE("scarceattack", "Angriff mit knappem Inventar", "Limited inventory attack", 45,
		"Zerstöre das Bett mit zwölf Blöcken, einer Schere und vier Herzen.",
		"Break the bed with twelve blocks, shears and four hearts."),
	READ("readopponent", "Gegner lesen", "Read the opponent", 45,
		"Besiege den Gegner. Beobachte Angriffe, Rückzüge und angetäuschte Vorstöße.",
		"Defeat the opponent. Watch attacks, retreats and feints."),
	REPAIR("pressurerepair", "Brücke reparieren unter Druck", "Repair under pressure", 35,
		"Repariere die Lücken und erreiche den Goldblock vor deinem Verfolger.",
		"Repair the gaps and reach the gold block ahead of the pursuer."),
	CHAIN("attackchain", "Bettangriff als komplette Kette", "Complete bed attack", 90,
		"Bridgen, Wächter weglocken, Block-in, Schere, Bett abbauen und zurück.",
		"Bridge, lure the guard, block in, use shears, break the bed and return.");

	public final String key;
	public final int seconds;
	private final String titleDe, en, instructionDe, instructionEn;

	/**
	 * Arguments come in the order German title, English title, seconds, German instruction,
	 * English instruction, so the parameter named title holds the German text.
	 */
	Mode(String key, String title, String en, int seconds, String instruction, String instructionEn) {
		this.key = key; titleDe = title; this.en = en; this.seconds = seconds;
		instructionDe = instruction; this.instructionEn = instructionEn;
	}

	public String title() { return tr(titleDe, en); }
	public String instruction() { return tr(instructionDe, instructionEn); }
	String germanTitle() { return titleDe; }
	String germanInstruction() { return instructionDe; }
}

/**
 * Immutable end-of-run snapshot, so later resets of the run do not change a shown review.
 */
public static final class Result
{
	public final ReplayPracticeReview.End end;
	public final float seconds;
	public final int hits, taken, blocks, shots, feintChases, timingHits, completedStages;
	public final boolean homeIntact, enemyIntact;
	private final int[] stages;

	/**
	 * elapsed is in ticks, so 700 ticks gives 35.0 s. blocks counts distinct positions in the
	 * placed set. Bed flags are read from the world at finish time. The stage array is cloned so a
	 * following reset() cannot overwrite it.
	 */
	Result(IslandTactics run, WorldServer world, ReplayPracticeReview.End end, int elapsed) {
		this.end = end; seconds = elapsed / 20.0f; hits = run.hits; taken = run.taken;
		blocks = run.placed.size(); shots = run.shots; feintChases = run.feintChases;
		timingHits = run.timingHits; completedStages = run.stage;
		homeIntact = bed(world, HOME); enemyIntact = bed(world, ENEMY); stages = run.stages.clone();
	}

	/**
	 * A stage holding -1 was never reached and shows a dash; 250 ticks shows "12.5 s". Locale.ROOT
	 * keeps the decimal point, and index must lie in 0..5.
	 */
	public String stageTime(int index) {
		return stages[index] < 0 ? "—" : String.format(Locale.ROOT, "%.1f s", stages[index] / 20.0f);
	}
}

/**
 * ENEMY and HOME are bed foot positions at the stand height, 30 blocks apart on the x axis.
 */
static final BlockPos ENEMY = new BlockPos(15, 100, 0), HOME = new BlockPos(-15, 100, 0);
/**
 * UPPER sits inside the raised HIGHGROUND platform. FINISH lies in the floor layer of the east
 * island, so the player stands on it.
 */
static final BlockPos UPPER = new BlockPos(1, 103, 0), FINISH = new BlockPos(18, 99, 0);
static final String WORLD = "ascend-island-tactics"; static final int Y = 100;

public final Mode mode; public final GuiScreen parent;
/**
 * stages holds the tick at which each of the six CHAIN stages was reached. placed records the
 * blocks the player placed, which repair and block-in checks require.
 */
private final int[] stages = new int[6]; private final Set<BlockPos> placed = new HashSet<>();
/**
 * result is volatile because finish() writes it while result() may be read from another thread.
 * lastChaseWindow limits feint-chase counting to once per 120-tick window.
 */
private volatile Result result; private int ticks, stage, hold, shots, hits, taken, feintChases, timingHits, lastChaseWindow = -1, enemyMinedAt, homeMinedAt;
/**
 * One READ intention per 120-tick window: 0 attack, 1 retreat, 2 feint. 24 windows cover 144 s,
 * longer than any time limit.
 */
private final int[] intentions = new int[24]; private boolean sheared;

/**
 * reset(1) seeds the intentions, so a new instance is ready to tick at once.
 */
IslandTactics(Mode mode, GuiScreen parent) { this.mode=mode; this.parent=parent; reset(1); }
public Result result() { return result; }
static String tr(String de,String en) { return Lang.english()?en:de; }

/**
 * Builds the scene for the current session's profile. It sets the replay callback to reopen the
 * parent screen, or to open the training world when there is no parent, and then leaves the server
 * before the practice starts.
 */
public static void start(Mode mode, GuiScreen parent) {
	Minecraft mc=Minecraft.func_71410_x();
	ReplayPractice.Scene scene=scene(mode,parent,mc.func_110432_I().func_148256_e());
	scene.replay=parent==null?(()->TrainingWorld.open(null)) : (()->mc.func_147108_a(parent));
	ReplayOpen.leaveServer(parent,()->ReplayPractice.start(scene),mode.title());
}

/**
 * The player starts at x -13.5 on the home island with slot 0 a weapon, slot 1 32 wool and slot 2
 * the shears item that canBreak and broken test for. Each branch then overrides the position or
 * kit.
 */
static ReplayPractice.Scene scene(Mode mode, GuiScreen parent, GameProfile self) {
	ReplayPractice.Scene s=new ReplayPractice.Scene(); s.tactics=new IslandTactics(mode,parent); s.oy=Y; s.description=mode.title();
	s.self=actor(self,-13.5,Y,.5); s.self.items[0]=new ItemStack(Items.field_151052_q); s.self.items[1]=new ItemStack(Blocks.field_150325_L,32,11); s.self.items[2]=new ItemStack(Items.field_151097_aZ);
	if (mode==Mode.HIGHGROUND) {
		// The 5x5 platform at y 103 spans x -1..3, so UPPER replaces one of its blocks. The guard
		// starts at Y+4, standing on top of it.
		floor(s,-9,9,-7,7,99,Blocks.field_150417_aV.func_176223_P()); floor(s,-1,3,-2,2,103,Blocks.field_150417_aV.func_176223_P()); put(s,UPPER,Blocks.field_150340_R.func_176223_P());
		s.self.x=-6.5; foe(s,"UpperGuard",2.5,Y+4,.5); }
	else if (mode==Mode.OUTNUMBERED || mode==Mode.READ) {
		floor(s,-12,12,-7,7,99,Blocks.field_150417_aV.func_176223_P());
		// Walls at x -3 and 3 are three blocks high except for |z| ≤ 1, which leaves 3-wide gaps
		// as chokepoints. The second rusher starts farther away.
		s.self.x=-7.5; if (mode==Mode.OUTNUMBERED) { for (int x:new int[]{-3,3}) for (int z=-7;z<=7;z++) if (Math.abs(z)>1) for (int y=Y;y<Y+3;y++) put(s,new BlockPos(x,y,z),Blocks.field_150344_f.func_176223_P()); foe(s,"FirstRusher",1.5,Y,.5); foe(s,"SecondRusher",9.5,Y,.5); }
		else foe(s,"TrickyRusher",2.5,Y,.5); }
	else {
		// Bridge modes use two islands, x -20..-10 and 10..21, with different wool colours.
		floor(s,-20,-10,-4,4,99,Blocks.field_150406_ce.func_176203_a(11)); floor(s,10,21,-4,4,99,Blocks.field_150406_ce.func_176203_a(14));
		// The bridge spans x -9..9. It is three wide for TRADE and one wide otherwise.
		floor(s,-9,9,mode==Mode.TRADE?-1:0,mode==Mode.TRADE?1:0,99,Blocks.field_150417_aV.func_176223_P());
		// Clears x -2..2, leaving the 5-block gap that CHAIN stage 0 checks with repaired(w,-2,2).
		if (mode==Mode.SCARCE || mode==Mode.CHAIN) for (int x=-2;x<=2;x++) put(s,new BlockPos(x,99,0),Blocks.field_150350_a.func_176223_P());
		// Two 2-wide gaps match the two repaired() calls in tick(). The hunter starts 8 blocks
		// behind the player.
		if (mode==Mode.REPAIR) { for (int x:new int[]{-4,-3,3,4}) put(s,new BlockPos(x,99,0),Blocks.field_150350_a.func_176223_P()); s.self.x=-10.5; foe(s,"BridgeHunter",-18.5,Y,.5); }
		put(s,FINISH,Blocks.field_150340_R.func_176223_P());
		if (mode==Mode.TRADE || mode==Mode.SCARCE || mode==Mode.CHAIN) buildBed(s,ENEMY,EnumFacing.EAST);
		// In TRADE the player starts beside the enemy bed while the trader is already on the
		// bridge toward HOME, so the player must choose which bed to race for.
		if (mode==Mode.TRADE) { buildBed(s,HOME,EnumFacing.WEST); s.self.x=7.5; foe(s,"BedTrader",-2.5,Y,.5); }
		else if (mode==Mode.TRADE || mode==Mode.SCARCE || mode==Mode.CHAIN) foe(s,"BedGuard", mode==Mode.CHAIN?11.5:13.5,Y,2.5);
		// Health 8 equals four hearts, with only 12 blocks.
		if (mode==Mode.SCARCE) { s.self.health=8; s.self.items[1].field_77994_a=12; }
		if (mode==Mode.FIREBALL) s.self.items[1].field_77994_a=48; }
	return s;
}

/**
 * Yaw -90 faces the player toward +x. foe() flips it to 90 so opponents face -x.
 */
private static ReplayPractice.Actor actor(GameProfile p,double x,double y,double z){ReplayPractice.Actor a=new ReplayPractice.Actor();a.profile=p;a.x=x;a.y=y;a.z=z;a.yaw=-90;a.ground=true;return a;}
private static void foe(ReplayPractice.Scene s,String name,double x,double y,double z){ReplayPractice.Actor a=actor(FakePlayers.profile(name),x,y,z);a.yaw=90;a.items[0]=new ItemStack(Items.field_151041_m);a.items[1]=new ItemStack(Blocks.field_150325_L,16,14);s.foes.add(a);}
private static void floor(ReplayPractice.Scene s,int x1,int x2,int z1,int z2,int y,IBlockState b){for(int x=x1;x<=x2;x++)for(int z=z1;z<=z2;z++)put(s,new BlockPos(x,y,z),b);} 

/**
 * The head goes one step along facing. Eight wool blocks then cover both halves: north, south,
 * above, behind the foot and beyond the head. For ENEMY facing east the head is at (16,100,0) and
 * the end caps are at x 14 and 17.
 */
private static void buildBed(ReplayPractice.Scene s,BlockPos foot,EnumFacing facing){
	IBlockState base=Blocks.field_150324_C.func_176223_P().func_177226_a(BlockDirectional.field_176387_N,facing);
	put(s,foot,base.func_177226_a(BlockBed.field_176472_a,BlockBed.EnumPartType.FOOT)); BlockPos head=foot.func_177972_a(facing);
	put(s,head,base.func_177226_a(BlockBed.field_176472_a,BlockBed.EnumPartType.HEAD));
	for(BlockPos p:new BlockPos[]{foot.func_177978_c(),foot.func_177968_d(),head.func_177978_c(),head.func_177968_d(),foot.func_177984_a(),head.func_177984_a(),foot.func_177972_a(facing.func_176734_d()),head.func_177972_a(facing)}) put(s,p,Blocks.field_150325_L.func_176203_a(14));
}

// Flat index into the scene's 49x49 layers: x and z offset by 24, y counted from 16 below Y.
private static void put(ReplayPractice.Scene s,BlockPos p,IBlockState b){int i=((p.func_177956_o()-Y+16)*49+p.func_177952_p()+24)*49+p.func_177958_n()+24;s.blocks[i]=Block.func_176210_f(b);}

/**
 * Clears every counter and marker, including the -1 "not yet" values. Seeding with 12900+attempt
 * makes each attempt number replay the same intentions. The first three windows are forced to
 * feint, attack and retreat, so the opening 18 s always show each behaviour once.
 */
void reset(int attempt) {
	result=null; stage=0; ticks=0; placed.clear(); Arrays.fill(stages,-1); hits=0; taken=0; shots=0; feintChases=0; timingHits=0; hold=0; lastChaseWindow=-1; homeMinedAt=enemyMinedAt=-1; sheared=false;
	Random r=new Random(12900L+attempt); for(int i=0;i<intentions.length;i++) intentions[i]=r.nextInt(3); intentions[0]=2; intentions[1]=0; intentions[2]=1;
}

/**
 * An actor counts as out when health is gone, when it is flagged dead, or when it has fallen below
 * y 94.
 */
private static boolean down(FakePlayer p){return p.func_110143_aJ()<=0||p.field_70128_L||p.field_70163_u<94;}
private static boolean bed(WorldServer w,BlockPos p){return w.func_180495_p(p).func_177230_c()==Blocks.field_150324_C;}
/**
 * Matches the foot or the head one step along f.
 */
private static boolean isBed(BlockPos p,BlockPos foot,EnumFacing f){return p.equals(foot)||p.equals(foot.func_177972_a(f));}

/**
 * Floor and island layers below Y and the raised gold block can never be broken.
 */
boolean protectedBlock(BlockPos p){return p.func_177956_o()<Y||p.equals(UPPER);} 
/**
 * Outside CHAIN, and beyond a squared distance of 12 (about 3.5 blocks) from ENEMY, anything above
 * the floor breaks. Near the enemy bed in CHAIN the bed opens at stage 4, and the surrounding
 * blocks open at stage 3 only with shears in hand.
 */
boolean canBreak(BlockPos p,EntityPlayer player){if(protectedBlock(p))return false;if(mode!=Mode.CHAIN||p.func_177951_i(ENEMY)>12)return true;if(isBed(p,ENEMY,EnumFacing.EAST))return stage>=4;return stage>=3&&player.func_70694_bm()!=null&&player.func_70694_bm().func_77973_b()==Items.field_151097_aZ;}
/**
 * Bed tick markers make a broken bed count as lost in tick(). In CHAIN, breaking defence with
 * shears at stage 3 sets sheared and moves to stage 4, which unlocks the bed.
 */
void broken(BlockPos p,EntityPlayer player){if(isBed(p,ENEMY,EnumFacing.EAST))enemyMinedAt=ticks;if(isBed(p,HOME,EnumFacing.WEST))homeMinedAt=ticks;if(mode==Mode.CHAIN&&stage==3&&p.func_177951_i(ENEMY)<=12&&player.func_70694_bm()!=null&&player.func_70694_bm().func_77973_b()==Items.field_151097_aZ){sheared=true;advance();}}
/**
 * In READ, hits landed while the opponent is not feinting count as timing hits.
 */
void placed(BlockPos p){placed.add(p);} void hit(boolean received){if(received)taken++;else{hits++;if(mode==Mode.READ&&intention()!=2)timingHits++;}}
/**
 * Windows are 120 ticks (6 s). Past the last window the final intention repeats.
 */
private int intention(){return intentions[Math.min(intentions.length-1,ticks/120)];}
/**
 * Stores the current tick for the current stage and moves on. Calls after the sixth stage are
 * ignored.
 */
private void advance(){if(stage<stages.length)stages[stage++]=ticks;}
public static String stageName(int i){String[]de={"Angebridgt","Wächter weggelockt / besiegt","Block-in gebaut","Schere eingesetzt","Bett abgebaut","Sicher zurück"};String[] en={"Bridged across","Guard lured / defeated","Block-in built","Shears used","Bed broken","Returned safely"};return Lang.english()?en[i]:de[i];}

/**
 * The checks run in priority order and the first match returns. Bots that are out stop. The second
 * OUTNUMBERED rusher waits 60 ticks and the REPAIR hunter waits 40. Anything not handled falls
 * through to the shared combat brain.
 */
Runnable brain(WorldServer w,FakePlayer bot,EntityPlayerMP player,PartnerBrain combat,int slot){return()->{
	if(down(bot)){bot.actions.stopAll();return;}
	if((mode==Mode.OUTNUMBERED&&slot==1&&ticks<60)||(mode==Mode.REPAIR&&ticks<40)){bot.actions.stopAll();return;}
	// The guard holds the top while the player is below Y+2.5. It aims and attacks every 5 ticks
	// only within 3 blocks and with line of sight.
	if(mode==Mode.HIGHGROUND&&player.field_70163_u<Y+2.5&&bot.field_70163_u>=Y+3.5){bot.actions.stopAll();bot.actions.lookAt(player.field_70165_t,player.field_70163_u+1,player.field_70161_v);if(bot.func_70068_e(player)<9&&bot.func_70685_l(player))bot.actions.interval(ActionPack.Type.ATTACK,5);return;}
	// While the home bed stands and the player is over 4 blocks away, the trader goes for the bed
	// instead of fighting.
	if(mode==Mode.TRADE&&bed(w,HOME)&&bot.func_70068_e(player)>16){mineHome(w,bot);return;}
	// For retreat or feint, with the bot not hurt, it keeps distance. During the first 32 ticks of
	// a feint window it advances if farther than 3 blocks. Otherwise it backs off at 0.65 when
	// within 7 blocks, stopping if the block behind its feet is air. After tick 32 of a feint
	// window, the player pushing east toward the bot on the bot's half counts one feint chase per
	// window.
	if(mode==Mode.READ&&intention()!=0&&bot.field_70737_aN==0){bot.actions.stopAll();bot.actions.lookAt(player.field_70165_t,player.field_70163_u+1,player.field_70161_v);int phase=ticks%120;double d=bot.func_70068_e(player);boolean sneakTest=intention()==2&&phase<32;bot.actions.forward=sneakTest&&d>9?1:(d<49?-.65f:0);Vec3 look=bot.func_70040_Z();if(w.func_175623_d(new BlockPos(bot.field_70165_t-look.field_72450_a*1.4,bot.field_70163_u-1,bot.field_70161_v-look.field_72449_c*1.4)))bot.actions.forward=0;if(intention()==2&&phase>=32&&player.field_70165_t>0&&player.field_70159_w>.05&&player.field_70165_t<bot.field_70165_t&&lastChaseWindow!=ticks/120){feintChases++;lastChaseWindow=ticks/120;}return;}
	bot.actions.attackBlocks=false;combat.run();
};}
/**
 * Stops walking and ray-traces from the eye to the centre of the HOME foot. If the first block hit
 * is within 3 blocks and above the floor, it mines continuously. Otherwise it walks toward the bed
 * sneaking, which keeps it from walking off edges.
 */
private void mineHome(WorldServer w,FakePlayer bot){bot.actions.strafe=0;bot.actions.forward=0;bot.actions.sprint=false;bot.actions.stop(ActionPack.Type.JUMP);Vec3 eye=bot.func_174824_e(1);Vec3 target=new Vec3(HOME.func_177958_n()+.5,Y+.5,.5);MovingObjectPosition hit=w.func_72933_a(eye,target);bot.actions.lookAt(target.field_72450_a,target.field_72448_b,target.field_72449_c);if(hit!=null&&hit.field_72307_f.func_72436_e(eye)<9&&hit.func_178782_a().func_177956_o()>=Y){bot.actions.attackBlocks=true;bot.actions.continuous(ActionPack.Type.ATTACK);}else{bot.actions.stop(ActionPack.Type.ATTACK);bot.actions.forward=1;bot.actions.sneak=true;}}

/**
 * Returns null to keep running. The void and out-of-bounds checks come before any win, so falling
 * always ends the run as VOID. The 23-block limit stays inside the 49-wide scene grid.
 */
ReplayPracticeReview.End tick(WorldServer w,EntityPlayerMP p,List<FakePlayer> fakes,int elapsed){
	ticks=elapsed; boolean dead=p.field_70163_u<94;if(dead)return ReplayPracticeReview.End.VOID;if(Math.abs(p.field_70165_t)>23||Math.abs(p.field_70161_v)>23||p.field_70163_u>Y+14)return ReplayPracticeReview.End.EDGE;
	// cleared needs at least one opponent, so an empty list never wins by clearing. Fireballs fire
	// every 80 ticks from tick 65, five in all. A bed only counts as standing if its block is a
	// bed and no break was recorded.
	boolean cleared=!fakes.isEmpty()&&fakes.stream().allMatch(IslandTactics::down);if(mode==Mode.FIREBALL&&(ticks==65||ticks==145||ticks==225||ticks==305||ticks==385))fireball(w,p);boolean eBed=bed(w,ENEMY)&&enemyMinedAt<0,hHome=bed(w,HOME)&&homeMinedAt<0;
	switch(mode){
		// hold counts consecutive ticks on UPPER with every guard out or below Y+2.5. Ten ticks is
		// the half second, and leaving resets it to 0.
		case HIGHGROUND:boolean on=p.field_70122_E&&new BlockPos(p.field_70165_t,p.field_70163_u-.05,p.field_70161_v).equals(UPPER);boolean far=fakes.stream().allMatch(f->down(f)||f.field_70163_u<Y+2.5);hold=on&&far?hold+1:0;if(hold>=10)return ReplayPracticeReview.End.WIN;break;
		case TRADE:if(cleared&&(hHome||!eBed))return ReplayPracticeReview.End.WIN;break;
		// Reaching the time limit counts as a WIN here, checked before the generic SURVIVED.
		case OUTNUMBERED:if(cleared||ticks>=mode.seconds*20)return ReplayPracticeReview.End.WIN;break;
		case FIREBALL:if(ticks>=100&&reached(p,FINISH))return ReplayPracticeReview.End.WIN;break;
		case SCARCE:if(!eBed)return ReplayPracticeReview.End.WIN;break;
		case READ:if(cleared)return ReplayPracticeReview.End.WIN;break;
		case REPAIR:if(repaired(w,-4,-3)&&repaired(w,3,4)&&reached(p,FINISH))return ReplayPracticeReview.End.WIN;break;
		// Stage checks run in order, so several stages can advance in one tick. Stage 1 reads the
		// first opponent and passes once it is lured west of x 8. Stage 3 advances in broken(),
		// not here. The win needs stage 5 and the player on the ground west of x -11.
		case CHAIN:if(stage==0&&p.field_70165_t>=5&&repaired(w,-2,2))advance();if(stage==1&&(cleared||fakes.get(0).field_70165_t<8))advance();if(stage==2&&p.field_70165_t>=11&&p.field_70165_t<=18&&Math.abs(p.field_70161_v)<=4&&enclosed(w,p))advance();if(stage==4&&sheared&&!eBed)advance();if(stage==5&&p.field_70122_E&&p.field_70165_t<-11){advance();return ReplayPracticeReview.End.WIN;}break;
	}
	// Time is up at seconds × 20 ticks, so 45 s gives 900 ticks.
	if(ticks>=mode.seconds*20)return ReplayPracticeReview.End.SURVIVED;return null;
}

/**
 * Counts the four horizontal neighbours at foot level that the player placed and that are still
 * solid. Three of them, plus a placed block two above the feet, count as a block-in.
 */
private boolean enclosed(WorldServer w,EntityPlayerMP p){BlockPos n=new BlockPos(p);int walls=0;for(EnumFacing f:EnumFacing.field_176754_o)if(placed.contains(n.func_177972_a(f))&&!w.func_175623_d(n.func_177972_a(f)))walls++;return walls>=3&&placed.contains(n.func_177981_b(2))&&!w.func_175623_d(n.func_177981_b(2));}
/**
 * Each x from a to b along the bridge line must hold a player-placed, non-air block. Pre-built
 * blocks do not count.
 */
private boolean repaired(WorldServer w,int a,int b){for(int x=a;x<=b;x++){BlockPos p=new BlockPos(x,99,0);if(!placed.contains(p)||w.func_175623_d(p))return false;}return true;}
/**
 * The player must be on the ground, on top of b, and b must still be the gold block.
 */
private static boolean reached(EntityPlayerMP p,BlockPos b){return p.field_70122_E&&new BlockPos(p.field_70165_t,p.field_70163_u-.05,p.field_70161_v).equals(b)&&p.field_70170_p.func_180495_p(b).func_177230_c()==Blocks.field_150340_R;}
/**
 * Seeding from intentions[3] and shots keeps the directions reproducible within an attempt. The
 * ball spawns 10 blocks away on a random bearing and 2 blocks above the player, and flies toward
 * the player sloping downward.
 */
private void fireball(WorldServer w,EntityPlayerMP p){Random r=new Random(9021L+intentions[3]*47L+shots*17L);double a=r.nextDouble()*Math.PI*2;double x=p.field_70165_t+Math.cos(a)*10,z=p.field_70161_v+Math.sin(a)*10;Vec3 v=new Vec3(p.field_70165_t-x,-1,p.field_70161_v-z).func_72432_b();BedwarsSim.SimFireball f=new BedwarsSim.SimFireball(w,p,v);f.func_70107_b(x,p.field_70163_u+2,z);f.field_70235_a=null;w.func_72838_d(f);shots++;}
/**
 * Remaining seconds round up: 900 - 881 = 19 ticks shows 1 s, and the value is clamped at 0. CHAIN
 * shows the next stage to reach.
 */
String hud(int elapsed){String goal=mode==Mode.CHAIN?(stage<6?stageName(stage):tr("Geschafft","Complete")):mode.title();return goal+" · "+Math.max(0,(mode.seconds*20-elapsed+19)/20)+" s · R: "+tr("Auswerten","Review")+" · M: "+tr("Menü","Menu");}
void finish(WorldServer w,ReplayPracticeReview.End end,int elapsed){result=new Result(this,w,end,elapsed);}
}
