/*
 * Keeps two values that renderers on both sides share, a host entity id and a symbiote type
 * string, in the entity's synced data under two accessors created once for the class, plus an
 * owner UUID held as a plain field on the server. The overridden setup method puts both defaults
 * in place after the parent's, and each setter or getter writes or reads the same data store.
 */
package com.elroza.symbioses;

import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The floating symbiote head of head mode. The host id and the symbiote type are synced, since
 * the client's renderer reads them; the owner is known to the server alone.
 */
public final class SymbioteHeadEntity extends LivingEntity {
    private static final EntityDataAccessor<Integer> HOST_ENTITY_ID = SynchedEntityData.m_135353_(SymbioteHeadEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> SYMBIOTE_TYPE = SynchedEntityData.m_135353_(SymbioteHeadEntity.class, EntityDataSerializers.f_135030_);
    private UUID owner;

    public SymbioteHeadEntity(EntityType<? extends SymbioteHeadEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 stands as the host id until setHostEntityId is called.
        m_20088_().m_135372_(HOST_ENTITY_ID, -1);
        m_20088_().m_135372_(SYMBIOTE_TYPE, "");
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public void setHostEntityId(int id) {
        m_20088_().m_135381_(HOST_ENTITY_ID, id);
    }

    public int getHostEntityId() {
        return m_20088_().m_135370_(HOST_ENTITY_ID);
    }

    public void setSymbioteType(String type) {
        m_20088_().m_135381_(SYMBIOTE_TYPE, type);
    }

    public String getSymbioteType() {
        return m_20088_().m_135370_(SYMBIOTE_TYPE);
    }
}
