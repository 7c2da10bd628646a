// Stand-in for Minecraft's label command renderer (class_11689) and its command list (class_12050),
// present as the mixins' targets; the host that runs the mod plays their part. Not packed into the
// mod's jar.
package net.minecraft;

public class class_11689 {
    public static class class_12050 {
    }
}
