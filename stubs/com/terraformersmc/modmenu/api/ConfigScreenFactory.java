// Stand-in for Mod Menu's ConfigScreenFactory; Mod Menu passes its own screen as the parent.
// Not packed into the mod's jar.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
