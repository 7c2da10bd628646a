// Stand-in for Fabric API's KeyBindingHelper: adds the binding to the game's options.
// Not packed into the mod's jar.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        class_304.OPTIONS.add(keyBinding);
        return keyBinding;
    }
}
