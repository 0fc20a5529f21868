package com.elroza.symbioses;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityUtil;

import top.theillusivec4.curios.api.CuriosApi;

// Manages the bond between a controller player and a host player: mirroring attributes, effects,
// curios and abilities, and restoring state when the bond ends.
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
	private static final Map<UUID, Bond> BONDS = new HashMap<>();
	private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
	private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
	private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_ITEM_POWERS = new HashMap<>();
	private static final Map<UUID, CompoundTag> ADAPTIVE_ACCESSORY_BACKUPS = new HashMap<>();
	private static final Map<UUID, CompoundTag> ADAPTIVE_LANTERN_RING_BACKUPS = new HashMap<>();
	private static final Map<UUID, CompoundTag> ADAPTIVE_HOST_LANTERN_RING_BACKUPS = new HashMap<>();
	private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
	private static final Map<UUID, AdaptiveUnlock> PENDING_ADAPTIVE_UNLOCKS = new HashMap<>();
	/**
	 * Fixed modifier ids let each mirror be found and replaced every refresh instead of stacking.
	 */
	private static final UUID ADAPTIVE_HOST_ARMOR_MIRROR = UUID.fromString("3125791a-e81f-4163-b6f4-50c5122da79e");
	private static final UUID ADAPTIVE_HOST_HEALTH_MIRROR = UUID.fromString("b21e1f97-710d-4992-b276-7df5db4cf571");
	private static final UUID ADAPTIVE_HOST_TOUGHNESS_MIRROR = UUID.fromString("b5581c70-6d8a-4ffd-ac08-39b9345f99cf");
	private static final UUID ADAPTIVE_HOST_DAMAGE_MIRROR = UUID.fromString("0b040c99-8b63-43d5-83ef-271ed97a68b6");
	private static final UUID ADAPTIVE_HOST_SPEED_MIRROR = UUID.fromString("7ccd3a82-7cc2-46cf-ae12-d918ca203ce8");
	private static final UUID ADAPTIVE_HOST_KNOCKBACK_MIRROR = UUID.fromString("1e153ddd-2fd8-42a4-94f8-e58ee9bc9adf");
	private static SimpleChannel channel;
	/**
	 * Encode and decode must read and write the same single boolean in the same order.
	 */
	public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
		static void encode(AdaptivePowerModeStatePacket packet, FriendlyByteBuf buffer) {
			buffer.writeBoolean(packet.symbioteMode);
		}

		static AdaptivePowerModeStatePacket decode(FriendlyByteBuf buffer) {
			return new AdaptivePowerModeStatePacket(buffer.readBoolean());
		}

		static void handle(AdaptivePowerModeStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The client mode is set on the main thread through enqueueWork.
			context.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(packet.symbioteMode));
			context.setPacketHandled(true);
		}
	}

	private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
						boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
						ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw,
						float originalPitch) {}

	/**
	 * Removes each recorded item power only if it resolves and the handler still holds it. The id
	 * set stays in place so the powers can be re-added.
	 */
	private static void suspendAdaptiveItemPowers(ServerPlayer controller) {
		restoreAdaptiveLanternRing(controller);
		Set<ResourceLocation> ids = ADAPTIVE_ITEM_POWERS.get(controller.m_20148_());
		if (ids != null) {
			PowerManager.getPowerHandler(controller).ifPresent(handler -> {
				for (ResourceLocation id : ids) {
					Power power = PowerManager.getInstance(controller.m_9236_()).getPower(id);
					if (power != null && handler.getPowerHolders().containsKey(id)) {
						handler.removeAndAddPowers(List.of(power), Collections.emptyList());
					}
				}
			});
		}
	}

	/**
	 * Only the first snapshot is kept; later calls do not overwrite it with mirrored contents.
	 */
	private static void backupAdaptiveLanternRing(ServerPlayer controller) {
		if (!ADAPTIVE_LANTERN_RING_BACKUPS.containsKey(controller.m_20148_()))
			CuriosApi.getCuriosInventory(controller)
					.ifPresent(inventory -> _lambda$backupAdaptiveLanternRing$13(controller, inventory));
	}

	private static void mirrorAdaptiveLanternRing(ServerPlayer controller, ServerPlayer host) {
		// Any runtime failure leaves the controller's curios unchanged.
		try { CuriosApi.getCuriosInventory(host)
					.ifPresent(sourceInventory -> _lambda$mirrorAdaptiveLanternRing$17(controller, sourceInventory));
		} catch (RuntimeException ignored) {}
	}

	private static void restoreAdaptiveLanternRing(ServerPlayer controller) {
		CompoundTag backup = ADAPTIVE_LANTERN_RING_BACKUPS.get(controller.m_20148_());
		if (backup != null)
			try { CuriosApi.getCuriosInventory(controller)
						.ifPresent(inventory -> _lambda$restoreAdaptiveLanternRing$19(backup, inventory));
		} catch (RuntimeException ignored) {}
	}

	private static void backupAdaptiveHostLanternRing(ServerPlayer controller, ServerPlayer host) {
		if (!ADAPTIVE_HOST_LANTERN_RING_BACKUPS.containsKey(controller.m_20148_()))
			CuriosApi.getCuriosInventory(host)
					.ifPresent(inventory -> _lambda$backupAdaptiveHostLanternRing$21(controller, inventory));
	}

	/**
	 * Writes the saved host ring back on every refresh, as long as a backup exists.
	 */
	private static void protectAdaptiveHostLanternRing(ServerPlayer controller, ServerPlayer host) {
		CompoundTag backup = ADAPTIVE_HOST_LANTERN_RING_BACKUPS.get(controller.m_20148_());
		if (backup != null)
			try { CuriosApi.getCuriosInventory(host)
						.ifPresent(inventory -> _lambda$protectAdaptiveHostLanternRing$23(backup, inventory));
		} catch (RuntimeException ignored) {}
	}

	/**
	 * Only powers granted to the controller are checked. An unlock command is issued only for
	 * abilities unlocked on the host and still locked on the controller, so repeated refreshes add
	 * nothing new.
	 */
	private static void syncAdaptiveAbilityUnlocks(ServerPlayer controller, ServerPlayer host) {
		Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (granted == null || granted.isEmpty()) return;
		for (Power power : SuperpowerUtil.getSuperpowers(host)) {
			ResourceLocation powerId = power.getId();
			if (!granted.contains(powerId)) continue;
			for (AbilityConfiguration ability : power.getAbilities())
				if (AbilityUtil.isUnlocked(host, powerId, ability.getId()) && !AbilityUtil.isUnlocked(controller, powerId, ability.getId()))
					runAsHost(controller, "ability unlock @s " + powerId + " " + ability.getId());
		}
	}

	/**
	 * Sends the host's ability states to the controller alone, tagged with the controller's
	 * m_19879_().
	 */
	private static void syncAdaptiveHostWheel(ServerPlayer controller, ServerPlayer host) {
		Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (granted == null) return;
		for (ResourceLocation power : granted)
			for (AbilityInstance ability : AbilityUtil.getInstances(host, power))
				channel.send(PacketDistributor.PLAYER.with(() -> controller), new AbilityVisualPacket(
					controller.m_19879_(), power, ability.id, ability.isUnlocked(), ability.isEnabled(),
					ability.maxCooldown, ability.cooldown, ability.maxActivationTimer, ability.activationTimer));
	}

	private static void clearBondedGrabTarget(ServerPlayer controller, ServerPlayer host) {
		String key = "fsang.grab.held_uuid";
		String held = controller.getPersistentData().m_128461_(key);
		// Clears the stored grab only when it names the host or the controller itself; the key is
		// overwritten, not removed.
		if (held.equals(host.m_20148_().toString()) || held.equals(controller.m_20148_().toString()))
			controller.getPersistentData().m_128359_(key, "00000000-0000-0000-0000-000000000000");
	}

	private static void relayControllerActionAnimation(ServerPlayer controller, ServerPlayer host) {
		boolean activePowerMove = false;
		Set<ResourceLocation> powers = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		// Only the first power with enabled abilities is relayed to the host's watchers
		if (powers != null) for (ResourceLocation power : powers) {
			Collection<AbilityInstance> active = AbilityUtil.getEnabledInstances(controller, power);
			if (!active.isEmpty()) {
				activePowerMove = true;
				// Sent to the host and everyone tracking it, under the host's m_19879_(), with
				// enabled forced true.
				for (AbilityInstance ability : active)
					channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF
							.with(() -> host), new AbilityVisualPacket(host.m_19879_(), power, ability.id,
								ability.isUnlocked(), true, ability.maxCooldown, ability.cooldown,
								ability.maxActivationTimer, ability.activationTimer));
				break;
			}
		}
		// Swing the host's arm at most every 5 ticks
		if ((controller.f_20911_ || activePowerMove) && !host.f_20911_
				&& controller.m_20194_().m_129921_() % 5 == 0) host.m_21011_(InteractionHand.MAIN_HAND, true);
	}

	/**
	 * Full-host effects are renewed every tick because they last only 2 ticks. Everything else
	 * runs only when the tick count is a multiple of 10.
	 */
	private static void tickAdaptiveBondPowers(MinecraftServer server) {
		boolean refreshAttributes = server.m_129921_() % 10 == 0;
		for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
			ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
			// Bonds whose controller is offline or whose host is not a ServerPlayer are skipped
			// but kept in BONDS.
			if (find(server, entry.getValue().hostId()) instanceof ServerPlayer host && controller != null) {
				if (FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) syncAdaptiveFullHostEffects(controller, host);
				if (!refreshAttributes) continue;
				channel.send(PacketDistributor.PLAYER.with(() -> controller),
					new AdaptivePowerModeStatePacket(ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)));
				protectAdaptiveHostLanternRing(controller, host);
				syncAdaptiveHostPassives(controller, host);
				syncAdaptiveAbilityUnlocks(controller, host);
				// A missing mode counts as true, which skips this block. Powers are added before
				// their holders, item powers and wheel are synced.
				if (!ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
					ensureAdaptiveHostPowers(controller);
					syncAdaptivePowerHolders(controller, host);
					activateAdaptiveItemPowers(controller, host);
					syncAdaptiveHostWheel(controller, host);
				}
			}
		}
	}

	private static boolean hasViltrumitePower(ServerPlayer player) {
		return SuperpowerUtil.getSuperpowerIds(player).stream().anyMatch(id -> "fsang".equals(id.m_135827_()) && id.m_135815_().startsWith("viltrumite"));
	}

	private static void syncAdaptiveHostPassives(ServerPlayer controller, ServerPlayer host) {
		boolean fullForm = FULL_SYMBIOTE_HOSTS.contains(host.m_20148_());
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22284_, ADAPTIVE_HOST_ARMOR_MIRROR, "armor", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22285_, ADAPTIVE_HOST_TOUGHNESS_MIRROR, "toughness", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22276_, ADAPTIVE_HOST_HEALTH_MIRROR, "health", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22281_, ADAPTIVE_HOST_DAMAGE_MIRROR, "damage", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22279_, ADAPTIVE_HOST_SPEED_MIRROR, "speed", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22278_,
			ADAPTIVE_HOST_KNOCKBACK_MIRROR, "knockback resistance", fullForm);
	}

	/**
	 * Removes this mirror's own modifier before measuring, so the controller's value is its own
	 * without the last mirror. Otherwise the next refresh would see little or no gap and drop the
	 * bonus. If the controller lacks the attribute nothing changes; if only the host lacks it, the
	 * old modifier is removed and none is re-added.
	 */
	private static void mirrorAdaptiveAttribute(ServerPlayer controller, ServerPlayer host,
			Attribute attribute, UUID modifierId, String label, boolean addToFullForm) {
		AttributeInstance target = controller.m_21051_(attribute);
		AttributeInstance source = host.m_21051_(attribute);
		if (target == null) return;
		target.m_22120_(modifierId);
		if (source == null) return;
		// Full form adds the host's whole gain over the attribute default, on top of the
		// controller's value. Otherwise it adds only the gap. Armor with a default of 0, host 20,
		// controller 8: gap mode adds 12 (total 20), full form adds 20 (total 28).
		double amount = addToFullForm ? source.m_22135_() - attribute.m_22082_()
							: source.m_22135_() - target.m_22135_();
		// Only a positive gain is applied, so a weaker host never lowers the controller. The small
		// threshold skips rounding noise.
		if (amount > 1.0E-4D) target.m_22118_(new AttributeModifier(modifierId,
				"Symbioses adaptive host " + label, amount, AttributeModifier.Operation.ADDITION));
	}

	private static void syncAdaptiveFullHostEffects(ServerPlayer controller, ServerPlayer host) {
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19605_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19600_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19606_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19616_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19617_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19607_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19596_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19603_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19608_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19611_);
	}

	/**
	 * Does nothing unless the host has the effect, so the copy expires within 2 ticks once the
	 * host loses it. The controller keeps the higher of the two amplifiers.
	 */
	private static void mirrorAdaptiveFullEffect(ServerPlayer controller, ServerPlayer host, MobEffect effect) {
		MobEffectInstance source = host.m_21124_(effect);
		if (source == null) return;
		MobEffectInstance current = controller.m_21124_(effect);
		int amplifier = current == null ? source.m_19564_() : Math.max(current.m_19564_(), source.m_19564_());
		controller.m_7292_(new MobEffectInstance(effect, 2, amplifier, false, false, true));
	}

	/**
	 * Falls back to the palladium flight_speed attribute; if that attribute is not registered, the
	 * result is false.
	 */
	private static boolean hasAvailableAdaptiveFlight(ServerPlayer player) {
		if (player.m_150110_().f_35936_ || FlightHandler.getAvailableFlightType(player).isNotNull())
			return true;
		Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_("palladium:flight_speed"));
		return speed != null && player.m_21133_(speed) > 0.001D;
	}

	/**
	 * The fsang space_power is removed even when it was not granted. ADAPTIVE_BOND_POWERS is left
	 * intact so the powers can be resumed.
	 */
	private static void suspendAdaptiveHostPowers(ServerPlayer controller) {
		suspendAdaptiveItemPowers(controller);
		Set<ResourceLocation> powers = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (powers == null) return;
		for (ResourceLocation powerId : powers) SuperpowerUtil.removeSuperpower(controller, powerId);
		SuperpowerUtil.removeSuperpower(controller, new ResourceLocation("fsang", "space_power"));
	}

	/**
	 * Does nothing unless bond powers are recorded. It uses the same order as the tick loop.
	 */
	private static void resumeAdaptiveHostPowers(ServerPlayer controller, ServerPlayer host) {
		if (!ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())) return;
		ensureAdaptiveHostPowers(controller);
		syncAdaptivePowerHolders(controller, host);
		activateAdaptiveItemPowers(controller, host);
	}

	private static void ensureAdaptiveHostPowers(ServerPlayer controller) {
		Set<ResourceLocation> powers = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (powers == null || powers.isEmpty()) return;
		// Copied so that adding powers does not change the set being checked.
		Set<ResourceLocation> current = new HashSet<>(SuperpowerUtil.getSuperpowerIds(controller));
		for (ResourceLocation powerId : powers)
			if (!current.contains(powerId)) SuperpowerUtil.addSuperpower(controller, powerId);
	}

	/**
	 * Checked before the removals below, because they erase the entries this test reads.
	 */
	private static void stopAdaptiveBond(ServerPlayer controller) {
		boolean hadAdaptiveState = ADAPTIVE_SYMBIOTE_POWER_MODES.containsKey(controller.m_20148_())
			|| ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())
			|| ADAPTIVE_ACCESSORY_BACKUPS.containsKey(controller.m_20148_());
		PENDING_ADAPTIVE_UNLOCKS.remove(controller.m_20148_());
		ADAPTIVE_SYMBIOTE_POWER_MODES.remove(controller.m_20148_());
		Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.remove(controller.m_20148_());
		// Must run before ADAPTIVE_ITEM_POWERS and the lantern ring backup are removed, since it
		// reads both.
		suspendAdaptiveItemPowers(controller);
		ADAPTIVE_ITEM_POWERS.remove(controller.m_20148_());
		ADAPTIVE_LANTERN_RING_BACKUPS.remove(controller.m_20148_());
		if (BONDS.containsKey(controller.m_20148_())) {
			Entity bondedHost = find(controller.m_20194_(), BONDS.get(controller.m_20148_()).hostId());
			// The host's ring is put back while its backup still exists. This needs the bond to
			// still be in BONDS and the host to be found.
			if (bondedHost instanceof ServerPlayer host) protectAdaptiveHostLanternRing(controller, host);
		}
		ADAPTIVE_HOST_LANTERN_RING_BACKUPS.remove(controller.m_20148_());
		AttributeInstance armor = controller.m_21051_(Attributes.f_22284_);
		AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
		if (armor != null) armor.m_22120_(ADAPTIVE_HOST_ARMOR_MIRROR);
		if (health != null) health.m_22120_(ADAPTIVE_HOST_HEALTH_MIRROR);
		AttributeInstance toughness = controller.m_21051_(Attributes.f_22285_);
		AttributeInstance damage = controller.m_21051_(Attributes.f_22281_);
		AttributeInstance speed = controller.m_21051_(Attributes.f_22279_);
		AttributeInstance knockback = controller.m_21051_(Attributes.f_22278_);
		if (toughness != null) toughness.m_22120_(ADAPTIVE_HOST_TOUGHNESS_MIRROR);
		if (damage != null) damage.m_22120_(ADAPTIVE_HOST_DAMAGE_MIRROR);
		if (speed != null) speed.m_22120_(ADAPTIVE_HOST_SPEED_MIRROR);
		if (knockback != null) knockback.m_22120_(ADAPTIVE_HOST_KNOCKBACK_MIRROR);
		if (granted == null) granted = new HashSet<>();
		// Adds the ids saved in the controller's persistent data, so powers recorded there are
		// removed too even if the in-memory set was lost. Unparsable entries are skipped.
		ListTag saved = controller.getPersistentData().m_128437_("SymbiosesAdaptiveBondPowers", 8);
		for (int index = 0; index < saved.size(); index++) {
			ResourceLocation id = ResourceLocation.m_135820_(saved.m_128778_(index));
			if (id != null) granted.add(id);
		}
		for (ResourceLocation powerId : granted) SuperpowerUtil.removeSuperpower(controller, powerId);
		CompoundTag accessories = ADAPTIVE_ACCESSORY_BACKUPS.remove(controller.m_20148_());
		if (accessories != null && controller instanceof PalladiumPlayerExtension extension)
			extension.palladium$getAccessories().fromNBT(accessories);
		// Curios are restored only when some adaptive state was present on entry.
		if (hadAdaptiveState) restorePrivateCurios(controller);
		// Cleared last so the saved list is read before it is dropped.
		controller.getPersistentData().m_128473_("SymbiosesAdaptiveBondPowers");
	}

}
