// Stand-in for Fabric Loader's client entrypoint type; not packed into the mod's jar.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
