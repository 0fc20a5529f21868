// Stand-in for Curios API top.theillusivec4.curios.api.type.capability.ICuriosItemHandler: an entity's curios, one stacks handler per slot type.
package top.theillusivec4.curios.api.type.capability;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public ICuriosItemHandler(LivingEntity wearer) {
        // Slot types come from the shared SLOT_TYPES map and the wearer is unused; Curios, where
        // this is an interface, resolves slots per entity.
        CuriosApi.SLOT_TYPES.forEach((id, size) -> curios.put(id, new ICurioStacksHandler(size)));
    }

    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.ofNullable(curios.get(identifier)); }

    /** Writes every slot type; with clear, the slots are emptied afterwards. */
    public ListTag saveInventory(boolean clear) {
        ListTag list = new ListTag();
        curios.forEach((id, handler) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Identifier", id);
            entry.m_128365_("StacksHandler", handler.serializeNBT());
            list.add(entry);
            if (clear) handler.clear();
        });
        return list;
    }

    public void loadInventory(ListTag data) {
        for (int i = 0; i < data.size(); i++) {
            CompoundTag entry = data.m_128728_(i);
            getStacksHandler(entry.m_128461_("Identifier")).ifPresent(h -> h.deserializeNBT(entry.m_128469_("StacksHandler")));
        }
    }
}
