// Stand-in for Fabric Loader's side names; not packed into the mod's jar.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
