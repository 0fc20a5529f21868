// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerGamePacketListener: the server side handler of player packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Only seven handlers here; the game's interface declares many more.
 */
public interface ServerGamePacketListener extends PacketListener {
    void m_7185_(ServerboundMovePlayerPacket packet);
    void handleInteract(ServerboundInteractPacket packet);
    void handleUseItem(ServerboundUseItemPacket packet);
    void handleUseItemOn(ServerboundUseItemOnPacket packet);
    void handlePlayerAction(ServerboundPlayerActionPacket packet);
    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);
    void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet);
}
