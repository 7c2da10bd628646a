/*
 * Registers one key binding through Fabric and, at the end of every client tick, opens the screen
 * built by CrystalConfigScreen.create with client.field_1755. init must run before any tick, since
 * the tick listener reads openConfigKey.
 */
package dev.alexander.nametag_no_cheat.client.keybind;

import dev.alexander.nametag_no_cheat.client.config.CrystalConfigScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public final class CrystalKeybinds {
    private static class_304 openConfigKey;

    private CrystalKeybinds() {
    }

    public static void init() {
        openConfigKey = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "key.nametag_no_cheat.open_config",
                        class_3675.class_307.field_1668,
                        78,
                        class_304.class_11900.field_62556
                )
        );

        ClientTickEvents.END_CLIENT_TICK.register((class_310 client) -> {
            // The screen is set once for each true result from method_1436 in this tick.
            while (openConfigKey.method_1436()) {
                client.method_1507(CrystalConfigScreen.create(client.field_1755));
            }
        });
    }
}
