package com.elroza.symbioses;

import com.elroza.symbioses.mixin.LivingEntityAccessor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Integer> UNBOND_COUNTER_VISIBLE = new HashMap<>();
    private static final Map<UUID, MiningProgress> MINING = new HashMap<>();
    private static final Map<UUID, EatingProgress> EATING = new HashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Map<UUID, Integer> UNBOND_HOLD_TICKS = new HashMap<>();
    private static final java.util.UUID ADAPTIVE_FLIGHT_SPEED_MIRROR =
            java.util.UUID.fromString("0ed7ea4c-4d21-4fb5-b680-39c9bb8cbd65");
    /**
     * Must be assigned before any send, since every send reads this field.
     */
    private static SimpleChannel channel;

    /**
     * Mirrors the source's computed Palladium flight speed onto the target
     * through a single additive modifier carrying the difference.
     */
    private static void copyComputedFlightSpeed(ServerPlayer source, ServerPlayer target) {
        Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(
                ResourceLocation.m_135820_("palladium:flight_speed"));
        // A missing attribute or attribute instance leaves the target unchanged.
        if (speed == null) return;
        AttributeInstance liveSpeed = source.m_21051_(speed);
        AttributeInstance copiedSpeed = target.m_21051_(speed);
        if (liveSpeed == null || copiedSpeed == null) return;

        // The old mirror modifier is removed before measuring, so the difference is taken against
        // the target's own value. For example, source 0.8 and target 0.5 give a modifier of +0.3;
        // repeated calls never stack.
        copiedSpeed.m_22120_(ADAPTIVE_FLIGHT_SPEED_MIRROR);
        double difference = liveSpeed.m_22135_() - copiedSpeed.m_22135_();
        // Differences within 0.0001 add no modifier, so equal speeds leave the target untouched.
        if (Math.abs(difference) > 0.0001D) {
            copiedSpeed.m_22118_(new AttributeModifier(ADAPTIVE_FLIGHT_SPEED_MIRROR,
                    "Symbioses adaptive flight speed", difference,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void clearComputedFlightSpeed(ServerPlayer target) {
        Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(
                ResourceLocation.m_135820_("palladium:flight_speed"));
        if (speed == null) return;
        AttributeInstance copiedSpeed = target.m_21051_(speed);
        if (copiedSpeed != null) copiedSpeed.m_22120_(ADAPTIVE_FLIGHT_SPEED_MIRROR);
    }

    @SubscribeEvent
    public static void partialArmMiningSpeed(PlayerEvent.BreakSpeed event) {
        // Partial mode 1 doubles the break speed.
        if (partialModeForEntity(event.getEntity().m_20148_()) == 1) {
            event.setNewSpeed(event.getNewSpeed() * 2.0F);
        }
    }

    private static int partialModeForEntity(java.util.UUID entityId) {
        Integer own = PARTIAL_FORMS.get(entityId);
        // The entity's own partial mode takes precedence over one derived from a host.
        return own != null ? own : partialModeForHost(entityId);
    }

    private static void updateUnbondHold(ServerPlayer player, boolean pressed) {
        java.util.UUID id = player.m_20148_();
        if (UNBOND_HOLD_TICKS.remove(id) != null || UNBOND_COUNTER_VISIBLE.remove(id) != null) {
            // A zero count is sent only when a hold or visible-counter entry was removed, so
            // repeated calls send nothing.
            channel.send(PacketDistributor.PLAYER.with(() -> player), new UnbondCounterPacket(0));
        }
    }

    /** Asks the server to unbond the sending player at once. */
    public static void sendImmediateUnbond() {
        sendToServerSafely(new ImmediateUnbondPacket());
    }

    public static void sendInventorySuitUpSwitch() {
        sendToServerSafely(new InventorySuitUpSwitchPacket());
    }

    private static void playerStyleAttack(ServerPlayer player, LivingEntity body, LivingEntity target) {
        ItemStack stack = player.m_21205_();
        float attribute = (float) player.m_21133_(Attributes.f_22281_);
        float enchantment = EnchantmentHelper.m_44833_(stack, target.m_6336_());
        float cooldown = player.m_36403_(0.5F);
        // With a full charge of 1.0 and attack 7 this gives 7 plus the enchantment bonus; at 0.5
        // it gives 7 × 0.4 = 2.8 plus half the bonus.
        float damage = attribute * (0.2F + cooldown * cooldown * 0.8F)
                + enchantment * cooldown;
        // A zero or negative total does not call hurt at all.
        if (damage <= 0.0F) return;

        float healthBefore = target.m_21223_();
        if (!target.m_6469_(target.m_269291_().m_269075_(player), damage)) return;
        // This runs only when the hurt call returns true, so a rejected hit leaves the charge as
        // it was.
        player.m_36334_();
        stack.m_41640_(target, player);
        // The visible body is recorded as the target's last attacker.
        target.m_6703_(body);
        // The hurt sound is relayed only when health actually fell.
        if (target.m_21223_() < healthBefore) relayTargetHurtSound(player, body, target);
    }

    private static void useSelectedItem(ServerPlayer player, LivingEntity body) {
        // Targeting is evaluated from the body rather than the controller's own eye vector.
        ServerPlayer interactionPlayer = body instanceof ServerPlayer borrowedPlayer ? borrowedPlayer : player;
        // When the body is a player, its own held item and inventory are used.
        ItemStack stack = interactionPlayer.m_21205_();
        Vec3 eye = body.m_146892_();
        Vec3 end = eye.m_82549_(body.m_20154_().m_82490_(4.5D));
        // Candidates come from the body's box stretched 4.5 blocks along its look and grown by 1;
        // the ray must cross a candidate's box grown by 0.4, and the nearest one wins. The body
        // and the controller are never targets.
        LivingEntity target = body.m_9236_().m_6443_(LivingEntity.class,
                        body.m_20191_().m_82369_(body.m_20154_().m_82490_(4.5D)).m_82400_(1.0D),
                        candidate -> candidate != body && candidate != player && candidate.m_6084_()).stream()
                .filter(candidate -> candidate.m_20191_().m_82400_(0.4D).m_82371_(eye, end).isPresent())
                .min((left, right) -> Double.compare(left.m_20280_(body), right.m_20280_(body)))
                .orElse(null);
        // Order matters: entity interaction first, then the clicked block, then using the item on
        // the block, then plain item use. Each success swings and stops.
        if (target != null) {
            InteractionResult result = target.m_6096_(interactionPlayer, InteractionHand.MAIN_HAND);
            if (result.m_19077_()) {
                body.m_6674_(InteractionHand.MAIN_HAND);
                return;
            }
        }

        BlockHitResult hit = body.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, body));
        BlockState clickedBlock = body.m_9236_().m_8055_(hit.m_82425_());
        InteractionResult blockResult = clickedBlock.m_60664_(
                body.m_9236_(), interactionPlayer, InteractionHand.MAIN_HAND, hit);
        if (blockResult.m_19077_()) {
            body.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }
        if (stack.m_41619_()) return;

        InteractionResult result = stack.m_41661_(new UseOnContext(interactionPlayer, InteractionHand.MAIN_HAND, hit));
        if (result.m_19077_()) {
            body.m_6674_(InteractionHand.MAIN_HAND);
            refreshPossessedItemAfterUse(player, body);
            // The placed block is looked for on the clicked face's side, where the item would
            // place it.
            BlockPos placedPos = hit.m_82425_().m_121945_(hit.m_82434_());
            BlockState placedState = body.m_9236_().m_8055_(placedPos);
            if (!placedState.m_60795_()) {
                SoundType sound = placedState.getSoundType(body.m_9236_(), placedPos, player);
                ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_56777_());
                if (id != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player),
                            new PlacementSoundPacket(id, (sound.m_56773_() + 1.0F) / 2.0F * 1.5F,
                                    sound.m_56774_() * 0.8F));
                }
            }
            interactionPlayer.f_36095_.m_38946_();
            return;
        }

        InteractionResultHolder<ItemStack> itemResult = stack.m_41682_(
                body.m_9236_(), interactionPlayer, InteractionHand.MAIN_HAND);
        // The hand is replaced only when use returned a different stack instance.
        if (itemResult.m_19095_() != stack) {
            interactionPlayer.m_21008_(InteractionHand.MAIN_HAND, itemResult.m_19095_());
        }
        interactionPlayer.f_36095_.m_38946_();
    }

    private static void refreshPossessedItemAfterUse(ServerPlayer player, LivingEntity body) {
        // Resync the menu, the mob's main hand and the selected-slot packet
        // together after the item use.
        player.m_5810_();
        body.m_5810_();
        if (body instanceof net.minecraft.world.entity.Mob mob) {
            ItemStack selected = player.m_150109_().m_36056_();
            mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    selected.m_41619_() ? ItemStack.f_41583_ : selected.m_41777_());
        }
        player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket(
                player.m_150109_().f_35977_));
        player.f_36095_.m_38946_();
    }

    private static void tickEating(ServerPlayer player, LivingEntity body, ItemStack stack) {
        EatingProgress previous = EATING.get(player.m_20148_());
        // The count restarts at 1 whenever the host or the item changes.
        int ticks = previous != null && previous.hostId.equals(body.m_20148_())
                && previous.item == stack.m_41720_() ? previous.ticks + 1 : 1;
        EATING.put(player.m_20148_(), new EatingProgress(body.m_20148_(), stack.m_41720_(), ticks));
        if (ticks == 1) body.m_6672_(InteractionHand.MAIN_HAND);

        if (ticks % 4 == 0) {
            body.m_9236_().m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                    SoundEvents.f_11912_, SoundSource.PLAYERS, 0.6F,
                    0.9F + body.m_217043_().m_188501_() * 0.2F);
            player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 0.6F, 1.0F);
        }

        // Eating completes at 32 ticks, with a chewing sound every fourth tick.
        if (ticks >= 32) {
            Player itemContext = body instanceof Player borrowedPlayer ? borrowedPlayer : player;
            FoodProperties food = stack.getFoodProperties(itemContext);
            // A stack that turns out not to be food cancels instead of completing.
            if (food == null) {
                cancelEating(player, body);
                return;
            }
            // Healing is the food's nutrition, but at least 1.
            body.m_5634_(Math.max(1.0F, food.m_38744_()));
            for (var effect : food.m_38749_()) {
                // Each food effect is applied with its own listed probability.
                if (body.m_217043_().m_188501_() <= effect.getSecond()) {
                    body.m_7292_(new MobEffectInstance(effect.getFirst()));
                }
            }
            body.m_6674_(InteractionHand.MAIN_HAND);
            body.m_5810_();
            // When the body is a player, its own creative mode decides whether the stack shrinks.
            boolean creative = body instanceof ServerPlayer borrowed
                    ? borrowed.f_8941_.m_9295_() : player.f_8941_.m_9295_();
            if (!creative) {
                stack.m_41774_(1);
            }
            if (stack.m_41720_() == Symbioses.CHOCOLATE_BAR.get()) consumeChocolate(itemContext);
            if (body instanceof ServerPlayer borrowed
                    && !stack.m_150930_(Items.f_42572_) && !stack.m_150930_(Items.f_42575_)) {
                grantHostFoodRespite(borrowed);
            }
            if (body instanceof ServerPlayer borrowed) {
                borrowed.f_36095_.m_38946_();
            } else {
                player.f_36095_.m_38946_();
            }
            // The entry is removed so the next bite starts again at tick 1.
            EATING.remove(player.m_20148_());
        }
    }

    private static void cancelEating(ServerPlayer player, LivingEntity body) {
        if (EATING.remove(player.m_20148_()) != null) body.m_5810_();
    }

    private static void relayTargetHurtSound(ServerPlayer player, LivingEntity body,
                                             LivingEntity target) {
        DamageSource source = target.m_269291_().m_269333_(body);
        SoundEvent sound = ((LivingEntityAccessor) target).symbioses$getHurtSound(source);
        if (sound != null) player.m_6330_(sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /** Mines for the player with the borrowed body as the dig origin. */
    private static void mineBlock(ServerPlayer player, LivingEntity body, BlockPos target) {
        ServerLevel level = (ServerLevel) body.m_9236_();
        BlockState state = level.m_8055_(target);
        // Air and blocks with negative hardness are never mined and drop any stored progress.
        if (state.m_60795_() || state.m_60800_(level, target) < 0.0F) {
            clearMining(player);
            return;
        }

        MiningProgress previous = MINING.get(player.m_20148_());
        // Progress carries over only while the same block is targeted; any other block restarts
        // from 0.
        float progress = previous != null && previous.pos.equals(target) ? previous.progress : 0.0F;
        if (previous != null && !previous.pos.equals(target)) {
            // Switching blocks clears the old crack overlay under the breaker id stored with it,
            // which may belong to an earlier body.
            level.m_6801_(previous.breakerId, previous.pos, -1);
        }
        boolean creative = player.f_8941_.m_9295_();
        boolean playerGround = player.m_20096_();
        // The on-ground flag is swapped to the body's only for the speed query and restored at
        // once, so the airborne slowdown follows the body rather than the controller.
        player.m_6853_(body.m_20096_());
        float increment = state.m_60625_(player, level, target);
        player.m_6853_(playerGround);
        // Per-tick progress is clamped, so outside creative a block takes at least five ticks.
        progress += creative ? 1.0F : Math.min(0.2F, Math.max(0.001F, increment));
        if (progress >= 1.0F) {
            level.m_6801_(body.m_19879_(), target, -1);
            level.m_46953_(target, !creative, player);
            if (!creative) player.m_21205_().m_41686_(level, state, target, player);
            MINING.remove(player.m_20148_());
        } else {
            MINING.put(player.m_20148_(), new MiningProgress(target.m_7949_(), progress, body.m_19879_()));
            // The crack stage is a tenth of progress, capped at 9; for example, 0.37 gives stage
            // 3.
            level.m_6801_(body.m_19879_(), target, Math.min(9, (int) (progress * 10.0F)));
            // The dig sound plays only on every fourth server tick.
            if (level.m_7654_().m_129921_() % 4 == 0) {
                SoundType sound = state.getSoundType(level, target, player);
                level.m_5594_(null, target, sound.m_56778_(), SoundSource.BLOCKS,
                        sound.m_56773_() * 0.35F, sound.m_56774_() * 0.8F);
            }
        }
    }

    /** Mines with a player host, sending crack stages and sounds to both controller and host. */
    private static void minePlayerBlock(ServerPlayer player, ServerPlayer host, BlockPos target) {
        ServerLevel level = host.m_284548_();
        BlockState state = level.m_8055_(target);
        if (state.m_60795_() || state.m_60800_(level, target) < 0.0F) {
            clearMining(player);
            return;
        }

        MiningProgress previous = MINING.get(player.m_20148_());
        float progress = previous != null && previous.pos.equals(target) ? previous.progress : 0.0F;
        if (previous != null && !previous.pos.equals(target)) {
            level.m_6801_(previous.breakerId, previous.pos, -1);
            // The level broadcast is keyed to the host's entity id, and that broadcast skips the
            // player with that id, so the host's own client is sent the reset directly under the
            // controller's id.
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(player.m_19879_(), previous.pos, -1));
        }
        boolean creative = host.f_8941_.m_9295_();
        float increment = state.m_60625_(host, level, target);
        progress += creative ? 1.0F : Math.min(0.2F, Math.max(0.001F, increment));
        if (progress >= 1.0F) {
            level.m_6801_(host.m_19879_(), target, -1);
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(player.m_19879_(), target, -1));
            SoundType sound = state.getSoundType(level, target, host);
            ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_56775_());
            if (id != null) {
                PlacementSoundPacket soundPacket = new PlacementSoundPacket(id,
                        (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
                channel.send(PacketDistributor.PLAYER.with(() -> player), soundPacket);
                channel.send(PacketDistributor.PLAYER.with(() -> host), soundPacket);
            }
            ItemStack tool = host.m_21205_();
            // Drops are collected before the block is removed, while its block entity can still be
            // read; the removal below passes false so no second set of drops appears.
            List<ItemStack> drops = creative ? List.of()
                    : Block.m_49874_(state, level, target, level.m_7702_(target), host, tool);
            level.m_46953_(target, false, host);
            if (!creative) {
                for (ItemStack drop : drops) {
                    // A roaming player mining with its own body drops items into the world.
                    if (player == host && ROAMING_MODES.contains(player.m_20148_())) {
                        Block.m_49840_(level, target, drop.m_41777_());
                        continue;
                    }
                    ItemStack remaining = drop.m_41777_();
                    // Drops go to the host first, and only what is left is spawned at the block.
                    mergePossessedHostPickup(host, remaining);
                    if (!remaining.m_41619_()) Block.m_49840_(level, target, remaining);
                }
                // After-break effects run only outside creative.
                state.m_222967_(level, target, tool, true);
            }
            if (!creative) host.m_21205_().m_41686_(level, state, target, host);
            host.f_36095_.m_38946_();
            MINING.remove(player.m_20148_());
        } else {
            MINING.put(player.m_20148_(), new MiningProgress(target.m_7949_(), progress, host.m_19879_()));
            int stage = Math.min(9, (int) (progress * 10.0F));
            level.m_6801_(host.m_19879_(), target, stage);
            // The host gets the stage directly under the controller's id for the same reason as
            // the reset above.
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(player.m_19879_(), target, stage));
            if (host.m_20194_().m_129921_() % 4 == 0) {
                SoundType sound = state.getSoundType(level, target, host);
                ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_56778_());
                if (id != null) {
                    PlacementSoundPacket soundPacket = new PlacementSoundPacket(id,
                            sound.m_56773_() * 0.35F, sound.m_56774_() * 0.8F);
                    channel.send(PacketDistributor.PLAYER.with(() -> player), soundPacket);
                    channel.send(PacketDistributor.PLAYER.with(() -> host), soundPacket);
                }
            }
        }
    }

    private record EatingProgress(java.util.UUID hostId, Item item, int ticks) {}
    private record MiningProgress(BlockPos pos, float progress, int breakerId) {}

    public record InventorySuitUpSwitchPacket() {
        static void encode(InventorySuitUpSwitchPacket ignored, FriendlyByteBuf buffer) {}
        static InventorySuitUpSwitchPacket decode(FriendlyByteBuf buffer) {
            return new InventorySuitUpSwitchPacket();
        }
        static void handle(InventorySuitUpSwitchPacket ignored, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            // Work is queued only for a sender that is present, and the packet is marked handled
            // either way.
            if (player != null) context.enqueueWork(() -> toggleInventorySuitUpSwitch(player));
            context.setPacketHandled(true);
        }
    }

    public record UnbondCounterPacket(int count) {
        static void encode(UnbondCounterPacket packet, FriendlyByteBuf buffer) {
            // Written as a variable-length int; decode must read the same type.
            buffer.m_130130_(packet.count);
        }

        static UnbondCounterPacket decode(FriendlyByteBuf buffer) {
            return new UnbondCounterPacket(buffer.m_130242_());
        }

        static void handle(UnbondCounterPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setUnbondCounter(packet.count));
            context.setPacketHandled(true);
        }
    }

    public record ImmediateUnbondPacket() {
        static void encode(ImmediateUnbondPacket packet, FriendlyByteBuf buffer) {}
        static ImmediateUnbondPacket decode(FriendlyByteBuf buffer) { return new ImmediateUnbondPacket(); }
        static void handle(ImmediateUnbondPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) context.enqueueWork(() -> unbond(player, true));
            context.setPacketHandled(true);
        }
    }

    public record PlacementSoundPacket(ResourceLocation soundId, float volume, float pitch) {
        static void encode(PlacementSoundPacket packet, FriendlyByteBuf buffer) {
            // Fields are written in the order id, volume, pitch, and decode must read them back in
            // that order.
            buffer.m_130085_(packet.soundId).writeFloat(packet.volume).writeFloat(packet.pitch);
        }

        static PlacementSoundPacket decode(FriendlyByteBuf buffer) {
            return new PlacementSoundPacket(buffer.m_130281_(), buffer.readFloat(), buffer.readFloat());
        }

        static void handle(PlacementSoundPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.playPlacementSound(
                    packet.soundId, packet.volume, packet.pitch));
            context.setPacketHandled(true);
        }
    }
}
