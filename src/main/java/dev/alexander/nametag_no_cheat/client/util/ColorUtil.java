/*
 * Packs, blends and picks RGB colors. Results never carry alpha bits, so callers add alpha
 * themselves.
 */
package dev.alexander.nametag_no_cheat.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Each channel is clamped to 0–255 before packing, so out-of-range input cannot bleed into a
     * neighboring channel.
     */
    public static int rgb(int red, int green, int blue) {
        red = clamp(red, 0, 255);
        green = clamp(green, 0, 255);
        blue = clamp(blue, 0, 255);

        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Alpha is ignored. Example: halfway between 0x000000 and 0xFF0000, red 127.5 rounds to 128.
     */
    public static int lerpRgb(int color1, int color2, float progress) {
        progress = clamp(progress, 0f, 1f);

        int red1 = (color1 >> 16) & 0xFF;
        int green1 = (color1 >> 8) & 0xFF;
        int blue1 = color1 & 0xFF;

        int red2 = (color2 >> 16) & 0xFF;
        int green2 = (color2 >> 8) & 0xFF;
        int blue2 = color2 & 0xFF;

        int red = Math.round(red1 + (red2 - red1) * progress);
        int green = Math.round(green1 + (green2 - green1) * progress);
        int blue = Math.round(blue1 + (blue2 - blue1) * progress);

        return rgb(red, green, blue);
    }

    /**
     * Runs from red at zero, through yellow at half, to green at full. Example: 75 percent blends
     * yellow and green halfway and gives (168, 238, 90). A max health of zero or less returns
     * white.
     */
    public static int getHealthColor(float health, float maxHealth) {
        if (maxHealth <= 0) {
            return rgb(255, 255, 255);
        }

        float percentage = clamp(health / maxHealth, 0f, 1f);

        int red = rgb(255, 70, 70);
        int yellow = rgb(255, 220, 60);
        int green = rgb(80, 255, 120);

        if (percentage < 0.5f) {
            return lerpRgb(red, yellow, percentage * 2f);
        }

        return lerpRgb(yellow, green, (percentage - 0.5f) * 2f);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
