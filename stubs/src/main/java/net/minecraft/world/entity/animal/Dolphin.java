// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.Dolphin: only what the symbioses mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Dolphin extends PathfinderMob {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) { super(type, level); }
}
