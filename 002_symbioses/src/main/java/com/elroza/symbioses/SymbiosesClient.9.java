package com.elroza.symbioses;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final ResourceLocation GUI_ICONS = new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static boolean bonded;
    /**
     * -1 means no host; it is looked up by this id every frame.
     */
    private static int bondedHostId = -1;
    private static boolean zombieHost;
    private static int playerHostFood = 20;
    private static boolean beingPossessed;
    private static int hostResistance;
    private static boolean hostResistanceTakeover;
    /**
     * -1 hides the message; it shows only until containerIntegrityUntilNanos.
     */
    private static int containerIntegrity = -1;
    private static long containerIntegrityUntilNanos;
    private static boolean fullBodyController;
    private static boolean fullBodyHostView;
    private static boolean arachnidHostSuppressed;
    private static boolean roamingMode;
    private static boolean manualSymbioteControl;
    private static int unbondCounter;
    /**
     * 10 fills every segment of the gauge.
     */
    private static int phenethylamine = 10;
    private static boolean phenethylamineVisible;
    private static int hostIntegrity = -1;
    private static int bondStrength = -1;
    private static int deathBar = -1;
    private static boolean deathBarVisible;
    private static boolean sonicExposure;
    private static int sonicExposureColor;
    private static boolean modeWheelHeld;
    private static int modeWheelSelection = -1;

    private enum ModeWheelAction {
        HEAD_MODE("Head Mode"), TENDRIL_MODE("Tendril Mode"), HALF_HEAD_MODE("Half Head Mode"),
        /**
         * FULL_TENDRIL_MODE uses the same label as TENDRIL_MODE, so both read the same on the
         * wheel.
         */
        FULL_TENDRIL_MODE("Tendril Mode"), HEAD_COVERAGE("Head Coverage"), HOST_HEAL("Host Heal"),
        EAT_HOST("Eat Host"), ENTITY_DETECTION("Entity Detection"), INVENTORY_SWITCH("Inventory Suit up Switch"),
        PARTIAL_TRANSFORMATION("Partial Transformation"), PARACHUTE("Symbiote Parachute"), KICK_OFF("Kick Off"),
        ARACHNID_UNIQUE_SWITCH("Arachnid Unique Switch"),
        HOST_SWITCH_HAND("Host Switch Hand");

        final String label;
        ModeWheelAction(String label) {
            this.label = label;
        }
    }

    private static void renderHostHearts(GuiGraphics graphics, LivingEntity host) {
        // One heart per two points, rounded up and never below one, so a value of 20 gives 10
        // hearts and 7 gives 4.
        int max = Math.max(1, (int) Math.ceil(host.m_21233_() / 2.0F));
        // Health is rounded up, so 6.5 counts as 7: three full hearts and a half heart.
        int health = Math.max(0, (int) Math.ceil(host.m_21223_()));
        int left = graphics.m_280182_() / 2 - 91;
        int y = graphics.m_280206_() - 39;
        // Lift the icons in z so they draw over the other HUD layers.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 300.0f);
        for (int i = 0; i < max; i++) {
            // Ten hearts per row, 8 pixels apart; further rows stack 10 pixels upward, so heart 13
            // sits at left + 24, one row above the base.
            int x = left + i % 10 * 8;
            int hy = y - i / 10 * 10;
            graphics.m_280218_(GUI_ICONS, x, hy, 16, 0, 9, 9);
            // The half-points left for this slot: two or more draw a full heart, one draws a half
            // heart, and zero or less leaves only the empty outline.
            int half = health - i * 2;
            if (half >= 2) {
                graphics.m_280218_(GUI_ICONS, x, hy, 52, 0, 9, 9);
            } else if (half == 1) {
                graphics.m_280218_(GUI_ICONS, x, hy, 61, 0, 9, 9);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    private static void renderHostArmor(GuiGraphics graphics, LivingEntity host) {
        int armor = Math.max(0, (int) Math.ceil(host.m_21230_()));
        if (armor <= 0) {
            return;
        }
        // One row per 20 points matches the ten-hearts-per-row layout above, so the armor row
        // clears every heart row; a value of 40 gives 2 rows and y - 59.
        int rows = Math.max(1, (int) Math.ceil(host.m_21233_() / 20.0F));
        int left = graphics.m_280182_() / 2 - 91;
        int y = graphics.m_280206_() - 39 - rows * 10;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 300.0f);
        // Always ten armor slots, however many hearts are drawn.
        for (int i = 0; i < 10; i++) {
            int x = left + i * 8;
            graphics.m_280218_(GUI_ICONS, x, y, 16, 9, 9, 9);
            int value = armor - i * 2;
            if (value >= 2) {
                graphics.m_280218_(GUI_ICONS, x, y, 34, 9, 9, 9);
            } else if (value == 1) {
                graphics.m_280218_(GUI_ICONS, x, y, 25, 9, 9, 9);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * The game and render events live here on the FORGE bus, apart from the MOD-bus registration
     * of the outer class.
     */
    @Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeClientEvents {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            clientTick(event);
        }

        @SubscribeEvent
        public static void suppressFsangSymbioteVoiceLines(ClientChatReceivedEvent event) {
            String message = event.getMessage().getString().trim();
            // This message is hidden only while bonded or possessed; it must match exactly after
            // trimming.
            if (bonded || beingPossessed) {
                if (message.equals("You feel your secondary ability being removed from your system.")) {
                    event.setCanceled(true);
                    return;
                }
            }
            // Lines prefixed with "<name>" for any symbiote definition are hidden whether bonded
            // or not.
            for (Symbioses.SymbioteDefinition definition : Symbioses.DEFINITIONS.values()) {
                if (message.startsWith("<" + definition.name() + ">")) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        @SubscribeEvent
        public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // The state is reset on both logout and login, so nothing from the last server shows
            // up on the next one.
            resetConnectionState();
        }

        @SubscribeEvent
        public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            resetConnectionState();
        }

        @SubscribeEvent
        public static void opening(ScreenEvent.Opening event) {
        }

        @SubscribeEvent
        public static void hand(RenderHandEvent event) {
            // The parachute check comes first, so it hides the hand in every mode.
            if (parachuteActiveForLocalBond()) {
                event.setCanceled(true);
                return;
            }
            if (fullBodyHostView && allowsHostSwitchUse() && event.getHand() == InteractionHand.MAIN_HAND
                    && event.getItemStack().m_41619_()) {
                event.setCanceled(true);
                renderHostArm(event);
                return;
            }
            // The manual-control and zombie-host branches below apply only while bonded, outside
            // full-body control, host view and roaming.
            if (fullBodyController || fullBodyHostView || !bonded || roamingMode) {
                return;
            }
            if (manualSymbioteControl && !zombieHost && event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().m_41619_()) {
                event.setCanceled(true);
                renderHostArm(event);
                return;
            }
            if (!zombieHost) {
                return;
            }
            // In the off hand, only an empty hand is hidden; held items still render.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                if (event.getItemStack().m_41619_()) {
                    event.setCanceled(true);
                }
                return;
            }
            if (isPillagerHost() && event.getItemStack().m_41720_() instanceof CrossbowItem) {
                event.setCanceled(true);
                return;
            }
            if (isVillagerHost()) {
                if (event.getItemStack().m_41619_()) {
                    event.setCanceled(true);
                } else {
                    // Villager hosts with an item keep it, shifted sideways.
                    event.getPoseStack().m_252880_(-0.42f, 0.13f, 0.0f);
                }
                return;
            }

            // Reset the hand's pose and normal matrices before drawing the host arm.
            if (event.getItemStack().m_41619_()) {
                event.setCanceled(true);
            }
            event.getPoseStack().m_85850_().m_252922_().identity();
            event.getPoseStack().m_85850_().m_252943_().identity();
            event.getPoseStack().m_252880_(0.04f, 0.04f, 0.0f);
            if (event.getItemStack().m_41619_() && !parachuteActiveForLocalBond()) {
                renderHostArm(event);
            }
        }

        @SubscribeEvent
        public static void roamingTendrils(RenderLevelStageEvent event) {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderRoamingTendrils(event);
                renderParachutes(event);
                renderHorseSuitModels(event);
            }
        }

        @SubscribeEvent
        public static void food(RenderGuiOverlayEvent.Pre event) {
            // Food is hidden whenever bonded, including full-body form.
            if (bonded && event.getOverlay() == VanillaGuiOverlay.FOOD_LEVEL.type()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void modeWheel(RenderGuiEvent.Post event) {
            if (!modeWheelHeld) {
                return;
            }
            List<ModeWheelAction> actions = availableModeWheelActions();
            if (actions.isEmpty()) {
                return;
            }
            GuiGraphics g = event.getGuiGraphics();
            int cx = g.m_280182_() / 2;
            int cy = g.m_280206_() / 2;
            int radius = 116;
            g.m_280509_(cx - 26, cy - 26, cx + 26, cy + 26, 0xC0101010);
            // A selection of -2 means the centre Cancel box, -1 means nothing selected, and other
            // values index the actions list.
            boolean cancelSelected = modeWheelSelection == -2;
            if (cancelSelected) {
                g.m_280509_(cx - 26, cy - 26, cx + 26, cy + 26, 0xE0439BFF);
            }
            g.m_280137_(Minecraft.m_91087_().f_91062_, "Cancel", cx, cy - 4, 0xFFFFFFFF);
            g.m_280137_(Minecraft.m_91087_().f_91062_, "release to cancel", cx, cy + 7, cancelSelected ? 0xFFFFFFFF : 0xFFB0B0B0);
            for (int i = 0; i < actions.size(); i++) {
                // The first action starts at -π/2, straight above the centre, and the rest follow
                // clockwise because screen y grows downward; four actions land top, right, bottom
                // and left.
                double angle = -Math.PI / 2.0 + Math.PI * 2.0 * i / actions.size();
                int x = cx + (int) (Math.cos(angle) * radius);
                int y = cy + (int) (Math.sin(angle) * radius);
                boolean selected = i == modeWheelSelection;
                int background = selected ? 0xE0439BFF : 0xC0181818;
                int foreground = selected ? 0xFFFFFFFF : 0xFFD0D0D0;
                g.m_280509_(x - 48, y - 11, x + 48, y + 11, background);
                g.m_280137_(Minecraft.m_91087_().f_91062_, actions.get(i).label, x, y - 4, foreground);
            }
        }


        @SubscribeEvent
        public static void hostResistance(RenderGuiEvent.Post event) {
            if (!fullBodyHostView || Minecraft.m_91087_().f_91066_.f_92062_) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            int width = 182;
            int left = (graphics.m_280182_() - width) / 2;
            int y = graphics.m_280206_() - 54;
            graphics.m_280509_(left, y, left + width, y + 7, 0xD0201010);
            // Expects a 0 to 100 value; 50 fills 91 of 182 pixels, using integer division.
            int filled = hostResistance * width / 100;
            int color = hostResistanceTakeover ? 0xFF62D9FF : 0xFFE14B4B;
            graphics.m_280509_(left + 1, y + 1, left + 1 + filled, y + 6, color);
            String text = hostResistanceTakeover ? "HOST CONTROL \u2014 10 seconds" : "Resistance " + hostResistance + "%";
            graphics.m_280137_(Minecraft.m_91087_().f_91062_, text, graphics.m_280182_() / 2, y - 10, 0xFFFFFFFF);
        }

        @SubscribeEvent
        public static void hostHealth(RenderGuiOverlayEvent.Pre event) {
            // Health and armor go away only outside full-body control, where the host's own bars
            // replace them.
            if (bonded && !fullBodyController && event.getOverlay() == VanillaGuiOverlay.PLAYER_HEALTH.type()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void hostArmor(RenderGuiOverlayEvent.Pre event) {
            if (bonded && !fullBodyController && event.getOverlay() == VanillaGuiOverlay.ARMOR_LEVEL.type()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void phenethylamine(RenderGuiOverlayEvent.Pre event) {
            if (!phenethylamineVisible || event.getOverlay() != VanillaGuiOverlay.EXPERIENCE_BAR.type()) {
                return;
            }
            event.setCanceled(true);
            // Replaces the experience bar with a ten-segment phenethylamine gauge.
            GuiGraphics g = event.getGuiGraphics();
            int width = 182;
            int left = (g.m_280182_() - width) / 2;
            int y = g.m_280206_() - 29;
            g.m_280509_(left, y, left + width, y + 5, 0xFF261814);
            for (int i = 0; i < 10; i++) {
                int x = left + 2 + i * 18;
                // A value of 10 or more lights all segments. Segments are 18 pixels apart and 15
                // wide, so the last one ends at pixel 179 of 182.
                int color = i < phenethylamine ? 0xFFB85C4D : 0xFF4A302B;
                g.m_280509_(x, y + 1, x + 15, y + 4, color);
            }
        }

        @SubscribeEvent
        public static void chocolateTooltip(ItemTooltipEvent event) {
            Minecraft minecraft = Minecraft.m_91087_();
            // The tooltip needs a player in the world and shows only while the gauge is visible or
            // a bond exists.
            if (minecraft.f_91074_ == null
                    || event.getItemStack().m_41720_() != Symbioses.CHOCOLATE_BAR.get()
                    || !(phenethylamineVisible || bonded)) {
                return;
            }
            event.getToolTip().add(Component.m_237113_("Phenethylamine Amount: 1 Bar").m_130940_(ChatFormatting.LIGHT_PURPLE));
        }

        @SubscribeEvent
        public static void suppressDuplicateBondedHotbar(RenderGuiOverlayEvent.Pre event) {
            // The vanilla hotbar is cancelled even when the host entity is not loaded, so nothing
            // is drawn in its place until it is.
            if (!bonded || fullBodyController || event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_6815_(bondedHostId) instanceof LivingEntity host) {
                renderPossessionHotbar(event.getGuiGraphics(), minecraft);
                renderHostHearts(event.getGuiGraphics(), host);
                renderHostArmor(event.getGuiGraphics(), host);
                if (!zombieHost) {
                    renderHostFood(event.getGuiGraphics());
                }
            }
            event.setCanceled(true);
        }


        @SubscribeEvent
        public static void health(RenderGuiOverlayEvent.Post event) {
        }

        @SubscribeEvent
        public static void fullFormHostFood(RenderGuiOverlayEvent.Post event) {
            // Runs after the hotbar, because the food overlay stays cancelled in full-body form
            // too.
            if (bonded && fullBodyController && event.getOverlay() == VanillaGuiOverlay.HOTBAR.type()) {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91073_ != null
                        && minecraft.f_91073_.m_6815_(bondedHostId) instanceof LivingEntity host
                        && !(host instanceof Zombie)) {
                    // Player hosts show their own food level; other hosts use the tracked value.
                    int displayedFood = host instanceof Player player ? player.m_36324_().m_38702_() : playerHostFood;
                    renderHostFood(event.getGuiGraphics(), displayedFood);
                }
            }
        }

        @SubscribeEvent
        public static void capturedBlack(RenderGuiEvent.Pre event) {
            if (isCapturedBlack() || arachnidHostSuppressed) {
                // Drawn before the other GUI layers, so the rest of the HUD still shows over the
                // black.
                event.getGuiGraphics().m_280509_(0, 0, event.getWindow().m_85445_(), event.getWindow().m_85446_(), 0xFF000000);
            }
        }

        @SubscribeEvent
        public static void sonicExposureOverlay(RenderGuiEvent.Post event) {
            if (!sonicExposure) {
                return;
            }
            int red = (sonicExposureColor >> 16) & 0xFF;
            int green = (sonicExposureColor >> 8) & 0xFF;
            int blue = sonicExposureColor & 0xFF;
            double time = System.nanoTime() / 90_000_000.0D;
            // The alpha swings between 150 and 205, with a period of about 565 ms (2π × 90 ms).
            int alpha = 150 + (int) (55.0D * (0.5D + 0.5D * Math.sin(time)));
            GuiGraphics g = event.getGuiGraphics();
            int width = event.getWindow().m_85445_();
            int height = event.getWindow().m_85446_();
            g.m_280509_(0, 0, width, height, (alpha << 24) | (red << 16) | (green << 8) | blue);
            // The stripes move one pixel every 25 ms and repeat every 42 pixels. Starting one
            // period above the top lets a stripe slide in from the edge.
            int stripeOffset = (int) ((System.nanoTime() / 25_000_000L) % 42);
            int stripe = (0x24 << 24) | (red << 16) | (green << 8) | blue;
            for (int y = stripeOffset - 42; y < height; y += 42) {
                g.m_280509_(0, y, width, y + 7, stripe);
            }
            int edge = (0x46 << 24) | (red << 16) | (green << 8) | blue;
            g.m_280509_(0, 0, width, 18, edge);
            g.m_280509_(0, height - 18, width, height, edge);
        }

        @SubscribeEvent
        public static void containerIntegrity(RenderGuiEvent.Post event) {
            // The message shows only when the value is not negative and the deadline has not
            // passed.
            if (containerIntegrity < 0 || System.nanoTime() > containerIntegrityUntilNanos) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            String text = "Container Integrity at " + containerIntegrity + "%";
            PoseStack pose = event.getGuiGraphics().m_280168_();
            pose.m_85836_();
            pose.m_85841_(0.5F, 0.5F, 1.0F);
            // At half scale, the coordinates are doubled so the text lands at the centre of the
            // screen.
            int scaledWidth = event.getWindow().m_85445_() * 2;
            int scaledHeight = event.getWindow().m_85446_() * 2;
            event.getGuiGraphics().m_280137_(minecraft.f_91062_, text, scaledWidth / 2, scaledHeight / 2, 0xFFFFFF);
            pose.m_85849_();
        }

        @SubscribeEvent
        public static void unbondCounter(RenderGuiEvent.Post event) {
        }

        @SubscribeEvent
        public static void hostIntegrity(RenderGuiEvent.Post event) {
            // The block is drawn when either value is known; -1 marks a value as unknown.
            if (hostIntegrity < 0 && bondStrength < 0) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();

            // Red at 30 or below, orange up to 90, white above that.
            int color = hostIntegrity <= 30 ? 0xFFFF5555 : (hostIntegrity <= 90 ? 0xFFFFAA00 : 0xFFFFFFFF);

            graphics.m_280056_(
                    Minecraft.m_91087_().f_91062_,
                    "Host Integrity: " + hostIntegrity + "%",
                    8,
                    8,
                    color,
                    true
            );

            int width = 90;
            // Math.round of 90 × value / 100; 45% gives 40.5, which rounds to 41 pixels.
            int filled = Math.round(width * hostIntegrity / 100.0F);

            graphics.m_280509_(8, 19, 8 + width, 23, 0xAA303030);
            graphics.m_280509_(8, 19, 8 + filled, 23, color);

            // Bond appears directly below Host Integrity.
            if (bondStrength >= 0) {
                // Orange below 70, green from 70 up.
                int bondColor = bondStrength < 70 ? 0xFFFFAA00 : 0xFF55FF55;
                int bondFilled = Math.round(width * bondStrength / 100.0F);

                graphics.m_280056_(
                        Minecraft.m_91087_().f_91062_,
                        "Bond: " + bondStrength + "%",
                        8,
                        27,
                        bondColor,
                        true
                );

                graphics.m_280509_(8, 38, 8 + width, 42, 0xAA303030);
                graphics.m_280509_(8, 38, 8 + bondFilled, 42, bondColor);
            }
        }

        @SubscribeEvent
        public static void deathBar(RenderGuiEvent.Post event) {
            // Shown only while not bonded, so it can reuse the top-left spot that the host
            // integrity bar takes while bonded.
            if (bonded || !deathBarVisible || deathBar < 0) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            // Red at 25 or below, orange up to 50, white above that.
            int color = deathBar <= 25 ? 0xFFFF5555 : (deathBar <= 50 ? 0xFFFFAA00 : 0xFFFFFFFF);
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, "Death Bar: " + deathBar + "%", 8, 8, color, true);
            int width = 90;
            int filled = Math.round(width * deathBar / 100.0F);
            graphics.m_280509_(8, 19, 8 + width, 23, 0xAA303030);
            graphics.m_280509_(8, 19, 8 + filled, 23, color);
        }
    }
}
