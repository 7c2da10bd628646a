// Stand-in for Minecraft's key binding (class_304); not packed into the mod's jar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    /** The bindings the game's options hold, which key presses reach. */
    public static final List<class_304> OPTIONS = new ArrayList<>();

    private final int keyCode;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        this.keyCode = keyCode;
    }

    /** The keyboard's part: a press of the key with this GLFW code. */
    public static void pressKey(int keyCode) {
        for (class_304 binding : OPTIONS) {
            if (binding.keyCode == keyCode) {
                binding.timesPressed++;
            }
        }
    }

    /** True once for each press not yet taken. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public enum class_11900 {
        field_62556
    }
}
