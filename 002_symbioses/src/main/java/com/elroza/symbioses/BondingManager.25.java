package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Keyed by the controller's UUID. The Bond value names the host, so finding a controller from
     * its host means scanning every entry.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_INTEGRITIES = new HashMap<>();
    private static final Map<BondProgressKey, Integer> BOND_BONUSES = new HashMap<>();
    private static final Set<UUID> BOND_EFFECT_RECIPIENTS = new HashSet<>();
    private static final Map<UUID, Long> HEAL_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HOST_HUNGER_RESPITES = new HashMap<>();
    private static final Set<UUID> PRIVATE_VOICE_SPEAKERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> EVOLUTION_EFFECT_RECIPIENTS = new HashSet<>();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_HALF_FACE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Set<UUID> ARACHNID_UNIQUE_CONTROLLERS = new HashSet<>();
    private static final Set<UUID> POSSESSED_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * A fixed id, so isHorseSuitController can find this health modifier again by id alone.
     */
    private static final UUID HORSE_SUIT_HEALTH_BONUS = UUID.fromString("4d06aa69-a7f2-44aa-84ef-15e869d5832e");
    private static SimpleChannel channel;

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}

    /**
     * Bonuses are kept per symbiote-host pair, so the same symbiote bonding a new host starts
     * again at zero bonus.
     */
    private record BondProgressKey(UUID symbioteId, UUID hostId) {}

    /**
     * Adds up bonded time in the symbiote's persistent data. The count restarts whenever the
     * stored host differs from the current one.
     */
    private static void applySymbioteEvolution(ServerPlayer symbiote, LivingEntity host, Bond bond) {
        CompoundTag data = symbiote.getPersistentData();
        if (!data.m_128403_("SymbiosesEvolutionHost") || !bond.hostId.equals(data.m_128342_("SymbiosesEvolutionHost"))) {
            beginSymbioteEvolution(symbiote, bond.hostId);
        }
        long now = symbiote.m_284548_().m_46467_();
        long previous = data.m_128454_("SymbiosesEvolutionLastTick");
        // The difference is floored at zero, so a tick count lower than the stored one adds
        // nothing. For example, 500 stored, last tick 1000 and now 1200 gives 700.
        long elapsed = data.m_128454_("SymbiosesEvolutionTicks") + Math.max(0L, now - previous);
        // The stored total is capped, but the uncapped elapsed value still picks the tier below.
        data.m_128356_("SymbiosesEvolutionTicks", Math.min(240000L, elapsed));
        data.m_128356_("SymbiosesEvolutionLastTick", now);

        // Below 24000 gives no effect, 24000 to 71999 gives amplifier 0, 72000 to 239999 gives 1,
        // and 240000 or more gives 2.
        int amplifier = elapsed >= 240000L ? 2 : elapsed >= 72000L ? 1 : elapsed >= 24000L ? 0 : -1;
        if (amplifier >= 0) {
            // Recorded so clearEvolutionStrength only removes the effect from entities this code
            // gave it to.
            EVOLUTION_EFFECT_RECIPIENTS.add(symbiote.m_20148_());
            EVOLUTION_EFFECT_RECIPIENTS.add(host.m_20148_());

            refreshEvolutionStrength(symbiote, amplifier);
            refreshEvolutionStrength(host, amplifier);
        }
    }

    /**
     * Keeps a stronger or equal effect that has more than 40 ticks left. Otherwise it reapplies
     * 220 ticks, so a repeated caller keeps the effect running.
     */
    private static void refreshEvolutionStrength(LivingEntity entity, int amplifier) {
        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        if (current != null && current.m_19564_() >= amplifier && current.m_19557_() > 40) {
            return;
        }
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 220, amplifier, false, false, true));
    }

    /**
     * Only entities recorded as recipients are touched. An effect with more than 240 ticks left is
     * longer than anything granted here, so it is left alone.
     */
    private static void clearEvolutionStrength(LivingEntity entity) {
        if (!EVOLUTION_EFFECT_RECIPIENTS.remove(entity.m_20148_())) {
            return;
        }

        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        if (current != null && current.m_19557_() <= 240 && !current.m_19572_()) {
            entity.m_21195_(MobEffects.f_19600_);
        }
    }

    public static boolean isBondedController(UUID playerId) {
        return BONDS.containsKey(playerId);
    }

    /**
     * True only for a player with a symbiote form who is neither a bonded controller nor captured.
     */
    public static boolean isNativeSymbiotePlayer(ServerPlayer player) {
        return player != null && currentSymbioteForm(player) != null
            && !BONDS.containsKey(player.m_20148_()) && !CAPTURED.containsKey(player.m_20148_());
    }

    /**
     * Either an active bond to a full-symbiote host or the fixed health modifier is enough.
     */
    public static boolean isHorseSuitController(Player player) {
        Bond bond = BONDS.get(player.m_20148_());
        if (bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId)) {
            return true;
        }
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        return health != null && health.m_22111_(HORSE_SUIT_HEALTH_BONUS) != null;
    }

    /**
     * The box starts at the player's feet and is 1 wide in X, 3 long in Z and 2.5 high, with no
     * yaw turn. At x=10, z=20 it spans x 9.5 to 10.5 and z 18.5 to 21.5.
     */
    private static void setHorseSuitBoundingBox(ServerPlayer controller) {
        double halfX = 0.5D;
        double halfZ = 1.5D;
        controller.m_20011_(new AABB(
            controller.m_20185_() - halfX, controller.m_20186_(), controller.m_20189_() - halfZ,
            controller.m_20185_() + halfX, controller.m_20186_() + 2.5D, controller.m_20189_() + halfZ));
    }

    public static boolean isFullSymbioteHorse(Entity entity) {
        return entity instanceof Horse && FULL_SYMBIOTE_HOSTS.contains(entity.m_20148_());
    }

    /**
     * The check runs both ways, so the order of the arguments does not matter.
     */
    public static boolean isHorseSuitRiderControllerPair(Entity first, Entity second) {
        return isHorseSuitRiderControllerPairOneWay(first, second) || isHorseSuitRiderControllerPairOneWay(second, first);
    }

    /**
     * The rider must be riding exactly the entity whose UUID is the controller's bonded host.
     */
    private static boolean isHorseSuitRiderControllerPairOneWay(Entity rider, Entity controllerEntity) {
        if (!(rider instanceof ServerPlayer) || !(controllerEntity instanceof ServerPlayer controller)) {
            return false;
        }
        Bond bond = BONDS.get(controller.m_20148_());
        return bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId)
            && rider.m_20202_() != null && rider.m_20202_().m_20148_().equals(bond.hostId);
    }

    public static boolean isRoamingController(UUID playerId) {
        return ROAMING_MODES.contains(playerId);
    }

    public static boolean hasPrivateSymbioteVoice(UUID speakerId) {
        return PRIVATE_VOICE_SPEAKERS.contains(speakerId);
    }

    public static boolean isPossessedHost(UUID playerId) {
        return POSSESSED_PLAYERS.contains(playerId);
    }

    /**
     * Returns null when no bond names this host. If several do, HashMap iteration order decides
     * which one is returned.
     */
    public static UUID controllerForHost(UUID hostId) {
        return BONDS.entrySet().stream().filter(entry -> entry.getValue().hostId.equals(hostId)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public static UUID fullTransformationControllerForHost(UUID hostId) {
        if (!FULL_SYMBIOTE_HOSTS.contains(hostId)) {
            return null;
        }
        return BONDS.entrySet().stream().filter(entry -> entry.getValue().hostId.equals(hostId)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * False when there is no running server, or when the controller or host is not an online
     * player.
     */
    public static boolean isArachnidFullHostSilenced(UUID hostId) {
        UUID controllerId = controllerForHost(hostId);
        if (controllerId == null) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        ServerPlayer controller = server.m_6846_().m_11259_(controllerId);
        ServerPlayer host = server.m_6846_().m_11259_(hostId);
        Bond bond = BONDS.get(controllerId);
        return controller != null && host != null && bond != null && bond.hostId.equals(hostId)
            && hasArachnidDna(host) && ARACHNID_UNIQUE_CONTROLLERS.contains(controllerId)
            && MANUAL_SYMBIOTE_CONTROLS.contains(controllerId);
    }

    public static boolean isHeadMode(UUID playerId) {
        return HEAD_MODES.containsKey(playerId);
    }

    public static boolean isFullHalfFaceController(UUID playerId) {
        return FULL_HALF_FACE_CONTROLLERS.contains(playerId);
    }

    public static boolean isFullHalfFaceHost(UUID playerId) {
        UUID controller = controllerForHost(playerId);
        return controller != null && FULL_HALF_FACE_CONTROLLERS.contains(controller);
    }

    public static boolean isFullTransformationController(UUID playerId) {
        Bond bond = BONDS.get(playerId);
        return bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId);
    }

    public static boolean isActivelyControlledHost(UUID hostId) {
        return ACTIVE_PLAYER_CONTROLS.contains(hostId);
    }

    /**
     * True for any server player that is the host of some bond.
     */
    public static boolean drainsHostHungerFast(Player player) {
        Map.Entry<UUID, Bond> bond = BONDS.entrySet().stream()
            .filter(entry -> entry.getValue().hostId.equals(player.m_20148_()))
            .findFirst().orElse(null);
        return bond != null && player instanceof ServerPlayer;
    }

    /**
     * Only server-player hosts count. Items that fail the first check, and the two excluded items,
     * grant nothing.
     */
    @SubscribeEvent
    public static void hostFoodRespite(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer host)) {
            return;
        }

        ItemStack stack = event.getItem();
        if (!stack.m_41614_() || stack.m_150930_(Items.f_42572_) || stack.m_150930_(Items.f_42575_)) {
            return;
        }

        grantHostFoodRespite(host);
    }

    /**
     * The respite is stored under the controller's UUID, not the host's, and lasts 24000 ticks
     * from the current server tick.
     */
    private static void grantHostFoodRespite(ServerPlayer host) {
        BONDS.entrySet().stream()
            .filter(entry -> entry.getValue().hostId.equals(host.m_20148_()))
            .findFirst()
            .ifPresent(entry -> HOST_HUNGER_RESPITES.put(entry.getKey(), host.m_20194_().m_129921_() + 24000L));
    }

    /**
     * A host with no entry counts as 100. Values above 90 have no effect.
     */
    private static void applyHostIntegrity(ServerPlayer symbiote, LivingEntity host) {
        int integrity = HOST_INTEGRITIES.getOrDefault(host.m_20148_(), 100);
        if (integrity > 90) {
            return;
        }

        if (integrity <= 0) {
            if (host instanceof ServerPlayer hostPlayer) {
                // The inventory is saved before it is cleared, so the saved copy still holds the
                // items.
                persistIntegrityDeathInventory(hostPlayer);
                clearInventory(hostPlayer);
                hostPlayer.f_36095_.m_38946_();
            }
            host.m_6074_();
            return;
        }

        // Integrity 90 to 71 gives amplifier 0, 70 gives 1, 50 gives 2, 30 gives 3, and 10 gives
        // 4. The result is capped at 4.
        int amplifier = Math.min(4, (90 - integrity) / 20);
        host.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, amplifier, false, false, true));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, amplifier, false, false, true));
    }

    private static int bondPercent(ServerPlayer symbiote, Bond bond) {
        // Base affinity comes from how many bits the symbiote's and host's UUIDs share.
        long xorMost = symbiote.m_20148_().getMostSignificantBits() ^ bond.hostId.getMostSignificantBits();
        long xorLeast = symbiote.m_20148_().getLeastSignificantBits() ^ bond.hostId.getLeastSignificantBits();
        int matchingBits = 128 - Long.bitCount(xorMost) - Long.bitCount(xorLeast);
        // Matching bits are scaled to 0 to 100, then 10 is added. For example, 64 matching bits
        // gives 50 + 10 = 60.
        int base = (int) Math.round((matchingBits * 100.0D) / 128.0D) + 10;
        // The pair bonus is added before clamping, so the result always stays within 0 to 100.
        return Math.min(100, Math.max(0, base + BOND_BONUSES.getOrDefault(new BondProgressKey(symbiote.m_20148_(), bond.hostId), 0)));
    }

    private static void applyBondBenefits(ServerPlayer symbiote, LivingEntity host, Bond bond) {
        int percent = bondPercent(symbiote, bond);
        // Tokens are checked before the 70% cut-off, though every token threshold is itself 70% or
        // more.
        grantBondThresholdTokens(symbiote, bond, percent);
        if (percent < 70) {
            return;
        }

        BOND_EFFECT_RECIPIENTS.add(symbiote.m_20148_());
        BOND_EFFECT_RECIPIENTS.add(host.m_20148_());

        // 70 to 79 gives amplifier 0, 80 to 89 gives 1, 90 to 99 gives 2, and 100 gives 3.
        int amplifier = Math.min(3, (percent - 70) / 10);
        refreshBondEffect(symbiote, MobEffects.f_19600_, amplifier);
        refreshBondEffect(symbiote, MobEffects.f_19606_, amplifier);
        refreshBondEffect(symbiote, MobEffects.f_19616_, amplifier);

        refreshBondEffect(host, MobEffects.f_19600_, amplifier);
        refreshBondEffect(host, MobEffects.f_19606_, amplifier);
        refreshBondEffect(host, MobEffects.f_19616_, amplifier);
    }

    private static void grantBondThresholdTokens(ServerPlayer symbiote, Bond bond, int percent) {
        CompoundTag awarded = symbiote.getPersistentData().m_128469_("SymbiosesBondTokenAwards");
        String key = bond.hostId.toString();
        // One bit per threshold (70%, 75%, 80%) so each reward is granted once per host.
        int claimed = awarded.m_128451_(key);
        for (int index = 0; index < 3; index++) {
            int threshold = 70 + index * 5;
            int bit = 1 << index;
            if (percent >= threshold && (claimed & bit) == 0) {
                claimed |= bit;
                runAsHost(symbiote, "scoreboard objectives add FSang.2.Symb.Nat dummy");
                runAsHost(symbiote, "scoreboard players add @s FSang.2.Symb.Nat 3");
                symbiote.m_5661_(Component.m_237113_("+3 Symbiote Tokens (Bond " + threshold + "%)").m_130940_(ChatFormatting.GREEN), true);
            }
        }
        // Writing the mask back into persistent data stops later calls from granting the same
        // threshold again.
        awarded.m_128405_(key, claimed);
        symbiote.getPersistentData().m_128365_("SymbiosesBondTokenAwards", awarded);
    }

    /**
     * The amplifier must match exactly, so an existing effect at any other level, higher included,
     * is replaced.
     */
    private static void refreshBondEffect(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current != null && current.m_19564_() == amplifier && current.m_19557_() > 40) {
            return;
        }

        entity.m_7292_(new MobEffectInstance(effect, 220, amplifier, false, false, true));
    }

    private static void clearBondBenefits(ServerPlayer symbiote, LivingEntity host) {
        clearBondEffect(symbiote);
        clearBondEffect(host);
    }

    private static void clearBondEffect(LivingEntity entity) {
        if (!BOND_EFFECT_RECIPIENTS.remove(entity.m_20148_())) {
            return;
        }

        for (MobEffect effect : List.of(MobEffects.f_19600_, MobEffects.f_19606_, MobEffects.f_19616_)) {
            MobEffectInstance current = entity.m_21124_(effect);
            // Same guard as for evolution: effects longer than this code grants are kept.
            if (current != null && current.m_19557_() <= 240 && !current.m_19572_()) {
                entity.m_21195_(effect);
            }
        }
    }

    /**
     * One cooldown of 3600 ticks per symbiote. It is set even when there is no bond, and a call
     * made during the cooldown changes nothing.
     */
    private static void addBondBonus(ServerPlayer symbiote, Map<UUID, Long> cooldowns, int change) {
        long now = symbiote.m_20194_().m_129921_();
        if (now < cooldowns.getOrDefault(symbiote.m_20148_(), 0L)) {
            return;
        }

        Bond bond = BONDS.get(symbiote.m_20148_());
        if (bond != null) {
            BOND_BONUSES.merge(new BondProgressKey(symbiote.m_20148_(), bond.hostId), change,
                (oldValue, adjustment) -> Math.max(-100, Math.min(100, oldValue + adjustment)));
        }
        cooldowns.put(symbiote.m_20148_(), now + 3600L);
    }

    public record HostIntegrityPacket(int integrity) {
        static void encode(HostIntegrityPacket packet, FriendlyByteBuf buffer) { buffer.m_130130_(packet.integrity); }

        static HostIntegrityPacket decode(FriendlyByteBuf buffer) { return new HostIntegrityPacket(buffer.m_130242_()); }

        static void handle(HostIntegrityPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setHostIntegrity(packet.integrity));
            context.setPacketHandled(true);
        }
    }

    public record EatHostPacket() {
        static void encode(EatHostPacket packet, FriendlyByteBuf buffer) {
        }

        static EatHostPacket decode(FriendlyByteBuf buffer) {
            return new EatHostPacket();
        }

        /**
         * The sender is null when the packet did not come from a player. The work is queued rather
         * than run on the network thread.
         */
        static void handle(EatHostPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                context.enqueueWork(() -> eatHost(sender));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Each use takes 5 integrity, stopping at 0. It raises the counter by 1, up to 10, and a
     * missing counter counts as 10.
     */
    private static void eatHost(ServerPlayer symbiote) {
        Bond bond = BONDS.get(symbiote.m_20148_());
        if (bond == null || !(find(symbiote.m_20194_(), bond.hostId) instanceof LivingEntity host) || !host.m_6084_()) {
            return;
        }

        int integrity = Math.max(0, HOST_INTEGRITIES.getOrDefault(host.m_20148_(), 100) - 5);
        HOST_INTEGRITIES.put(host.m_20148_(), integrity);
        if (integrity % 5 == 0) {
            BOND_BONUSES.merge(new BondProgressKey(symbiote.m_20148_(), bond.hostId), -5, Integer::sum);
        }
        channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new HostIntegrityPacket(integrity));
        CompoundTag data = symbiote.getPersistentData();
        int phenethylamine = data.m_128441_("SymbiosesPhenethylamine") ? data.m_128451_("SymbiosesPhenethylamine") : 10;
        phenethylamine = Math.min(10, phenethylamine + 1);
        data.m_128405_("SymbiosesPhenethylamine", phenethylamine);
        sendPhenethylamine(symbiote, phenethylamine, true);
        // Runs after the integrity update, so any penalty or death uses the new value.
        applyHostIntegrity(symbiote, host);
    }

    public static void sendEatHost() {
        if (channel != null) {
            sendToServerSafely(new EatHostPacket());
        }
    }

    private static boolean isBondedHost(ServerPlayer controller, Entity target) {
        Bond bond = BONDS.get(controller.m_20148_());
        return bond != null && bond.hostId.equals(target.m_20148_());
    }

    /**
     * Costs 2 food levels, heals 10 health, and adds 5 integrity, up to 100.
     */
    private static void healHost(ServerPlayer symbiote) {
        Bond bond = BONDS.get(symbiote.m_20148_());
        if (bond == null) {
            return;
        }

        Entity entity = find(symbiote.m_20194_(), bond.hostId);
        if (!(entity instanceof LivingEntity host) || !host.m_6084_()) {
            return;
        }

        // Healing is paid from the host's hunger when the host is a player, otherwise from the symbiote's.
        FoodData food = entity instanceof ServerPlayer hostPlayer ? hostPlayer.m_36324_() : symbiote.m_36324_();
        if (food.m_38702_() < 2) {
            symbiote.m_213846_(Component.m_237113_("Not enough hunger to heal the host.").m_130940_(ChatFormatting.RED));
            return;
        }

        food.m_38705_(food.m_38702_() - 2);
        host.m_5634_(10.0F);
        if (entity instanceof ServerPlayer hostPlayer) {
            // The symbiote's food values are copied from the host after paying, so both show the
            // same values.
            symbiote.m_36324_().m_38705_(food.m_38702_());
            symbiote.m_36324_().m_38717_(food.m_38722_());
            symbiote.m_36324_().m_150378_(food.m_150380_());
            hostPlayer.f_36095_.m_38946_();
        }
        int integrity = Math.min(100, HOST_INTEGRITIES.getOrDefault(host.m_20148_(), 100) + 5);
        HOST_INTEGRITIES.put(host.m_20148_(), integrity);
        addBondBonus(symbiote, HEAL_BOND_COOLDOWNS, 5);
        channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new HostIntegrityPacket(integrity));
        symbiote.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35F, 1.6F);
    }

}
