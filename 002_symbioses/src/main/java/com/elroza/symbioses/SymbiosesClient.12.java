package com.elroza.symbioses;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SilverfishRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final ResourceLocation OVERLAY = new ResourceLocation("fsang", "textures/models/skin/symbiote2.png");

    private static final class SymbioteRenderer extends SilverfishRenderer {
        SymbioteRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.m_115326_(new TintLayer(this));
        }
    }

    private static final class TintLayer extends RenderLayer<Silverfish, SilverfishModel<Silverfish>> {
        TintLayer(SymbioteRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, Silverfish entity,
                float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                float netHeadYaw, float headPitch) {
            int color = entity instanceof SymbioteEntity symbiotes
                    ? symbiotes.getNativeTint() : Symbioses.colorOf(entity.m_6095_());
            // The tint is read as 0xRRGGBB, and any high bits are ignored. For example, 0x3366CC
            // gives 0.2, 0.4, 0.8, always at alpha 1.
            float red = ((color >> 16) & 0xFF) / 255f;
            float green = ((color >> 8) & 0xFF) / 255f;
            float blue = (color & 0xFF) / 255f;
            this.m_117386_().m_7695_(pose, buffer.m_6299_(RenderType.m_110473_(OVERLAY)),
                    light, OverlayTexture.f_118083_, red, green, blue, 1f);
        }
    }

    private static final class PureSymbioteRenderer extends EntityRenderer<SymbioteEntity> {
        private static final ResourceLocation EMPTY = new ResourceLocation("minecraft", "textures/misc/white.png");
        /**
         * Weak keys let a state disappear once its entity is no longer otherwise reachable.
         */
        private static final Map<SymbioteEntity, PureTendrilState> STATES = new WeakHashMap<>();

        PureSymbioteRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(SymbioteEntity entity) {
            return EMPTY;
        }

        private static void renderClumpedTendrils(SymbioteEntity symbiotes, VertexConsumer vertices, PoseStack pose, int light) {
            int tendrilColor = symbiotes.getNativeTint();
            pose.m_85836_();
            pose.m_85841_(1f, 1f, 1f);
            Vec3 body = new Vec3(0, 0.1377, 0);
            PureTendrilState state = STATES.computeIfAbsent(symbiotes, ignored -> new PureTendrilState());
            Vec3 entityMotionVector = new Vec3(symbiotes.m_20185_() - symbiotes.f_19790_, 0, symbiotes.m_20189_() - symbiotes.f_19792_);
            Vec3 replicatedClientMotion = symbiotes.getNativeMotion();
            // The larger of the position change and the replicated motion wins, so a
            // stationary-looking client entity still picks up motion from the replicated value.
            if (replicatedClientMotion.m_82556_() > entityMotionVector.m_82556_()) entityMotionVector = replicatedClientMotion;
            Minecraft client = Minecraft.m_91087_();
            Entity serverOwner = symbiotes.m_9236_().m_6815_(symbiotes.getNativeOwnerId());
            // Keyboard prediction applies only when the owner is the local player.
            boolean localOwnerSnapshot = serverOwner != null && serverOwner == client.f_91074_ && hasNativeSymbioteForm();
            boolean locallyPredictedSnapshotMotion = false;
            if (localOwnerSnapshot) {
                // Each axis is −1, 0 or 1. Holding both opposing keys gives 0.
                double forwardSnapshotAxis = (client.f_91066_.f_92085_.m_90857_() ? 1.0 : 0.0) - (client.f_91066_.f_92087_.m_90857_() ? 1.0 : 0.0);
                double strafeSnapshotAxis = (client.f_91066_.f_92086_.m_90857_() ? 1.0 : 0.0) - (client.f_91066_.f_92088_.m_90857_() ? 1.0 : 0.0);
                if (forwardSnapshotAxis != 0.0 || strafeSnapshotAxis != 0.0) {
                    double snapshotYaw = Math.toRadians(serverOwner.m_146908_());
                    // Yaw 0 gives forward (0,0,1), and the side vector on the next line gives
                    // (1,0,0).
                    Vec3 forwardDirection = new Vec3(-Math.sin(snapshotYaw), 0, Math.cos(snapshotYaw));
                    Vec3 rightDirection = new Vec3(forwardDirection.f_82481_, 0, -forwardDirection.f_82479_);
                    entityMotionVector = forwardDirection.m_82490_(forwardSnapshotAxis).m_82549_(rightDirection.m_82490_(strafeSnapshotAxis)).m_82541_();
                    locallyPredictedSnapshotMotion = true;
                }
            }

            Vec3 horizontalMotion = state.clumpTravelDirection;
            boolean rawMotionSignal = locallyPredictedSnapshotMotion || symbiotes.isNativeMoving();
            // Rendering runs every frame, but the motion state advances once per game tick. The
            // initial −1 makes the first frame sample.
            if (state.lastClumpSampleTick != symbiotes.f_19797_) {
                if (rawMotionSignal) {
                    state.clumpIdleTicks = 0;
                    if (!state.clumpMoving) {
                        state.clumpMoving = true;
                        state.clumpTravelDirection = entityMotionVector.m_82541_();
                    } else if (entityMotionVector.m_82556_() > 0.00001) {
                        // Each tick moves only 14% toward the new heading, so a sharp turn spreads
                        // over several ticks.
                        state.clumpTravelDirection = state.clumpTravelDirection.m_165921_(entityMotionVector.m_82541_(), 0.14).m_82541_();
                    }
                    Vec3 physicalMotion = new Vec3(symbiotes.m_20185_() - symbiotes.f_19790_, 0, symbiotes.m_20189_() - symbiotes.f_19792_);
                    double strideDelta = physicalMotion.m_82553_();
                    // Keyboard-predicted motion with almost no displacement still advances the
                    // stride by 0.10 per tick. Any tick adds at most 0.35.
                    if (locallyPredictedSnapshotMotion && strideDelta < 0.005) strideDelta = 0.10;
                    state.clumpStrideDistance += Math.min(0.35, strideDelta);
                } else if (++state.clumpIdleTicks >= 2) {
                    state.clumpMoving = false;
                }
                // Blending in takes 3 ticks (0.42, 0.84, 1.0). Blending out from 1.0 takes 9 ticks
                // at 0.12 each.
                state.movementBlend = state.clumpMoving ? Math.min(1D, state.movementBlend + 0.42D) : Math.max(0D, state.movementBlend - 0.12D);
                state.lastClumpSampleTick = symbiotes.f_19797_;
            }
            boolean clumpMoving = state.clumpMoving;
            horizontalMotion = state.clumpTravelDirection;
            // Before any direction has been seen, +Z is used so the side axis and the facing
            // scores stay defined.
            if (horizontalMotion.m_82556_() < 0.00001) horizontalMotion = new Vec3(0, 0, 1);
            state.direction = horizontalMotion;

            Vec3 travelDirection = horizontalMotion;
            Vec3 sideDirection = travelDirection.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            long nowNanos = System.nanoTime();
            if (state.clumpLastAnimationNanos != 0L) {
                // Elapsed time is in seconds, capped at 0.05 (one tick at 20 per second), so a
                // stall of a full second advances the animation by 1.0 rather than 20. The first
                // frame only records the clock.
                double elapsedTicks = Math.min(0.05, (nowNanos - state.clumpLastAnimationNanos) / 1_000_000_000D);
                state.clumpAnimationAge += elapsedTicks * 20.0;
            }
            state.clumpLastAnimationNanos = nowNanos;
            double animationAge = state.clumpAnimationAge;

            for (int i = 0; i < 60; i++) {
                double angle = i * (Math.PI / 30.0);
                double phase = i * 1.917;
                boolean puller = i < 30;

                Vec3 end = nativeCrawlerRoot(i);
                Vec3 horizontalEnd = new Vec3(end.f_82479_, 0, end.f_82481_);
                // The angle gives an even spread of 60 directions, 6° apart. It is used only when
                // a root has no horizontal offset.
                Vec3 radial = horizontalEnd.m_82556_() < 0.00001 ? new Vec3(Math.cos(angle), 0, Math.sin(angle)) : horizontalEnd.m_82541_();
                double facing = horizontalEnd.m_82556_() < 0.00001 ? -2D : horizontalEnd.m_82541_().m_82526_(travelDirection);
                int frontRank = 0;
                for (int other = 0; other < 30; other++) {
                    Vec3 otherEnd = nativeCrawlerRoot(other);
                    Vec3 otherHorizontal = new Vec3(otherEnd.f_82479_, 0, otherEnd.f_82481_);
                    double otherFacing = otherHorizontal.m_82556_() < 0.00001 ? -2D : otherHorizontal.m_82541_().m_82526_(travelDirection);
                    // Rank counts only the first 30 roots that face the travel direction more
                    // closely, with ties going to the lower index. A strand never counts itself,
                    // because its tie test needs other < i.
                    if (otherFacing > facing || (otherFacing == facing && other < i)) frontRank++;
                }
                // Only the 10 best-ranked of the 30 outer strands reach forward. Roots with no
                // horizontal offset score −2, so they rank last.
                boolean movingPuller = puller && frontRank < 10;
                // Forward strands cycle at 0.055–0.073 per tick, the rest at 0.018–0.022. The i %
                // 4 and i % 3 offsets keep neighbours out of step.
                if (movingPuller) phase += animationAge * (0.055 + (i % 4) * 0.006);
                else phase += animationAge * (0.018 + (i % 3) * 0.002);

                // Resting reach runs from 0.34 to 0.56 in five steps.
                double restingReach = 0.34 + (i % 5) * 0.055;
                Vec3 restingGoal = body.m_82549_(radial.m_82490_(restingReach)).m_82520_(
                        0, -0.060 + (movingPuller ? Math.sin(phase) * 0.025 : Math.sin(phase) * 0.020), 0);
                Vec3 movingGoal = restingGoal;
                if (movingPuller) {
                    // Lateral offsets are −0.44, −0.22, 0, 0.22, 0.44, which fan the forward
                    // strands across the path.
                    double lateral = ((i % 5) - 2) * 0.22;
                    // Tips draw in slightly early in each block-length stride, then reach back out.
                    double stridePhase = state.clumpStrideDistance % 1D;
                    double plant;
                    if (stridePhase < 0.35) {
                        double progress = stridePhase / 0.35;
                        // 3p²−2p³ rises from 0 to 1 with zero slope at both ends.
                        double eased = progress * progress * (3.0 - 2.0 * progress);
                        plant = 1.0 - 0.12 * eased;
                    } else {
                        double progress = (stridePhase - 0.35) / 0.65;
                        double eased = progress * progress * (3.0 - 2.0 * progress);
                        plant = 0.88 + 0.12 * eased;
                    }
                    movingGoal = body.m_82549_(travelDirection.m_82490_(2.25 * plant)).m_82549_(sideDirection.m_82490_(lateral * plant))
                            .m_82520_(0, -0.11 + Math.sin(phase * 1.3) * 0.025, 0);
                }
                // At movementBlend 0 the tip rests, and at 1 it takes the full forward goal.
                Vec3 targetEnd = restingGoal.m_165921_(movingGoal, state.movementBlend);

                Vec3 mid = end.m_165921_(targetEnd, puller ? 0.31 : 0.45)
                        .m_82520_(0, 0.090 + (movingPuller ? Math.cos(phase) * 0.045 : Math.cos(phase) * 0.030), 0);
                Vec3 far = body.m_165921_(targetEnd, puller ? 0.67 : 0.54);
                Vec3 bendAxis = radial.m_82537_(new Vec3(0, 1, 0));
                if (bendAxis.m_82556_() < 0.00001) bendAxis = new Vec3(1, 0, 0);
                bendAxis = movingPuller ? sideDirection : bendAxis.m_82541_();
                far = far.m_82549_(bendAxis.m_82490_(movingPuller ? Math.sin(phase * 1.21) * 0.085 : Math.sin(phase * 1.13) * 0.040));
                far = far.m_82520_(0, movingPuller ? 0.035 : 0.100, 0);

                double radius = 0.016 + (movingPuller ? 0.017 : 0.0);
                // The final radius is 0.024 for idle strands and 0.0495 for forward ones.
                radius *= 1.5;

                drawCurve(vertices, pose, end, mid, far, targetEnd, radius, light, tendrilColor);
            }
            pose.m_85849_();
        }

        private static final class PureTendrilState {
            final Vec3[] tips = new Vec3[30];
            final Vec3[] gripDirections = new Vec3[30];
            final int[] gripBornTicks = new int[30];
            final int[] nextStepTicks = new int[30];
            final double[] strandBlend = new double[30];
            final double[] clumpReachBlend = new double[30];
            final int[] clumpReachTicks = new int[30];
            final boolean[] pullerRoles = new boolean[30];
            final int[] gaitOrder = new int[30];
            Vec3 direction = Vec3.f_82478_;
            Vec3 clumpTravelDirection = Vec3.f_82478_;
            Vec3 visualPosition;
            Vec3 visualMotion = Vec3.f_82478_;
            int gripCursor;
            boolean wasMoving;
            boolean clumpMoving;
            int clumpIdleTicks;
            int lastClumpSampleTick = -1;
            double movementBlend;
            long lastFrame;
            double strideDistance;
            double clumpStrideDistance;
            double clumpAnimationAge;
            long clumpLastAnimationNanos;
            int lastMotionTick = -1;
            int lastGripStepTick = -1;
            int lastDetectedMotionTick = -1;
        }

        private static Vec3 directionForRoles(Vec3 entityMotionVector, PureTendrilState state) {
            // Motion wins over the stored direction, which wins over +Z.
            if (entityMotionVector.m_82556_() > 0.0001) return entityMotionVector.m_82541_();
            if (state.direction.m_82556_() > 0.0001) return state.direction;
            return new Vec3(0, 0, 1);
        }

        private static void assignPullerRoles(PureTendrilState state, Vec3 travelDirection) {
            Arrays.fill(state.pullerRoles, false);
            Arrays.fill(state.gaitOrder, -1);
            // This is a greedy pick of 10 of the 15 roots by alignment with travel. The pick order
            // goes into gaitOrder, and unpicked roots stay at −1.
            for (int role = 0; role < 10; role++) {
                int best = -1;
                double bestScore = -Double.MAX_VALUE;
                for (int index = 0; index < 15; index++) {
                    if (state.pullerRoles[index]) continue;
                    Vec3 root = nativeRoot(index);
                    Vec3 horizontal = new Vec3(root.f_82479_, 0, root.f_82481_);
                    if (horizontal.m_82556_() < 0.00001) continue;
                    double score = horizontal.m_82541_().m_82526_(travelDirection);
                    if (score > bestScore) {
                        bestScore = score;
                        best = index;
                    }
                }
                if (best >= 0) {
                    state.pullerRoles[best] = true;
                    state.gaitOrder[best] = role;
                }
            }
        }

        private static Vec3 findVisualGrip(Level level, Vec3 entityPosition, Vec3 horizontalDirection, double bodyY) {
            // The search covers a 3×3×3 block around a point 0.15 below the body. The strict <
            // keeps the first candidate on a distance tie.
            BlockPos anchor = BlockPos.m_274561_(entityPosition.f_82479_, bodyY - 0.15D, entityPosition.f_82481_);
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos candidate = anchor.m_7918_(dx, dy, dz);
                        if (!level.m_8055_(candidate).m_60804_(level, candidate)) continue;
                        double distance = candidate.m_123331_(anchor);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
            // When no block passes the check, the grip sits just above the body height.
            if (best == null) return new Vec3(entityPosition.f_82479_, bodyY + 0.015D, entityPosition.f_82481_);
            // A block below the anchor gives a point 0.015 above its top face, directly under the
            // entity.
            if (best.m_123342_() < anchor.m_123342_()) return new Vec3(entityPosition.f_82479_, best.m_123342_() + 1.015D, entityPosition.f_82481_);
            Vec3 center = Vec3.m_82512_(best);
            // Otherwise the point is 0.51 back along the direction from the block centre.
            return center.m_82546_(horizontalDirection.m_82490_(0.51D));
        }

        // Local-space root positions of the 15 native strands.
        private static Vec3 nativeRoot(int index) {
            double s = 0.19125;
            double t = 0.08925000000637501;
            double low = 0.0892499999968125;
            double high = 0.21675000001275;
            return switch (index) {
                case 0 -> new Vec3(-s, low, -t);
                case 1 -> new Vec3(-s, high, t);
                case 2 -> new Vec3(s, low, t);
                case 3 -> new Vec3(s, high, -t);
                case 4 -> new Vec3(-t, low, -s);
                case 5 -> new Vec3(t, high, -s);
                case 6 -> new Vec3(t, low, s);
                case 7 -> new Vec3(-t, high, s);
                case 8 -> new Vec3(-0.101999999993625, 0, -0.06375);
                case 9 -> new Vec3(0.101999999993625, 0, 0.06375);
                case 10 -> new Vec3(-s, 0.149175, 0);
                case 11 -> new Vec3(s, 0.149175, 0);
                case 12 -> new Vec3(0, 0.149175, -s);
                case 13 -> new Vec3(0, 0.149175, s);
                // Index 14 lands here, as does any index outside 0–13.
                default -> new Vec3(0, 0, -0.1377);
            };
        }

        // Indices from 15 on reuse the native roots, shifted along a small spiral.
        private static Vec3 nativeClumpRoot(int index) {
            Vec3 base = nativeRoot(index % 15).m_82490_(0.70);
            if (index < 15) return base;
            double spiral = (index - 15) * (Math.PI * 2.0 / 15.0);
            return base.m_82520_(Math.cos(spiral) * 0.018, ((index % 3) - 1) * 0.010, Math.sin(spiral) * 0.018);
        }

        private static Vec3 nativeCrawlerRoot(int index) {
            // Indices below 30 form the outer ring at 0.644 of the native scale. Indices 30–59
            // reuse those 30 at 0.217 of the scale with their own spiral.
            if (index < 30) return nativeClumpRoot(index).m_82490_(0.92);
            int source = index - 30;
            Vec3 base = nativeClumpRoot(source).m_82490_(0.31);
            double spiral = source * (Math.PI * 2.0 / 30.0);
            return base.m_82520_(Math.cos(spiral) * 0.025, ((source % 3) - 1) * 0.018, Math.sin(spiral) * 0.025);
        }

        private static void drawCurve(VertexConsumer vertices, PoseStack pose, Vec3 start, Vec3 control0, Vec3 control1, Vec3 end,
                double radius, int light, int color) {
            // This is a cubic Bezier in 7 segments starting from t = 0. The radius tapers to 28%
            // at the tip.
            Vec3 last = start;
            for (int i = 1; i <= 7; i++) {
                double t = i / 7D;
                double inverse = 1D - t;
                Vec3 next = start.m_82490_(inverse * inverse * inverse)
                        .m_82549_(control0.m_82490_(3D * inverse * inverse * t))
                        .m_82549_(control1.m_82490_(3D * inverse * t * t))
                        .m_82549_(end.m_82490_(t * t * t));
                drawNativeTube(vertices, pose, last, next, radius * (1D - t * 0.72), light, color);
                last = next;
            }
        }

        private static void drawNativeTube(VertexConsumer vertices, PoseStack pose, Vec3 from, Vec3 to,
                double radius, int light, int color) {
            Vec3 segment = to.m_82546_(from);
            // Zero-length segments are skipped, since they have no direction to build a
            // cross-section from.
            if (segment.m_82556_() < 0.0000001) return;

            Vec3 forward = segment.m_82541_();
            Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
            // A segment along the Y axis makes the first side vector collapse, so the X axis is
            // used instead.
            if (right.m_82556_() < 0.0001) right = forward.m_82537_(new Vec3(1, 0, 0));
            right = right.m_82541_().m_82490_(radius);
            Vec3 up = forward.m_82537_(right).m_82541_().m_82490_(radius);

            Vec3[] start = new Vec3[]{
                    from.m_82549_(right).m_82549_(up),
                    from.m_82549_(right).m_82546_(up),
                    from.m_82546_(right).m_82546_(up),
                    from.m_82546_(right).m_82549_(up)
            };
            Vec3[] end = new Vec3[]{
                    to.m_82549_(right).m_82549_(up),
                    to.m_82549_(right).m_82546_(up),
                    to.m_82546_(right).m_82546_(up),
                    to.m_82546_(right).m_82549_(up)
            };
            for (int side = 0; side < 4; side++) {
                // The & 3 wraps side 3 back to 0, which closes the square tube with four quads.
                int next = (side + 1) & 3;
                Vec3 normal = start[next].m_82546_(start[side]).m_82537_(end[side].m_82546_(start[side])).m_82541_();
                nativeVertex(vertices, pose, start[side], normal, 0f, 0f, light, color);
                nativeVertex(vertices, pose, end[side], normal, 0f, 1f, light, color);
                nativeVertex(vertices, pose, end[next], normal, 1f, 1f, light, color);
                nativeVertex(vertices, pose, start[next], normal, 1f, 0f, light, color);
            }
        }

        private static void nativeVertex(VertexConsumer vertices, PoseStack pose, Vec3 position, Vec3 normal,
                float u, float v, int light, int color) {
            vertices.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                    .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
                    .m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                    .m_5752_();
        }

    }
}
