/*
 * Replaces the draw call to class_327.method_27522 inside class_11689.method_73014. Labels that
 * NameTagRenderer.isCrystalNameTag accepts get focus dimming, a death animation and extra layers;
 * all other labels go through the original call unchanged. Target and death data from
 * NameTagRenderer are turned into opacity multipliers, a white flash, an upward lift, a scale and
 * a Z rotation, folded into one transformed matrix that the layers share. The layers are drawn in
 * a fixed order: effects behind, the rounded background, overlays and the absorption bar, the text
 * itself, an optional head-only copy, shards, and the heartbeat.
 */
package dev.alexander.nametag_no_cheat.client.mixin;

import dev.alexander.nametag_no_cheat.client.render.AbsorptionBarRenderer;
import dev.alexander.nametag_no_cheat.client.render.CriticalHealthRenderer;
import dev.alexander.nametag_no_cheat.client.render.DeathEffectRenderer;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;
import dev.alexander.nametag_no_cheat.client.render.RoundedNameTagBackground;
import dev.alexander.nametag_no_cheat.client.render.TargetFocusRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11689;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_11689.class)
public abstract class LabelCommandRendererMixin {

    /**
     * At full target progress focusScale becomes 1.10, so the targeted label grows by 10%.
     */
    private static final float TARGET_SCALE_BOOST = 0.10F;
    /**
     * Opacity multipliers reached when a label is fully unfocused, meaning some label has focus
     * but this one is not the target.
     */
    private static final float UNFOCUSED_TEXT_OPACITY = 0.62F;
    private static final float UNFOCUSED_BACKGROUND_OPACITY = 0.72F;
    /**
     * Z offset of the head-only copy relative to the main text matrix.
     */
    private static final float BRIGHT_HEAD_Z_OFFSET = -0.025F;
    /**
     * Lift reached at deathProgress 1, subtracted from y so the label rises by 13 units.
     */
    private static final float DEATH_LIFT_DISTANCE = 13.0F;
    /**
     * Largest death tilt, 11 degrees, with its sign taken from deathDirection.
     */
    private static final float DEATH_ROTATION_RADIANS = (float) Math.toRadians(11.0D);

