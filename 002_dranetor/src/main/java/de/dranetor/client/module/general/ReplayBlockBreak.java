/*
 * Records the local player's block-break stage into a packet buffer and later shows it as a crack
 * overlay during replay. write runs while recording: it reads the controller's current block and
 * damage through reflection and emits one stage byte plus a position, and read parses that on
 * playback. Each frame, show picks a target and stage, taken from recorded data or, when none was
 * recorded, estimated from repeated tool swings. draw then renders that stage's crack texture on
 * the block faces turned toward the eye, and hide clears the target. Static state caches reflected
 * fields and loaded textures, and static failure flags, once set, stop further capture or drawing.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemTool;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/** Records and replays the local block break progress. */
final class ReplayBlockBreak {
	/**
	 * Looked up on the first write and reused by every later call and instance.
	 */
	private static Field targetField;
	private static Field damageField;
	/**
	 * One cached texture per crack stage 0..9, filled by crackTexture on first use of that stage.
	 */
	private static final ResourceLocation[] CRACK_TEXTURES = new ResourceLocation[10];
	/**
	 * Nothing in this class clears these flags, so after one failure the matching method returns
	 * early from then on.
	 */
	private static boolean textureFailed;
	private static boolean captureFailed;

	/**
	 * True whenever the last read found any data, even a -1 stage; show then uses only recorded
	 * data and skips estimation.
	 */
	private boolean recorded;
	private BlockPos recordedTarget;
	private BlockPos shownTarget;
	private BlockPos legacyTarget;
	private int recordedStage;
	private int shownStage;
	private IBlockState legacyState;
	private long legacyStart;
	/**
	 * -1 means no swing has been seen for the current estimate target.
	 */
	private long legacySwing = -1;
	private boolean legacyConfirmed;

	/**
	 * Encoding is one signed byte holding a stage from 0 to 9, or -1 for none, followed by the
	 * packed position only when the stage is at least 0; read depends on this layout.
	 */
	static void write(PacketBuffer out, PlayerControllerMP controller) {
		if (controller == null || captureFailed)
			return;
		if (!controller.func_181040_m()) {
			out.writeByte(-1);
			return;
		}

		try {
			if (targetField == null) {
				targetField = ReflectionHelper.findField(PlayerControllerMP.class,
						"currentBlock", "field_178895_c");
				damageField = ReflectionHelper.findField(PlayerControllerMP.class,
						"curBlockDamageMP", "field_78770_f");
			}

			BlockPos target = (BlockPos) targetField.get(controller);
			// Example: damage 0.35 gives 3 - 1 = 2; damage 0 gives -1 and no position; damage 1.0
			// gives 9, and anything higher is capped at 9.
			int stage = Math.min(9, (int) (damageField.getFloat(controller) * 10.0F) - 1);
			out.writeByte(target != null && stage >= 0 ? stage : -1);
			if (target != null && stage >= 0)
				out.func_179255_a(target);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// After this, later writes return before writing a byte, so playback of those frames
			// finds an empty buffer.
			captureFailed = true;
			BwLog.LOG.warn("Could not record local block damage", e);
		}
	}

	/**
	 * An empty buffer leaves recorded false. A stage outside 0..9, or fewer than the 8 bytes of a
	 * packed position, leaves recordedTarget null, and show then selects nothing while still
	 * skipping estimation.
	 */
	void read(PacketBuffer in) {
		recorded = in.isReadable();
		recordedTarget = null;
		if (!recorded)
			return;
		recordedStage = in.readByte();
		if (recordedStage < 0 || recordedStage > 9 || in.readableBytes() < 8)
			return;
		recordedTarget = in.func_179259_c();
	}

	void reset() {
		recorded = false;
		recordedTarget = null;
		resetLegacy();
	}

	void resetLegacy() {
		legacyTarget = null;
		legacyState = null;
		legacySwing = -1;
		legacyConfirmed = false;
	}

