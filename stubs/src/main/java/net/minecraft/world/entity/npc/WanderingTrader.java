// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.npc.WanderingTrader: only what the symbioses mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class WanderingTrader extends PathfinderMob {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }
}
