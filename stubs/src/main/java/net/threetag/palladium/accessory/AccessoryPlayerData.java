// Stand-in for Palladium net.threetag.palladium.accessory.AccessoryPlayerData: the accessories a player wears, per slot.
package net.threetag.palladium.accessory;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AccessoryPlayerData {
    private final Map<String, List<String>> accessories = new LinkedHashMap<>();

    public void equip(String slot, String accessory) { accessories.computeIfAbsent(slot, s -> new ArrayList<>()).add(accessory); }

    public CompoundTag toNBT() {
        ListTag list = new ListTag();
        accessories.forEach((slot, ids) -> ids.forEach(id -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Slot", slot);
            entry.m_128359_("Accessory", id);
            list.add(entry);
        }));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Accessories", list);
        return tag;
    }

    public void fromNBT(CompoundTag tag) {
        accessories.clear();
        ListTag list = tag.m_128437_("Accessories", 10);
        for (int i = 0; i < list.size(); i++) equip(list.m_128728_(i).m_128461_("Slot"), list.m_128728_(i).m_128461_("Accessory"));
    }
}
