package com.elroza.symbioses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.elroza.symbioses.client.SymbioteHorseRenderer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All state is static and keyed by the id that m_19879_ returns; entries stay until removed by
 * these methods.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
	private static final ResourceLocation TENDRIL_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	private static final ResourceLocation PARACHUTE_GEOMETRY = new ResourceLocation("symbioses", "models/item/symbiote_parachute.json");
	private static final ResourceLocation SYMBIOTE_HORSE_MODEL = new ResourceLocation("symbioses", "models/entity/symbiote_horse.obj");
	private static HorseObjModel symbioteHorseModel;
	private static final Map<Integer, HorseSuitView> HORSE_SUIT_CONTROLLERS = new HashMap<>();

	private static List<ParachuteElement> parachuteElements;
	private static final Map<Integer, HalfFaceView> HALF_FACE_HOSTS = new HashMap<>();
	private static final Set<Integer> FULL_HALF_FACE_RENDER_IDS = new HashSet<>();

	private record ParachuteElement(float[] from, float[] to, float[] origin, String axis, float angle, Map<String, float[]> faces) {
	}

	private record HalfFaceView(int hostId, long startedNanos, boolean retracting, String symbioteSlug) {
	}

	public static boolean isFullHalfFaceEntity(final Entity entity) {
		if (entity == null) return false;
		// Reading may also remove an expired entry.
		final HalfFaceView view = HALF_FACE_HOSTS.get(entity.m_19879_());
		if (view == null) return false;
		// A retracting half-face expires once its retract animation has had time to finish
		if (view.retracting && System.nanoTime() - view.startedNanos >= 950_000_000L) {
			HALF_FACE_HOSTS.remove(entity.m_19879_());
			FULL_HALF_FACE_RENDER_IDS.remove(entity.m_19879_());
			FULL_HALF_FACE_RENDER_IDS.remove(view.hostId);
			return false;
		}
		return true;
	}

	public static ResourceLocation fullHalfFaceHostTexture(final AbstractClientPlayer visibleBody) {
		if (visibleBody == null) return null;
		final HalfFaceView view = HALF_FACE_HOSTS.get(visibleBody.m_19879_());
		final Minecraft mc = Minecraft.m_91087_();
		// Null when there is no view, no level, or the host id is not an AbstractClientPlayer.
		return view != null && mc.f_91073_ != null && mc.f_91073_.m_6815_(view.hostId) instanceof final AbstractClientPlayer host ? host.m_108560_() : null;
	}

	public static boolean shouldHideFullSuitOuterHead(final Entity entity) {
		// Always false.
		return false;
	}

	private static ModelPart createHalfHead(final boolean rightHalf) {
		return createHalfHead(rightHalf, 0.0F, 0);
	}

	private static ModelPart createHalfHead(final boolean rightHalf, final float inflate, final int textureOffset) {
		final MeshDefinition mesh = new MeshDefinition();
		mesh.m_171576_().m_171599_("half", CubeListBuilder.m_171558_()
						.m_171514_(textureOffset + (rightHalf ? 4 : 0), 0)
						.m_171488_(rightHalf ? 0.0F : -4.0F, -8.0F, -4.0F, 4.0F, 8.0F, 8.0F, new CubeDeformation(inflate)),
				PartPose.f_171404_);
		return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("half");
	}

	private static List<ParachuteElement> parachuteElements() {
		if (parachuteElements != null) return parachuteElements;
		final List<ParachuteElement> result = new ArrayList<>();
		try (final var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_213713_(PARACHUTE_GEOMETRY).orElseThrow().m_215507_(), StandardCharsets.UTF_8)) {
			final JsonArray elements = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("elements");
			for (final JsonElement raw : elements) {
				final JsonObject element = raw.getAsJsonObject();
				final float[] from = jsonVector(element.getAsJsonArray("from"));
				final float[] to = jsonVector(element.getAsJsonArray("to"));
				final JsonObject rotation = element.has("rotation") ? element.getAsJsonObject("rotation") : null;
				// An element without rotation gets origin 0, axis "y" and angle 0.
				final float[] origin = rotation == null ? new float[]{0f, 0f, 0f} : jsonVector(rotation.getAsJsonArray("origin"));
				final String axis = rotation == null ? "y" : rotation.get("axis").getAsString();
				final float angle = rotation == null ? 0f : rotation.get("angle").getAsFloat();
				final Map<String, float[]> faces = new HashMap<>();
				for (final Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
					faces.put(face.getKey(), jsonVector(face.getValue().getAsJsonObject().getAsJsonArray("uv")));
				}
				result.add(new ParachuteElement(from, to, origin, axis, angle, faces));
			}
		} catch (final Exception ignored) {
		}
		// Only cache a successful load so a missing resource is retried later
		if (!result.isEmpty()) parachuteElements = result;
		return result;
	}

	private static float[] jsonVector(final JsonArray values) {
		// Length follows the JSON array; it is not checked to be 3.
		final float[] vector = new float[values.size()];
		for (int i = 0; i < vector.length; i++) vector[i] = values.get(i).getAsFloat();
		return vector;
	}

	public static void setHorseSuitState(final int controllerEntityId, final int horseEntityId, final boolean active, final int tint, final boolean untinted, final boolean moving, final boolean sprinting, final boolean riderMotion, final float initialHorseYaw) {
		if (active) {
			final HorseSuitView view = HORSE_SUIT_CONTROLLERS.get(controllerEntityId);
			// Only the first active call creates a view, which starts the spawn copy and fixes the
			// initial yaw; later calls keep both.
			if (view == null) HORSE_SUIT_CONTROLLERS.put(controllerEntityId, new HorseSuitView(tint, untinted, horseEntityId, moving, sprinting, riderMotion, initialHorseYaw));
			else view.update(tint, untinted, horseEntityId, moving, sprinting, riderMotion);
			final Entity controller = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(controllerEntityId);
			// The visual box is reapplied on every active update.
			if (controller != null) setHorseSuitVisualBoundingBox(controller);
		} else {
			// Removing the view also ends any spawn copy; a later activation starts a new one.
			HORSE_SUIT_CONTROLLERS.remove(controllerEntityId);
			final Entity controller = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(controllerEntityId);
			if (controller != null) controller.m_6210_();
		}
	}

	public static boolean isHorseSuitVisualController(final Entity entity) {
		return entity != null && HORSE_SUIT_CONTROLLERS.containsKey(entity.m_19879_());
	}

	public static boolean isHorseSuitRiderMotion(final Entity vehicle) {
		if (vehicle == null) return false;
		// Several controllers may share one horse id; any of them with riderMotion set is enough.
		for (final HorseSuitView view : HORSE_SUIT_CONTROLLERS.values()) if (view.horseEntityId == vehicle.m_19879_() && view.riderMotion) return true;
		return false;
	}

	public static boolean isHorseSuitHost(final Entity entity) {
		return entity != null && HORSE_SUIT_CONTROLLERS.values().stream().anyMatch(view -> view.horseEntityId == entity.m_19879_());
	}

	public static boolean isRidingHorseSuit(final Entity entity) {
		if (entity == null || entity.m_20202_() == null) return false;
		final int vehicleId = entity.m_20202_().m_19879_();
		return HORSE_SUIT_CONTROLLERS.values().stream().anyMatch(view -> view.horseEntityId == vehicleId);
	}

	public static boolean isHorseSuitRiderControllerPair(final Entity first, final Entity second) {
		// Order of the two entities does not matter.
		return first != null && second != null && ((isRidingHorseSuit(first) && isHorseSuitVisualController(second)) || (isRidingHorseSuit(second) && isHorseSuitVisualController(first)));
	}

	private static void setHorseSuitVisualBoundingBox(final Entity controller) {
		final double halfX = 1.0 / 2.0;
		final double halfZ = 3.0 / 2.0;
		// Box is 1 wide in X, 3 deep in Z and 2.5 tall from the feet; at x = 10 it spans 9.5 to
		// 10.5.
		controller.m_20011_(new AABB(controller.m_20185_() - halfX, controller.m_20186_(), controller.m_20189_() - halfZ, controller.m_20185_() + halfX, controller.m_20186_() + 2.5, controller.m_20189_() + halfZ));
	}

	private static HorseObjModel symbioteHorseModel() {
		if (symbioteHorseModel != null) return symbioteHorseModel;
		final List<Vec3> positions = new ArrayList<>();
		final List<float[]> uvs = new ArrayList<>();
		final List<HorseObjFace> faces = new ArrayList<>();
		int material = 1;
		try (final var reader = new BufferedReader(new InputStreamReader(Minecraft.m_91087_().m_91098_().m_213713_(SYMBIOTE_HORSE_MODEL).orElseThrow().m_215507_(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				final String[] part = line.trim().split("\\s+");
				if (part.length == 0) continue;
				if ("v".equals(part[0]) && part.length >= 4) positions.add(new Vec3(Double.parseDouble(part[1]), Double.parseDouble(part[2]), Double.parseDouble(part[3])));
				else if ("vt".equals(part[0]) && part.length >= 3) uvs.add(new float[]{Float.parseFloat(part[1]), 1.0F - Float.parseFloat(part[2])});
				else if ("usemtl".equals(part[0]) && part.length >= 2) material = switch (part[1]) { case "m_39b7b710-0a6b-83c1-a390-c0c2a46b2169" -> 0; case "m_0a459536-ab6b-77c6-fb1a-8f37d51eafda" -> 2; case "m_8a96ad40-3544-40d2-f69a-e8d22a68a457" -> 3; default -> 1; };
				else if ("f".equals(part[0]) && part.length >= 4) {
					final int[] vertex = new int[part.length - 1];
					final int[] uv = new int[part.length - 1];
					for (int i = 1; i < part.length; i++) {
						final String[] index = part[i].split("/");
						// OBJ indices start at 1; stored indices start at 0.
						vertex[i - 1] = Integer.parseInt(index[0]) - 1;
						// A missing texture index is stored as -1, which renderHorseFace draws
						// with uv (0, 0).
						uv[i - 1] = index.length > 1 && !index[1].isEmpty() ? Integer.parseInt(index[1]) - 1 : -1;
					}
					// Fan-triangulate polygons
					for (int i = 1; i < vertex.length - 1; i++) faces.add(new HorseObjFace(material, new int[]{vertex[0], vertex[i], vertex[i + 1]}, new int[]{uv[0], uv[i], uv[i + 1]}));
				}
			}
		} catch (final Exception ignored) {
		}
		// Cached even if reading failed, so a partial or empty model is kept from then on.
		symbioteHorseModel = new HorseObjModel(positions, uvs, faces);
		return symbioteHorseModel;
	}

	private static void renderHorseSuitModels(final RenderLevelStageEvent event) {
		if (HORSE_SUIT_CONTROLLERS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		final Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		final var camera = event.getCamera().m_90583_();
		final float partial = event.getPartialTick();
		for (final var entry : HORSE_SUIT_CONTROLLERS.entrySet()) {
			if (!(mc.f_91073_.m_6815_(entry.getKey()) instanceof final LivingEntity controller)) continue;
			if (mc.f_91066_.m_92176_().m_90612_() && (controller == mc.f_91074_ || controller == mc.m_91288_())) continue;
			final PoseStack pose = event.getPoseStack();
			// Pushed only after both continue checks so every push meets the pop at the end of the
			// iteration.
			pose.m_85836_();
			final Vec3 target = new Vec3(Mth.m_14139_(partial, controller.f_19854_, controller.m_20185_()), Mth.m_14139_(partial, controller.f_19855_, controller.m_20186_()), Mth.m_14139_(partial, controller.f_19856_, controller.m_20189_()));
			final HorseSuitView view = entry.getValue();
			Entity horseEntity = mc.f_91073_.m_6815_(view.horseEntityId);
			// Briefly keep drawing the original horse while the suit takes its shape
			if (view.isSpawnCopyActive() && horseEntity instanceof LivingEntity horse) {
				// The previous invisibility flag is restored after drawing so the horse's own
				// state is unchanged.
				final boolean wasInvisible = horse.m_20145_();
				horse.m_6842_(false);
				mc.m_91290_().m_114384_(horse, horse.m_20185_() - camera.f_82479_, horse.m_20186_() - camera.f_82480_, horse.m_20189_() - camera.f_82481_, Mth.m_14179_(partial, horse.f_19859_, horse.m_146908_()), partial, event.getPoseStack(), mc.m_91269_().m_110104_(), 0xF000F0);
				horse.m_6842_(wasInvisible);
			}
			final Vec3 location = view.smoothLocation(target);
			pose.m_85837_(location.f_82479_ - camera.f_82479_, location.f_82480_ - camera.f_82480_, location.f_82481_ - camera.f_82481_);
			// During the spawn copy smoothYaw is never called, so yaw smoothing starts from the
			// first live yaw after the copy ends, not from initialHorseYaw.
			final float yaw = view.isSpawnCopyActive() ? view.initialHorseYaw : view.smoothYaw(Mth.m_14189_(partial, controller.f_20884_, controller.f_20883_));
			pose.m_252781_(Axis.f_252436_.m_252977_(270.0F - yaw));
			// These offsets apply in rotated but unscaled space, while the translate after the 4.8
			// scale is multiplied by it: -0.5 becomes -2.4 blocks and -0.51 becomes about -2.45.
			pose.m_85837_(-0.3, 0.0, -0.15);
			pose.m_85841_(4.8F, 4.8F, 4.8F);
			pose.m_85837_(-0.5, -0.51, -0.5);
			SymbioteHorseRenderer.render(pose, controller, mc.m_91269_().m_110104_(), entry.getValue().tint, entry.getValue().untinted, entry.getValue().moving, entry.getValue().sprinting);
			renderHorseSuitTendrils(pose, mc.m_91269_().m_110104_(), entry.getValue().tint, controller.m_19879_(), controller.f_19797_ + partial);
			pose.m_85849_();
		}
	}

	private static void renderHorseSuitTendrils(final PoseStack pose, final MultiBufferSource.BufferSource buffers, final int tint, final int ownerId, final float age) {
		final VertexConsumer consumer = buffers.m_6299_(RenderType.m_110446_(TENDRIL_TEXTURE));
		final Vec3 rearOrigin = new Vec3(0.10000000000000009, 0.8812500000000001, 0.5203125000000002);
		// Shrink the tendril bundle around its rear anchor point
		pose.m_85836_();
		pose.m_85837_(rearOrigin.f_82479_, rearOrigin.f_82480_, rearOrigin.f_82481_);
		pose.m_85841_(0.15F, 0.15F, 0.15F);
		pose.m_85837_(-rearOrigin.f_82479_, -rearOrigin.f_82480_, -rearOrigin.f_82481_);
		for (int tendril = 0; tendril < 12; tendril++) {
			// Spreads the 12 tendrils evenly from -1 (tendril 0) to +1 (tendril 11).
			final double fan = (tendril - 5.5) / 5.5;
			// Mixing in ownerId keeps tendrils of different controllers out of step.
			final double seed = ownerId * 0.371 + tendril * 2.731;
			Vec3 previous = rearOrigin;
			for (int segment = 1; segment <= 9; segment++) {
				final double t = segment / 9.0;
				// tendril % 4 gives four sway speeds, from 0.275 up to 0.4625.
				final double sway = age * (0.275 + tendril % 4 * 0.0625) + seed + segment * 0.34;
				final double fanAngle = fan * 0.2 + Math.sin(sway * 0.43) * 0.08;
				final Vec3 horizontal = new Vec3(-Math.cos(fanAngle), 0.0, Math.sin(fanAngle));
				final double lift = 0.46 - t * 0.82 + Math.cos(sway * 1.17) * 0.3 + fan * 0.015;
				final Vec3 direction = horizontal.m_82490_(0.52 + Math.sin(sway) * 0.1).m_82520_(0.0, lift, 0.0).m_82541_();
				// Nine segments of 0.095 give each tendril a length of 0.855 before the 0.15
				// scale.
				final Vec3 current = previous.m_82549_(direction.m_82490_(0.095));
				drawRoamingTendrilTube(consumer, pose, previous, current, 15728880, tint);
				previous = current;
			}
		}
		pose.m_85849_();
	}

	private static void renderHorseFace(final VertexConsumer consumer, final PoseStack pose, final HorseObjModel model, final HorseObjFace face, final int light, final int red, final int green, final int blue) {
		final Vec3 first = model.positions.get(face.vertex[0]);
		final Vec3 second = model.positions.get(face.vertex[1]);
		final Vec3 third = model.positions.get(face.vertex[2]);
		// One normal per triangle, so every face is shaded flat and its direction follows the
		// vertex winding.
		final Vec3 normal = second.m_82546_(first).m_82537_(third.m_82546_(first)).m_82541_();
		for (int i = 0; i < 3; i++) {
			final Vec3 point = model.positions.get(face.vertex[i]);
			// Out-of-range or missing uv indices fall back to (0, 0).
			final float[] uv = face.uv[i] >= 0 && face.uv[i] < model.uvs.size() ? model.uvs.get(face.uv[i]) : new float[]{0.0F, 0.0F};
			consumer.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
					.m_6122_(red, green, blue, 255).m_7421_(uv[0], uv[1])
					.m_86008_(OverlayTexture.f_118083_).m_85969_(light)
					.m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
					.m_5752_();
		}
	}

	private static final class HorseSuitView {
		private int tint;
		private boolean untinted;
		private int horseEntityId;
		private Vec3 smoothedLocation;
		private float smoothedYaw;
		private boolean initialized;
		private boolean yawInitialized;
		private boolean moving;
		private boolean sprinting;
		private boolean riderMotion;
		/**
		 * Fixed two seconds after construction; update() never resets it, so only a newly created
		 * view (first activation, or one after deactivation) shows the spawn copy.
		 */
		private final long spawnCopyEndsAtNanos = System.nanoTime() + 2_000_000_000L;
		private final float initialHorseYaw;

		/**
		 * initialHorseYaw is set only here; later updates keep the yaw from the first activation.
		 */
		HorseSuitView(final int tint, final boolean untinted, final int horseEntityId, final boolean moving, final boolean sprinting, final boolean riderMotion, final float initialHorseYaw) {
			this.initialHorseYaw = initialHorseYaw;
			update(tint, untinted, horseEntityId, moving, sprinting, riderMotion);
		}

		void update(final int tint, final boolean untinted, final int horseEntityId, final boolean moving, final boolean sprinting, final boolean riderMotion) {
			this.tint = tint;
			this.untinted = untinted;
			this.horseEntityId = horseEntityId;
			this.moving = moving;
			this.sprinting = sprinting;
			this.riderMotion = riderMotion;
		}

		boolean isSpawnCopyActive() {
			return System.nanoTime() < spawnCopyEndsAtNanos;
		}

		Vec3 smoothLocation(final Vec3 target) {
			// Snap instead of easing when the target jumps more than 6 blocks
			if (!initialized || smoothedLocation == null || smoothedLocation.m_82557_(target) > 36.0) {
				smoothedLocation = target;
				initialized = true;
			} else smoothedLocation = smoothedLocation.m_165921_(target, 0.38);
			return smoothedLocation;
		}

		float smoothYaw(final float target) {
			if (!yawInitialized) {
				smoothedYaw = target;
				yawInitialized = true;
			} else smoothedYaw = Mth.m_14189_(0.38F, smoothedYaw, target);
			return smoothedYaw;
		}
	}

	private record HorseObjFace(int material, int[] vertex, int[] uv) {
	}

	private record HorseObjModel(List<Vec3> positions, List<float[]> uvs, List<HorseObjFace> faces) {
	}

}
