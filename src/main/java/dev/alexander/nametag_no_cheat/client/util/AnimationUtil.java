/*
 * Holds one helper that steps a value toward a target.
 */
package dev.alexander.nametag_no_cheat.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AnimationUtil {

    private AnimationUtil() {
    }

    /**
     * Moves by the fraction speed of the gap, without clamping.
     */
    public static float lerp(float current, float target, float speed) {
        return current + (target - current) * speed;
    }
}
