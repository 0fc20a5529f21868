/*
 * Draws an animated, tinted GeckoLib horse model for a controlling living entity on the client.
 * One HorseView per controller id in ACTIVE_HORSES holds that horse's animation state and its
 * grow-in timer. Each render call refreshes the view's inputs and texture, offsets and scales the
 * pose for the grow-in, then passes the view to a shared GeoObjectRenderer. That renderer's model
 * reads the texture from the view and turns one bone toward the controller's head. Tinted textures
 * are built once per tint from the base PNG, and at most 32 are cached until clear() releases
 * them.
 */
package com.elroza.symbioses.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class SymbioteHorseRenderer {
    private static final ResourceLocation GEO = new ResourceLocation("symbioses", "geo/symbiote_horse.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("symbioses", "textures/entity/symbiote_horse.png");
    private static final ResourceLocation ANIMATIONS = new ResourceLocation("symbioses", "animations/symbiote_horse.animation.json");
    private static final HorseGeoModel MODEL = new HorseGeoModel();
    private static final HorseRenderer RENDERER = new HorseRenderer(MODEL);
    /**
     * Keyed by the controller's m_19879_() id; an entry lives until reset or clear removes it.
     */
    private static final Map<Integer, HorseView> ACTIVE_HORSES = new HashMap<>();
    /**
     * Maps each tint to its generated texture; untinted renders and failed builds are never stored
     * here.
     */
    private static final Map<Integer, ResourceLocation> TINTED_TEXTURES = new HashMap<>();
    private static final int MAX_TINTED_TEXTURES = 32;

    private SymbioteHorseRenderer() {
    }

    public static void reset(int controllerId) {
        // The next render for this id creates a new view, so the grow-in starts over.
        ACTIVE_HORSES.remove(controllerId);
    }

    public static void clear() {
        ACTIVE_HORSES.clear();
        Minecraft minecraft = Minecraft.m_91087_();
        // Each generated texture is released through the texture manager before the cache entries
        // are dropped.
        TINTED_TEXTURES.values().forEach(texture -> minecraft.m_91097_().m_118513_(texture));
        TINTED_TEXTURES.clear();
    }

    public static void render(PoseStack pose, LivingEntity controller, MultiBufferSource buffers, int tint, boolean untinted, boolean moving, boolean sprinting) {
        // The tint given to the constructor is overwritten straight away by update(), which runs
        // on every call.
        HorseView view = ACTIVE_HORSES.computeIfAbsent(controller.m_19879_(), ignored -> new HorseView(controller, tint));
        view.update(controller, tint, untinted, moving, sprinting);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(view.texture));
        float growth = view.growthScale();
        // The push and pop are paired in try/finally, so the pose stack stays balanced even if
        // rendering throws.
        pose.m_85836_();
        try {
            // Keep the model anchored while it grows in.
            float remainingGrowth = 1.0F - growth;
            // The translation shrinks with the remaining growth: at a growth of 0.08 the offsets
            // are about 0.58, 0.46 and 0.46, and at full size they are zero.
            pose.m_252880_(0.63F * remainingGrowth, 0.50F * remainingGrowth, 0.50F * remainingGrowth);
            pose.m_85841_(growth, growth, growth);
            RENDERER.render(pose, view, buffers, RenderType.m_110458_(view.texture), consumer, 15728880);
        } finally {
            pose.m_85849_();
        }
    }

    private static final class HorseGeoModel extends GeoModel<HorseView> {
        @Override
        public ResourceLocation getModelResource(HorseView ignored) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(HorseView view) {
            return view.texture;
        }

        @Override
        public ResourceLocation getAnimationResource(HorseView ignored) {
            return ANIMATIONS;
        }

        @Override
        public void handleAnimations(HorseView view, long instanceId, AnimationState<HorseView> state) {
            super.handleAnimations(view, instanceId, state);
            // The head-to-body yaw difference is wrapped and converted to radians, so a 30-degree
            // difference gives about -0.524.
            float yaw = -Mth.m_14177_(view.entity.m_6080_() - view.entity.f_20883_) * 0.017453292F;
            float pitch = -view.entity.m_146909_() * 0.017453292F;
            getBone("bone").ifPresent(bone -> applyHeadTracking(bone, yaw, pitch));
        }

        private static void applyHeadTracking(GeoBone bone, float yaw, float pitch) {
            // Each rotation is set from the bone's initial snapshot rather than its current value,
            // so the offsets never build up across frames. If no bone is named "bone", nothing is
            // changed.
            bone.setRotY(bone.getInitialSnapshot().getRotY() + yaw);
            bone.setRotZ(bone.getInitialSnapshot().getRotZ() + pitch);
        }
    }

    private static final class HorseRenderer extends GeoObjectRenderer<HorseView> {
        HorseRenderer(GeoModel<HorseView> model) {
            super(model);
        }

        @Override
        public Color getRenderColor(HorseView view, float partialTick, int packedLight) {
            // White leaves the colours alone, because the tint is already baked into the texture.
            return Color.WHITE;
        }
    }

    private static final class HorseView implements GeoAnimatable {
        private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation_walking");
        private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("animation_spritning");

        private LivingEntity entity;
        private int tint;
        private boolean untinted;
        private boolean moving;
        private boolean sprinting;
        private ResourceLocation texture = TEXTURE;
        /**
         * Wall-clock time, not game ticks, so the grow-in keeps advancing regardless of the tick
         * rate.
         */
        private final long growthStartedAt = System.nanoTime();
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        HorseView(LivingEntity entity, int tint) {
            this.entity = entity;
            this.tint = tint;
        }

        void update(LivingEntity entity, int tint, boolean untinted, boolean moving, boolean sprinting) {
            this.entity = entity;
            this.tint = tint;
            this.untinted = untinted;
            boolean localController = entity == Minecraft.m_91087_().f_91074_;
            // The horse counts as moving if the caller says so, if the f_267362_ speed is above
            // 0.01, or, for the local player only, if the squared horizontal velocity is above
            // 0.0025, which is 0.05 blocks per tick.
            this.moving = moving || entity.f_267362_.m_267731_() > 0.01F || localController && entity.m_20184_().m_165925_() > 0.0025D;
            // Sprinting can also be inferred, but only for the local player while it is moving and
            // its m_20142_() check holds.
            this.sprinting = sprinting || localController && this.moving && entity.m_20142_();
            texture = horseTexture(tint, untinted);
        }

        // Smoothstep from 8% to full size over two seconds.
        float growthScale() {
            // One second in gives a progress of 0.5, the smoothstep keeps it at 0.5, and the scale
            // comes out at 0.08 + 0.46 = 0.54.
            float progress = Math.min(1.0F, (System.nanoTime() - growthStartedAt) / 2_000_000_000.0F);
            progress = progress * progress * (3.0F - 2.0F * progress);
            return 0.08F + 0.92F * progress;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // With no transition time, the controller stops as soon as the horse is not moving and
            // otherwise loops the sprint or walk animation.
            controllers.add(new AnimationController<>(this, "movement", 0, state -> {
                if (!moving) {
                    return PlayState.STOP;
                }
                return state.setAndContinue(sprinting ? SPRINT : WALK);
            }));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object ignored) {
            return entity.f_19797_;
        }
    }

    private static ResourceLocation horseTexture(int tint, boolean untinted) {
        if (untinted) {
            return TEXTURE;
        }
        // This runs every frame through update(), so cache hits must stay cheap.
        ResourceLocation cached = TINTED_TEXTURES.get(tint);
        if (cached != null) {
            return cached;
        }
        // Once 32 tints are cached, any new tint falls back to the base texture until clear()
        // empties the cache.
        if (TINTED_TEXTURES.size() >= MAX_TINTED_TEXTURES) {
            return TEXTURE;
        }
        ResourceLocation created = createTintedTexture(tint);
        // A failed build returns the base texture without caching it, so the next frame tries to
        // build it again.
        if (!TEXTURE.equals(created)) {
            TINTED_TEXTURES.put(tint, created);
        }
        return created;
    }

    private static ResourceLocation createTintedTexture(int tint) {
        Minecraft minecraft = Minecraft.m_91087_();
        NativeImage image = null;
        // A missing base resource throws from orElseThrow and ends in the fallback below.
        try (InputStream input = minecraft.m_91098_().m_213713_(TEXTURE).orElseThrow().m_215507_()) {
            image = NativeImage.m_85058_(input);
            int tintRed = (tint >> 16) & 255;
            int tintGreen = (tint >> 8) & 255;
            int tintBlue = tint & 255;
            // Darken strongly red tints.
            if (tintRed > tintGreen * 1.45D && tintRed > tintBlue * 1.45D) {
                tintRed = tintRed * 58 / 100;
                tintGreen = tintGreen * 58 / 100;
                tintBlue = tintBlue * 58 / 100;
            }
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int pixel = image.m_84985_(x, y);
                    int alpha = pixel >>> 24 & 255;
                    int red = image.m_166408_(x, y) & 255;
                    int green = image.m_166415_(x, y) & 255;
                    int blue = image.m_166418_(x, y) & 255;
                    int high = Math.max(red, Math.max(green, blue));
                    int low = Math.min(red, Math.min(green, blue));
                    // Bright, nearly grey pixels are details that keep their colour.
                    boolean protectedDetail = high >= 75 && high - low <= 28;
                    // Fully transparent pixels are never changed.
                    if (!protectedDetail && alpha > 0) {
                        // The result keeps 15% of the pixel and takes 85% of the tint, so a red of
                        // 100 with a tint red of 200 becomes 185.
                        red = (red * 15 + tintRed * 85) / 100;
                        green = (green * 15 + tintGreen * 85) / 100;
                        blue = (blue * 15 + tintBlue * 85) / 100;
                        // The pixel is written back with red in bits 0–7, green in 8–15, blue in
                        // 16–23 and the original alpha in 24–31.
                        image.m_84988_(x, y, red | green << 8 | blue << 16 | alpha << 24);
                    }
                }
            }
            // The modified image is handed to a DynamicTexture, registered under a name built from
            // the tint in hex.
            return minecraft.m_91097_().m_118490_("symbioses_horse_tint_" + Integer.toHexString(tint), new DynamicTexture(image));
        } catch (Exception exception) {
            // On failure, only an image that was actually loaded is closed before falling back.
            if (image != null) {
                image.close();
            }
            return TEXTURE;
        }
    }

}
