package com.elroza.symbioses;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Render and GUI events are posted on the FORGE bus, so their handlers live in the nested
 * ForgeClientEvents class rather than here.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {

    /**
     * Besides being a texture, this is the marker the layer compares against to decide whether to
     * tint with the symbiote color.
     */
    private static final ResourceLocation OVERLAY = new ResourceLocation("fsang", "textures/models/skin/symbiote2.png");
    /**
     * These maps are keyed by entity id, so each entity holds at most one entry per map and a new
     * put replaces the old one.
     */
    private static final Map<Integer, HorseSuitView> HORSE_SUIT_CONTROLLERS = new HashMap<>();
    private static final Map<Integer, PartialFormView> PARTIAL_FORMS = new HashMap<>();
    private static boolean bonded;
    private static final Map<Integer, HostSwitchArmView> HOST_SWITCH_ARMS = new HashMap<>();
    private static boolean adaptiveSymbiotePowerMode = true;
    private static boolean fullBodyController;
    private static boolean headMode;
    private static boolean roamingMode;
    private static final Map<Integer, HeadCoverageView> HEAD_COVERAGES = new HashMap<>();
    // Default key code 74 is the J key.
    private static final KeyMapping SYMBIOTE_POWER_SET_SWITCH_KEY = new KeyMapping(
            "key.symbioses.power_set_switch", InputConstants.Type.KEYSYM, 74,
            "key.categories.true_symbioses");

    @Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeClientEvents {

        // Draws the SYM/HOST power set indicator for adaptive bonded controllers.
        @SubscribeEvent
        public static void adaptivePowerSwitcher(RenderGuiEvent.Post event) {
            if (SymbiosesClient.isAdaptiveBondedController()) {
                GuiGraphics graphics = event.getGuiGraphics();
                int x = 150;
                int y = 5;
                String switchKey = SymbiosesClient.SYMBIOTE_POWER_SET_SWITCH_KEY.m_90863_().getString();
                // The box is at least 38 px wide, otherwise the label width plus 3 px of padding
                // on each side.
                int width = Math.max(38, Minecraft.m_91087_().f_91062_.m_92895_(switchKey + " \u2194") + 6);
                graphics.m_280509_(x, y, x + width, y + 22, -803200992);
                // Draws 1 px lines along the top and bottom edges of the 22 px box.
                graphics.m_280509_(x, y, x + width, y + 1, -1);
                graphics.m_280509_(x, y + 21, x + width, y + 22, -1);
                String mode = SymbiosesClient.adaptiveSymbiotePowerMode ? "SYM" : "HOST";
                graphics.m_280056_(Minecraft.m_91087_().f_91062_, switchKey + " \u2194", x + 3, y + 3, 16777215, true);
                int modeX = x + 3;
                int modeY = y + 12;
                int modeColor = SymbiosesClient.adaptiveSymbiotePowerMode ? -6596097 : -10102529;
                graphics.m_280056_(Minecraft.m_91087_().f_91062_, mode, modeX, modeY, modeColor, true);
            }
        }

        @SubscribeEvent
        public static void hideCameraBody(RenderLivingEvent.Pre<?, ?> event) {
            Minecraft mc = Minecraft.m_91087_();
            // The first matching condition cancels the render. Later checks run only when earlier
            // ones fail.
            if (SymbiosesClient.isLocalFullBodyHost(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isControllerRenderHidden(event.getEntity())) {
                event.setCanceled(true);
            } else if (mc.f_91066_.m_92176_().m_90612_() && SymbiosesClient.isFullBodyViewEntity(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isPossessingControllerEntity(event.getEntity())) {
                event.setCanceled(true);
            } else {
                if (!SymbiosesClient.headMode && !SymbiosesClient.roamingMode && mc.f_91066_.m_92176_().m_90612_()
                        && SymbiosesClient.isBondedCameraEntity(event.getEntity())) {
                    event.setCanceled(true);
                }
                // Tilt the symbiote body around a pivot slightly above its origin.
                if (event.getEntity() instanceof SymbioteEntity body
                        && Math.abs(body.getNativeSurfaceTilt()) > 0.01F) {
                    float tilt = body.getNativeSurfaceTilt();
                    // Shifting up, rotating, then shifting back pivots the tilt about a point 0.15
                    // above the origin instead of the feet.
                    event.getPoseStack().m_252880_(0.0F, 0.15F, 0.0F);
                    event.getPoseStack().m_252781_(Axis.f_252529_.m_252977_(tilt));
                    event.getPoseStack().m_252880_(0.0F, -0.15F, 0.0F);
                }
            }
        }

        @SubscribeEvent
        public static void hidePlayerCameraBody(RenderPlayerEvent.Pre event) {
            Minecraft mc = Minecraft.m_91087_();
            // The rider pose is set before any cancel check, so it applies whether or not this
            // render goes ahead.
            if (SymbiosesClient.isHorseSuitRiderMotion(event.getEntity().m_20202_())) {
                SymbiosesClient.applyHorseSuitRiderPose(event.getRenderer().m_7200_(),
                        event.getEntity().f_19797_ + event.getPartialTick());
            }
            // Ids with a horse suit entry are hidden before any other rule is checked.
            if (SymbiosesClient.HORSE_SUIT_CONTROLLERS.containsKey(event.getEntity().m_19879_())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.hasNativeSymbioteForm() && event.getEntity() == mc.f_91074_) {
                // In third person, the native form is drawn in place of the player. The vanilla
                // player is cancelled in every view.
                if (!mc.f_91066_.m_92176_().m_90612_()) {
                    SymbiosesClient.renderLocalNativeSymbioteOnPlayer(event);
                }
                event.setCanceled(true);
            } else if (SymbiosesClient.isLocalFullBodyHost(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isControllerRenderHidden(event.getEntity())) {
                event.setCanceled(true);
            } else if (mc.f_91066_.m_92176_().m_90612_() && SymbiosesClient.isFullBodyViewEntity(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isPossessingControllerEntity(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.bonded && !SymbiosesClient.fullBodyController && event.getEntity() == mc.f_91074_
                    && !mc.f_91066_.m_92176_().m_90612_()) {
                event.setCanceled(true);
            } else if (!SymbiosesClient.headMode && !SymbiosesClient.roamingMode && mc.f_91066_.m_92176_().m_90612_()
                    && SymbiosesClient.isBondedCameraEntity(event.getEntity())) {
                event.setCanceled(true);
            }
            // Hide the player's own head while a symbiote covers it; restored after rendering.
            if (!event.isCanceled() && SymbiosesClient.HEAD_COVERAGES.containsKey(event.getEntity().m_19879_())) {
                event.getRenderer().m_7200_().f_102808_.f_104207_ = false;
                event.getRenderer().m_7200_().f_102809_.f_104207_ = false;
            }
        }

        @SubscribeEvent
        public static void restoreCoveredPlayerHead(RenderPlayerEvent.Post event) {
            // This undoes the hide done in the Pre handler for the same entry.
            if (SymbiosesClient.HEAD_COVERAGES.containsKey(event.getEntity().m_19879_())) {
                event.getRenderer().m_7200_().f_102808_.f_104207_ = true;
                event.getRenderer().m_7200_().f_102809_.f_104207_ = true;
            }
        }
    }

    /**
     * Angles are in radians. wave = sin(age * 0.3278) spans -1..1 with a period of about 19.2 age
     * units.
     */
    private static void applyHorseSuitRiderPose(PlayerModel<AbstractClientPlayer> model, float age) {
        float wave = Mth.m_14031_(age * 0.3278178F);
        model.f_102810_.f_104203_ = 1.61F;
        model.f_102810_.f_104204_ = wave * 0.08F;
        model.f_102810_.f_104205_ = -0.14F;
        model.f_102808_.f_104203_ = 0.72F + wave * 0.06F;
        model.f_102808_.f_104204_ = 0.0F;
        model.f_102811_.f_104203_ = -1.42F - wave * 0.18F;
        model.f_102811_.f_104204_ = -0.42F;
        model.f_102811_.f_104205_ = 0.28F;
        model.f_102812_.f_104203_ = -1.3F + wave * 0.18F;
        model.f_102812_.f_104204_ = 0.42F;
        model.f_102812_.f_104205_ = -0.28F;
        // f_102813_ and f_102814_ take opposite wave terms, so they swing in counterphase.
        model.f_102813_.f_104203_ = 1.47F + wave * 0.14F;
        model.f_102813_.f_104204_ = 0.1F;
        model.f_102814_.f_104203_ = 1.47F - wave * 0.14F;
        model.f_102814_.f_104204_ = -0.1F;
    }

    private record HalfFaceView(int hostId, long startedNanos, boolean retracting, String symbioteSlug) {}

    private record PartialFormView(int mode, String slug, int color, long startedNanos) {}

    private record HeadCoverageView(String slug, int color, long startedNanos) {}

    /**
     * Labels are not unique: TENDRIL_MODE and FULL_TENDRIL_MODE both read "Tendril Mode", so
     * identify actions by constant, not label.
     */
    private enum ModeWheelAction {
        HEAD_MODE("Head Mode"),
        TENDRIL_MODE("Tendril Mode"),
        HALF_HEAD_MODE("Half Head Mode"),
        FULL_TENDRIL_MODE("Tendril Mode"),
        HEAD_COVERAGE("Head Coverage"),
        HOST_HEAL("Host Heal"),
        EAT_HOST("Eat Host"),
        ENTITY_DETECTION("Entity Detection"),
        INVENTORY_SWITCH("Inventory Suit up Switch"),
        PARTIAL_TRANSFORMATION("Partial Transformation"),
        PARACHUTE("Symbiote Parachute"),
        KICK_OFF("Kick Off"),
        ARACHNID_UNIQUE_SWITCH("Arachnid Unique Switch"),
        HOST_SWITCH_HAND("Host Switch Hand");

        final String label;

        ModeWheelAction(String label) {
            this.label = label;
        }
    }

    /**
     * Reactivating restarts the grow animation with a fresh timestamp. Deactivating an id with no
     * entry does nothing.
     */
    public static void setHeadCoverage(int hostEntityId, boolean active, String slug, int color) {
        if (active) {
            HEAD_COVERAGES.put(hostEntityId, new HeadCoverageView(slug, color, System.nanoTime()));
        } else {
            HEAD_COVERAGES.remove(Integer.valueOf(hostEntityId));
        }
    }

    private record ParachuteView(boolean deploying, int color, long startedNanos, float lockedYaw) {}

    private static final class PartialTransformationLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        PartialTransformationLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
            HeadCoverageView coverage = SymbiosesClient.HEAD_COVERAGES.get(player.m_19879_());
            // Nothing is drawn while player.m_20145_() is true.
            if (coverage != null && !player.m_20145_()) {
                ResourceLocation texture = SymbiosesClient.partialTexture(new PartialFormView(0, coverage.slug,
                        coverage.color, coverage.startedNanos));
                // The generic overlay texture is tinted with the symbiote color.
                boolean fallback = texture.equals(SymbiosesClient.OVERLAY);
                // The tint is applied only to the fallback texture; other textures use 1.0 per
                // channel. For example, color 0xFF8000 gives red 1.0, green about 0.502 and blue
                // 0.
                float red = fallback ? (coverage.color >> 16 & 0xff) / 255.0F : 1.0F;
                float green = fallback ? (coverage.color >> 8 & 0xff) / 255.0F : 1.0F;
                float blue = fallback ? (coverage.color & 0xff) / 255.0F : 1.0F;
                // The grow lasts 550 ms and is eased with smoothstep. At 275 ms, progress is 0.5
                // and the scale is 0.08 + 0.5 * 1.12 = 0.64.
                float progress = Mth.m_14036_((System.nanoTime() - coverage.startedNanos) / 5.5E08F, 0.0F, 1.0F);
                float scale = Mth.m_14179_(progress * progress * (3.0F - 2.0F * progress), 0.08F, 1.2F);
                PlayerModel<AbstractClientPlayer> model = m_117386_();
                // Visibility is forced on because the Pre handler hid these parts. The previous
                // values are put back afterwards so the Post restore stays consistent.
                boolean headWasVisible = model.f_102808_.f_104207_;
                boolean hatWasVisible = model.f_102809_.f_104207_;
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
                renderPoppingPart(model.f_102808_, scale, pose, buffers.m_6299_(RenderType.m_110473_(texture)), light,
                        red, green, blue);
                // The second part is drawn 2.5% larger so it sits just outside the first.
                renderPoppingPart(model.f_102809_, scale * 1.025F, pose, buffers.m_6299_(RenderType.m_110473_(texture)),
                        light, red, green, blue);
                model.f_102808_.f_104207_ = headWasVisible;
                model.f_102809_.f_104207_ = hatWasVisible;
            }
            PartialFormView view = SymbiosesClient.PARTIAL_FORMS.get(player.m_19879_());
            HostSwitchArmView switchArm = SymbiosesClient.HOST_SWITCH_ARMS.get(player.m_19879_());
            if (switchArm != null && !player.m_20145_()) {
                ResourceLocation texture = SymbiosesClient.partialTexture(new PartialFormView(0, switchArm.slug,
                        switchArm.color, switchArm.startedNanos));
                boolean fallback = texture.equals(SymbiosesClient.OVERLAY);
                float red = fallback ? (switchArm.color >> 16 & 0xff) / 255.0F : 1.0F;
                float green = fallback ? (switchArm.color >> 8 & 0xff) / 255.0F : 1.0F;
                float blue = fallback ? (switchArm.color & 0xff) / 255.0F : 1.0F;
                PlayerModel<AbstractClientPlayer> model = m_117386_();
                // The grow lasts 250 ms and never starts below 0.15, so the part is visible from
                // the first frame. At 125 ms it is 0.5.
                float grow = Mth.m_14036_((System.nanoTime() - switchArm.startedNanos) / 2.5E08F, 0.15F, 1.0F);
                renderPoppingPart(model.f_102811_, grow, pose, buffers.m_6299_(RenderType.m_110473_(texture)), light,
                        red, green, blue);
            }
            if (view != null && !player.m_20145_()) {
                ResourceLocation texture = SymbiosesClient.partialTexture(view);
                boolean fallback = texture.equals(SymbiosesClient.OVERLAY);
                float red = fallback ? (view.color >> 16 & 0xff) / 255.0F : 1.0F;
                float green = fallback ? (view.color >> 8 & 0xff) / 255.0F : 1.0F;
                float blue = fallback ? (view.color & 0xff) / 255.0F : 1.0F;
                // Over 350 ms, the scale runs 0.2 to 1.16 during the first 72% of the time, then
                // back to 1.0. At progress 0.36 the scale is 0.68, and at 0.86 it is 1.08.
                float elapsed = (System.nanoTime() - view.startedNanos) / 3.5E08F;
                float progress = Mth.m_14036_(elapsed, 0.0F, 1.0F);
                // Overshoot to 1.16 before settling back to full size.
                float pop = progress < 0.72F ? Mth.m_14179_(progress / 0.72F, 0.2F, 1.16F)
                        : Mth.m_14179_((progress - 0.72F) / 0.28F, 1.16F, 1.0F);
                VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(texture));
                PlayerModel<AbstractClientPlayer> model = m_117386_();
                // Mode 1 draws f_102812_ and f_102811_, mode 2 draws f_102814_ and f_102813_, and
                // any other mode draws nothing.
                if (view.mode == 1) {
                    renderPoppingPart(model.f_102812_, pop, pose, consumer, light, red, green, blue);
                    renderPoppingPart(model.f_102811_, pop, pose, consumer, light, red, green, blue);
                } else if (view.mode == 2) {
                    renderPoppingPart(model.f_102814_, pop, pose, consumer, light, red, green, blue);
                    renderPoppingPart(model.f_102813_, pop, pose, consumer, light, red, green, blue);
                }
            }
        }

        /**
         * Draws a part at a temporary scale, with X and Z 2.5% wider than Y so it wraps the base
         * part. The original scale is restored so later renders of the shared model are
         * unaffected.
         */
        private static void renderPoppingPart(ModelPart part, float scale, PoseStack pose, VertexConsumer consumer,
                int light, float red, float green, float blue) {
            float oldX = part.f_233553_;
            float oldY = part.f_233554_;
            float oldZ = part.f_233555_;
            float shell = scale * 1.025F;
            part.f_233553_ = shell;
            part.f_233554_ = scale;
            part.f_233555_ = shell;
            part.m_104306_(pose, consumer, light, OverlayTexture.f_118083_, red, green, blue, 1.0F);
            part.f_233553_ = oldX;
            part.f_233554_ = oldY;
            part.f_233555_ = oldZ;
        }
    }

    private record HostSwitchArmView(String slug, int color, long startedNanos) {}

    private record RoamingTendrilView(Vec3 target, Vec3 fromTarget, int color, long startedAtNanos, long travelNanos,
            long holdNanos, long expiresAtNanos, ItemStack heldItem, boolean swinging, Vec3 tipLook) {}
}
