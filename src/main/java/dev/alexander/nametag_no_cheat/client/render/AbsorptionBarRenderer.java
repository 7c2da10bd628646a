/*
 * Draws a gold bar whose length is absorption divided by max health, set in a thin strip near the
 * bottom of the label box. draw reads NameTagRenderer.getVisualData and derives the box from the
 * text width and padding. It then stacks translucent panels in this order: glow, fill, top
 * highlight, a moving white shimmer, and a bright tip at the end of the fill. Each panel goes
 * through drawPanel, which splits the rectangle into two end caps and a stretched middle sampled
 * from the texture. drawQuad then emits the four vertices at a fixed Z. Every panel alpha scales
 * with the background alpha, so the bar fades together with the label.
 */
package dev.alexander.nametag_no_cheat.client.render;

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
public final class AbsorptionBarRenderer {

    private static final class_2960 BACKGROUND_TEXTURE = class_2960.method_60655("nametag_no_cheat", "textures/gui/rounded_nametag.png");
    /**
     * Built once from the texture; a layer matching layerType is requested on each draw.
     */
    private static final class_8538 RENDER_LAYERS = class_8538.method_51643(BACKGROUND_TEXTURE);

    /**
     * UVs are computed as texel positions divided by this size.
     */
    private static final float TEXTURE_SIZE = 16.0F;
    /**
     * The box extends past the text: left = textX − 4.5, right = textX + width + 4.5, bottom =
     * textY + field_2000 + 4.6.
     */
    private static final float HORIZONTAL_PADDING = 4.5F;
    private static final float BOTTOM_PADDING = 4.6F;

    private static final int GOLD_COLOR = 0xFFC83D;
    private static final int BRIGHT_GOLD_COLOR = 0xFFF2A0;
    private static final int GOLD_GLOW_COLOR = 0xFFB52E;

    /**
     * Each shimmer cycle lasts 2200 ms. The sweep uses the first 75% (1650 ms), and the rest of
     * the cycle is idle.
     */
    private static final long SHIMMER_DURATION_MS = 2_200L;
    /**
     * All four vertices of every quad are emitted at this Z.
     */
    private static final float BACKGROUND_Z = 0.010F;

    private AbsorptionBarRenderer() {
    }

