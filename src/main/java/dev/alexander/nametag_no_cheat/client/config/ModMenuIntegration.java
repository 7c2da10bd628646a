/*
 * Lets Mod Menu open the settings screen: the factory receives the current parent screen and
 * passes it on to CrystalConfigScreen.create.
 */
package dev.alexander.nametag_no_cheat.client.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return CrystalConfigScreen::create;
    }
}
