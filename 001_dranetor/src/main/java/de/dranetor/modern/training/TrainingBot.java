/*
 * Runs a sparring partner as a class_3222 without a client, wired to LocalConnection, which
 * discards every packet sent to it. Each method_5773 call asks TrainingModule whether it owns this
 * server and is fighting this bot's UUID; if not, the bot only stops moving horizontally.
 * Otherwise it faces training.player() and sets its velocity from Controls and botStyle. It also
 * stays within 14 of the origin, jumps on a schedule and attacks on a cooldown counted in its own
 * ticks.
 */
package de.dranetor.modern.training;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5454;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.class_9812;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

final class TrainingBot extends class_3222 {
    private final TrainingModule training;
    /**
     * 0 gives the name Trainingspartner and any other value gives Partner_2. It also offsets the
     * strafe phase so that two bots strafe in opposite directions.
     */
    private final int number;
    /**
     * Advances only while fighting, and times the strafe flips, the jumps and the attacks.
     */
    private int ticks;
    private int attackAfter;

    TrainingBot(MinecraftServer server, class_3218 level, TrainingModule training, int number) {
        super(
                server,
                level,
                new GameProfile(UUID.randomUUID(), number == 0 ? "Trainingspartner" : "Partner_2"),
                class_8791.method_53821());
        this.training = training;
        this.number = number;
        this.field_13987 = new class_3244(
                server,
                new LocalConnection(),
                this,
                class_8792.method_53824(method_7334(), false)) {
            @Override
            public boolean method_76685() {
                return true;
            }
        };
        method_7336(class_1934.field_9215);
    }

    @Override
    public void method_5773() {
        // ticks does not advance on this path, so the timing resumes where it stopped.
        if (!training.owns(method_51469().method_8503()) || !training.fighting(method_5667())) {
            method_18800(0.0, method_18798().field_1351, 0.0);
            super.method_5773();
            method_14226();
            return;
        }
        ticks++;
        class_3222 target = training.player();
        TrainingRules.Controls c = training.controls();
        if (target != null && target.method_5805()) {
            class_243 d = target.method_73189().method_1020(method_73189());
            // The 0.001 floor keeps the divisions below finite when the target is straight above
            // the bot.
            double horizontal = Math.max(0.001, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350));
            double distance = d.method_1033();
            // Yaw is atan2(-dx, dz): a target along +z gives yaw 0, and one along +x gives -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
            float pitch = (float) -Math.toDegrees(Math.atan2(target.method_23320() - method_23320(), horizontal));
            method_36456(yaw);
            method_5847(yaw);
            method_5636(yaw);
            method_36457(pitch);
            // side flips every 30 ticks; bot 0 starts at +1 and bot 1 at -1.
            double side = (((ticks / 30) + number) % 2 == 0) ? 1.0 : -1.0;
            double strafe = (c.strafe() / 100.0) * side;
            double forward = c.attacks() ? (distance > 2.4 ? 1.0 : distance < 1.6 ? -0.6 : 0.1) : 0.0;
            if (c.attacks()) {
                // Style 1 presses in to 1.8, style 2 backs off when the target's method_7261(0.0F)
                // exceeds 0.85 within 3, and style 3 holds between 2.6 and 3.5.
                forward = switch (training.botStyle()) {
                    case 1 -> distance > 1.8 ? 1.0 : 0.2;
                    case 2 -> target.method_7261(0.0F) > 0.85 && distance < 3.0 ? -0.7 : distance > 2.5 ? 0.7 : 0.0;
                    case 3 -> distance < 2.6 ? -0.8 : distance > 3.5 ? 0.5 : 0.0;
                    default -> forward;
                };
            }
            // Forward follows the unit vector to the target and strafe follows its perpendicular,
            // both times speed. For a target along +z with forward 1, strafe 0.5 and speed 0.2,
            // this gives vx 0.1 and vz 0.2.
            double vx = ((d.field_1352 / horizontal) * forward + (d.field_1350 / horizontal) * strafe) * c.speed();
            double vz = ((d.field_1350 / horizontal) * forward - (d.field_1352 / horizontal) * strafe) * c.speed();
            // A step that would pass 14 from 0 on x or z becomes a 3% pull back on both axes, for
            // example -0.45 at x 15.
            if (Math.abs(method_23317() + vx) > 14 || Math.abs(method_23321() + vz) > 14) {
                vx = -method_23317() * 0.03;
                vz = -method_23321() * 0.03;
            }
            method_18800(vx, method_18798().field_1351, vz);
            method_5728(forward > 0.5);
            // The period is max(8, 110 - jump), so jump 100 jumps every 10 ticks and jump 10 every
            // 100.
            if (method_24828() && c.jump() > 0 && ticks % Math.max(8, 110 - c.jump()) == 0) {
                method_6043();
            }
            // An attack needs a warm-up of 40 plus reaction ticks. The next attack then waits
            // max(10, reaction) ticks, so reaction 5 still waits 10.
            if (c.attacks() && ticks > 40 + c.reaction() && ticks >= attackAfter && distance <= c.reach() && method_6057(target)) {
                method_6104(class_1268.field_5808);
                method_7324(target);
                attackAfter = ticks + Math.max(10, c.reaction());
            }
        }
        super.method_5773();
        method_14226();
    }

    @Override
    public class_1937 method_73183() {
        return super.method_51469();
    }

    public @Nullable class_1297 method_5731(class_5454 source) {
        return super.method_61275(source);
    }

    /**
     * Gives the bot a connection without a socket: the send methods drop their packet, both
     * boolean queries return true, and the address is loopback on port 0.
     */
    private static final class LocalConnection extends class_2535 {
        LocalConnection() {
            super(class_2598.field_11941);
        }

        @Override
        public void method_10743(class_2596<?> packet) {
            // Pakete an den lokalen Bot werden verworfen.
        }

        @Override
        public void method_10752(class_2596<?> packet, ChannelFutureListener listener) {
            // Pakete an den lokalen Bot werden verworfen.
        }

        @Override
        public void method_52906(
                class_2596<?> first,
                ChannelFutureListener listener,
                boolean forceFlush) {
            // Pakete an den lokalen Bot werden verworfen.
        }

        @Override
        public boolean method_10758() {
            return true;
        }

        @Override
        public boolean method_10756() {
            return true;
        }

        @Override
        public void method_10754() {
        }

        @Override
        public void method_10747(class_2561 reason) {
            // Kein Netzwerkzustand vorhanden.
        }

        @Override
        public void method_60924(class_9812 details) {
            // Kein Netzwerkzustand vorhanden.
        }

        @Override
        public SocketAddress method_10755() {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        }

        @Override
        protected void method_10770(ChannelHandlerContext context, class_2596<?> message) {
            super.method_10770(context, message);
        }
    }
}
