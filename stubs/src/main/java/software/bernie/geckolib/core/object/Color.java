// Stand-in for GeckoLib 4 software.bernie.geckolib.core.object.Color: an ARGB colour.
package software.bernie.geckolib.core.object;

public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);
}
