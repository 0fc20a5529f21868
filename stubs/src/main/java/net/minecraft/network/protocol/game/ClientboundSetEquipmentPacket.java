// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket: only what the symbioses mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity; private final List<Pair<EquipmentSlot, ItemStack>> slots;
    /**
     * Copies the list, rejecting null entries; Minecraft stores the given list.
     */
    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) { this.entity = entity; this.slots = List.copyOf(slots); }
    public int m_133201_() { return entity; }
    public List<Pair<EquipmentSlot, ItemStack>> m_133203_() { return slots; }
}
