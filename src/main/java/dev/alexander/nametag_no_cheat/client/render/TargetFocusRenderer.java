/*
 * Draws a focus highlight for a name tag: a layered, color-cycling rounded glow behind the text
 * and a health strip along its bottom edge. drawBehind and drawOverlay each read the text's focus
 * progress from NameTagRenderer and stop while it is near zero. They then size their shapes from
 * the text's measured width, field_2000 and fixed paddings. Both get a consumer for the rounded
 * texture's layer that matches the given layer type and emit quads through drawPanel, which splits
 * each shape into two caps and a stretched center. Fade-in is eased by smoothstep and scaled by
 * the alpha of the text color.
 */
package dev.alexander.nametag_no_cheat.client.render;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_8538;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class TargetFocusRenderer {
    private static final class_2960 ROUNDED_TEXTURE =
            class_2960.method_60655("nametag_no_cheat", "textures/gui/rounded_nametag.png");

    /**
     * Layers built from the rounded texture, picked per layer type at draw time so the panels
     * follow the text's own layer kind.
     */
    private static final class_8538 RENDER_LAYERS = class_8538.method_51643(ROUNDED_TEXTURE);

    /**
     * Texture width in pixels; dividing a cap width by it gives the cap's u extent.
     */
    private final static float TEXTURE_SIZE = 16f;

    /**
     * Padding that makes the panel box extend past the text on each side.
     */
    private final static float HORIZONTAL_PADDING = 4.5f;
    private final static float TOP_PADDING = 3f;
    private final static float BOTTOM_PADDING = 4.6f;

    /**
     * Each layer gets its own z offset so the glows, the frame and the health strip sit at
     * separate depths.
     */
    private final static float OUTER_GLOW_Z = 0.014f;
    private final static float INNER_GLOW_Z = 0.013f;
    private final static float FRAME_Z = 0.012f;
    private final static float HEALTH_GLOW_Z = 0.009f;

    private TargetFocusRenderer() {
    }

    public static void drawBehind(class_327 textRenderer, class_2561 text, float textX, float textY,
                                  int textColor, Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int light) {

        float targetProgress = getFocusProgress(text);
        if (targetProgress <= 0.001f) {
            return;
        }

        // getAlpha treats a color with zero alpha bits as fully opaque.
        int originalAlpha = getAlpha(textColor);
        if (originalAlpha <= 0) {
            return;
        }

        // Easing the raw progress makes the fade start and end slowly, for example 0.25 becomes
        // 0.15625.
        float progress = smoothstep(targetProgress);
        float textWidth = textRenderer.method_27525(text);

        float leftX = textX - HORIZONTAL_PADDING;
        float rightX = textX + textWidth + HORIZONTAL_PADDING;

        float topY = textY - TOP_PADDING;
        float bottomY = textY + textRenderer.field_2000 + BOTTOM_PADDING;

        class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
        class_4588 consumer = vertexConsumers.method_73477(renderLayer);

        int focusColor = getAnimatedFocusColor(text);
        float alphaScale = originalAlpha / 255f;

        // At full progress on opaque text the three layers get alphas 35, 70 and 190, and at half
        // progress about 18, 35 and 95.
        int outerAlpha = clamp(Math.round(35f * progress * alphaScale), 0, 38);
        if (outerAlpha > 0) {
            // The outer glow is 4 units larger than the box on every side and has the widest caps
            // (10), so it looks the softest.
            drawPanel(consumer, matrix, leftX - 4f, topY - 4f, rightX + 4f, bottomY + 4f, 10f, withAlpha(focusColor, outerAlpha), light, OUTER_GLOW_Z);
        }

        int innerAlpha = clamp(Math.round(70f * progress * alphaScale), 0, 75);
        if (innerAlpha > 0) {
            drawPanel(consumer, matrix, leftX - 2f, topY - 2f, rightX + 2f, bottomY + 2f, 8f, withAlpha(focusColor, innerAlpha), light, INNER_GLOW_Z);
        }


        int frameAlpha = clamp(Math.round(190f * progress * alphaScale), 0, 200);
        if (frameAlpha > 0) {
            drawPanel(consumer, matrix, leftX - 1f, topY - 1f, rightX + 1f, bottomY + 1f, 7f, withAlpha(focusColor, frameAlpha), light, FRAME_Z);
        }
    }

    public static void drawOverlay(class_327 textRenderer, class_2561 text, float textX, float textY,
                                   int textColor, Matrix4f matrix, class_4597 vertexConsumers, class_327.class_6415 layerType, int light) {

        float targetProgress = getFocusProgress(text);

        if (targetProgress <= 0.001f) {
            return;
        }

        NameTagRenderer.HealthVisualData healthData = NameTagRenderer.getVisualData(text);
        // Without health data there is nothing to draw, and a positive max health is needed for
        // the division below.
        if (healthData == null || healthData.maxHealth() <= 0.0f) {
            return;
        }

        int originalAlpha = getAlpha(textColor);
        if (originalAlpha <= 0) {
            return;
        }

        float progress = smoothstep(targetProgress);

        float textWidth = textRenderer.method_27525(text);

        float leftX = textX - HORIZONTAL_PADDING;
        float rightX = textX + textWidth + HORIZONTAL_PADDING;

        float bottomY = textY + textRenderer.field_2000 + BOTTOM_PADDING;

        // Example: with the text at x 0 and width 40, the strip runs from -2.5 to 42.5. At 50
        // percent health its right edge is 20.
        float healthProgress = clamp(healthData.displayedHealth() / healthData.maxHealth(), 0f, 1f);
        if (healthProgress <= 0.001f) {
            return;
        }

        float healthLeft = leftX + 2f;
        float healthRight = rightX - 2f;
        float healthXRight = healthLeft + (healthRight - healthLeft) * healthProgress;

        // The strip is 2.1 units tall and sits just above the bottom padding edge. drawPanel then
        // grows it by 0.7 on each side.
        float healthTop = bottomY - 2.45f;
        float healthBottom = bottomY - 0.35f;

        // Removing the health color's alpha bits lets withAlpha set the fade-scaled alpha.
        int healthColor = healthData.healthColor() & 0x00FFFFFF;

        int healthFillAlpha = clamp(Math.round(75f * progress * (originalAlpha / 255f)), 0, 82);
        if (healthFillAlpha <= 0) {
            return;
        }

        class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
        class_4588 consumer = vertexConsumers.method_73477(renderLayer);

        drawPanel(consumer, matrix, healthLeft - 0.7f, healthTop - 0.7f, healthXRight + 0.7f, healthBottom + 0.7f, 1.5f, withAlpha(healthColor, healthFillAlpha), light, HEALTH_GLOW_Z);
    }

    private static float getFocusProgress(class_2561 text) {
        NameTagRenderer.TargetVisualData targetData = NameTagRenderer.getTargetData(text);
        return targetData == null ? 0f : clamp(targetData.targetProgress(), 0f, 1f);
    }

    private static int getAnimatedFocusColor(class_2561 text) {
        ModConfig config = ModConfig.INSTANCE;
        // A duration of at least 1 keeps the modulo operations below from dividing by zero.
        int duration = Math.max(1, config.gradientDurationMs);
        String stablePlayerName = getStablePlayerName(text);
        // floorMod keeps the offset non-negative even for negative hash codes. Because it is keyed
        // by the name, different tags cycle out of phase.
        long offset = Math.floorMod(stablePlayerName.hashCode(), duration);

        // Gives the fraction of the cycle from 0 to 1. For example, a fraction of 0.5 falls in the
        // second third and blends colors 2 and 3 halfway.
        float time = ((System.currentTimeMillis() + offset) % duration) / (float) duration;

        if (time < 1f / 3f) {
            return ColorUtil.lerpRgb(config.gradientColor1, config.gradientColor2, time * 3f);
        }

        if (time < 2f / 3f) {
            return ColorUtil.lerpRgb(config.gradientColor2, config.gradientColor3, (time - 1f / 3f) * 3f);
        }

        return ColorUtil.lerpRgb(config.gradientColor3, config.gradientColor1, (time - 2f / 3f) * 3f);
    }

    private static String getStablePlayerName(class_2561 text) {
        String textString = text.getString();
        // Only the part before the first double space is used, so text after it does not shift the
        // color phase. A separator at index 0, or none at all, keeps the whole string.
        int separatorIndex = textString.indexOf("  ");

        if (separatorIndex > 0) {
            return textString.substring(0, separatorIndex);
        }

        return textString;
    }

    private static void drawPanel(class_4588 consumer, Matrix4f matrix, float x1, float y1,
                                  float x2, float y2, float uOffset, int color, int light, float z) {
        float width = x2 - x1;
        float height = y2 - y1;

        if (width <= 0.0f || height <= 0.0f) {
            return;
        }

        // Caps are capped at half the width so they never overlap. For example, a width of 10 with
        // uOffset 8 gives 5-unit caps, u up to 5/16, and no center quad.
        float sideWidth = Math.min(Math.max(0.0f, uOffset), width / 2.0f);
        float uMax = sideWidth / TEXTURE_SIZE;

        drawQuad(consumer, matrix, x1, y1, x1 + sideWidth, y2, 0.0f, 0.0f, uMax, 1.0f, color, light, z);

        if (x2 - sideWidth > x1 + sideWidth) {
            // The center stretches only the texture's middle column (u 7/16 to 9/16), so the
            // corners keep their shape.
            drawQuad(consumer, matrix, x1 + sideWidth, y1, x2 - sideWidth, y2, 7.0f / 16.0f, 0.0f, 9.0f / 16.0f, 1.0f, color, light, z);
        }

        // The right cap samples the texture's right edge with the same u span as the left cap.
        drawQuad(consumer, matrix, x2 - sideWidth, y1, x2, y2, 1.0f - uMax, 0.0f, 1.0f, 1.0f, color, light, z);
    }

    private static void drawQuad(class_4588 consumer, Matrix4f matrix, float x1, float y1, float x2, float y2, float u1, float v1, float u2, float v2, int color, int light, float z) {
        // Each corner gets position, color, uv and light, in the order top-left, bottom-left,
        // bottom-right, top-right.
        consumer.method_22918(matrix, x1, y1, z).method_39415(color).method_22913(u1, v1).method_60803(light);
        consumer.method_22918(matrix, x1, y2, z).method_39415(color).method_22913(u1, v2).method_60803(light);
        consumer.method_22918(matrix, x2, y2, z).method_39415(color).method_22913(u2, v2).method_60803(light);
        consumer.method_22918(matrix, x2, y1, z).method_39415(color).method_22913(u2, v1).method_60803(light);
    }

    private static int getAlpha(int color) {
        int alpha = (color >>> 24) & 255;
        return alpha == 0 ? 255 : alpha;
    }

    private static int withAlpha(int rgb, int alpha) {
        return ((alpha & 255) << 24) | (rgb & 0x00FFFFFF);
    }

    private static float smoothstep(float value) {
        value = clamp(value, 0f, 1f);
        return value * value * (3f - 2f * value);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
