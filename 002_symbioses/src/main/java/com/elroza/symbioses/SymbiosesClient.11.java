package com.elroza.symbioses;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only on the client distribution and on the mod event bus, so nothing in this class is
 * loaded on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final ResourceLocation VENOM_HEAD = new ResourceLocation("fsang",
            "textures/models/skin/symbiote_venom2.png");
    /**
     * A plain white texture, so the per-vertex color passed to the tubes alone decides the tendril
     * color.
     */
    private static final ResourceLocation TENDRIL_TEXTURE = new ResourceLocation("minecraft",
            "textures/block/white_concrete.png");




    /**
     * Draws a symbiote head as a player-style head model, plus eight tubes that bridge from the
     * host's back to the back of the head.
     */
    private static final class SymbioteHeadRenderer extends EntityRenderer<SymbioteHeadEntity> {
        private final ModelPart head;
        private final ModelPart hat;

        SymbioteHeadRenderer(EntityRendererProvider.Context context) {
            super(context);
            ModelPart root = context.m_174023_(ModelLayers.f_171162_);
            this.head = root.m_171324_("head");
            this.hat = root.m_171324_("hat");
            this.f_114477_ = 0.0F;
        }

        /**
         * The tendrils are drawn before the early return, so they still appear when the head model
         * itself is skipped.
         */
        @Override
        public void m_7392_(SymbioteHeadEntity entity, float yaw, float partialTick,
                PoseStack pose, MultiBufferSource buffers, int light) {
            Minecraft minecraft = Minecraft.m_91087_();
            renderTendrils(entity, partialTick, pose, buffers, light);
            // When the options check holds and this entity is the one returned by headViewEntity,
            // the head model and the base render are both skipped.
            if (minecraft.f_91066_.m_92176_().m_90612_() && headViewEntity() == entity) {
                return;
            }
            pose.m_85836_();
            pose.m_85837_(0.0D, -0.25D, 0.0D);
            // Mirrors X and Y. Together with the 180 added to yaw, this sets the model's facing.
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F + yaw));
            // Converts pitch from degrees to radians (pi/180), e.g. 30 degrees gives about 0.524.
            this.head.f_104203_ = entity.m_146909_() * 0.017453292F;
            this.head.f_104204_ = 0.0F;
            // The hat layer copies the head rotation so the overlay stays aligned with the head.
            this.hat.f_104203_ = this.head.f_104203_;
            this.hat.f_104204_ = 0.0F;
            ResourceLocation texture = headTexture(entity);
            VertexConsumer venom = buffers.m_6299_(RenderType.m_110473_(texture));
            this.head.m_104306_(pose, venom, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            this.hat.m_104306_(pose, venom, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85849_();
            super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        }

        /**
         * Builds each tendril as a 12-segment cubic Bezier in coordinates relative to the head
         * entity, because the pose stack origin is the head.
         */
        private void renderTendrils(SymbioteHeadEntity entity, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            // The host is looked up by id every frame. If it is not present in the client level,
            // no tendrils are drawn, but the head still is.
            Entity host = entity.m_9236_().m_6815_(entity.getHostEntityId());
            if (host == null) return;
            // All positions are interpolated between the previous and current tick by partialTick,
            // so the tubes move smoothly between ticks.
            Vec3 headPosition = new Vec3(
                    Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            double hostX = Mth.m_14139_(partialTick, host.f_19790_, host.m_20185_());
            double hostY = Mth.m_14139_(partialTick, host.f_19791_, host.m_20186_());
            double hostZ = Mth.m_14139_(partialTick, host.f_19792_, host.m_20189_());
            float hostYaw = Mth.m_14189_(partialTick, host.f_19859_, host.m_146908_());
            double radians = Math.toRadians(hostYaw);
            // Horizontal facing from yaw: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0). Right is
            // (z,0,-x), so yaw 0 gives (1,0,0).
            Vec3 forward = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
            Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            float headYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
            double headRadians = Math.toRadians(headYaw);
            Vec3 headForward = new Vec3(-Math.sin(headRadians), 0.0D, Math.cos(headRadians));
            Vec3 headBack = headForward.m_82490_(-1.0D);
            Vec3 headRight = new Vec3(headForward.f_82481_, 0.0D, -headForward.f_82479_);
            // The anchor is 0.27 behind the host, at 0.72 times the host's m_20192_() above its
            // feet.
            Vec3 backCenter = new Vec3(hostX, hostY + host.m_20192_() * 0.72D, hostZ)
                    .m_82546_(forward.m_82490_(0.27D));
            VertexConsumer tubes = buffers.m_6299_(RenderType.m_110446_(TENDRIL_TEXTURE));
            // Parallel arrays indexed by tendril. All four must stay the same length, since the
            // loop bound comes from side alone.
            double[] side = {-0.24D, -0.16D, -0.08D, -0.025D, 0.025D, 0.08D, 0.16D, 0.24D};
            double[] height = {-0.16D, 0.02D, 0.14D, -0.06D, 0.1D, -0.12D, 0.05D, 0.17D};
            double[] headSide = {-0.20D, -0.07D, 0.07D, 0.20D, -0.20D, -0.07D, 0.07D, 0.20D};
            // The head ends form two rows of four: a lower row near -0.17 and an upper row near
            // 0.08.
            double[] headHeight = {-0.16D, -0.18D, -0.18D, -0.16D, 0.07D, 0.10D, 0.10D, 0.07D};
            // Venom tendrils use a near-black 0x050505, which unpacks to 5,5,5. Other types take
            // their slug color.
            int tendrilColor = "venom".equals(entity.getSymbioteType()) ? 0x050505
                    : Symbioses.colorOfSlug(entity.getSymbioteType());
            for (int index = 0; index < side.length; index++) {
                // Only start is made head-relative here. end is already built from head-relative
                // offsets.
                Vec3 start = backCenter.m_82549_(right.m_82490_(side[index]))
                        .m_82520_(0.0D, height[index], 0.0D).m_82546_(headPosition);
                Vec3 end = headBack.m_82490_(0.265D).m_82549_(headRight.m_82490_(headSide[index]))
                        .m_82520_(0.0D, headHeight[index], 0.0D);
                Vec3 span = end.m_82546_(start);
                // Sag grows with length, e.g. a span of 2.0 gives 0.16 + 0.18 = 0.34.
                double sag = 0.16D + span.m_82553_() * 0.09D;
                Vec3 lateral = right.m_82490_(side[index] * 0.75D);
                // Worked example for index 0: lateral is -0.18 along right, and the lift is 0.28 +
                // 0.064 - 0.28*sag.
                Vec3 control1 = start.m_82549_(forward.m_82490_(0.34D)).m_82549_(lateral)
                        .m_82520_(0.0D, 0.28D + Math.abs(height[index]) * 0.4D, 0.0D)
                        .m_82520_(0.0D, -sag * 0.28D, 0.0D);
                // Pulls the curve in from behind the head (0.52 back) so it meets the head from
                // the rear.
                Vec3 control2 = end.m_82549_(headBack.m_82490_(0.52D)).m_82549_(lateral.m_82490_(0.2D))
                        .m_82520_(0.0D, sag * 0.14D, 0.0D);
                Vec3 previous = start;
                // Starts at segment 1 because the curve start is already held in previous. Segment
                // 12 lands exactly on end.
                for (int segment = 1; segment <= 12; segment++) {
                    double progress = segment / 12.0D;
                    double inverse = 1.0D - progress;
                    // Cubic Bezier weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2, t^3. They always sum
                    // to 1.
                    Vec3 current = start.m_82490_(inverse * inverse * inverse)
                            .m_82549_(control1.m_82490_(3.0D * inverse * inverse * progress))
                            .m_82549_(control2.m_82490_(3.0D * inverse * progress * progress))
                            .m_82549_(end.m_82490_(progress * progress * progress));
                    // Tendrils use a fixed light value, not the light passed to render.
                    drawTendrilTube(tubes, pose, previous, current, 0xF000F0, tendrilColor);
                    previous = current;
                }
            }
        }

        /**
         * Draws one straight segment as a four-sided tube with a square cross-section.
         */
        private void drawTendrilTube(VertexConsumer consumer, PoseStack pose, Vec3 start,
                Vec3 end, int light, int color) {
            Vec3 direction = end.m_82546_(start);
            // Zero-length segments are skipped, since normalizing them would divide by zero.
            if (direction.m_82556_() < 0.000001D) return;
            direction = direction.m_82541_();
            // Extends both ends by 0.028 so that consecutive segments overlap and leave no gaps at
            // bends.
            start = start.m_82546_(direction.m_82490_(0.028D));
            end = end.m_82549_(direction.m_82490_(0.028D));
            // A cross product with up gives a perpendicular. For a near-vertical direction it
            // collapses, so the X axis is used instead.
            Vec3 side1 = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side1.m_82556_() < 0.0001D) {
                side1 = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
            // side1 and side2 are perpendicular with length 0.054 each. The corners at plus or
            // minus each give a square 0.108 wide.
            side1 = side1.m_82541_().m_82490_(0.054D);
            Vec3 side2 = direction.m_82537_(side1).m_82541_().m_82490_(0.054D);
            Vec3[] head = {
                    start.m_82549_(side1).m_82549_(side2), start.m_82549_(side1).m_82546_(side2),
                    start.m_82546_(side1).m_82546_(side2), start.m_82546_(side1).m_82549_(side2)
            };
            Vec3[] tail = {
                    end.m_82549_(side1).m_82549_(side2), end.m_82549_(side1).m_82546_(side2),
                    end.m_82546_(side1).m_82546_(side2), end.m_82546_(side1).m_82549_(side2)
            };
            for (int face = 0; face < 4; face++) {
                // The & 3 wraps face 3 back to corner 0, which relies on exactly four corners.
                int next = (face + 1) & 3;
                // The normal is the cross product of an edge around the ring and an edge along the
                // tube, so each face shades flat.
                Vec3 normal = head[next].m_82546_(head[face])
                        .m_82537_(tail[face].m_82546_(head[face])).m_82541_();
                // Four vertices per face, in the order head, tail, tail, head, with matching UV
                // corners.
                tubeVertex(consumer, pose, head[face], normal, 0.0F, 0.0F, light, color);
                tubeVertex(consumer, pose, tail[face], normal, 0.0F, 1.0F, light, color);
                tubeVertex(consumer, pose, tail[next], normal, 1.0F, 1.0F, light, color);
                tubeVertex(consumer, pose, head[next], normal, 1.0F, 0.0F, light, color);
            }
        }

        private void tubeVertex(VertexConsumer consumer, PoseStack pose, Vec3 position,
                Vec3 normal, float u, float v, int light, int color) {
            // Unpacks 0xRRGGBB. Alpha is always 255, so any high byte in color is ignored.
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            consumer.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_,
                    (float) position.f_82480_, (float) position.f_82481_)
                    .m_6122_(red, green, blue, 255).m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_,
                            (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
        }

        /**
         * Tries symbiote_<slug>2.png, then symbiote_<slug>.png, then falls back to the venom
         * texture. Each call queries the resource manager.
         */
        private ResourceLocation headTexture(SymbioteHeadEntity entity) {
            String slug = entity.getSymbioteType();
            // Texture file names spell this type without the underscore.
            if ("death_angel".equals(slug)) slug = "deathangel";
            ResourceLocation detailed = new ResourceLocation("fsang",
                    "textures/models/skin/symbiote_" + slug + "2.png");
            if (Minecraft.m_91087_().m_91098_().m_213713_(detailed).isPresent()) return detailed;
            ResourceLocation standard = new ResourceLocation("fsang",
                    "textures/models/skin/symbiote_" + slug + ".png");
            return Minecraft.m_91087_().m_91098_().m_213713_(standard).isPresent()
                    ? standard : VENOM_HEAD;
        }

        /**
         * Reports the same texture that render() binds for the head.
         */
        @Override public ResourceLocation m_5478_(SymbioteHeadEntity entity) {
            return headTexture(entity);
        }
    }

    /**
     * Renders SymbioteEntity. Entities that are not native bodies get only the base render.
     */
    private static final class PureSymbioteRenderer extends EntityRenderer<SymbioteEntity> {
        private static final double SCALE = 1.5D;
        private static final double HALF = 0.19125D;
        private static final double HEIGHT = 0.286875D;
        private static final int TOTAL_NATIVE_TENDRILS = 15 * 4;
        private static final int ACTIVE_GROUND_GRABBERS = 10;
        private static final ResourceLocation EMPTY = new ResourceLocation("minecraft",
                "textures/misc/white.png");
        private static final Map<SymbioteEntity, PureTendrilState> STATES =
                new WeakHashMap<>();

        PureSymbioteRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.f_114477_ = 0.16F;
        }

        @Override
        public void m_7392_(SymbioteEntity entity, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            if (!entity.isNativeBody()) {
                super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
                return;
            }
            // The tube buffer is only requested for native bodies, after the check above.
            VertexConsumer plainTubes = buffers.m_6299_(RenderType.m_110458_(TENDRIL_TEXTURE));
            // Native bodies draw their tendrils through renderClumpedTendrils, then the base
            // render, and return here.
            if (entity.isNativeBody()) {
                renderClumpedTendrils(entity, plainTubes, pose, light);
                super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
                return;
            }
            PureTendrilState state = STATES.computeIfAbsent(entity, key -> new PureTendrilState());
            long nowNanos = System.nanoTime();
            double deltaSeconds = state.lastFrame == 0L ? 1.0D / 60.0D
                    : Math.min(0.1D, (nowNanos - state.lastFrame) / 1_000_000_000.0D);
            state.lastFrame = nowNanos;
            Vec3 currentPosition = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            if (state.visualPosition != null && !(state.visualPosition.m_82557_(currentPosition) > 36.0D)) {
                Vec3 displacement = currentPosition.m_82546_(state.visualPosition);
                double velocitySmoothing = 1.0D - Math.exp(-deltaSeconds * 12.0D);
                state.visualMotion = state.visualMotion.m_165921_(displacement, velocitySmoothing);
                state.visualPosition = currentPosition;
            } else {
                state.visualPosition = currentPosition;
                state.visualMotion = Vec3.f_82478_;
            }
            Vec3 localMotion = new Vec3(state.visualMotion.f_82479_, 0.0D, state.visualMotion.f_82481_);
            Vec3 serverMotion = entity.getNativeMotion();
            if (serverMotion.m_82556_() > localMotion.m_82556_()) localMotion = serverMotion;
            double horizontalSpeed = localMotion.m_82553_();
            boolean detectedPureMovement = horizontalSpeed > 0.000001D;
            if (detectedPureMovement) state.lastDetectedMotionTick = entity.f_19797_;
            boolean pureMovementActive = true;
            boolean pureMovementStarted = pureMovementActive && !state.wasMoving;
            if (pureMovementStarted) {
                Arrays.fill(state.tips, null);
                Arrays.fill(state.gripDirections, null);
                Arrays.fill(state.nextStepTicks, 0);
                state.strideDistance = 0.0D;
                state.gripCursor = 0;
                state.lastMotionTick = -1;
                state.lastDetectedMotionTick = entity.f_19797_;
                assignPullerRoles(state, directionForRoles(localMotion, state));
            }
            state.wasMoving = pureMovementActive;
            if (pureMovementActive) {
                Vec3 desiredDirection = localMotion.m_82541_();
                double directionSmoothing = 1.0D - Math.exp(-deltaSeconds * 6.5D);
                state.direction = state.direction.m_82556_() < 0.001D ? desiredDirection
                        : state.direction.m_82490_(1.0D - directionSmoothing)
                        .m_82549_(desiredDirection.m_82490_(directionSmoothing)).m_82541_();
            }
            double targetBlend = 1.0D;
            double blendSmoothing = 1.0D - Math.exp(-deltaSeconds * 7.7D);
            state.movementBlend += (targetBlend - state.movementBlend) * blendSmoothing;
            Vec3 activeDirection = state.direction.m_82556_() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D)
                    : state.direction;
            Vec3 side = activeDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.m_82556_() < 0.001D) side = new Vec3(1.0D, 0.0D, 0.0D);
            side = side.m_82541_();
            Vec3 eye = currentPosition;
            int tendrilColor = entity.getNativeTint();
            double animationAge = entity.f_19797_ + partialTick;

            final int groundRoots = 15;
            for (int index = 0; index < groundRoots; index++) {
                Vec3 root = nativeRoot(index);
                boolean groundGrabber = true;
                double rootBlendTarget = groundGrabber ? 1.0D : 0.0D;
                double strandResponse = 1.0D - Math.exp(-deltaSeconds
                        * (rootBlendTarget > state.strandBlend[index] ? 8.4D : 2.7D));
                state.strandBlend[index] += (rootBlendTarget - state.strandBlend[index]) * strandResponse;
                double baseAngle = index * (Math.PI * 2.0D / groundRoots);
                double baseReach = (0.32D + (index % 3) * 0.055D) * SCALE;
                double swayPhase = animationAge * (0.095D + Math.min(0.18D, horizontalSpeed * 0.56D))
                        + index * 1.731D;
                Vec3 restTip = new Vec3(
                        Math.cos(baseAngle + Math.sin(swayPhase * 0.73D) * 0.72D) * baseReach, 0.015D,
                        Math.sin(baseAngle + Math.sin(swayPhase * 0.73D) * 0.72D) * baseReach);
                Vec3 restCurve1 = root.m_165921_(new Vec3(0.0D, HEIGHT * 0.5D, 0.0D), 0.20D)
                        .m_82520_(Math.cos(baseAngle) * baseReach * 0.34D,
                                Math.sin(swayPhase) * 0.055D * SCALE,
                                Math.sin(baseAngle) * baseReach * 0.34D);
                Vec3 restCurve2 = restTip.m_82520_(0.0D, 0.27D, 0.0D);

                Vec3 tip = restTip;
                Vec3 curve1 = restCurve1;
                Vec3 curve2 = restCurve2;
                if (state.strandBlend[index] > 0.001D) {
                    Vec3 stored = state.tips[index];
                    double rowReach = 1.05D + (index % 3) * 0.04D;
                    double lateralOffset = (index % 5 - 2) * 0.105D * SCALE;
                    Vec3 groundedDesired = activeDirection.m_82490_(rowReach)
                            .m_82549_(side.m_82490_(lateralOffset))
                            .m_82520_(0.0D, HEIGHT * 0.55D, 0.0D);
                    double stickySmoothing = 1.0D - Math.exp(-deltaSeconds * 9.0D);
                    stored = stored == null ? groundedDesired
                            : stored.m_165921_(groundedDesired, stickySmoothing);
                    state.tips[index] = stored;
                    state.gripDirections[index] = activeDirection;

                    if (stored != null) {
                        tip = stored;
                        Vec3 gripDirection = state.gripDirections[index] == null
                                ? activeDirection : state.gripDirections[index];
                        Vec3 gripSide = gripDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
                        if (gripSide.m_82556_() < 0.001D) gripSide = new Vec3(1.0D, 0.0D, 0.0D);
                        gripSide = gripSide.m_82541_();
                        double armSway = Math.sin(swayPhase * 1.35D) * 0.004D * SCALE;
                        curve1 = root.m_82549_(gripDirection.m_82490_(0.24D))
                                .m_82549_(gripSide.m_82490_(armSway));
                        curve2 = tip.m_82520_(0.0D, 0.27D, 0.0D);
                    }
                }

                Vec3 blendedCurve1 = restCurve1.m_165921_(curve1, state.strandBlend[index]);
                Vec3 blendedCurve2 = restCurve2.m_165921_(curve2, state.strandBlend[index]);
                Vec3 blendedTip = restTip.m_165921_(tip, state.strandBlend[index]);
                drawCurve(plainTubes, pose, root, blendedCurve1, blendedCurve2, blendedTip,
                        0.031D * SCALE, light, tendrilColor);
            }

            final int parkedTendrils = 15;
            for (int index = 0; index < parkedTendrils; index++) {
                double parkingAngle = (index + 0.5D) * (Math.PI * 2.0D / parkedTendrils);
                Vec3 parkingRoot = nativeRoot((index * 7) % groundRoots);
                Vec3 target = new Vec3(
                        Math.cos(parkingAngle + Math.PI * 0.82D) * 0.052D,
                        Math.min(0.276875D, parkingRoot.f_82480_ + 0.025D),
                        Math.sin(parkingAngle + Math.PI * 0.82D) * 0.052D);
                Vec3 settle1 = parkingRoot.m_165921_(new Vec3(0.0D, HEIGHT * 0.5D, 0.0D), 0.56D)
                        .m_82520_(Math.cos(parkingAngle + Math.PI * 0.5D) * 0.087D,
                                (index & 1) == 0 ? 0.027D : -0.027D,
                                Math.sin(parkingAngle + Math.PI * 0.5D) * 0.087D);
                Vec3 settle2 = new Vec3(Math.cos(parkingAngle) * 0.064D,
                        (target.f_82480_ - HEIGHT * 0.5D) * 0.72D, Math.sin(parkingAngle) * 0.064D);
                drawCurve(plainTubes, pose, parkingRoot, settle1, settle2, target,
                        0.027D * SCALE, light, tendrilColor);
            }

            super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        }

        /**
         * Always the plain white texture, whatever the entity.
         */
        @Override public ResourceLocation m_5478_(SymbioteEntity entity) { return EMPTY; }

    }
}
