package de.dranetor.client.module.general.fake;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** A server-side fake player driven by its {@link ActionPack}; setting it dead removes it through {@link FakePlayers}. */
public class FakePlayer extends EntityPlayerMP {

    public final ActionPack actions = new ActionPack(this);
    /** Brain run each tick while alive, before the actions are applied. */
    public volatile Runnable brain;
    private double velX, velY, velZ;
    private boolean velPending;
    int deadTicks;
    public double debugMaxY = -1000;
    public int statJumps, statPlaced;
    boolean removing; // removal has started

    protected FakePlayer(MinecraftServer server, WorldServer world, GameProfile profile) {
        super(server, world, profile, new ItemInWorldManager(world));
        // no spawn invulnerability: attacks land right away
        ReflectionHelper.setPrivateValue(EntityPlayerMP.class, this, 0, "respawnInvulnerabilityTicks", "field_147101_bU");
    }

    @Override
    public void func_70106_y() {
        // The first call hands removal to FakePlayers and returns. A later call, with removing
        // set, reaches super.
        if (!this.removing && !this.field_70170_p.field_72995_K) { // remove through the registry first
            this.removing = true;
            FakePlayers.remove(this);
            return;
        }
        super.func_70106_y();
    }

    @Override
    public void func_70664_aZ() {
        super.func_70664_aZ();
        this.statJumps++;
    }

    /** Stores a velocity that is applied on the next tick. */
    void queueVelocity(double x, double y, double z) {
        this.velX = x; this.velY = y; this.velZ = z; this.velPending = true;
    }

    void tickFake() {
        // Queued knockback is applied before the brain and actions see this tick.
        if (this.velPending) {
            this.field_70159_w = this.velX; this.field_70181_x = this.velY; this.field_70179_y = this.velZ;
            this.velPending = false;
        }
        // The brain and actions run only while the value checked here is above 0.
        if (func_110143_aJ() > 0) {
            Runnable tick = this.brain;
            if (tick != null) tick.run();
            this.actions.onUpdate();
        }
        // The start height is kept so that this update's vertical change is passed on.
        double y0 = this.field_70163_u;
        func_71127_g(); // player update otherwise driven by the connection
        func_71122_b(this.field_70163_u - y0, this.field_70122_E);
        // Tracks the highest y reached, starting from -1000.
        this.debugMaxY = Math.max(this.debugMaxY, this.field_70163_u);
    }
}
