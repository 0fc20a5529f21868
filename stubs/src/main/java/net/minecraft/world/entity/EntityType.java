// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.EntityType: only what the symbioses mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one, its category, size and tracking settings. */
public class EntityType<T extends Entity> {
    /**
     * Only sizes are set on these four types, so each keeps the builder's default tracking range 5
     * and update interval 3, whereas vanilla gives players 32 and 2 and items 6 and 20.
     */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((t, l) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");
    public static final EntityType<ItemEntity> f_20461_ = Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("minecraft:item");
    public static final EntityType<Vex> f_20491_ = Builder.<Vex>m_20704_(Vex::new, MobCategory.MONSTER).m_20699_(0.4F, 0.8F).m_20712_("minecraft:vex");
    public static final EntityType<EvokerFangs> f_20453_ = Builder.<EvokerFangs>m_20704_(EvokerFangs::new, MobCategory.MISC).m_20699_(0.5F, 0.8F).m_20712_("minecraft:evoker_fangs");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange, updateInterval;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval; this.id = id;
    }

    public T m_20615_(Level level) { return factory.m_20721_(this, level); }
    public EntityDimensions m_20680_() { return dimensions; }
    public MobCategory m_20674_() { return category; }
    public int m_20681_() { return clientTrackingRange; }
    public int m_20682_() { return updateInterval; }
    @Override public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T m_20721_(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20398_(0.6F, 1.8F);
        private int clientTrackingRange = 5, updateInterval = 3;
        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20398_(width, height); return this; }
        public Builder<T> m_20702_(int range) { clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, id); }
    }
}
