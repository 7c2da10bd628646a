// Stand-in for Fabric Loader's main entrypoint type; not packed into the mod's jar.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