	void show(Minecraft mc, long time, long swingAt, boolean onGround) {
		if (recorded) {
			if (recordedTarget != null && mc.field_71441_e.func_180495_p(recordedTarget)
					.func_177230_c().func_149688_o() != Material.field_151579_a)
				select(recordedTarget, recordedStage);
			return;
		}
		// Without recorded data, estimate the progress from repeated tool swings at the same block.
		ItemStack held = mc.field_71439_g.func_70694_bm();
		// A swing older than 300 or a held item that is neither a tool nor shears ends the
		// estimate.
		if (swingAt < 0 || time - swingAt > 300
				|| held == null || !(held.func_77973_b() instanceof ItemTool
				|| held.func_77973_b() instanceof ItemShears)) {
			resetLegacy();
			return;
		}

		MovingObjectPosition hit = mc.field_71439_g.func_174822_a(4.5, 1.0F);
		if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) {
			resetLegacy();
			return;
		}

		BlockPos target = hit.func_178782_a();
		IBlockState state = mc.field_71441_e.func_180495_p(target);
		// States are compared by identity, so any change of block state at the same position
		// restarts the estimate.
		if (!target.equals(legacyTarget) || state != legacyState) {
			resetLegacy();
			legacyTarget = target;
			legacyState = state;
			legacyStart = time;
			legacySwing = swingAt;
		} else if (legacySwing != swingAt) {
			legacyConfirmed = true;
			legacySwing = swingAt;
		}
		if (!legacyConfirmed)
			return;

		// The ground flag is swapped temporarily so the block's strength calculation sees the
		// replayed onGround value; finally restores it even if the call throws.
		boolean oldGround = mc.field_71439_g.field_70122_E;
		float damage;
		try {
			mc.field_71439_g.field_70122_E = onGround;
			damage = state.func_177230_c().func_180647_a(mc.field_71439_g, mc.field_71441_e, target);
		} finally {
			mc.field_71439_g.field_70122_E = oldGround;
		}
		// At 1 or more the block breaks instantly and has no crack stages; at 0 or less it never
		// progresses.
		if (damage <= 0.0F || damage >= 1.0F)
			return;

