package com.elroza.symbioses;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * BONDS, CAPTURED and METEOR_TRAPS are plain maps. Packet handlers reach them through
     * enqueueWork, so they are touched on the server thread.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Set<UUID> PRIVATE_VOICE_SPEAKERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Map<UUID, MeteorTrap> METEOR_TRAPS = new HashMap<>();
    private static final ResourceLocation EMPTY_CONTAINER = new ResourceLocation("fsang", "symbiote_empty_dna");
    private static SimpleChannel channel;
    public record CapturedCameraPacket(int mode, int entityId) {
        static void encode(CapturedCameraPacket packet, FriendlyByteBuf buffer){buffer.writeByte(packet.mode);buffer.writeInt(packet.entityId);}
        static CapturedCameraPacket decode(FriendlyByteBuf buffer){return new CapturedCameraPacket(buffer.readUnsignedByte(), buffer.readInt());}
        /**
         * The mode goes out as one byte and is read back unsigned, so it must stay within 0 to
         * 255.
         */
        static void handle(CapturedCameraPacket packet,Supplier<NetworkEvent.Context> supplier){NetworkEvent.Context context=supplier.get();context.enqueueWork(()->SymbiosesClient.setCapturedCamera(packet.mode, packet.entityId));context.setPacketHandled(true);}
    }

    public record CapturedPunchPacket() {
        static void encode(CapturedPunchPacket packet, FriendlyByteBuf buffer){}
        static CapturedPunchPacket decode(FriendlyByteBuf buffer){return new CapturedPunchPacket();}
        static void handle(CapturedPunchPacket packet,Supplier<NetworkEvent.Context> supplier){
            NetworkEvent.Context context=supplier.get();ServerPlayer sender=context.getSender();
            // A packet with no sending player is ignored but still marked handled.
            if (sender != null) context.enqueueWork(()->BondingManager.receiveCapturedPunch(sender));
            context.setPacketHandled(true);
        }
    }

    private static final class CapturedState {
        final GameType gameMode; final boolean wasInvisible; final boolean wasInvulnerable;
        final boolean hadNoGravity; final boolean hadNoPhysics;
        /**
         * The large negative start lets the first punch pass the 40-tick gap check. It is far
         * enough above Long.MIN_VALUE that the subtraction cannot overflow.
         */
        int punches; int integrity = 100; long lastPunchTick = -4611686018427387904L; int missingContainerTicks;
        ServerLevel lastLevel; Vec3 lastPosition;
        CapturedState(GameType gameMode,boolean wasInvisible,boolean wasInvulnerable,boolean hadNoGravity,boolean hadNoPhysics){this.gameMode=gameMode;this.wasInvisible=wasInvisible;this.wasInvulnerable=wasInvulnerable;this.hadNoGravity=hadNoGravity;this.hadNoPhysics=hadNoPhysics;}
    }
    private record ContainerAnchor(Entity entity, boolean dropped) {}

    public record ContainerIntegrityPacket(int integrity) {
        static void encode(ContainerIntegrityPacket packet,FriendlyByteBuf buffer){buffer.m_130130_(packet.integrity);}
        static ContainerIntegrityPacket decode(FriendlyByteBuf buffer){return new ContainerIntegrityPacket(buffer.m_130242_());}
        static void handle(ContainerIntegrityPacket packet,Supplier<NetworkEvent.Context> supplier){NetworkEvent.Context context=supplier.get();context.enqueueWork(()->SymbiosesClient.showContainerIntegrity(packet.integrity));context.setPacketHandled(true);}
    }

    private static void captureSymbiote(ServerPlayer player, ServerPlayer target, ItemStack probe) {
        ResourceLocation symbioteForm = currentSymbioteForm(target);
        if (symbioteForm == null) return;
        // A form path such as "x_symbiote" selects container type "x". A form with no registered
        // container leaves everything untouched.
        String type = symbioteForm.m_135815_().replaceFirst("_symbiote$", "");
        RegistryObject<Item> filledContainer = Symbioses.CONTAINERS.get(type);
        if (filledContainer == null) return;
        ItemStack filled = new ItemStack((ItemLike) filledContainer.get());
        filled.m_41784_().m_128362_("SymbiosesCaptured", target.m_20148_());
        filled.m_41784_().m_128359_("SymbiosesCapturedName", target.m_36316_().getName());
        filled.m_41784_().m_128359_("SymbiosesType", type);
        filled.m_41784_().m_128356_("SymbiosesCapturedAt", player.m_20194_().m_129921_());
        player.m_21008_(InteractionHand.MAIN_HAND, filled);
        // The original flags and game mode are saved before they are overwritten below, so release
        // can put them back.
        CapturedState state = new CapturedState(target.f_8941_.m_9290_(), target.m_20145_(), target.m_20147_(), target.m_20068_(), target.f_19794_);
        CAPTURED.put(target.m_20148_(), state);
        PRIVATE_VOICE_SPEAKERS.add(target.m_20148_());
        // Persisting before the flags change lets restoreCapturedSession rebuild the capture after
        // a relog.
        persistCapturedState(target, state);
        target.m_6842_(true);
        target.m_20331_(true);
        target.m_20242_(true);
        target.f_19794_ = true;
        target.m_143403_(GameType.SPECTATOR);
        target.m_20256_(Vec3.f_82478_);
        channel.send(PacketDistributor.PLAYER.with(() -> target), new CapturedCameraPacket(1, player.m_19879_()));
        target.m_213846_(Component.m_237113_("You were sealed inside a Symbiote Container"));
    }
    private static void releaseCaptured(ServerPlayer player, UUID target) {
        // The entry is removed even when the trapped player is offline, but the stacks are emptied
        // in both cases.
        CapturedState state = CAPTURED.remove(target);
        ServerPlayer trapped = player.m_20194_().m_6846_().m_11259_(target);
        if (state != null && trapped != null) restoreCapturedPlayer(trapped, state, player.m_284548_(), player.m_20182_());
        emptyCapturedContainers(player.m_20194_(), target);
    }

    private static void emptyCapturedContainers(MinecraftServer server, UUID target) {
        Item empty = ForgeRegistries.ITEMS.getValue(EMPTY_CONTAINER);
        // With no empty container registered, captured stacks keep their tag and nothing is
        // replaced.
        if (empty == null) return;
        // Only player inventories and off hands are converted to empty containers here. Dropped,
        // framed and stored stacks are not touched.
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            boolean changed = false;
            for (int slot = 0; slot < candidate.m_150109_().m_6643_(); slot++) {
                if (containsCaptured(candidate.m_150109_().m_8020_(slot), target)) {
                    candidate.m_150109_().m_6836_(slot, new ItemStack(empty));
                    changed = true;
                }
            }
            if (containsCaptured(candidate.m_21206_(), target)) {
                candidate.m_21008_(InteractionHand.OFF_HAND, new ItemStack(empty));
                changed = true;
            }
            if (changed) candidate.f_36095_.m_38946_();
        }
    }
    private static void restoreCapturedPlayer(ServerPlayer trapped, CapturedState state, ServerLevel level, Vec3 position) {
        trapped.getPersistentData().m_128473_("SymbiosesContained");
        trapped.getPersistentData().m_128473_("SymbiosesContainedState");
        trapped.m_143403_(state.gameMode);
        trapped.m_6842_(state.wasInvisible); trapped.m_20331_(state.wasInvulnerable);
        trapped.m_20242_(state.hadNoGravity); trapped.f_19794_ = state.hadNoPhysics;
        trapped.m_20256_(Vec3.f_82478_);
        trapped.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, trapped.m_146908_(), trapped.m_146909_());
        channel.send(PacketDistributor.PLAYER.with(() -> trapped), new CapturedCameraPacket(3, -2));
        trapped.m_213846_(Component.m_237113_("You were released from the Symbiote Container"));
    }

    /**
     * Runs once per server tick. Every captured-player flag is re-applied each pass, so anything
     * else that clears invisibility, gravity or physics is undone within one tick.
     */
    private static void tickCaptured(MinecraftServer server) {
        protectCapturedContainers(server);
        Iterator<Map.Entry<UUID, CapturedState>> iterator = CAPTURED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, CapturedState> entry = iterator.next();
            ServerPlayer trapped = server.m_6846_().m_11259_(entry.getKey()); ContainerAnchor anchor = findContainerAnchor(server, entry.getKey());
            if (anchor != null && anchor.entity instanceof ItemEntity item) item.m_149678_();
            CapturedState capturedState = entry.getValue(); boolean exists = anchor != null || containerExistsInKnownStorage(server, entry.getKey(), capturedState);
            if (!exists) {
                capturedState.missingContainerTicks++;
                // A container must be missing for 20 consecutive checks before release. Any check
                // that finds it resets the count, so a stack briefly out of view does not free the
                // player.
                if (capturedState.missingContainerTicks >= 20) {
                    // Release needs the trapped player online. An offline player's entry stays in
                    // CAPTURED and keeps counting until they are back.
                    if (trapped != null) { iterator.remove(); releaseCapturedAtSpawn(trapped, capturedState); }
                    continue;
                }
            } else capturedState.missingContainerTicks = 0;
            if (trapped != null) {
                // Camera modes: 0 means no anchor (entityId -1), 1 means held or framed, 2 means a
                // dropped item. Mode 3 with id -2 is sent only on release.
                int mode = anchor == null ? 0 : anchor.dropped ? 2 : 1; int entityId = anchor == null ? -1 : anchor.entity.m_19879_();
                channel.send(PacketDistributor.PLAYER.with(() -> trapped), new CapturedCameraPacket(mode, entityId)); trapped.m_20256_(Vec3.f_82478_);
                trapped.m_6842_(true); trapped.m_20331_(true); trapped.m_20242_(true); trapped.f_19794_ = true;
                if (anchor != null) {
                    Vec3 position = containerPosition(anchor.entity, anchor.dropped); capturedState.lastLevel = (ServerLevel) anchor.entity.m_9236_(); capturedState.lastPosition = position;
                    // Teleporting only past the 0.04 threshold keeps a player already at the
                    // container from being moved again every tick.
                    if (trapped.m_20238_(position) > 0.04) trapped.m_8999_((ServerLevel) anchor.entity.m_9236_(), position.f_82479_, position.f_82480_, position.f_82481_, trapped.m_146908_(), trapped.m_146909_());
                }
            }
        }
    }
    private static void releaseCapturedAtSpawn(ServerPlayer trapped, CapturedState state) {
        ServerLevel level = trapped.m_20194_().m_129783_(); BlockPos spawn = level.m_220360_();
        restoreCapturedPlayer(trapped, state, level, new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.1, spawn.m_123343_() + 0.5));
        emptyCapturedContainers(trapped.m_20194_(), trapped.m_20148_());
        trapped.m_213846_(Component.m_237113_("Your container was destroyed. You reformed at spawn.").m_130940_(ChatFormatting.RED));
    }
    private static void protectCapturedContainers(MinecraftServer server) {
        // This covers every dropped item with a SymbiosesCaptured tag, whether or not its player
        // is online or still in CAPTURED.
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_())
            if (entity instanceof ItemEntity item && isCapturedContainer(item.m_32055_())) { item.m_149678_(); item.m_20331_(true); }
    }
    private static boolean isCapturedContainer(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128403_("SymbiosesCaptured"); }
    private static ContainerAnchor findContainerAnchor(MinecraftServer server, UUID target) {
        // Hands are checked before world entities, and the first match wins. A stack in any other
        // inventory slot is no anchor, so the camera gets mode 0 while the capture still counts as
        // existing.
        for (ServerPlayer player : server.m_6846_().m_11314_()) if (containsCaptured(player.m_21205_(), target) || containsCaptured(player.m_21206_(), target)) return new ContainerAnchor(player, false);
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_()) {
            if (entity instanceof ItemEntity item && containsCaptured(item.m_32055_(), target)) return new ContainerAnchor(item, true);
            if (entity instanceof ItemFrame frame && containsCaptured(frame.m_31822_(), target)) return new ContainerAnchor(frame, false);
        }
        return null;
    }
    private static boolean containerExistsInKnownStorage(MinecraftServer server, UUID target, CapturedState state) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) if (containsCaptured(player.m_150109_().m_8020_(slot), target)) return true;
        if (state.lastLevel == null || state.lastPosition == null) return false;
        BlockPos base = BlockPos.m_274446_(state.lastPosition);
        // The box spans 65 x 33 x 65 = 139,425 positions around the last known spot, and only in
        // lastLevel. A container carried farther inside storage counts as missing.
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-32, -16, -32), base.m_7918_(32, 16, 32)))
            if (state.lastLevel.m_7702_(pos) instanceof Container container) {
                for (int slot = 0; slot < container.m_6643_(); slot++) if (containsCaptured(container.m_8020_(slot), target)) return true;
            }
        return false;
    }
    private static boolean containsCaptured(ItemStack stack, UUID target) { return stack.m_41782_() && stack.m_41783_().m_128403_("SymbiosesCaptured") && target.equals(stack.m_41783_().m_128342_("SymbiosesCaptured")); }
    private static void persistCapturedState(ServerPlayer player, CapturedState state) {
        CompoundTag tag = new CompoundTag(); tag.m_128405_("GameMode", state.gameMode.m_46392_()); tag.m_128379_("WasInvisible", state.wasInvisible);
        tag.m_128379_("WasInvulnerable", state.wasInvulnerable); tag.m_128379_("HadNoGravity", state.hadNoGravity); tag.m_128379_("HadNoPhysics", state.hadNoPhysics);
        ResourceLocation morph = currentSymbioteForm(player); if (morph != null) tag.m_128359_("Morph", morph.toString());
        player.getPersistentData().m_128379_("SymbiosesContained", true); player.getPersistentData().m_128365_("SymbiosesContainedState", tag);
    }
    private static void restoreCapturedSession(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_("SymbiosesContained")) return;
        CompoundTag tag = player.getPersistentData().m_128469_("SymbiosesContainedState"); GameType gameType = GameType.m_46393_(tag.m_128451_("GameMode"));
        // An unknown stored game mode falls back to SURVIVAL.
        CapturedState state = new CapturedState(gameType == null ? GameType.SURVIVAL : gameType, tag.m_128471_("WasInvisible"), tag.m_128471_("WasInvulnerable"), tag.m_128471_("HadNoGravity"), tag.m_128471_("HadNoPhysics"));
        CAPTURED.put(player.m_20148_(), state);
        ResourceLocation formerForm = ResourceLocation.m_135820_(tag.m_128461_("Morph"));
        // The saved form is re-applied only when the player is not already in a symbiote form and
        // the id is registered.
        if (!isSymbioteForm(player) && isRegisteredSymbioteMorph(formerForm)) restoreMorph(player, formerForm);
        PRIVATE_VOICE_SPEAKERS.add(player.m_20148_()); player.m_6842_(true); player.m_20331_(true); player.m_20242_(true); player.f_19794_ = true; player.m_143403_(GameType.SPECTATOR);
        ContainerAnchor anchor = findContainerAnchor(player.m_20194_(), player.m_20148_()); int mode = anchor == null ? 0 : anchor.dropped ? 2 : 1; int entityId = anchor == null ? -1 : anchor.entity.m_19879_();
        channel.send(PacketDistributor.PLAYER.with(() -> player), new CapturedCameraPacket(mode, entityId));
    }
    private static Vec3 containerPosition(Entity entity, boolean dropped) {
        // A dropped item puts the view 0.05 above the entity. A holder puts it 0.48 along the look
        // direction, 0.28 to its right and 0.55 below the eye position.
        if (dropped) return entity.m_20182_().m_82520_(0.0, 0.05, 0.0);
        Vec3 look = entity.m_20154_(), right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_(); return entity.m_146892_().m_82549_(look.m_82490_(0.48)).m_82549_(right.m_82490_(0.28)).m_82520_(0, -0.55, 0);
    }

    public static void sendCapturedPunch() {
        if (channel != null) sendToServerSafely(new CapturedPunchPacket());
    }
    private static void receiveCapturedPunch(ServerPlayer player) {
        CapturedState state = CAPTURED.get(player.m_20148_()); if (state == null) return;
        // At most one punch counts per 40 ticks. With integrity starting at 100 and losing 1 per
        // punch, escape takes 100 accepted punches, at least 4,000 ticks.
        long now = player.m_20194_().m_129921_(); if (now - state.lastPunchTick < 40L) return;
        state.lastPunchTick = now; state.punches++; state.integrity = Math.max(0, state.integrity - 1);
        channel.send(PacketDistributor.PLAYER.with(() -> player), new ContainerIntegrityPacket(state.integrity));
        ServerLevel level = state.lastLevel != null ? state.lastLevel : player.m_284548_();
        Vec3 position = state.lastPosition != null ? state.lastPosition : player.m_20182_();
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.375F, 1.2F);
        // The entry is dropped before restoring, so the next tick does not re-apply the captured
        // flags.
        if (state.integrity <= 0) { removeCapturedContainer(player.m_20194_(), player.m_20148_(), state); CAPTURED.remove(player.m_20148_()); restoreCapturedPlayer(player, state, level, position); }
    }
    private static void removeCapturedContainer(MinecraftServer server, UUID target, CapturedState state) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) { boolean changed = false;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) if (containsCaptured(player.m_150109_().m_8020_(slot), target)) { player.m_150109_().m_6836_(slot, ItemStack.f_41583_); changed = true; }
            if (changed) player.f_36095_.m_38946_(); }
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_()) {
            if (entity instanceof ItemEntity item && containsCaptured(item.m_32055_(), target)) item.m_146870_();
            else if (entity instanceof ItemFrame frame && containsCaptured(frame.m_31822_(), target)) frame.m_31789_(ItemStack.f_41583_, true);
        }
        if (state.lastLevel == null || state.lastPosition == null) return;
        BlockPos base = BlockPos.m_274446_(state.lastPosition);
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-32, -16, -32), base.m_7918_(32, 16, 32)))
            if (state.lastLevel.m_7702_(pos) instanceof Container container) { for (int slot = 0; slot < container.m_6643_(); slot++)
                if (containsCaptured(container.m_8020_(slot), target)) container.m_6836_(slot, ItemStack.f_41583_); container.m_6596_(); }
    }

    public static void consumeChocolate(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Chocolate feeds the eater when it is a user itself. Otherwise it feeds the first
            // online player whose bond names the eater as host.
            ServerPlayer symbiote = isPhenethylamineUser(player) ? player : BONDS.entrySet().stream().filter(entry -> entry.getValue().hostId().equals(player.m_20148_())).map(entry -> player.m_20194_().m_6846_().m_11259_(entry.getKey())).filter(Objects::nonNull).findFirst().orElse(null);
            if (symbiote == null || !isPhenethylamineUser(symbiote)) return;
            CompoundTag data = symbiote.getPersistentData(); int uses = Math.max(0, data.m_128451_("SymbiosesPhenethylamineChocolateUses"));
            // Uses are capped at 10 per player. The counter still rises when the amount is already
            // full.
            if (uses >= 10) return; data.m_128405_("SymbiosesPhenethylamineChocolateUses", uses + 1);
            // A missing amount reads as 10, already the maximum, so nothing is added until the
            // value has been stored below 10.
            int amount = data.m_128441_("SymbiosesPhenethylamine") ? data.m_128451_("SymbiosesPhenethylamine") : 10;
            if (amount < 10) { amount++; data.m_128405_("SymbiosesPhenethylamine", amount); sendPhenethylamine(symbiote, amount, true); }
        }
    }
    private static boolean isPhenethylamineUser(ServerPlayer player) { return isFullTransformationController(player.m_20148_()) || isSymbioteForm(player) || BONDS.containsKey(player.m_20148_()) || CAPTURED.containsKey(player.m_20148_()) || METEOR_TRAPS.containsKey(player.m_20148_()); }
}
