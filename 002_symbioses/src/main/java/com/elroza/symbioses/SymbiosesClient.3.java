package com.elroza.symbioses;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final ResourceLocation VENOM_HEAD = new ResourceLocation("fsang", "textures/models/skin/symbiote_venom2.png");
    private static final ResourceLocation TENDRIL_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    private static final ModelPart HALF_SYMBIOTE_HEAD = createHalfHead(false);
    private static final ModelPart HALF_HOST_HEAD = createHalfHead(true);
    private static final ModelPart HALF_SYMBIOTE_HEAD_OUTER = createHalfHead(false, 0.25F, 32);
    private static final ModelPart HALF_HOST_HEAD_OUTER = createHalfHead(true, 0.25F, 32);
    private static List<ParachuteElement> parachuteElements;
    /**
     * Keyed by entity id, and each view also carries its own hostId.
     */
    private static final Map<Integer, HalfFaceView> HALF_FACE_HOSTS = new HashMap<>();
    private static final Set<Integer> NATIVE_SYMBIOTE_ENTITY_IDS = new HashSet<>();
    private static boolean bonded;
    /**
     * −1 means no bonded host.
     */
    private static int bondedHostId = -1;

    private static boolean fullBodyController;
    private static boolean headMode;
    private static boolean roamingMode;

    private static boolean fullTendrilMode;
    private static boolean carnageFullTendrilMode;
    private static int fullTendrilLength = 20;
    private static boolean fullTendrilMining;
    private static boolean fullTendrilGrabHeld;
    private static int fullTendrilGrabTargetId = -1;
    private static int fullTendrilGrabHeartbeatTicks;
    private static final Map<Integer, ParachuteView> PARACHUTES = new HashMap<>();

    private record HalfFaceView(int hostId, long startedNanos, boolean retracting, String symbioteSlug) {
    }

    private record ParachuteView(boolean deploying, int color, long startedNanos, float lockedYaw) {
    }

    public static void renderFullHalfFace(Entity entity, HumanoidModel<?> suit, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        if (!(entity instanceof AbstractClientPlayer player) || !isFullHalfFaceEntity(entity)) {
            return;
        }
        ResourceLocation hostTexture = fullHalfFaceHostTexture(player);
        if (hostTexture == null) {
            return;
        }
        HalfFaceView view = HALF_FACE_HOSTS.get(entity.m_19879_());
        ResourceLocation symbioteTexture = halfFaceSymbioteTexture(view == null ? "venom" : view.symbioteSlug);

        pose.m_85836_();
        // Follow the suit's head transform.
        suit.f_102808_.m_104299_(pose);

        // The host half-head layers are drawn with the symbiote texture.
        pose.m_85841_(1.0F, 1.0F, 1.0F);
        // The textures are crossed here: the host half-head models take the symbiote texture, and
        // the symbiote half-head models below take the host texture. Swapping either pair changes
        // which half shows the symbiote.
        HALF_HOST_HEAD.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(symbioteTexture)), light, overlay);
        HALF_HOST_HEAD_OUTER.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(symbioteTexture)), light, overlay);

        // A second level is pushed so the offset and 0.93 scale apply only to the symbiote layers.
        // Both levels are popped at the end in reverse order.
        pose.m_85836_();
        // Slightly forward and scaled-down copy for the symbiote half-head layers.
        pose.m_252880_(0.0F, 0.0F, -0.0125F);
        pose.m_85841_(0.93F, 0.93F, 0.93F);
        HALF_SYMBIOTE_HEAD.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(hostTexture)), light, overlay);
        HALF_SYMBIOTE_HEAD_OUTER.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(hostTexture)), light, overlay);

        VertexConsumer symbioteFace = buffers.m_6299_(RenderType.m_110458_(symbioteTexture));
        drawHalfFaceBack(symbioteFace, pose, -4.0F, 0.0F, 24.0F, 28.0F, light, overlay);
        pose.m_85849_();
        pose.m_85849_();
    }

    private static ResourceLocation halfFaceSymbioteTexture(String slug) {
        // A null slug builds a "symbiote_null2.png" path. Like any other missing texture, it falls
        // back to VENOM_HEAD.
        String safeSlug = "death_angel".equals(slug) ? "deathangel" : slug;
        ResourceLocation detailed = new ResourceLocation("fsang", "textures/models/skin/symbiote_" + safeSlug + "2.png");
        // The resource manager is queried on every call, that is, every rendered frame.
        return Minecraft.m_91087_().m_91098_().m_213713_(detailed).isPresent()
                ? detailed
                : VENOM_HEAD;
    }


    private static void drawHalfFaceFront(VertexConsumer c, PoseStack pose, float x0, float x1, float u0, float u1, int light, int overlay) {
        float y0 = -0.5F, y1 = 0.0F, z = -0.250625F;
        // u is in pixels of a 64-wide texture. For example, u0 24 and u1 28 give 0.375 and 0.4375,
        // and x −4..0 gives −0.25..0 blocks.
        float a = u0 / 64.0F, b = u1 / 64.0F;
        float top = 0.125F, bottom = 0.250F;
        halfFaceVertex(c, pose, x0 / 16.0F, y0, z, a, top, light, overlay);
        halfFaceVertex(c, pose, x0 / 16.0F, y1, z, a, bottom, light, overlay);
        halfFaceVertex(c, pose, x1 / 16.0F, y1, z, b, bottom, light, overlay);
        halfFaceVertex(c, pose, x1 / 16.0F, y0, z, b, top, light, overlay);
    }

    private static void drawHalfFaceBack(VertexConsumer c, PoseStack pose, float x0, float x1, float u0, float u1, int light, int overlay) {
        float y0 = -0.5F, y1 = 0.0F, z = 0.2660F;
        float a = u0 / 64.0F, b = u1 / 64.0F;
        float top = 0.125F, bottom = 0.250F;
        // The u values are swapped relative to drawHalfFaceFront, so the strip reads mirrored when
        // seen from behind, matching the +z normal.
        halfFaceBackVertex(c, pose, x0 / 16.0F, y0, z, b, top, light, overlay);
        halfFaceBackVertex(c, pose, x0 / 16.0F, y1, z, b, bottom, light, overlay);
        halfFaceBackVertex(c, pose, x1 / 16.0F, y1, z, a, bottom, light, overlay);
        halfFaceBackVertex(c, pose, x1 / 16.0F, y0, z, a, top, light, overlay);
    }

    private static void halfFaceBackVertex(VertexConsumer c, PoseStack pose, float x, float y, float z,
            float u, float v, int light, int overlay) {
        c.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), 0, 0, 1).m_5752_();
    }

    private static void drawHalfFaceRightSide(VertexConsumer c, PoseStack pose, float x, float z0, float u0, float u1, int light, int overlay) {
        float outsideX = x / 16.0F - 0.016625F;
        float y0 = -0.5F, y1 = 0.0F;
        float a = u0 / 64.0F, b = u1 / 64.0F;
        float front = 0.125F, back = 0.250F;
        halfFaceSideVertex(c, pose, outsideX, y0, -0.25F, a, front, light, overlay);
        halfFaceSideVertex(c, pose, outsideX, y1, -0.25F, a, back, light, overlay);
        halfFaceSideVertex(c, pose, outsideX, y1, 0.25F, b, back, light, overlay);
        halfFaceSideVertex(c, pose, outsideX, y0, 0.25F, b, front, light, overlay);
    }

    private static void halfFaceSideVertex(VertexConsumer c, PoseStack pose, float x, float y, float z, float u, float v, int light, int overlay) {
        c.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), -1, 0, 0).m_5752_();
    }

    private static void halfFaceVertex(VertexConsumer c, PoseStack pose, float x, float y, float z, float u, float v, int light, int overlay) {
        c.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), 0, 0, -1).m_5752_();
    }

    public static void traceHalfFaceRender(String layer, Entity entity, Object model) {
    }

    public static float fullHalfFaceRevealProgress(Entity entity) {
        if (entity == null) {
            return 0.0F;
        }
        HalfFaceView view = HALF_FACE_HOSTS.get(entity.m_19879_());
        if (view == null) {
            // The map key need not equal the view's hostId, so a host entity is found by scanning
            // all views. fullHalfFaceHeadDepth does no such scan and returns 1 for such a host.
            view = HALF_FACE_HOSTS.values().stream().filter(candidate -> candidate.hostId == entity.m_19879_()).findFirst().orElse(null);
        }
        if (view == null) {
            return 0.0F;
        }
        // The reveal takes 0.95 s and is eased with smoothstep 3r² − 2r³. For example, raw 0.25
        // gives 0.15625 and raw 0.5 gives 0.5.
        float raw = Mth.m_14036_((System.nanoTime() - view.startedNanos) / 950_000_000.0F, 0.0F, 1.0F);
        return raw * raw * (3.0F - 2.0F * raw);
    }

    public static float fullHalfFaceHeadDepth(Entity entity) {
        HalfFaceView view = entity == null ? null : HALF_FACE_HOSTS.get(entity.m_19879_());
        if (view == null) {
            return 1.0F;
        }
        float progress = fullHalfFaceRevealProgress(entity);
        // While revealing, the depth goes from 1.0 down to 0.75. While retracting, it goes back
        // up, so both ends meet the no-view value of 1.
        return view.retracting ? Mth.m_14179_(progress, 0.75F, 1.0F) : Mth.m_14179_(progress, 1.0F, 0.75F);
    }

    public static void setFullTendrilMode(boolean active, int lengthPercent, boolean carnage) {
        fullTendrilMode = active;
        // Carnage can only be on while the mode is active, and the length percent is clamped to
        // 0..100.
        carnageFullTendrilMode = active && carnage;
        fullTendrilLength = Mth.m_14045_(lengthPercent, 0, 100);
        // Turning the mode off clears mining and grab state, so nothing carries over into the next
        // activation.
        if (!active) {
            fullTendrilMining = false;
            fullTendrilGrabHeld = false;
            fullTendrilGrabTargetId = -1;
            fullTendrilGrabHeartbeatTicks = 0;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The local player is absent before a world is joined, so only an existing player has its
        // dimensions refreshed.
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6210_();
        }
    }

    public static void setParachuteState(int hostId, boolean deploying, int color) {
        ParachuteView current = PARACHUTES.get(hostId);
        // A repeated identical state keeps the old startedNanos, so resending it does not restart
        // the animation. The yaw is captured only for a new entry and is then kept across state
        // changes. It is 0 if the host is not loaded yet.
        if (current == null || current.deploying != deploying || current.color != color) {
            Minecraft minecraft = Minecraft.m_91087_();
            Entity host = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(hostId);
            float lockedYaw = current == null ? (host == null ? 0.0F : host.m_146908_()) : current.lockedYaw;
            PARACHUTES.put(hostId, new ParachuteView(deploying, color, System.nanoTime(), lockedYaw));
        }
    }

    private static boolean parachuteActiveForLocalBond() {
        ParachuteView view = PARACHUTES.get(bondedHostId);
        // A parachute entry on bondedHostId is ignored unless the bond is active.
        return bonded && view != null && view.deploying;
    }

    private static void renderParachutes(RenderLevelStageEvent event) {
        // Only AFTER_ENTITIES draws, so a parachute is drawn once per frame.
        if (PARACHUTES.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        long now = System.nanoTime();
        // Drop parachutes whose retraction has finished.
        PARACHUTES.entrySet().removeIf(parachuteEntry -> { ParachuteView parachuteValue = parachuteEntry.getValue(); return !parachuteValue.deploying && now - parachuteValue.startedNanos >= 3_000_000_000L; });

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();

        for (Map.Entry<Integer, ParachuteView> entry : PARACHUTES.entrySet()) {
            // Entries for hosts that are not loaded are skipped but kept.
            Entity host = minecraft.f_91073_.m_6815_(entry.getKey());
            if (host == null) {
                continue;
            }

            ParachuteView view = entry.getValue();
            // Deploy and retract both take 3 s with smoothstep easing. Scale runs from 0.05 to
            // 2.55, or the reverse.
            float progress = Mth.m_14036_((now - view.startedNanos) / 3_000_000_000F, 0.0F, 1.0F);
            progress = progress * progress * (3.0F - 2.0F * progress);
            float scale = view.deploying ? Mth.m_14179_(progress, 0.05F, 2.55F)
                    : Mth.m_14179_(progress, 2.55F, 0.05F);
            float yaw = view.lockedYaw;

            double smoothX = Mth.m_14139_(partial, host.f_19854_, host.m_20185_());
            double smoothY = Mth.m_14139_(partial, host.f_19855_, host.m_20186_());
            double smoothZ = Mth.m_14139_(partial, host.f_19856_, host.m_20189_());
            // The offset is taken from the locked yaw, not the host's current yaw. At yaw 0 it is
            // +0.42 on x and −0.22 on z.
            double rightX = Math.cos(Math.toRadians(yaw)) * 0.42D;
            double rightZ = Math.sin(Math.toRadians(yaw)) * 0.42D;
            double backX = Math.sin(Math.toRadians(yaw)) * 0.22D;
            double backZ = -Math.cos(Math.toRadians(yaw)) * 0.22D;
            pose.m_85836_();
            // The position is relative to the camera, because this stage draws in camera space.
            // The canopy sits at 1.15 × the host's height.
            pose.m_85837_(smoothX - camera.f_82479_ + rightX + backX,
                    smoothY - camera.f_82480_ + host.m_20206_() * 1.15F,
                    smoothZ - camera.f_82481_ + rightZ + backZ);
            pose.m_252781_(Axis.f_252436_.m_252977_(270.0F - yaw));
            pose.m_252880_(0.0F, 0.0F, 0.26F);
            // After dividing by 16, the model and its element coordinates are in pixel units, so
            // the following translate moves by pixels.
            pose.m_85841_(scale / 16.0F, scale / 16.0F, scale / 16.0F);
            pose.m_252880_(-11.0F, -12.0F, -8.0F);

            // color is packed 0xRRGGBB, and any higher bits are ignored. For example, 0xFF8800
            // gives 255, 136, 0, always drawn at full alpha.
            int tintRed = (view.color >> 16) & 0xFF;
            int tintGreen = (view.color >> 8) & 0xFF;
            int tintBlue = view.color & 0xFF;
            VertexConsumer parachuteBuffer = minecraft.m_91269_().m_110104_().m_6299_(RenderType.m_110458_(TENDRIL_TEXTURE));
            for (ParachuteElement modelElement : parachuteElements()) {
                // 0xF000F0 is full block and sky light, so the parachute ignores world lighting.
                renderParachuteElement(parachuteBuffer, pose, modelElement, 0xF000F0, OverlayTexture.f_118083_, tintRed,
                        tintGreen, tintBlue);
            }
            pose.m_85849_();
        }
    }

    private static void renderParachuteElement(VertexConsumer buffer, PoseStack pose, ParachuteElement element,
            int light, int overlay, int red, int green, int blue) {
        pose.m_85836_();
        // This translate, rotate and translate back turns the element about its origin. Any axis
        // other than "x" or "z", including null, rotates about y.
        pose.m_252880_(element.origin[0], element.origin[1], element.origin[2]);
        float radians = (float) Math.toRadians(element.angle);
        if ("x".equals(element.axis)) {
            pose.m_252781_(Axis.f_252529_.m_252961_(radians));
        } else if ("z".equals(element.axis)) {
            pose.m_252781_(Axis.f_252403_.m_252961_(radians));
        } else {
            pose.m_252781_(Axis.f_252436_.m_252961_(radians));
        }
        pose.m_252880_(-element.origin[0], -element.origin[1], -element.origin[2]);
        for (Map.Entry<String, float[]> face : element.faces.entrySet()) {
            float[] uv = face.getValue();
            // uv holds u0, v0, u1, v1 in 64-pixel texture units.
            renderParachuteFace(buffer, pose, element.from, element.to, face.getKey(), uv[0] / 64.0F, uv[1] / 64.0F,
                    uv[2] / 64.0F, uv[3] / 64.0F, light, overlay, red, green, blue);
        }
        pose.m_85849_();
    }

    private static void renderParachuteFace(VertexConsumer c, PoseStack pose, float[] from, float[] to, String face,
            float u0, float v0, float u1, float v1, int light, int overlay, int red, int green, int blue) {
        float x0 = from[0], y0 = from[1], z0 = from[2], x1 = to[0], y1 = to[1], z1 = to[2];
        float nx = 0, ny = 0, nz = 0;
        float[][] points;
        switch (face) {
            case "north" -> { points = new float[][] {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}}; nz = -1; }
            case "south" -> { points = new float[][] {{x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}}; nz = 1; }
            case "west" -> { points = new float[][] {{x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}}; nx = -1; }
            case "east" -> { points = new float[][] {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}}; nx = 1; }
            case "up" -> { points = new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}; ny = 1; }
            // Any face name not matched above, including a misspelled one, is drawn as the bottom
            // face.
            default -> { points = new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}}; ny = -1; }
        }
        parachuteVertex(c, pose, points[0], u0, v0, nx, ny, nz, light, overlay, red, green, blue);
        parachuteVertex(c, pose, points[1], u0, v1, nx, ny, nz, light, overlay, red, green, blue);
        parachuteVertex(c, pose, points[2], u1, v1, nx, ny, nz, light, overlay, red, green, blue);
        parachuteVertex(c, pose, points[3], u1, v0, nx, ny, nz, light, overlay, red, green, blue);
    }

    private static void parachuteVertex(VertexConsumer c, PoseStack pose, float[] point, float u, float v,
            float nx, float ny, float nz, int light, int overlay, int red, int green, int blue) {
        c.m_252986_(pose.m_85850_().m_252922_(), point[0], point[1], point[2]).m_6122_(red, green, blue, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
    }

    private record ParachuteElement(float[] from, float[] to, float[] origin, String axis, float angle,
            Map<String, float[]> faces) {
    }

    public static void setNativeSymbioteEntity(int entityId, boolean active) {
        if (active) {
            // The set ignores duplicate adds and removing an absent id.
            NATIVE_SYMBIOTE_ENTITY_IDS.add(entityId);
        } else {
            NATIVE_SYMBIOTE_ENTITY_IDS.remove(entityId);
        }
    }

    public static boolean isNativeSymbioteEntity(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        // && binds tighter than ||, so the local player counts only when hasNativeSymbioteForm()
        // holds. Listed ids count for any entity.
        return entity != null && (NATIVE_SYMBIOTE_ENTITY_IDS.contains(entity.m_19879_())
                || hasNativeSymbioteForm() && entity == minecraft.f_91074_);
    }

    public static boolean shouldHideNativeSymbioteProxy(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return entity instanceof SymbioteEntity body
                && (body.isNativeBody() && minecraft.f_91074_ != null && body.getNativeOwnerId() == minecraft.f_91074_.m_19879_());
    }

    private static SymbioteEntity localNativeSymbioteProxy() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return null;
        }
        // This scans every loaded entity on each call and returns the first native body owned by
        // the local player.
        for (Entity candidate : minecraft.f_91073_.m_104735_()) {
            if (candidate instanceof SymbioteEntity body
                    && (body.isNativeBody() && body.getNativeOwnerId() == minecraft.f_91074_.m_19879_())) {
                return body;
            }
        }
        return null;
    }

    private static void renderLocalNativeSymbioteOnPlayer(RenderPlayerEvent.Pre event) {
        // Draw the local player's native symbiote body with the player's yaw and pose.
        SymbioteEntity body = localNativeSymbioteProxy();
        if (body == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        EntityRenderer<SymbioteEntity> bodyRenderer = (EntityRenderer<SymbioteEntity>) Minecraft.m_91087_().m_91290_().m_114382_(body);
        if (bodyRenderer != null) {
            // The body is drawn with the player's yaw rather than its own.
            bodyRenderer.m_7392_(body, event.getEntity().m_146908_(), event.getPartialTick(),
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        }
    }

    public static boolean shouldSuppressNativeSymbioteJump() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!hasNativeSymbioteForm() || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        // Suppress on a solid block just above the hitbox, or on a solid block ahead while colliding horizontally.
        Player player = minecraft.f_91074_;
        // The probe sits 0.03 above the top of the bounding box at the player's x and z. A
        // non-empty collision shape there counts as a ceiling.
        BlockPos ceiling = BlockPos.m_274561_(player.m_20185_(), player.m_20191_().f_82292_ + 0.03D, player.m_20189_());
        if (!minecraft.f_91073_.m_8055_(ceiling).m_60812_(minecraft.f_91073_, ceiling).m_83281_()) {
            return true;
        }
        if (!player.f_19862_) {
            return false;
        }
        // The yaw snaps to a horizontal cardinal direction. The probe is 0.75 blocks ahead and
        // 0.15 above the feet.
        Direction facing = Direction.m_122364_(player.m_146908_());
        BlockPos probe = BlockPos.m_274561_(player.m_20185_() + facing.m_122429_() * 0.75D,
                player.m_20186_() + 0.15D,
                player.m_20189_() + facing.m_122431_() * 0.75D);
        return !minecraft.f_91073_.m_8055_(probe).m_60812_(minecraft.f_91073_, probe).m_83281_();
    }

    private static void syncNativeSymbioteClientBox(Entity entity, boolean active) {
        // Only activation refreshes the entity's dimensions, and a null entity is ignored.
        if (active && entity != null) {
            entity.m_6210_();
        }
    }

    public static boolean usesPossessionInteractionRelay() {
        // The relay applies only when bonded and none of the three control modes is on.
        return bonded && !fullBodyController && !headMode && !roamingMode;
    }

}
