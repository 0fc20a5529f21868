// Stand-in for Palladium net.threetag.palladium.client.PalladiumKeyMappings: the ability keys (the mod reads them by reflection); the game registers them.
package net.threetag.palladium.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public class PalladiumKeyMappings {
    public static final String CATEGORY = "key.palladium.categories.abilities";
    public static final KeyMapping SWITCH_ABILITY_LIST = new KeyMapping("key.palladium.switch_ability_list", InputConstants.Type.KEYSYM, 88, CATEGORY);
    public static final KeyMapping[] ABILITY_KEYS = new KeyMapping[5];

    static {
        int[] keys = {90, 86, 66, 78, 77}; // Z V B N M
        for (int i = 0; i < keys.length; i++) ABILITY_KEYS[i] = new KeyMapping("key.palladium.ability_" + (i + 1), InputConstants.Type.KEYSYM, keys[i], CATEGORY);
    }
}
