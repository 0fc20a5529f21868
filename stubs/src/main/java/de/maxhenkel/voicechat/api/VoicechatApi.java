// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.VoicechatApi: what plugins get on either side.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {}
