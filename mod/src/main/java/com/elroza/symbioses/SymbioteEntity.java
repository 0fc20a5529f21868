/*
 * Turns a silverfish-based entity into a weightless body with almost no size that follows an owner
 * entity once it is marked as a native body, and keeps plain silverfish behaviour otherwise.
 * configureNativeBody sets the mark and the owner id. From then on each tick snaps the body to the
 * owner, picks a horizontal motion, and publishes that motion through synced data where the
 * level's f_46443_ flag is false. The tint and tilt setters write synced data too. If the owner
 * cannot be resolved for 100 ticks in a row, the body discards itself.
 */
package com.elroza.symbioses;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SymbioteEntity extends Silverfish {
    /**
     * Synced keys for the native-body state; the flag is also mirrored in persistent data, and
     * either copy is enough to count.
     */
    private static final EntityDataAccessor<Boolean> NATIVE_BODY = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> NATIVE_OWNER_ID = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> NATIVE_SURFACE_TILT = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> NATIVE_TINT = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> NATIVE_MOTION_X = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> NATIVE_MOTION_Z = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> NATIVE_MOVING = SynchedEntityData.m_135353_(SymbioteEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Counts consecutive ticks without a resolvable owner. Any tick that finds the owner resets
     * it, so an absence of 60 ticks followed by a return starts the count from zero again.
     */
    private int nativeOwnerMissingTicks;

    public SymbioteEntity(EntityType<? extends Silverfish> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // An owner id of -1 means no owner, and tick() skips the lookup for it; the tint starts as
        // white and the motion as zero.
        super.m_8097_();
        m_20088_().m_135372_(NATIVE_BODY, false);
        m_20088_().m_135372_(NATIVE_OWNER_ID, -1);
        m_20088_().m_135372_(NATIVE_SURFACE_TILT, 0.0F);
        m_20088_().m_135372_(NATIVE_TINT, 0xFFFFFF);
        m_20088_().m_135372_(NATIVE_MOTION_X, 0.0F);
        m_20088_().m_135372_(NATIVE_MOTION_Z, 0.0F);
        m_20088_().m_135372_(NATIVE_MOVING, false);
    }

    public void configureNativeBody(int ownerEntityId) {
        // Writing the persistent tag as well keeps nativeBody() true even where the synced flag
        // still holds its default.
        getPersistentData().m_128379_("SymbiosesNativeBody", true);
        m_20088_().m_135381_(NATIVE_BODY, true);
        m_20088_().m_135381_(NATIVE_OWNER_ID, ownerEntityId);
        m_6210_();
    }

    public void setNativeSurfaceTilt(float degrees) {
        // The tilt and tint setters do nothing until the entity is marked as a native body.
        if (nativeBody()) {
            m_20088_().m_135381_(NATIVE_SURFACE_TILT, degrees);
        }
    }

    public float getNativeSurfaceTilt() {
        return m_20088_().m_135370_(NATIVE_SURFACE_TILT);
    }

    public void setNativeTint(int rgb) {
        if (nativeBody()) {
            // Only the low 24 bits are kept, so 0xFF112233 is stored as 0x112233.
            m_20088_().m_135381_(NATIVE_TINT, rgb & 0xFFFFFF);
        }
    }

    public int getNativeTint() {
        return m_20088_().m_135370_(NATIVE_TINT);
    }

    public Vec3 getNativeMotion() {
        return new Vec3(m_20088_().m_135370_(NATIVE_MOTION_X), 0.0D, m_20088_().m_135370_(NATIVE_MOTION_Z));
    }

    public boolean isNativeMoving() {
        return m_20088_().m_135370_(NATIVE_MOVING);
    }

    private boolean nativeBody() {
        return m_20088_().m_135370_(NATIVE_BODY) || getPersistentData().m_128471_("SymbiosesNativeBody");
    }

    public boolean isNativeBody() {
        return nativeBody();
    }

    public int getNativeOwnerId() {
        return m_20088_().m_135370_(NATIVE_OWNER_ID);
    }

    @Override
    public boolean m_6094_() {
        // Both of these base checks return false for a native body and defer to the silverfish
        // otherwise.
        return !nativeBody() && super.m_6094_();
    }

    @Override
    public boolean m_6087_() {
        return !nativeBody() && super.m_6087_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // A native body gets a 0.01 by 0.01 size for every pose.
        return nativeBody() ? EntityDimensions.m_20398_(0.01F, 0.01F) : super.m_6972_(pose);
    }

    @Override
    public void m_8119_() {
        if (!nativeBody()) {
            super.m_8119_();
            return;
        }
        // A native body has no physics of its own and simply follows its owner.
        f_19794_ = true;
        m_20242_(true);
        // A negative owner id skips the lookup and is treated the same as an id that resolves to
        // nothing.
        Entity owner = getNativeOwnerId() >= 0 ? m_9236_().m_6815_(getNativeOwnerId()) : null;
        // The owner counts as missing if it is unresolved, if its m_213877_() returns true, or if
        // it is in a different level from this body.
        if (owner == null || owner.m_213877_() || owner.m_9236_() != m_9236_()) {
            m_20256_(Vec3.f_82478_);
            f_19797_++;
            f_267362_.m_267566_(0.0F, 0.55F);
            // The synced motion is zeroed here so readers see an idle body while the owner is
            // missing.
            if (!m_9236_().f_46443_) {
                m_20088_().m_135381_(NATIVE_MOTION_X, 0.0F);
                m_20088_().m_135381_(NATIVE_MOTION_Z, 0.0F);
                m_20088_().m_135381_(NATIVE_MOVING, false);
            }
            // Remove the body once the owner has been gone for 100 ticks.
            if (!m_9236_().f_46443_ && ++nativeOwnerMissingTicks >= 100) {
                m_146870_();
            }
            return;
        }

        // Reaching this point means the owner was found, so the missing streak ends.
        nativeOwnerMissingTicks = 0;
        f_19797_++;
        // Saves the current position before it is overwritten below, the same way the owner's
        // previous position is read just after.
        f_19790_ = m_20185_();
        f_19791_ = m_20186_();
        f_19792_ = m_20189_();
        double horizontalSpeed = owner.m_20184_().m_165924_();
        Vec3 ownerMotion = owner.m_20184_();
        Vec3 positionMotion = new Vec3(owner.m_20185_() - owner.f_19790_, 0.0D, owner.m_20189_() - owner.f_19792_);
        // Uses whichever is larger, the owner's actual position change or its horizontal velocity.
        // A 0.2-block step with a velocity of 0.05 gives 0.04 against 0.0025, so the position
        // change wins.
        Vec3 synchronizedMotion = positionMotion.m_82556_() > ownerMotion.m_165925_()
            ? positionMotion
            : new Vec3(ownerMotion.f_82479_, 0.0D, ownerMotion.f_82481_);
        // On that side, a player owner's visual motion from BondingManager replaces the estimate
        // whenever its length is above 0.001.
        if (!m_9236_().f_46443_ && owner instanceof ServerPlayer player) {
            Vec3 visualMotion = BondingManager.nativeSymbioteVisualMotion(player);
            if (visualMotion.m_82556_() > 0.000001D) {
                synchronizedMotion = visualMotion;
            }
        }
        if (!m_9236_().f_46443_) {
            m_20088_().m_135381_(NATIVE_MOTION_X, (float) synchronizedMotion.f_82479_);
            m_20088_().m_135381_(NATIVE_MOTION_Z, (float) synchronizedMotion.f_82481_);
            // A squared length of 0.0004 means the body counts as moving above 0.02 blocks per
            // tick.
            m_20088_().m_135381_(NATIVE_MOVING, synchronizedMotion.m_82556_() > 0.0004D);
        }
        // The owner's horizontal speed is scaled by 7 and capped at 1, so a speed of 0.1 gives 0.7
        // and anything from about 0.143 upward gives 1.
        f_267362_.m_267566_((float) Math.min(1.0D, horizontalSpeed * 7.0D), 0.55F);
        Vec3 target = owner.m_20182_();
        // The body takes the owner's exact position each tick and keeps only horizontal velocity.
        m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        m_20334_(synchronizedMotion.f_82479_, 0.0D, synchronizedMotion.f_82481_);
    }
}
