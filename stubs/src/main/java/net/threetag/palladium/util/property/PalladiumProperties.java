// Stand-in for Palladium net.threetag.palladium.util.property.PalladiumProperties: the built-in player properties the mod sets.
package net.threetag.palladium.util.property;

public class PalladiumProperties {
    public static final PalladiumProperty<Boolean> FORWARD_KEY_DOWN = new PalladiumProperty<>("forward_key_down");
    public static final PalladiumProperty<Boolean> BACKWARDS_KEY_DOWN = new PalladiumProperty<>("backwards_key_down");
    public static final PalladiumProperty<Boolean> LEFT_KEY_DOWN = new PalladiumProperty<>("left_key_down");
    public static final PalladiumProperty<Boolean> RIGHT_KEY_DOWN = new PalladiumProperty<>("right_key_down");
    public static final PalladiumProperty<Boolean> JUMP_KEY_DOWN = new PalladiumProperty<>("jump_key_down");
}