    @Redirect(
        method = "method_73014",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_327;method_27522(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V"
        )
    )
    private void crystalNameTags$drawCustomLabel(
        class_327 textRenderer,
        class_2561 text,
        float x,
        float y,
        int color,
        boolean shadow,
        Matrix4f matrix,
        class_4597 vertexConsumers,
        class_327.class_6415 layerType,
        int backgroundColor,
        int light
    ) {
        // Any other label keeps its original arguments, including its own background colour, and
        // gets no extra layers.
        if (!NameTagRenderer.isCrystalNameTag(text)) {
            textRenderer.method_27522(text, x, y, color, shadow, matrix, vertexConsumers, layerType, backgroundColor, light);
            return;
        }

        NameTagRenderer.TargetVisualData targetData = NameTagRenderer.getTargetData(text);
        // Missing target data counts as no focus, which leaves full opacity and a scale of 1.
        float targetProgress = targetData == null ? 0.0F : clamp(targetData.targetProgress(), 0.0F, 1.0F);
        float globalFocusProgress = targetData == null ? 0.0F : clamp(targetData.globalFocusProgress(), 0.0F, 1.0F);

        NameTagRenderer.DeathVisualData deathData = NameTagRenderer.getDeathData(text);
        float deathProgress = deathData == null ? 0.0F : clamp(deathData.progress(), 0.0F, 1.0F);
        float deathFlash = deathData == null ? 0.0F : clamp(deathData.flash(), 0.0F, 1.0F);
        // The direction defaults to 1, but without death data progress is 0, so the rotation stays
        // 0.
        float deathDirection = deathData == null ? 1.0F : deathData.direction();

        float easedTarget = smoothstep(targetProgress);
        // This is high only when focus is active globally and this label is not the target.
        // Example: global 1, target 0 gives 1, so the text opacity multiplier becomes 0.62.
        float unfocusedProgress = globalFocusProgress * (1.0F - easedTarget);
        float textOpacityMultiplier = lerp(1.0F, UNFOCUSED_TEXT_OPACITY, smoothstep(unfocusedProgress));
        float backgroundOpacityMultiplier = lerp(1.0F, UNFOCUSED_BACKGROUND_OPACITY, smoothstep(unfocusedProgress));

        // Fading starts at 34% of the death progress. Example: progress 0.67 gives fade 0.5,
        // smoothstep 0.5, and visibility 0.5.
        float deathFadeProgress = clamp((deathProgress - 0.34F) / 0.66F, 0.0F, 1.0F);
        float deathVisibility = 1.0F - smoothstep(deathFadeProgress);
        textOpacityMultiplier *= deathVisibility;
        backgroundOpacityMultiplier *= deathVisibility;

        int adjustedTextColor = multiplyAlpha(color, textOpacityMultiplier);
        int adjustedBackgroundColor = multiplyAlpha(backgroundColor, backgroundOpacityMultiplier);

        // The flash runs after the alpha scaling and keeps alpha as it is; the text whitens more
        // strongly than the background.
        adjustedTextColor = applyWhiteFlash(adjustedTextColor, deathFlash * 0.85F);
        adjustedBackgroundColor = applyWhiteFlash(adjustedBackgroundColor, deathFlash * 0.32F);

        float deathLift = DEATH_LIFT_DISTANCE * easeOutCubic(deathProgress);
        float drawY = y - deathLift;
        // The pop is a sine hump over the first 18% of death, peaking at 1.17 at progress 0.09.
        // The shrink then runs from 25% to 100%, down to 0.22 of full size.
        float popProgress = clamp(deathProgress / 0.18F, 0.0F, 1.0F);
        float deathPop = (float) Math.sin(popProgress * Math.PI) * 0.17F;
        float deathShrinkProgress = clamp((deathProgress - 0.25F) / 0.75F, 0.0F, 1.0F);
        float deathShrink = lerp(1.0F, 0.22F, smoothstep(deathShrinkProgress));
        float deathScale = (1.0F + deathPop) * deathShrink;

        float focusScale = 1.0F + TARGET_SCALE_BOOST * easedTarget;
        float combinedScale = focusScale * deathScale;
        float deathRotation = deathDirection * DEATH_ROTATION_RADIANS * smoothstep(deathProgress);

        // The pivot is the centre of the lifted text box, so the scale and rotation stay centred
        // on the label.
        float textWidth = textRenderer.method_27525(text);
        float pivotX = x + textWidth / 2.0F;
        float pivotY = drawY + textRenderer.field_2000 / 2.0F;

        Matrix4f adjustedMatrix = matrix;
        // Near-identity transforms skip the matrix copy and reuse the caller's matrix.
        if (Math.abs(combinedScale - 1.0F) > 0.001F || Math.abs(deathRotation) > 0.001F) {
            adjustedMatrix = new Matrix4f(matrix)
                .translate(pivotX, pivotY, 0.0F)
                .rotateZ(deathRotation)
                .scale(combinedScale)
                .translate(-pivotX, -pivotY, 0.0F);
        }

        // Every layer is pushed to the same vertexConsumers, so this call order sets the layering.
        TargetFocusRenderer.drawBehind(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType, light);
        CriticalHealthRenderer.drawBehind(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType, light);
        DeathEffectRenderer.drawBehind(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType, light);

        RoundedNameTagBackground.draw(textRenderer, text, x, drawY, adjustedBackgroundColor, adjustedMatrix, vertexConsumers, layerType, light);

        CriticalHealthRenderer.drawOverlay(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType, light);
        TargetFocusRenderer.drawOverlay(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType, light);
        AbsorptionBarRenderer.draw(textRenderer, text, x, drawY, adjustedBackgroundColor, adjustedMatrix, vertexConsumers, layerType, light);

        // The background colour is passed as 0 because RoundedNameTagBackground already drew the
        // background.
        textRenderer.method_27522(text, x, drawY, adjustedTextColor, shadow, adjustedMatrix, vertexConsumers, layerType, 0, light);

        // The head-only copy has no shadow, receives the full deathFlash and uses a fixed light
        // value instead of light.
        class_2561 brightHeadText = NameTagRenderer.getHeadOnlyText(text);
        if (brightHeadText != null) {
            Matrix4f brightHeadMatrix = new Matrix4f(adjustedMatrix).translate(0.0F, 0.0F, BRIGHT_HEAD_Z_OFFSET);
            textRenderer.method_27522(
                brightHeadText,
                x,
                drawY,
                applyWhiteFlash(adjustedTextColor, deathFlash),
                false,
                brightHeadMatrix,
                vertexConsumers,
                layerType,
                0,
                15728880
            );
        }

        DeathEffectRenderer.drawShards(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType);

        // The heartbeat stops once the death animation passes 82%.
        if (deathProgress < 0.82F) {
            CriticalHealthRenderer.drawHeartbeat(textRenderer, text, x, drawY, adjustedTextColor, adjustedMatrix, vertexConsumers, layerType, light);
        }
    }

    /**
     * An alpha of 0 counts as opaque. Example: 0x00FFFFFF with multiplier 0.62 gives alpha
     * round(255 × 0.62) = 158.
     */
    private static int multiplyAlpha(int color, float multiplier) {
        int originalAlpha = (color >>> 24) & 0xFF;
        if (originalAlpha == 0) {
            originalAlpha = 0xFF;
        }

        int newAlpha = clamp(Math.round(originalAlpha * clamp(multiplier, 0.0F, 1.0F)), 0, 0xFF);
        return (newAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Moves each RGB channel toward 255 and leaves alpha unchanged. Example: red 100 at progress
     * 0.5 becomes 178.
     */
    private static int applyWhiteFlash(int color, float progress) {
        float safeProgress = clamp(progress, 0.0F, 1.0F);

        int alpha = (color >>> 24) & 0xFF;
        int red = (color >>> 16) & 0xFF;
        int green = (color >>> 8) & 0xFF;
        int blue = color & 0xFF;

        int flashedRed = Math.round(lerp(red, 255.0F, safeProgress));
        int flashedGreen = Math.round(lerp(green, 255.0F, safeProgress));
        int flashedBlue = Math.round(lerp(blue, 255.0F, safeProgress));

        return (alpha << 24) | (flashedRed << 16) | (flashedGreen << 8) | flashedBlue;
    }

    /**
     * The input is clamped, then eased. Example: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float progress) {
        float safeProgress = clamp(progress, 0.0F, 1.0F);
        return safeProgress * safeProgress * (3.0F - 2.0F * safeProgress);
    }

    /**
     * Front-loaded easing: 0.5 already gives 0.875, so most of the lift happens early.
     */
    private static float easeOutCubic(float progress) {
        float inverse = 1.0F - clamp(progress, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Not clamped; callers clamp their progress beforehand when it is needed.
     */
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
