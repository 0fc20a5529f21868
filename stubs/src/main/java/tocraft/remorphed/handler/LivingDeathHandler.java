// Stand-in for Remorphed tocraft.remorphed.handler.LivingDeathHandler: on a death, counts the kill for the killing player (kills unlock shapes).
package tocraft.remorphed.handler;

import java.util.*;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class LivingDeathHandler {
    public static final LivingDeathHandler INSTANCE = new LivingDeathHandler();
    /** Kills per player UUID, per killed entity type. */
    public static final Map<UUID, Map<EntityType<?>, Integer>> KILLS = new HashMap<>();

    public InteractionResult die(LivingEntity entity, DamageSource damageSource) {
        if (!entity.m_9236_().f_46443_ && damageSource.m_7639_() instanceof Player killer && killer != entity)
            KILLS.computeIfAbsent(killer.m_20148_(), id -> new HashMap<>()).merge(entity.m_6095_(), 1, Integer::sum);
        return InteractionResult.PASS;
    }

    public static int getKills(UUID player, EntityType<?> type) { return KILLS.getOrDefault(player, Map.of()).getOrDefault(type, 0); }
}
