// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.animal.horse.Horse: only what the symbioses mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Horse extends Animal {
    public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }
}