    public static void draw(
        class_327 textRenderer,
        class_2561 text,
        float textX,
        float textY,
        int backgroundColor,
        Matrix4f matrix,
        class_4597 vertexConsumers,
        class_327.class_6415 layerType,
        int light
    ) {
        // A fully transparent background draws nothing. Its alpha is also the basis for every
        // panel alpha below.
        int backgroundAlpha = (backgroundColor >>> 24) & 0xFF;
        if (backgroundAlpha <= 0) {
            return;
        }

        NameTagRenderer.HealthVisualData healthData = NameTagRenderer.getVisualData(text);
        if (healthData == null) {
            return;
        }

        // Rejecting a non-positive max health keeps the division below away from zero.
        if (healthData.maxHealth() <= 0.0F) {
            return;
        }

        if (healthData.absorptionAmount() <= 0.01F) {
            return;
        }

        // Example: absorption 4 with max 20 gives 0.2. Absorption 40 is clamped to 1.
        float absorptionProgress = clamp(healthData.absorptionAmount() / healthData.maxHealth(), 0.0F, 1.0F);
        if (absorptionProgress <= 0.001F) {
            return;
        }

        float textWidth = textRenderer.method_27525(text);
        float left = textX - HORIZONTAL_PADDING;
        float right = textX + textWidth + HORIZONTAL_PADDING;
        float bottom = textY + textRenderer.field_2000 + BOTTOM_PADDING;

        // The absorption strip is 1.2 tall, from bottom − 3.55 to bottom − 2.35.
        float healthBarTop = bottom - 2.0F;
        float absorptionTop = healthBarTop - 1.55F;
        float absorptionBottom = healthBarTop - 0.35F;

        // The bar is inset 2.4 from each box edge. Even empty text leaves 9 − 4.8 = 4.2 units of
        // width.
        float barLeft = left + 2.4F;
        float barRight = right - 2.4F;
        float availableWidth = barRight - barLeft;

        if (availableWidth <= 0.0F) {
            return;
        }

        // Example: 50 units available at progress 0.2 gives a fill ending 10 units right of
        // barLeft.
        float fillRight = barLeft + availableWidth * absorptionProgress;
        class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
        class_4588 buffer = vertexConsumers.method_73477(renderLayer);

        String stableName = getStablePlayerName(text);
        // The pulse runs from 0 to 1 with a period of about 1131 ms. Its phase is offset by the
        // name hash so different players pulse out of step, and the gold moves at most 28% toward
        // the bright gold.
        float pulse = ((float) Math.sin(System.currentTimeMillis() / 180.0D + stableName.hashCode() * 0.021D) + 1.0F) / 2.0F;
        int animatedGold = ColorUtil.lerpRgb(GOLD_COLOR, BRIGHT_GOLD_COLOR, pulse * 0.28F);

        // At background alpha 255 this gives glow 58, fill 225, highlight 145, shimmer 105 and tip
        // 230. At 128 the glow is round(58 × 0.502) = 29.
        int glowAlpha = clamp(Math.round(58.0F * (backgroundAlpha / 255.0F)), 0, 62);
        if (glowAlpha > 0) {
            drawPanel(
                buffer,
                matrix,
                barLeft - 0.6F,
                absorptionTop - 0.55F,
                fillRight + 0.6F,
                absorptionBottom + 0.55F,
                1.4F,
                withAlpha(GOLD_GLOW_COLOR, glowAlpha),
                light
            );
        }

        int fillAlpha = clamp(Math.round(225.0F * (backgroundAlpha / 255.0F)), 0, 230);
        // Returning here skips the highlight, shimmer and tip, though the glow has already been
        // drawn.
        if (fillAlpha <= 0) {
            return;
        }

        drawPanel(
            buffer,
            matrix,
            barLeft,
            absorptionTop,
            fillRight,
            absorptionBottom,
            0.8F,
            withAlpha(animatedGold, fillAlpha),
            light
        );

        int highlightAlpha = clamp(Math.round(145.0F * (backgroundAlpha / 255.0F)), 0, 155);
        if (highlightAlpha > 0) {
            // A strip 0.3 tall along the top of the fill. Math.max keeps its right edge from
            // crossing its left edge, and drawPanel skips the strip when its width is zero.
            drawPanel(
                buffer,
                matrix,
                barLeft + 0.25F,
                absorptionTop + 0.12F,
                Math.max(barLeft + 0.25F, fillRight - 0.25F),
                absorptionTop + 0.42F,
                0.25F,
                withAlpha(BRIGHT_GOLD_COLOR, highlightAlpha),
                light
            );
        }

        drawMovingShimmer(
            buffer,
            matrix,
            stableName,
            barLeft,
            fillRight,
            absorptionTop,
            absorptionBottom,
            backgroundAlpha,
            light
        );

        int tipAlpha = clamp(Math.round(230.0F * (backgroundAlpha / 255.0F)), 0, 235);
        if (tipAlpha > 0) {
            // The tip covers the last 0.70 of the fill and reaches 0.15 beyond it. It is also 0.12
            // taller at the top and bottom than the fill.
            drawPanel(
                buffer,
                matrix,
                Math.max(barLeft, fillRight - 0.70F),
                absorptionTop - 0.12F,
                fillRight + 0.15F,
                absorptionBottom + 0.12F,
                0.6F,
                withAlpha(BRIGHT_GOLD_COLOR, tipAlpha),
                light
            );
        }
    }

