package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Keyed by the symbiote's UUID. The Bond's hostId names the host it is bonded to.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, NativeClimbInput> NATIVE_CLIMB_INPUTS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, InventoryBackup> INVENTORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, List<ItemStack>> SHARED_INVENTORIES = new HashMap<>();
    private static final Map<UUID, Integer> SHARED_SELECTED_SLOTS = new HashMap<>();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, MeteorTrap> METEOR_TRAPS = new HashMap<>();
    private static final UUID CODEX_HEALTH_BONUS = UUID.fromString("40304f5d-6e5f-40b6-b933-3694cb478436");
    private static final Map<UUID, DeadHostWindow> RECENT_DEAD_HOSTS = new HashMap<>();
    private static SimpleChannel channel;

    private record Bond(UUID hostId,
                        boolean wasInvisible,
                        boolean wasInvulnerable,
                        boolean hadNoGravity,
                        boolean hadNoPhysics,
                        ResourceLocation morphId,
                        ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension,
                        Vec3 originalPosition,
                        float originalYaw,
                        float originalPitch) { }

    private static final class CapturedState {
        final GameType gameMode;
        final boolean wasInvisible;
        final boolean wasInvulnerable;
        final boolean hadNoGravity;
        final boolean hadNoPhysics;
        int punches;
        /**
         * A new capture starts at full integrity, 100.
         */
        int integrity = 100;
        /**
         * This is half of Long.MIN_VALUE, so subtracting it from any non-negative tick cannot
         * overflow a long and always yields a very large gap.
         */
        long lastPunchTick = -4611686018427387904L;
        int missingContainerTicks;
        ServerLevel lastLevel;
        Vec3 lastPosition;

        CapturedState(GameType gameMode, boolean wasInvisible, boolean wasInvulnerable,
                      boolean hadNoGravity, boolean hadNoPhysics) {
            this.gameMode = gameMode;
            this.wasInvisible = wasInvisible;
            this.wasInvulnerable = wasInvulnerable;
            this.hadNoGravity = hadNoGravity;
            this.hadNoPhysics = hadNoPhysics;
        }
    }

    private record DeadHostWindow(UUID hostId, long expiresAtTick) { }

    public record DeathBarPacket(int amount, boolean visible) {
        static void encode(DeathBarPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.visible);
        }

        /**
         * Reads the fields in the same order encode writes them. Changing one side alone breaks
         * the packet.
         */
        static DeathBarPacket decode(FriendlyByteBuf buffer) {
            return new DeathBarPacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(DeathBarPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Defers the client-side update to the main thread.
            context.enqueueWork(() -> SymbiosesClient.setDeathBar(packet.amount, packet.visible));
            context.setPacketHandled(true);
        }
    }

    private record InventoryBackup(List<ItemStack> items, int selected) { }
    private record MeteorTrap(ResourceKey<Level> dimension, BlockPos block,
                              boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics) { }
    public record PhenethylaminePacket(int amount, boolean visible) {
        static void encode(PhenethylaminePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.visible);
        }

        static PhenethylaminePacket decode(FriendlyByteBuf buffer) {
            return new PhenethylaminePacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(PhenethylaminePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setPhenethylamine(packet.amount, packet.visible));
            context.setPacketHandled(true);
        }
    }

    private static void tickPhenethylamine(MinecraftServer server) {
        // Work happens only when the value is a multiple of 20.
        if (server.m_129921_() % 20 != 0) return;
        // The loop runs over a snapshot, so it is unaffected if the player list changes while
        // players are killed inside it.
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            if (!isPhenethylamineUser(player)) {
                sendPhenethylamine(player, 0, false);
                continue;
            }
            CompoundTag data = player.getPersistentData();
            // The day is the value divided by 24000, so 50000 gives day 2.
            long day = server.m_129783_().m_46468_() / 24000L;
            long gameTick = server.m_129783_().m_46467_();
            if (!data.m_128441_("SymbiosesPhenethylamine")) data.m_128405_("SymbiosesPhenethylamine", 10);
            if (!data.m_128441_("SymbiosesPhenethylamineDay")) data.m_128356_("SymbiosesPhenethylamineDay", day);
            if (!data.m_128441_("SymbiosesPhenethylamineTick")) data.m_128356_("SymbiosesPhenethylamineTick", gameTick);
            long previousTick = data.m_128454_("SymbiosesPhenethylamineTick");
            // Stored values outside 0..10 are clamped before use.
            int amount = Math.max(0, Math.min(10, data.m_128451_("SymbiosesPhenethylamine")));
            // A stored tick ahead of the current one would make the difference negative and stall
            // the drain indefinitely. Rebasing restarts the 24000 wait from now.
            if (gameTick < previousTick) {
                previousTick = gameTick;
                data.m_128356_("SymbiosesPhenethylamineTick", gameTick);
            }
            // Drains one unit per full 24000 ticks since the last drain, and the leftover is
            // discarded. Starting from 10, the player reaches 0 after ten drains, at least 240000
            // ticks.
            boolean drainDue = gameTick - previousTick >= 24_000L;
            if (drainDue) {
                amount = Math.max(0, amount - 1);
                data.m_128405_("SymbiosesPhenethylamine", amount);
                data.m_128356_("SymbiosesPhenethylamineDay", day);
                data.m_128356_("SymbiosesPhenethylamineTick", gameTick);
            }
            sendPhenethylamine(player, amount, true);
            if (amount <= 0) {
                phenethylamineDeath(player);
            }
        }
    }

    private static void sendPhenethylamine(ServerPlayer player, int amount, boolean visible) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new PhenethylaminePacket(amount, visible));
    }

    private static void tickDeathBars(MinecraftServer server) {
        if (server.m_129921_() % 20 != 0) return;
        long gameTick = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The bar counts down only for a symbiote form without a bond. Everyone else gets a
            // hidden bar.
            boolean active = isSymbioteForm(player) && !BONDS.containsKey(player.m_20148_());
            if (!active) {
                sendDeathBar(player, 0, false);
                continue;
            }
            CompoundTag data = player.getPersistentData();
            if (!data.m_128441_("SymbiosesDeathBar")) data.m_128405_("SymbiosesDeathBar", 100);
            if (!data.m_128441_("SymbiosesDeathBarTick")) data.m_128356_("SymbiosesDeathBarTick", gameTick);
            long previous = data.m_128454_("SymbiosesDeathBarTick");
            int amount = Mth.m_14045_(data.m_128451_("SymbiosesDeathBar"), 0, 100);
            // Steps of 5 from 100 give 20 drains, at least 6000 ticks. Checks only happen on every
            // twentieth value, so real spacing can exceed 300, and the overshoot is lost when the
            // tick is reset to now.
            if (gameTick - previous >= 300L) {
                amount = Math.max(0, amount - 5);
                data.m_128405_("SymbiosesDeathBar", amount);
                data.m_128356_("SymbiosesDeathBarTick", gameTick);
            }
            sendDeathBar(player, amount, true);
            if (amount <= 0) {
                player.m_20331_(false);
                player.m_6074_();
            }
        }
    }

    private static void sendDeathBar(ServerPlayer player, int amount, boolean visible) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new DeathBarPacket(amount, visible));
    }

    private static void grantCodex(ServerPlayer symbiote, UUID hostId) {
        CompoundTag data = symbiote.getPersistentData();
        // Only the first grant records a host. Later calls with a different host leave the
        // original codex host in place, so that symbiote never qualifies with another host.
        if (!data.m_128471_("SymbiosesCodexCreated")) {
            data.m_128379_("SymbiosesCodexCreated", true);
            data.m_128362_("SymbiosesCodexHost", hostId);
        }
    }

    private static void tickCodexBonuses(MinecraftServer server) {
        // Dead-host windows are dropped once their expiry is below the current value.
        RECENT_DEAD_HOSTS.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < server.m_129921_());
        // The bonus is stripped from everyone on each run and re-added below only for symbiotes
        // that still qualify. It therefore disappears as soon as a condition fails, with no
        // separate removal path.
        for (ServerPlayer player : server.m_6846_().m_11314_()) removeCodexBonus(player);
        for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
            ServerPlayer symbiote = server.m_6846_().m_11259_(entry.getKey());
            if (symbiote == null) continue;
            CompoundTag data = symbiote.getPersistentData();
            // The bonus applies only when the codex was created, its recorded host is the host of
            // the current bond, and that host is in FULL_SYMBIOTE_HOSTS.
            if (!data.m_128471_("SymbiosesCodexCreated") || !data.m_128403_("SymbiosesCodexHost")
                    || !data.m_128342_("SymbiosesCodexHost").equals(entry.getValue().hostId())
                    || !FULL_SYMBIOTE_HOSTS.contains(entry.getValue().hostId())) continue;
            applyCodexBonus(symbiote);
            // A duration of 2 lasts only until the next refresh, so the effects end almost
            // immediately once the conditions stop holding.
            symbiote.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 2, 1, false, false, true));
            symbiote.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 2, 0, false, false, true));
        }
    }

    private static void applyCodexBonus(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        // The fixed UUID lets removeCodexBonus find this modifier. The lookup prevents adding a
        // second modifier with the same UUID when this runs every tick.
        if (health != null && health.m_22111_(CODEX_HEALTH_BONUS) == null) {
            health.m_22118_(new AttributeModifier(CODEX_HEALTH_BONUS, "Symbioses Codex health",
                    20.0, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void removeCodexBonus(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(CODEX_HEALTH_BONUS);
    }

    private static void phenethylamineDeath(ServerPlayer player) {
        // Bond, capture and meteor state are released before the kill, so their flags and
        // containers are restored on the living player.
        if (BONDS.containsKey(player.m_20148_())) unbond(player, false);
        CapturedState captured = CAPTURED.remove(player.m_20148_());
        if (captured != null) {
            removeCapturedContainer(player.m_20194_(), player.m_20148_(), captured);
            restoreCapturedPlayer(player, captured, player.m_284548_(), player.m_20182_());
        }
        MeteorTrap meteor = METEOR_TRAPS.remove(player.m_20148_());
        if (meteor != null) restoreMeteorFlags(player, meteor);
        // The flag is set before the kill so the clone handler copies it to the new player, and
        // the respawn handler then takes the refill-and-relocate branch instead of the normal one.
        player.getPersistentData().m_128379_("SymbiosesPhenethylamineRespawn", true);
        player.m_20331_(false);
        player.m_6074_();
    }

    @SubscribeEvent
    public static void clonePhenethylamine(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer replacement)) return;
        CompoundTag original = event.getOriginal().getPersistentData(); CompoundTag current = replacement.getPersistentData();
        // Each key is copied only when present, because a missing key means something different
        // from a default value (for example, whether a death bar exists at all).
        if (original.m_128441_("SymbiosesNativeMorph")) current.m_128359_("SymbiosesNativeMorph", original.m_128461_("SymbiosesNativeMorph"));
        if (original.m_128441_("SymbiosesNativeDeathRecoveryMorph")) current.m_128359_("SymbiosesNativeDeathRecoveryMorph", original.m_128461_("SymbiosesNativeDeathRecoveryMorph"));
        if (original.m_128441_("SymbiosesPhenethylamine")) current.m_128405_("SymbiosesPhenethylamine", original.m_128451_("SymbiosesPhenethylamine"));
        if (original.m_128441_("SymbiosesPhenethylamineDay")) current.m_128356_("SymbiosesPhenethylamineDay", original.m_128454_("SymbiosesPhenethylamineDay"));
        if (original.m_128441_("SymbiosesPhenethylamineTick")) current.m_128356_("SymbiosesPhenethylamineTick", original.m_128454_("SymbiosesPhenethylamineTick"));
        if (original.m_128441_("SymbiosesPhenethylamineChocolateUses")) current.m_128405_("SymbiosesPhenethylamineChocolateUses", original.m_128451_("SymbiosesPhenethylamineChocolateUses"));
        if (original.m_128441_("SymbiosesDeathBar")) current.m_128405_("SymbiosesDeathBar", original.m_128451_("SymbiosesDeathBar"));
        if (original.m_128441_("SymbiosesDeathBarTick")) current.m_128356_("SymbiosesDeathBarTick", original.m_128454_("SymbiosesDeathBarTick"));
        if (original.m_128471_("SymbiosesCodexCreated")) current.m_128379_("SymbiosesCodexCreated", true);
        if (original.m_128403_("SymbiosesCodexHost")) current.m_128362_("SymbiosesCodexHost", original.m_128342_("SymbiosesCodexHost"));
        // In NBT, tag type 9 is a list, and 10 selects compound elements within it.
        if (original.m_128425_("SymbiosesInventoryBackup", 9)) current.m_128365_("SymbiosesInventoryBackup", original.m_128437_("SymbiosesInventoryBackup", 10).m_6426_());
        if (original.m_128441_("SymbiosesInventoryBackupSlot")) current.m_128405_("SymbiosesInventoryBackupSlot", original.m_128451_("SymbiosesInventoryBackupSlot"));
        if (original.m_128425_("SymbiosesCuriosBackup", 9)) current.m_128365_("SymbiosesCuriosBackup", original.m_128437_("SymbiosesCuriosBackup", 10).m_6426_());
        if (original.m_128425_("SymbiosesIntegrityDeathInventory", 9)) current.m_128365_("SymbiosesIntegrityDeathInventory", original.m_128437_("SymbiosesIntegrityDeathInventory", 10).m_6426_());
        if (original.m_128441_("SymbiosesIntegrityDeathSlot")) current.m_128405_("SymbiosesIntegrityDeathSlot", original.m_128451_("SymbiosesIntegrityDeathSlot"));
        if (original.m_128471_("SymbiosesPhenethylamineRespawn")) current.m_128379_("SymbiosesPhenethylamineRespawn", true);
    }

    @SubscribeEvent
    public static void phenethylamineRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        // Climb input and state from the previous life are dropped, and the client is told
        // climbing has ended.
        NATIVE_CLIMB_INPUTS.remove(player.m_20148_());
        NATIVE_CLIMB_STATES.remove(player.m_20148_());
        player.m_20242_(false);
        player.f_19794_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        sendNativeClimbState(player, false);
        // This runs on every respawn, whichever branch follows.
        restoreIntegrityDeathInventory(player);
        // On an ordinary respawn, the death bar is refilled only for players who already have one,
        // so others do not gain the key.
        if (!data.m_128471_("SymbiosesPhenethylamineRespawn")) {
            if (data.m_128441_("SymbiosesDeathBar")) {
                data.m_128405_("SymbiosesDeathBar", 100);
                data.m_128356_("SymbiosesDeathBarTick", player.m_20194_().m_129783_().m_46467_());
            }
            removeCodexBonus(player);
        } else {
            // The flag is cleared first so this relocation happens only for the death that set it.
            data.m_128473_("SymbiosesPhenethylamineRespawn");
            data.m_128405_("SymbiosesPhenethylamine", 10);
            data.m_128356_("SymbiosesPhenethylamineDay", player.m_20194_().m_129783_().m_46468_() / 24000L);
            data.m_128356_("SymbiosesPhenethylamineTick", player.m_20194_().m_129783_().m_46467_());
            data.m_128405_("SymbiosesDeathBar", 100);
            data.m_128356_("SymbiosesDeathBarTick", player.m_20194_().m_129783_().m_46467_());
            removeCodexBonus(player);
            ServerLevel overworld = player.m_20194_().m_129783_();
            // Clear a two-block space above a bedrock floor at the origin and move the player there.
            BlockPos feet = new BlockPos(0, -48, 0);
            overworld.m_7731_(feet.m_7495_(), Blocks.f_50752_.m_49966_(), 3);
            overworld.m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
            overworld.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            player.m_8999_(overworld, 0.5, feet.m_123342_(), 0.5, player.m_146908_(), player.m_146909_());
        }
        // The saved recovery morph is preferred. The current form is the fallback, and nothing is
        // restored while the player is bonded or captured.
        ResourceLocation morph = ResourceLocation.m_135820_(data.m_128461_("SymbiosesNativeDeathRecoveryMorph"));
        if (!isRegisteredSymbioteMorph(morph)) morph = currentSymbioteForm(player);
        if (isRegisteredSymbioteMorph(morph)
                && !BONDS.containsKey(player.m_20148_()) && !CAPTURED.containsKey(player.m_20148_())) {
            player.getPersistentData().m_128473_("SymbiosesNativeBody");
            // The recovery key is cleared only when restoring succeeds, so a failed restore is
            // retried on the next respawn.
            if (restoreMorph(player, morph)) data.m_128473_("SymbiosesNativeDeathRecoveryMorph");
        }
    }

    private static void startSharedInventory(ServerPlayer controller, ServerPlayer host) {
        // An existing private backup is kept, so re-entering a shared inventory never overwrites
        // the controller's own items with shared ones.
        InventoryBackup existing = privateBackup(controller);
        if (existing == null) {
            List<ItemStack> backup = copyInventory(controller);
            existing = new InventoryBackup(backup, controller.m_150109_().f_35977_);
            INVENTORY_BACKUPS.put(controller.m_20148_(), existing);
            // The backup is also written to persistent data, which the clone handler carries
            // across death.
            persistInventoryBackup(controller, backup, controller.m_150109_().f_35977_);
        }
        // Despite its name, this value is the host's selected slot. It is applied to both players,
        // and both clients are told, so their hotbars stay in sync.
        int controllerSelected = host.m_150109_().f_35977_;
        List<ItemStack> common = copyInventory(host);
        // A separate copy is stored so later edits to the controller's inventory do not alter the
        // recorded shared state.
        SHARED_INVENTORIES.put(controller.m_20148_(), copyStacks(common));
        writeInventory(controller, common);
        // Slots from 36 to the end are emptied so none of the controller's own items remain
        // alongside the host's contents.
        for (int slot = 36; slot < controller.m_150109_().m_6643_(); slot++) controller.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        controller.m_150109_().f_35977_ = controllerSelected;
        host.m_150109_().f_35977_ = controllerSelected;
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(controllerSelected));
        host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(controllerSelected));
        CONTROLLER_SLOTS.put(controller.m_20148_(), controllerSelected);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), controllerSelected);
        controller.f_36095_.m_38946_();
        host.f_36095_.m_38946_();
    }

}
