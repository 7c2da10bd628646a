/*
 * Reads health values from the player object in one place; getRoundedHealth rounds getHealth to
 * the nearest int, so 7.5 becomes 8 and 7.4 becomes 7.
 */
package dev.alexander.nametag_no_cheat.client.health;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11890;

@Environment(EnvType.CLIENT)
public final class HealthProvider {
    private HealthProvider() {
    }

    public static float getHealth(class_11890 player) {
        return player.method_6032();
    }

    public static float getMaxHealth(class_11890 player) {
        return player.method_6063();
    }

    public static int getRoundedHealth(class_11890 player) {
        return Math.round(getHealth(player));
    }
}