    /**
     * Slides a white band across the filled part once per cycle, eased at both ends. Each player's
     * start is offset by a hash of their name.
     */
    private static void drawMovingShimmer(
        class_4588 buffer,
        Matrix4f matrix,
        String playerName,
        float barLeft,
        float fillRight,
        float top,
        float bottom,
        int backgroundAlpha,
        int light
    ) {
        float filledWidth = fillRight - barLeft;
        // Fills narrower than 2 units get no shimmer.
        if (filledWidth < 2.0F) {
            return;
        }

        // floorMod keeps the offset in 0..2199 even when the hash is negative.
        long playerOffset = Math.floorMod(playerName.hashCode(), (int) SHIMMER_DURATION_MS);
        long animationTime = (System.currentTimeMillis() + playerOffset) % SHIMMER_DURATION_MS;
        float phase = animationTime / (float) SHIMMER_DURATION_MS;
        // Phases at or above 0.75 are idle. Example: time 825 gives phase 0.375, active phase 0.5
        // and smooth phase 0.5, which puts the band halfway along.
        float activePhase = phase / 0.75F;
        if (activePhase >= 1.0F) {
            return;
        }

        float smoothPhase = activePhase * activePhase * (3.0F - 2.0F * activePhase);
        // The band is 2.2 wide, or as wide as the fill if the fill is narrower.
        float shimmerWidth = Math.min(2.2F, filledWidth);
        float shimmerLeft = lerp(barLeft, fillRight - shimmerWidth, smoothPhase);

        int shimmerAlpha = clamp(Math.round(105.0F * (backgroundAlpha / 255.0F)), 0, 115);
        if (shimmerAlpha <= 0) {
            return;
        }

        drawPanel(
            buffer,
            matrix,
            shimmerLeft,
            top + 0.08F,
            shimmerLeft + shimmerWidth,
            bottom - 0.08F,
            0.65F,
            withAlpha(0xFFFFFF, shimmerAlpha),
            light
        );
    }

    /**
     * Returns the text before the first double space; if there is none, or it sits at index 0, the
     * whole string is returned. The result is used only as a hash seed.
     */
    private static String getStablePlayerName(class_2561 text) {
        String visibleText = text.getString();
        int separatorIndex = visibleText.indexOf("  ");
        if (separatorIndex > 0) {
            return visibleText.substring(0, separatorIndex);
        }

        return visibleText;
    }

    /**
     * Caps use the requested width, clamped to half the panel width. The left cap samples u
     * 0..cap/16, the middle samples 7/16..9/16, and the right cap samples 1 − cap/16..1. Example:
     * width 1 with a requested cap of 1.4 gives caps of 0.5 and no middle.
     */
    private static void drawPanel(
        class_4588 buffer,
        Matrix4f matrix,
        float left,
        float top,
        float right,
        float bottom,
        float requestedCapWidth,
        int color,
        int light
    ) {
        float totalWidth = right - left;
        float totalHeight = bottom - top;
        if (totalWidth <= 0.0F || totalHeight <= 0.0F) {
            return;
        }

        float capWidth = Math.min(Math.max(0.0F, requestedCapWidth), totalWidth / 2.0F);
        drawQuad(buffer, matrix, left, top, left + capWidth, bottom, 0.0F, 0.0F, capWidth / TEXTURE_SIZE, 1.0F, color, light);

        // The middle is drawn only when a gap remains between the two caps.
        if (right - capWidth > left + capWidth) {
            drawQuad(
                buffer,
                matrix,
                left + capWidth,
                top,
                right - capWidth,
                bottom,
                7.0F / TEXTURE_SIZE,
                0.0F,
                9.0F / TEXTURE_SIZE,
                1.0F,
                color,
                light
            );
        }

        drawQuad(
            buffer,
            matrix,
            right - capWidth,
            top,
            right,
            bottom,
            1.0F - capWidth / TEXTURE_SIZE,
            0.0F,
            1.0F,
            1.0F,
            color,
            light
        );
    }

    /**
     * Emits the vertices left-top, left-bottom, right-bottom, right-top. Each vertex chain passes
     * the matrix and position, then the colour, then the UV pair, then light.
     */
    private static void drawQuad(
        class_4588 buffer,
        Matrix4f matrix,
        float left,
        float top,
        float right,
        float bottom,
        float minU,
        float minV,
        float maxU,
        float maxV,
        int color,
        int light
    ) {
        buffer.method_22918(matrix, left, top, BACKGROUND_Z).method_39415(color).method_22913(minU, minV).method_60803(light);
        buffer.method_22918(matrix, left, bottom, BACKGROUND_Z).method_39415(color).method_22913(minU, maxV).method_60803(light);
        buffer.method_22918(matrix, right, bottom, BACKGROUND_Z).method_39415(color).method_22913(maxU, maxV).method_60803(light);
        buffer.method_22918(matrix, right, top, BACKGROUND_Z).method_39415(color).method_22913(maxU, minV).method_60803(light);
    }

    /**
     * Alpha is masked to 8 bits before it replaces the top byte. Example: 300 becomes 44.
     */
    private static int withAlpha(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }

    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
