// Stand-in for Minecraft's input utilities (class_3675); not packed into the mod's jar.
package net.minecraft;

public class class_3675 {
    /** The kind of input a key code names; field_1668 is a keyboard key. */
    public enum class_307 {
        field_1668
    }
}
