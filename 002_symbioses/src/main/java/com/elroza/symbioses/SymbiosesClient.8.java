package com.elroza.symbioses;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final ResourceLocation OVERLAY = new ResourceLocation("fsang", "textures/models/skin/symbiote2.png");
    private static final ResourceLocation GUI_ICONS = new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    /**
     * Looked up in the level each frame; when no entity has this id, no host arm is drawn.
     */
    private static int bondedHostId = -1;
    /**
     * The default of 20 fills all ten food icons.
     */
    private static int playerHostFood = 20;
    private static long swingStartedNanos;
    private static boolean roamingMode;
    /**
     * One tendril per holder, keyed by entity id.
     */
    private static final Map<Integer, RoamingTendrilView> ROAMING_TENDRILS = new HashMap<>();

    private record RoamingTendrilView(
            Vec3 target,
            Vec3 fromTarget,
            int color,
            long startedAtNanos,
            long travelNanos,
            long holdNanos,
            long expiresAtNanos,
            ItemStack heldItem,
            boolean swinging,
            Vec3 tipLook
    ) {}

    private static Entity findRoamingEntityTarget(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }

        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 end = eye.m_82549_(mc.f_91074_.m_20154_().m_82490_(8.0D));
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The search box is swept 8 blocks along the view and grown by 1 to cover every entity the
        // ray could reach.
        for (Entity entity : mc.f_91073_.m_6249_(
                mc.f_91074_,
                mc.f_91074_.m_20191_()
                        .m_82369_(mc.f_91074_.m_20154_().m_82490_(8.0D))
                        .m_82400_(1.0D),
                Entity::m_6084_
        )) {
            if (entity == bondedHost()) {
                continue;
            }

            // Targets are inflated by 0.25 so near misses still count. The closest hit along the
            // 8-block ray wins.
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.25D).m_82371_(eye, end);
            if (hit.isPresent()) {
                double distance = eye.m_82557_(hit.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = entity;
                }
            }
        }
        return best;
    }

    private static void silenceLocalSymbioteShape(Minecraft mc) {
        if (mc.f_91074_ == null) {
            return;
        }

        try {
            // Looked up reflectively so this class loads without Walkers. LinkageError also covers
            // a Walkers build with a different API.
            Class<?> api = Class.forName("tocraft.walkers.api.PlayerShape");
            Object shape = api.getMethod("getCurrentShape", Player.class).invoke(null, mc.f_91074_);
            if (shape instanceof LivingEntity living) {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
                // Only shapes whose entity type is in the symbioses namespace are changed.
                if (id != null && "symbioses".equals(id.m_135827_())) {
                    living.m_20225_(true);
                }
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
            // Walkers is an optional dependency.
        }
    }

    private static void renderRoamingTendrils(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        long now = System.nanoTime();
        // Keys are holder entity ids. An entry is dropped once it expires or its holder is no
        // longer in the level.
        ROAMING_TENDRILS.entrySet().removeIf(e -> e.getValue().expiresAtNanos < now || mc.f_91073_.m_6815_(e.getKey()) == null);
        if (ROAMING_TENDRILS.isEmpty()) {
            return;
        }

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        float partialTick = event.getPartialTick();

        for (Map.Entry<Integer, RoamingTendrilView> tendril : ROAMING_TENDRILS.entrySet()) {
            Entity holderEntity = mc.f_91073_.m_6815_(tendril.getKey());
            if (holderEntity == null) {
                continue;
            }

            double x = Mth.m_14139_(partialTick, holderEntity.f_19790_, holderEntity.m_20185_());
            double y = Mth.m_14139_(partialTick, holderEntity.f_19791_, holderEntity.m_20186_());
            double z = Mth.m_14139_(partialTick, holderEntity.f_19792_, holderEntity.m_20189_());
            float yaw = Mth.m_14189_(partialTick, holderEntity.f_19859_, holderEntity.m_146908_());
            // Yaw 0 faces +Z and yaw 90 faces -X.
            Vec3 forward = new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D, Math.cos(Math.toRadians(yaw)));
            // The root sits at 70% of eye height, 0.3 behind the holder.
            Vec3 start = new Vec3(x, y + holderEntity.m_20192_() * 0.7D, z).m_82546_(forward.m_82490_(0.3D));
            RoamingTendrilView view = tendril.getValue();
            // Clamped so a start time slightly in the future never gives a negative fraction.
            long elapsed = Math.max(0L, now - view.startedAtNanos);
            double progress;
            // Three phases: smoothstep extension over travelNanos, full reach for holdNanos, then
            // the same curve in reverse. Example: travel 200 ms, hold 500 ms. At 100 ms progress
            // is 0.5; at 800 ms it is back to 0.5.
            if (elapsed < view.travelNanos) {
                double t = (double) elapsed / (double) view.travelNanos;
                progress = t * t * (3.0D - 2.0D * t);
            } else if (elapsed < view.travelNanos + view.holdNanos) {
                progress = 1.0D;
            } else {
                // t is clamped, so after a full retraction progress stays 0 until the entry
                // expires.
                double t = Math.min(1.0D, (double) (elapsed - view.travelNanos - view.holdNanos) / (double) view.travelNanos);
                double smooth = t * t * (3.0D - 2.0D * t);
                progress = 1.0D - smooth;
            }
            // A null fromTarget makes the tip grow out of the holder's start point.
            Vec3 renderedFromTarget = view.fromTarget == null ? start : view.fromTarget;
            Vec3 target = renderedFromTarget.m_82549_(view.target.m_82546_(renderedFromTarget).m_82490_(progress));
            // Positions are made camera-relative here, and the pose stack is used without any
            // camera translation.
            Vec3 localStart = start.m_82546_(camera);
            Vec3 localTarget = target.m_82546_(camera);
            Vec3 delta = localTarget.m_82546_(localStart);
            // Horizontal perpendicular to forward, used to offset the tendril root to one side of
            // the holder.
            Vec3 shoulderSide = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            Vec3 shoulderStart = localStart.m_82549_(shoulderSide.m_82490_(0.30D)).m_82520_(0.0D, 0.14D, 0.0D);
            Vec3 backControl = shoulderStart.m_82546_(forward.m_82490_(0.72D)).m_82520_(0.0D, 0.18D, 0.0D);
            int segment = 0;
            drawTexturedRoamingTendrilSegment(buffer, poseStack, localStart, shoulderStart, 0x00F000F0, view.color, tendril.getKey(), segment++);
            drawTexturedRoamingTendrilSegment(buffer, poseStack, shoulderStart, backControl, 0x00F000F0, view.color, tendril.getKey(), segment++);

            // A near-zero tipLook cannot be normalised, so the holder's facing is used instead.
            Vec3 aim = view.tipLook.m_82556_() < 0.0001D ? forward : view.tipLook.m_82541_();
            // Pull-back is 0.42 of the span, clamped to 0.45..1.35. A 2-block span gives 0.84; a
            // 10-block span hits 1.35. Lift is 0.14 + 0.035 per block, capped at 0.85. The point
            // is then moved 24% toward backControl.
            Vec3 control = localTarget.m_82546_(aim.m_82490_(Math.min(1.35D, Math.max(0.45D, delta.m_82553_() * 0.42D))))
                    .m_82549_(backControl.m_82546_(localTarget).m_82490_(0.24D))
                    .m_82520_(0.0D, Math.min(0.85D, 0.14D + delta.m_82553_() * 0.035D), 0.0D);
            Vec3 previous = backControl;
            // Quadratic curve from behind the shoulder to the tip.
            for (int i = 1; i <= 12; i++) {
                double t = (double) i / 12.0D;
                double mt = 1.0D - t;
                // Segment numbering continues from the two shoulder pieces, giving 14 segments in
                // all.
                Vec3 point = backControl.m_82490_(mt * mt)
                        .m_82549_(control.m_82490_(2.0D * mt * t))
                        .m_82549_(localTarget.m_82490_(t * t));
                drawTexturedRoamingTendrilSegment(buffer, poseStack, previous, point, 0x00F000F0, view.color, tendril.getKey(), segment++);
                previous = point;
            }
            ItemStack heldItem = view.heldItem;
            if (!heldItem.m_41619_()) {
                poseStack.m_85836_();
                poseStack.m_85837_(localTarget.f_82479_, localTarget.f_82480_, localTarget.f_82481_);
                if (view.swinging) {
                    // The sine period is 150 ms, swinging the item through ±52 degrees.
                    float swingAngle = Mth.m_14031_((float) (now / 75_000_000.0D * Math.PI)) * 52.0F;
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(swingAngle));
                }
                // Pickaxes, axes and swords get an extra 90-degree turn before the shared
                // 45-degree turn and 0.825 scale.
                if (heldItem.m_41720_() instanceof PickaxeItem
                        || heldItem.m_41720_() instanceof AxeItem
                        || heldItem.m_41720_() instanceof SwordItem) {
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
                }
                poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F));
                poseStack.m_85841_(0.825F, 0.825F, 0.825F);
                mc.m_91291_().m_269128_(
                        heldItem,
                        ItemDisplayContext.GROUND,
                        0x00F000F0,
                        OverlayTexture.f_118083_,
                        poseStack,
                        buffer,
                        mc.f_91073_,
                        0
                );
                poseStack.m_85849_();
            }
        }

        // Ends the batch so the queued tendril and item geometry is drawn within this stage.
        if (!ROAMING_TENDRILS.isEmpty()) {
            mc.m_91269_().m_110104_().m_109911_();
        }
    }

    private static final ResourceLocation[] TENDRIL_SEGMENT_TEXTURES = {
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_1.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_2.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_3.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_4.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_5.png")
    };

    private static void drawTexturedRoamingTendrilSegment(
            MultiBufferSource.BufferSource buffer,
            PoseStack poseStack,
            Vec3 start,
            Vec3 end,
            int light,
            int color,
            int entityId,
            int segment
    ) {
        // floorMod keeps the index in 0..4 even for a negative product. Example: entity 4, segment
        // 2 gives 4*31 + 2*17 = 158, and 158 mod 5 = 3. Varying the segment number changes the
        // texture along one tendril.
        int textureIndex = Math.floorMod(entityId * 31 + segment * 17, TENDRIL_SEGMENT_TEXTURES.length);
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110446_(TENDRIL_SEGMENT_TEXTURES[textureIndex]));
        drawRoamingTendrilTube(vertices, poseStack, start, end, light, color);
    }

    private static void drawRoamingTendrilTube(
            VertexConsumer vertices,
            PoseStack poseStack,
            Vec3 start,
            Vec3 end,
            int light,
            int color
    ) {
        Vec3 line = end.m_82546_(start);
        if (line.m_82556_() < 0.000001D) {
            return;
        }

        Vec3 axis = line.m_82541_();
        // Both ends are pushed out by 0.075 so consecutive segments overlap at their shared
        // points.
        start = start.m_82546_(axis.m_82490_(0.075D));
        end = end.m_82549_(axis.m_82490_(0.075D));
        // The cross-section is built from the world up vector. For a near-vertical axis that cross
        // product is close to zero, so the X axis is used instead.
        Vec3 side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.0001D) {
            side = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.m_82541_().m_82490_(0.062D);
        // Half-extents 0.062 and 0.054 give a 0.124 by 0.108 rectangular cross-section.
        Vec3 up = axis.m_82537_(side).m_82541_().m_82490_(0.054D);
        Vec3[] startCorners = {
                start.m_82549_(side).m_82549_(up),
                start.m_82549_(side).m_82546_(up),
                start.m_82546_(side).m_82546_(up),
                start.m_82546_(side).m_82549_(up)
        };
        Vec3[] endCorners = {
                end.m_82549_(side).m_82549_(up),
                end.m_82549_(side).m_82546_(up),
                end.m_82546_(side).m_82546_(up),
                end.m_82546_(side).m_82549_(up)
        };
        for (int i = 0; i < 4; i++) {
            // The & 3 wraps corner 3 back to 0, so the fourth face closes the tube.
            int next = (i + 1) & 3;
            Vec3 normal = startCorners[next].m_82546_(startCorners[i])
                    .m_82537_(endCorners[i].m_82546_(startCorners[i]))
                    .m_82541_();
            roamingTubeVertex(vertices, poseStack, startCorners[i], normal, 0.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i], normal, 0.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[next], normal, 1.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[next], normal, 1.0F, 0.0F, light, color);
        }
        Vec3 startCap = axis.m_82490_(-1.0D);
        Vec3 endCap = axis;
        // Each cap is a fan of triangles (0,1,2) and (0,2,3). The start cap uses the opposite
        // vertex order to the end cap, so each faces away from the tube.
        for (int i = 1; i < 3; i++) {
            roamingTubeVertex(vertices, poseStack, startCorners[0], startCap, 0.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[i + 1], startCap, 1.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[i], startCap, 1.0F, 0.0F, light, color);

            roamingTubeVertex(vertices, poseStack, endCorners[0], endCap, 0.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i], endCap, 1.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i + 1], endCap, 1.0F, 1.0F, light, color);
        }
    }

    private static void roamingTubeVertex(
            VertexConsumer vertices,
            PoseStack poseStack,
            Vec3 pos,
            Vec3 normal,
            float u,
            float v,
            int light,
            int color
    ) {
        // color is packed 0xRRGGBB and its top byte is ignored. Example: 0x3A7F22 gives 58, 127,
        // 34. Alpha is always 255.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        vertices.m_252986_(poseStack.m_85850_().m_252922_(), (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(red, green, blue, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(poseStack.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    private static void renderHostArm(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        Entity hostEntity = mc.f_91073_.m_6815_(bondedHostId);
        boolean right = event.getHand() == InteractionHand.MAIN_HAND;
        if (!right) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        float side = right ? 1.0F : -1.0F;
        float swing = possessionSwing(event.getPartialTick());
        // The square root front-loads the swing. At swing 0.25, swingRoot is 0.5 and offsetX
        // reaches -0.15.
        float swingRoot = (float) Math.sqrt(swing);
        float offsetX = -0.15F * (float) Math.sin(swingRoot * Math.PI);
        float offsetY = 0.2F * (float) Math.sin(swingRoot * Math.PI * 2.0D);
        float offsetZ = -0.2F * (float) Math.sin(swing * Math.PI);
        // Transforms compose in order, so reordering these calls moves the arm.
        poseStack.m_252880_(side * offsetX, offsetY, offsetZ);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * (float) Math.sin(swingRoot * Math.PI) * 35.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * (float) Math.sin(swing * swing * Math.PI) * -10.0F));
        poseStack.m_252880_(side * 0.82F, -0.6F, -0.71999997F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * 45.0F));
        poseStack.m_252880_(side * -1.0F, 3.6F, 3.5F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * 120.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * -135.0F));
        poseStack.m_252880_(side * 5.6F, 0.0F, 0.0F);

        if (hostEntity instanceof AbstractClientPlayer player
                && mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer) {
            if (right) {
                renderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
            } else {
                renderer.m_117813_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
            }
        } else if ((hostEntity instanceof Zombie || hostEntity instanceof Pillager || hostEntity instanceof Vindicator || hostEntity instanceof Evoker)
                && mc.f_91074_ != null) {
            Object renderer = mc.m_91290_().getSkinMap().get("default");
            if (renderer instanceof PlayerRenderer playerRenderer) {
                PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
                // These fields belong to a renderer every default-skinned player shares. They are
                // saved here and written back after the draw.
                float rightArmX = model.f_102811_.f_233553_;
                float rightArmZ = model.f_102811_.f_233555_;
                float rightSleeveX = model.f_103375_.f_233553_;
                float rightSleeveZ = model.f_103375_.f_233555_;
                // Zombies use 1.5; the illagers use 1.0.
                float rigScale = hostEntity instanceof Zombie ? 1.5F : 1.0F;
                model.f_102811_.f_233553_ = rigScale;
                model.f_102811_.f_233555_ = rigScale;
                model.f_103375_.f_233553_ = rigScale;
                model.f_103375_.f_233555_ = rigScale;
                playerRenderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), mc.f_91074_);
                model.f_102811_.f_233553_ = rightArmX;
                model.f_102811_.f_233555_ = rightArmZ;
                model.f_103375_.f_233553_ = rightSleeveX;
                model.f_103375_.f_233555_ = rightSleeveZ;
            }
        }
        if (allowsHostSwitchUse() && mc.f_91074_ != null) {
            if (mc.m_91290_().m_114382_(mc.f_91074_) instanceof PlayerRenderer localRenderer) {
                var localModel = localRenderer.m_7200_();
                // The overlay is drawn over the arm with the same pose at 0.82 alpha.
                localModel.f_102811_.m_104306_(
                        poseStack,
                        event.getMultiBufferSource().m_6299_(RenderType.m_110473_(OVERLAY)),
                        event.getPackedLight(),
                        OverlayTexture.f_118083_,
                        1.0F,
                        1.0F,
                        1.0F,
                        0.82F
                );
            }
        }
        poseStack.m_85849_();
    }

    private static float possessionSwing(float partialTick) {
        // Zero means no swing has started.
        if (swingStartedNanos == 0L) {
            return 0.0F;
        }
        // The swing lasts 300 ms. At 150 ms it returns 0.5; at 300 ms or later it returns 0.
        float elapsed = (System.nanoTime() - swingStartedNanos) / 300_000_000.0F;
        return elapsed >= 1.0F ? 0.0F : Math.max(0.0F, elapsed);
    }

    private static void renderPossessionHotbar(GuiGraphics guiGraphics, Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }

        int centerX = guiGraphics.m_280182_() / 2;
        int left = centerX - 91;
        int top = guiGraphics.m_280206_() - 22;
        guiGraphics.m_280168_().m_85836_();
        // The z offset of 250 places the bar in front of HUD drawn at lower depth.
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 250.0F);
        guiGraphics.m_280218_(WIDGETS, left, top, 0, 0, 182, 22);
        boolean privateInventory = roamingMode;
        int selected = mc.f_91074_.m_150109_().f_35977_;
        // The highlight is 2 pixels wider than a slot and steps 20 per slot. Slot 4 puts it at
        // left + 79.
        guiGraphics.m_280218_(WIDGETS, left - 1 + selected * 20, top - 1, 0, 22, 24, 22);

        for (int index = 0; index < 9; index++) {
            ItemStack stack = mc.f_91074_.m_150109_().m_8020_(index);
            int x = left + 3 + index * 20;
            int y = guiGraphics.m_280206_() - 19;
            guiGraphics.m_280638_(mc.f_91074_, stack, x, y, index);
            guiGraphics.m_280370_(mc.f_91062_, stack, x, y);
        }
        guiGraphics.m_280168_().m_85849_();
    }

    private static void renderHostFood(GuiGraphics guiGraphics) {
        renderHostFood(guiGraphics, playerHostFood);
    }

    private static void renderHostFood(GuiGraphics guiGraphics, int hostFoodLevel) {
        int centerX = guiGraphics.m_280182_() / 2;
        int right = centerX + 91;
        int top = guiGraphics.m_280206_() - 39;
        guiGraphics.m_280168_().m_85836_();
        // The food row sits at z 300, in front of the hotbar's 250.
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        // Ten icons of 2 points each, drawn right to left. A level of 7 fills icons 0 to 2,
        // half-fills icon 3 and leaves the rest as background.
        for (int index = 0; index < 10; index++) {
            int x = right - 9 - index * 8;
            guiGraphics.m_280218_(GUI_ICONS, x, top, 16, 27, 9, 9);
            int remaining = hostFoodLevel - index * 2;
            if (remaining >= 2) {
                guiGraphics.m_280218_(GUI_ICONS, x, top, 52, 27, 9, 9);
            } else if (remaining == 1) {
                guiGraphics.m_280218_(GUI_ICONS, x, top, 61, 27, 9, 9);
            }
        }
        guiGraphics.m_280168_().m_85849_();
    }

}
