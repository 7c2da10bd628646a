// Stand-in for Fabric Loader's FabricLoader: the game folder is the working directory the game
// starts in. Not packed into the mod's jar.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game folder's config/. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
