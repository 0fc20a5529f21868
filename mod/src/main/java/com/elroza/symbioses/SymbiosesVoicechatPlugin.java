/*
 * Filters each microphone packet by the sender's bonding state in BondingManager. It mutes the
 * packet, leaves it alone, or forwards a static copy to one player. The checks run in a fixed
 * order, so the first match wins: silencing, then Full/Half Face roles, Head Mode, possessed
 * hosts, and finally voice routes.
 */
package com.elroza.symbioses;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import java.util.UUID;

@ForgeVoicechatPlugin
public final class SymbiosesVoicechatPlugin implements VoicechatPlugin {
    /**
     * Set only when initialize receives a server API. It serves as a fallback for events that
     * carry no API of their own.
     */
    private VoicechatServerApi serverApi;

    @Override
    public String getPluginId() {
        return "symbioses";
    }

    @Override
    public void initialize(VoicechatApi api) {
        if (api instanceof VoicechatServerApi voicechatServerApi) {
            serverApi = voicechatServerApi;
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::microphonePacket, -1_000);
    }

    private void microphonePacket(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null || sender.getPlayer() == null) {
            return;
        }
        UUID senderId = sender.getPlayer().getUuid();
        if (BondingManager.isArachnidFullHostSilenced(senderId)) {
            // Silenced arachnid hosts transmit nothing.
            event.cancel();
            return;
        }
        // Full/Half Face voice is passed through unchanged.
        if (BondingManager.isFullHalfFaceController(senderId) || BondingManager.isFullHalfFaceHost(senderId)) {
            return;
        }
        if (BondingManager.isHeadMode(senderId)) {
            // Head Mode voice is passed through unchanged.
        } else if (BondingManager.isPossessedHost(senderId)) {
            // A host with no controller is left alone. With a full transformation, only the
            // controller hears the host. Otherwise a roaming controller gets a private copy while
            // nearby players still hear the original.
            UUID controller = BondingManager.controllerForHost(senderId);
            if (controller != null) {
                boolean fullForm = BondingManager.fullTransformationControllerForHost(senderId) != null;
                if (fullForm) {
                    event.cancel();
                    sendPrivate(event, controller);
                } else if (BondingManager.isRoamingController(controller)) {
                    sendPrivate(event, controller);
                }
            }
        } else {
            // With no route, the packet is muted only for senders with private symbiote voice. Any
            // route mutes the open packet, and a route with a null recipient leaves nobody hearing
            // the speaker.
            BondingManager.VoiceRoute route = BondingManager.voiceRoute(senderId);
            if (route == null) {
                if (BondingManager.hasPrivateSymbioteVoice(senderId)) {
                    event.cancel();
                }
            } else {
                UUID allowed = route.recipientPlayerId();
                event.cancel();
                if (allowed != null) {
                    sendPrivate(event, allowed);
                }
            }
        }
    }

    private void sendPrivate(MicrophonePacketEvent event, UUID recipientId) {
        VoicechatServerApi api = event.getVoicechat();
        if (api == null) {
            api = serverApi;
        }
        if (api == null) {
            return;
        }
        // Unknown or disconnected recipients are skipped silently. Otherwise the packet is
        // converted to a static sound packet for that single connection.
        VoicechatConnection recipient = api.getConnectionOf(recipientId);
        if (recipient != null && recipient.isConnected()) {
            api.sendStaticSoundPacketTo(recipient, event.getPacket().toStaticSoundPacket());
        }
    }
}
