// Stand-in for Curios API top.theillusivec4.curios.api.event.CurioEquipEvent: posted when an entity puts an item into a curios slot.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

public class CurioEquipEvent extends LivingEvent {
    private final ItemStack stack;

    public CurioEquipEvent(LivingEntity entity, ItemStack stack) { super(entity); this.stack = stack; }

    public ItemStack getStack() { return stack; }
}
