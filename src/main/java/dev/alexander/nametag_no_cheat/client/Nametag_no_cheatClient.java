/*
 * Client start-up: logs a load message, then loads settings and runs the renderer and keybind
 * set-up, in that order.
 */
package dev.alexander.nametag_no_cheat.client;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.keybind.CrystalKeybinds;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class Nametag_no_cheatClient implements ClientModInitializer {

	public static final Logger LOGGER = LoggerFactory.getLogger("CrystalNameTags");

	@Override
	public void onInitializeClient() {
		LOGGER.info("Crystal NameTags loaded successfully!");

		// Comes first so ModConfig.INSTANCE already holds the loaded, validated values when the
		// two init calls below run.
		ModConfig.load();
		NameTagRenderer.init();
		CrystalKeybinds.init();
	}
}
