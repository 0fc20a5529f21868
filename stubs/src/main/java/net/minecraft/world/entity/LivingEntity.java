// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.LivingEntity: only what the symbioses mod calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/** An entity with health (from its attributes), effects, equipment, item use and arm swing. */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);
    private static final SoundEvent GENERIC_HURT = SoundEvent.m_262824_(new ResourceLocation("entity.generic.hurt"));
    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final ItemStack[] equipment = new ItemStack[EquipmentSlot.values().length];
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_, f_20919_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usingHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob;
    private float speed;
    protected boolean f_20890_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        attributes = (supplier != null ? supplier : m_21183_().m_22265_()).createInstances();
        Arrays.fill(equipment, ItemStack.f_41583_);
        m_21153_(m_21233_());
    }

    /**
     * Only health is registered here, while vanilla also syncs the living flags, effect colour,
     * arrow and stinger counts and the sleeping position.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F); }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // attributes and health
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }
    /** All attribute instances, for the stand-in game's client sync. */
    public Map<Attribute, AttributeInstance> attributes() { return attributes; }
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }
    public float m_21223_() { return f_19804_.m_135370_(DATA_HEALTH_ID); }
    public void m_21153_(float health) { f_19804_.m_135381_(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, m_21233_()))); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public int m_21230_() { return (int) Math.floor(valueOrZero(Attributes.f_22284_)); }
    private double valueOrZero(Attribute attribute) { AttributeInstance i = m_21051_(attribute); return i == null ? 0.0D : i.m_22135_(); }
    public void m_5634_(float amount) { if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    // damage and death
    public boolean m_6673_(DamageSource source) { return m_213877_() || m_20147_() && !source.m_269533_(DamageTypeTags.f_268415_); }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Unlike vanilla, no hurt cooldown, knockback, shield block, Resistance, protection
        // enchantments or absorption apply here, so each accepted hit lands in full after armor
        // alone.
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return false;
        float armor = m_21230_(), toughness = (float) valueOrZero(Attributes.f_22285_), damage = hurt.getAmount();
        damage *= 1.0F - Math.min(20.0F, Math.max(armor / 5.0F, armor - damage / (2.0F + toughness / 4.0F))) / 25.0F;
        LivingDamageEvent dealt = new LivingDamageEvent(this, source, damage);
        if (MinecraftForge.EVENT_BUS.post(dealt) || dealt.getAmount() <= 0.0F) return false;
        m_6475_(source, dealt.getAmount());
        if (source.m_7639_() instanceof LivingEntity attacker) m_6703_(attacker);
        if (m_21224_()) m_6667_(source);
        return true;
    }
    protected void m_6475_(DamageSource source, float amount) { m_21153_(m_21223_() - amount); }
    /** A landing: Forge's LivingFallEvent (cancelled: no damage), then ceil(distance - 3 - jump boost level) fall damage. */
    @Override public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        MobEffectInstance jump = m_21124_(net.minecraft.world.effect.MobEffects.f_19603_);
        int damage = (int) Math.ceil((event.getDistance() - 3.0F - (jump == null ? 0 : jump.m_19564_() + 1)) * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }
    public void m_6667_(DamageSource source) {
        // Death here only sets the flag, with no loot, experience, kill credit or death message as
        // in vanilla.
        if (m_213877_() || f_20890_ || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        f_20890_ = true;
    }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    protected void m_6153_() { if (++f_20919_ >= 20 && !m_9236_().f_46443_) m_142687_(RemovalReason.KILLED); }
    protected SoundEvent m_7975_(DamageSource source) { return GENERIC_HURT; }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity mob) { lastHurtByMob = mob; }

    // effects
    public boolean m_7292_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) return false;
        MobEffect effect = instance.m_19544_();
        MobEffectInstance current = activeEffects.get(effect);
        if (current == null) { activeEffects.put(effect, instance); effect.m_6385_(this, instance.m_19564_()); return true; }
        if (!current.m_19558_(instance)) return false;
        effect.m_6386_(this);
        effect.m_6385_(this, current.m_19564_());
        return true;
    }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_21195_(MobEffect effect) {
        if (activeEffects.remove(effect) == null) return false;
        effect.m_6386_(this);
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
        return true;
    }

    // equipment and hands
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment[slot.ordinal()]; }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment[slot.ordinal()] = stack; }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public MobType m_6336_() { return MobType.f_21640_; }

    // using items
    public boolean m_6117_() { return !f_20935_.m_41619_(); }
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        // Vanilla posts Forge's LivingEntityUseItemEvent.Start here, which can cancel the use or
        // change its duration, but this stub posts none.
        f_20935_ = stack; f_20936_ = stack.m_41779_(); usingHand = hand;
    }
    /**
     * Unlike vanilla, the held item's releaseUsing is never called, so a release does nothing but
     * stop the use.
     */
    public void m_21253_() { m_5810_(); }
    public void m_5810_() { f_20935_ = ItemStack.f_41583_; f_20936_ = 0; }
    private void completeUsingItem() {
        ItemStack used = f_20935_, copy = used.m_41777_();
        ItemStack result = used.m_41671_(m_9236_(), this);
        // The Finish event's result stack is ignored here, while in Forge a listener can replace
        // the stack put back in the hand.
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, copy));
        if (result != used) m_21008_(usingHand, result);
        m_5810_();
    }

    // swinging, rotation, speed
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Swing length is fixed at 6 ticks here and updateSelf is ignored with no animation sent,
        // while vanilla shortens the swing with Haste and lengthens it with Mining Fatigue.
        if (f_20911_ && f_20913_ < 3 && f_20913_ >= 0) return;
        f_20913_ = -1; f_20911_ = true; f_20912_ = hand;
    }
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }

    // size, picking, pushing
    @Override protected float m_6380_(Pose pose, EntityDimensions dimensions) { return m_6431_(pose, dimensions); }
    protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_(); }

    @Override public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        // Air drops by 1 with no Respiration check, and running out never causes drowning damage
        // as it does in vanilla.
        if (!m_9236_().f_46443_) m_20301_(m_9236_().m_8055_(BlockPos.m_274446_(m_146892_())).m_60713_(Blocks.f_49990_) ? m_20146_() - 1 : Math.min(m_6062_(), m_20146_() + 4)); // air: lost with the eyes in water, else regained
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance instance = it.next();
            // No Forge MobEffectEvent.Expired is posted when an effect runs out, unlike in Forge.
            if (!instance.tick()) { it.remove(); instance.m_19544_().m_6386_(this); }
        }
        // travel, for a mob without physics only: it moves by its motion through everything, then air drag
        if (f_19794_ && !m_9236_().f_46443_ && !(this instanceof net.minecraft.world.entity.player.Player)) { m_6478_(MoverType.SELF, m_20184_()); m_20256_(m_20184_().m_82542_(0.91D, 0.98D, 0.91D)); }
        if (m_6117_() && --f_20936_ <= 0 && !m_9236_().f_46443_) completeUsingItem();
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        if (m_6094_()) for (Entity other : m_9236_().m_6249_(this, m_20191_(), Entity::m_6094_)) other.m_7334_(this);
        if (m_21224_()) m_6153_();
    }
}
