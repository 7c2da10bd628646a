package dev.alexander.nametag_no_cheat;

import net.fabricmc.api.ModInitializer;

/**
 * Registers nothing; this entrypoint runs on both sides, so it must not reach client-only classes.
 */
public class Nametag_no_cheat implements ModInitializer {
    @Override
    public void onInitialize() {
        // Общая часть мода.
        // Клиентская логика находится в client entrypoint.
    }
}
