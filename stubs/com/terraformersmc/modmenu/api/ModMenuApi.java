// Stand-in for Mod Menu's entrypoint type; not packed into the mod's jar.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