		// The elapsed time is divided by 50 before multiplying by per-step damage. Example: damage
		// 0.1 and 200 elapsed give 4 × 0.1 × 10 - 1 = 3; 500 elapsed gives 9, which is capped at
		// 8.
		int stage = Math.min(8, (int) ((time - legacyStart) / 50.0 * damage * 10.0) - 1);
		if (stage >= 0)
			select(target, stage);
	}

	private void select(BlockPos target, int stage) {
		shownTarget = target;
		shownStage = stage;
	}

	void draw(Minecraft mc, MontageShader shader) {
		if (shownTarget == null || textureFailed)
			return;
		Block block = mc.field_71441_e.func_180495_p(shownTarget).func_177230_c();
		block.func_180654_a(mc.field_71441_e, shownTarget);
		AxisAlignedBB bounds = block.func_180646_a(mc.field_71441_e, shownTarget);
		if (bounds == null)
			return;
		ResourceLocation texture = crackTexture(mc);
		if (texture == null)
			return;
		// A null result means the shader could not switch programs, and drawing is skipped before
		// any GL state is touched.
		Object previousProgram = shader.beginCrack();
		if (previousProgram == null)
			return;

		// The texture binding is not covered by the pushed attribute bits, so it is saved here and
		// restored separately in finally.
		int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT
				| GL11.GL_POLYGON_BIT | GL11.GL_CURRENT_BIT);
		try {
			mc.func_110434_K().func_110577_a(texture);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glEnable(GL11.GL_DEPTH_TEST);
			GL11.glDepthFunc(GL11.GL_LEQUAL);
			GL11.glDepthMask(false);
			GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
			// The negative offset pulls the overlay toward the camera, so with LEQUAL and depth
			// writes off it passes the depth test against the block's own faces.
			GL11.glPolygonOffset(-1.0F, -1.0F);
			GL11.glEnable(GL11.GL_ALPHA_TEST);
			GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL11.glDisable(GL11.GL_CULL_FACE);
			GL11.glColor4f(0.55F, 0.55F, 0.55F, 1.0F);

			AxisAlignedBB relative = bounds.func_72317_d(-mc.field_71439_g.field_70165_t,
					-mc.field_71439_g.field_70163_u, -mc.field_71439_g.field_70161_v);
			double eye = mc.field_71439_g.func_70047_e();
			for (EnumFacing face : EnumFacing.field_82609_l) {
				if (facesEye(relative, face, eye)) {
					int light = mc.field_71441_e.func_175626_b(shownTarget.func_177972_a(face), 0);
					// The packed light value is split into its low and high 16 bits as the two
					// lightmap coordinates.
					GL13.glMultiTexCoord2f(OpenGlHelper.field_77476_b, light & 0xFFFF, light >>> 16);
					GL11.glNormal3f(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
					drawFace(relative, face);
				}
			}
		} finally {
			GL11.glPopAttrib();
			GlStateManager.func_179144_i(previousTexture);
			shader.endCrack(previousProgram);
		}
	}

	/**
	 * The box is relative to the player's feet, so vertical faces are tested against eye height
	 * and horizontal faces against 0. Example: NORTH lies at minZ and is visible only when minZ >
	 * 0, meaning the viewer is on the lower-Z side.
	 */
	private static boolean facesEye(AxisAlignedBB block, EnumFacing face, double eye) {
		switch (face) {
			case DOWN: return eye < block.field_72338_b;
			case UP: return eye > block.field_72337_e;
			case NORTH: return block.field_72339_c > 0.0;
			case SOUTH: return block.field_72334_f < 0.0;
			case WEST: return block.field_72340_a > 0.0;
			case EAST: return block.field_72336_d < 0.0;
			default: return false;
		}
	}

	/**
	 * Each face gets one quad whose texture spans 0..1, whatever the box size.
	 */
	private static void drawFace(AxisAlignedBB b, EnumFacing face) {
		GL11.glBegin(GL11.GL_QUADS);
		switch (face.func_176740_k()) {
			case Y: {
				double y = face == EnumFacing.UP ? b.field_72337_e : b.field_72338_b;
				vertex(b.field_72340_a, y, b.field_72339_c, 0.0F, 0.0F);
				vertex(b.field_72340_a, y, b.field_72334_f, 0.0F, 1.0F);
				vertex(b.field_72336_d, y, b.field_72334_f, 1.0F, 1.0F);
				vertex(b.field_72336_d, y, b.field_72339_c, 1.0F, 0.0F);
				break;
			}
			case Z: {
				double z = face == EnumFacing.SOUTH ? b.field_72334_f : b.field_72339_c;
				vertex(b.field_72340_a, b.field_72337_e, z, 0.0F, 0.0F);
				vertex(b.field_72340_a, b.field_72338_b, z, 0.0F, 1.0F);
				vertex(b.field_72336_d, b.field_72338_b, z, 1.0F, 1.0F);
				vertex(b.field_72336_d, b.field_72337_e, z, 1.0F, 0.0F);
				break;
			}
			case X: {
				double x = face == EnumFacing.EAST ? b.field_72336_d : b.field_72340_a;
				vertex(x, b.field_72337_e, b.field_72339_c, 0.0F, 0.0F);
				vertex(x, b.field_72338_b, b.field_72339_c, 0.0F, 1.0F);
				vertex(x, b.field_72338_b, b.field_72334_f, 1.0F, 1.0F);
				vertex(x, b.field_72337_e, b.field_72334_f, 1.0F, 0.0F);
				break;
			}
			default: break;
		}
		GL11.glEnd();
	}

	private static void vertex(double x, double y, double z, float u, float v) {
		GL11.glTexCoord2f(u, v);
		GL11.glVertex3d(x, y, z);
	}

	/**
	 * Indexed by shownStage, which stays within 0..9 because read limits recorded stages to 0..9
	 * and the estimate caps at 8. The image comes from the default resource pack reached by
	 * reflection, and any failure sets textureFailed, which disables draw.
	 */
	private ResourceLocation crackTexture(Minecraft mc) {
		ResourceLocation texture = CRACK_TEXTURES[shownStage];
		if (texture != null)
			return texture;
		try {
			IResourcePack vanilla = (IResourcePack) ReflectionHelper.getPrivateValue(
					Minecraft.class, mc, "mcDefaultResourcePack", "field_110450_ap");
			ResourceLocation file = new ResourceLocation("textures/blocks/destroy_stage_" + shownStage + ".png");
			try (InputStream in = vanilla.func_110590_a(file)) {
				texture = mc.func_110434_K().func_110578_a("replay_crack",
						new DynamicTexture(ImageIO.read(in)));
				CRACK_TEXTURES[shownStage] = texture;
			}
			return texture;
		} catch (Exception e) {
			textureFailed = true;
			BwLog.LOG.warn("Could not load replay crack texture", e);
			return null;
		}
	}

	/**
	 * Only the target is cleared; the stage stays until the next select.
	 */
	void hide() {
		shownTarget = null;
	}
}
