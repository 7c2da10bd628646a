/*
 * Rewrites the arguments of one label-building call inside method_74829, so tags that
 * NameTagRenderer.isCrystalNameTag accepts get scaled, moved, shaken and faded, while every other
 * label passes through untouched. Appearance timing per name lives in a concurrent map of nanoTime
 * pairs that is trimmed every few seconds. Damage strength comes from NameTagRenderer's visual
 * data. The argument slots used are 0 for the matrix, 1 and 2 for x and y, 3 for the label, 5 for
 * the text color, 6 for the background color and 7 for the squared distance.
 */
package dev.alexander.nametag_no_cheat.client.mixin;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11689;
import net.minecraft.class_2561;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Environment(EnvType.CLIENT)
@Mixin(class_11689.class_12050.class)
public abstract class LabelCommandRendererCommandsMixin {
    /**
     * Distance range over which distance scaling blends from full size to the configured far
     * scale.
     */
    private static final float NEAR_DISTANCE = 8.0F;
    private static final float FAR_DISTANCE = 64.0F;

    private static final float DAMAGE_SCALE_BOOST = 0.08F;
    private static final float DAMAGE_SHAKE_STRENGTH = 1.35F;
    private static final float DAMAGE_LIFT_STRENGTH = 0.75F;
    private static final double DAMAGE_SHAKE_SPEED = 0.095D;

    /**
     * Tags fade and pop in over 0.45 s. A tag unseen for more than 0.65 s replays that when it
     * returns. Entries unseen for 10 s are dropped, checked at most every 5 s.
     */
    private static final long APPEAR_DURATION_NANOS = 450_000_000L;
    private static final long REAPPEAR_GAP_NANOS = 650_000_000L;
    private static final long STATE_LIFETIME_NANOS = 10_000_000_000L;
    private static final long CLEANUP_INTERVAL_NANOS = 5_000_000_000L;

    /**
     * Keyed by getStablePlayerName; [0] is when the current appearance began and [1] is when the
     * tag was last rendered.
     */
    private static final Map<String, long[]> APPEARANCE_STATES = new ConcurrentHashMap<>();
    private static volatile long lastCleanupTime;

    @ModifyArgs(
            method = "method_74829(Lnet/minecraft/class_4587;Lnet/minecraft/class_243;ILnet/minecraft/class_2561;ZIDLnet/minecraft/class_12075;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_11661$class_11672;<init>(Lorg/joml/Matrix4f;FFLnet/minecraft/class_2561;IIID)V"
            )
    )
    private void crystalNameTags$modifyLabel(Args args) {
        class_2561 label = args.get(3);

        if (!NameTagRenderer.isCrystalNameTag(label)) {
            return;
        }

        ModConfig config = ModConfig.INSTANCE;

        // Both opacities multiply: a tag at 0.5 distance opacity and appearance progress 0.5
        // (eased to 0.875) draws at about 44%.
        float appearanceProgress = getAppearanceProgress(label);
        float appearanceOpacity = easeOutCubic(appearanceProgress);

        float distanceOpacity = calculateDistanceOpacity(args, config);
        float finalOpacity = distanceOpacity * appearanceOpacity;

        float damageProgress = getDamageProgress(label);

        // Order matters for slot 2: appearance movement and damage lift each read the current y,
        // so their offsets add up.
        changeScale(args, config, damageProgress, appearanceProgress);
        applyAppearanceMovement(args, appearanceProgress);
        applyDamageReaction(args, label, damageProgress);
        changeTextOpacity(args, finalOpacity);
        changeBackground(args, config, finalOpacity);
    }

    private static float getAppearanceProgress(class_2561 label) {
        long currentTime = System.nanoTime();
        String playerName = getStablePlayerName(label);

        // compute updates each key atomically. A first sighting, or a gap above
        // REAPPEAR_GAP_NANOS, starts a fresh pair; otherwise only the last-seen time moves.
        long[] state = APPEARANCE_STATES.compute(playerName, (name, previousState) -> {
            if (previousState == null) {
                return new long[]{currentTime, currentTime};
            }

            long timeSinceLastRender = currentTime - previousState[1];

            if (timeSinceLastRender > REAPPEAR_GAP_NANOS) {
                return new long[]{currentTime, currentTime};
            }

            previousState[1] = currentTime;
            return previousState;
        });

        cleanOldAppearanceStates(currentTime);

        long appearStartTime = state[0];
        long elapsed = currentTime - appearStartTime;

        return clamp(elapsed / (float) APPEAR_DURATION_NANOS, 0.0F, 1.0F);
    }

    private static void cleanOldAppearanceStates(long currentTime) {
        // The sweep runs only once 5 s have passed since the previous one.
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL_NANOS) {
            return;
        }

        lastCleanupTime = currentTime;

        APPEARANCE_STATES.entrySet().removeIf(entry -> {
            long lastSeenTime = entry.getValue()[1];
            return currentTime - lastSeenTime > STATE_LIFETIME_NANOS;
        });
    }

    private static void applyAppearanceMovement(Args args, float appearanceProgress) {
        float easedProgress = easeOutCubic(appearanceProgress);
        // The offset starts at 1.8 at progress 0 and eases down to 0; at progress 0.5 it is about
        // 0.225.
        float verticalOffset = (1.0F - easedProgress) * 1.8F;

        float originalY = args.get(2);
        args.set(2, originalY + verticalOffset);
    }

    private static float getDamageProgress(class_2561 label) {
        NameTagRenderer.HealthVisualData visualData = NameTagRenderer.getVisualData(label);

        if (visualData == null) {
            return 0.0F;
        }

        return clamp(visualData.damageFlash(), 0.0F, 1.0F);
    }

    private static void applyDamageReaction(Args args, class_2561 label, float damageProgress) {
        if (damageProgress <= 0.001F) {
            return;
        }

        // Squaring makes the reaction die off quickly: a flash of 0.5 gives 0.25.
        float easedDamage = damageProgress * damageProgress;

        String stableName = getStablePlayerName(label);
        // The name hash shifts the phase, so tags hit at the same moment do not shake in step.
        double playerPhase = stableName.hashCode() * 0.017D;
        double currentTime = System.currentTimeMillis();

        float firstWave = (float) Math.sin((currentTime * DAMAGE_SHAKE_SPEED) + playerPhase);
        float secondWave = (float) Math.sin((currentTime * DAMAGE_SHAKE_SPEED * 1.73D) + (playerPhase * 0.63D));

        // The weights sum to 1, so the wave stays within -1..1 and the shake within ±1.35 times
        // the eased damage.
        float combinedWave = firstWave * 0.72F + secondWave * 0.28F;

        float horizontalShake = combinedWave * DAMAGE_SHAKE_STRENGTH * easedDamage;
        float verticalLift = DAMAGE_LIFT_STRENGTH * easedDamage;

        float originalX = args.get(1);
        float originalY = args.get(2);

        args.set(1, originalX + horizontalShake);
        args.set(2, originalY - verticalLift);
    }

    private static String getStablePlayerName(class_2561 label) {
        String visibleText = label.getString();
        // The key is the text before the first double space, so changes after it do not restart
        // the appearance. With no separator, or one at index 0, the whole text is used.
        int separatorIndex = visibleText.indexOf("  ");

        if (separatorIndex > 0) {
            return visibleText.substring(0, separatorIndex);
        }

        return visibleText;
    }

    private static float calculateDistanceOpacity(Args args, ModConfig config) {
        // Fading applies only when both the distance limit and the fade option are on.
        if (!config.limitRenderDistance || !config.distanceFade) {
            return 1.0F;
        }

        double squaredDistance = args.get(7);
        float distance = (float) Math.sqrt(Math.max(0.0D, squaredDistance));

        // The fade band is at least 1 wide and shorter than the max distance. With a max of 64 and
        // a fade of 8, fading starts at 56; at 60 the progress is 0.5, smoothstep keeps it at 0.5,
        // and the opacity is 0.5.
        float maximumDistance = Math.max(1.0F, config.maxRenderDistance);
        float maximumFadeDistance = Math.max(1.0F, maximumDistance - 1.0F);
        float fadeDistance = clamp(config.fadeDistance, 1.0F, maximumFadeDistance);
        float fadeStart = maximumDistance - fadeDistance;

        if (distance <= fadeStart) {
            return 1.0F;
        }

        if (distance >= maximumDistance) {
            return 0.0F;
        }

        float progress = clamp((distance - fadeStart) / fadeDistance, 0.0F, 1.0F);
        progress = progress * progress * (3.0F - 2.0F * progress);

        return 1.0F - progress;
    }

    private static void changeTextOpacity(Args args, float opacityMultiplier) {
        int originalColor = args.get(5);

        int originalAlpha = (originalColor >>> 24) & 0xFF;

        // An alpha of 0 is treated as 255, so a color with no alpha bits still fades by the
        // multiplier: 0.5 gives 128.
        if (originalAlpha == 0) {
            originalAlpha = 0xFF;
        }

        int newAlpha = clamp(Math.round(originalAlpha * opacityMultiplier), 0, 255);
        int fadedColor = (newAlpha << 24) | (originalColor & 0x00FFFFFF);

        args.set(5, fadedColor);
    }

    private static void changeScale(
            Args args,
            ModConfig config,
            float damageProgress,
            float appearanceProgress
    ) {
        float baseScale = config.nameTagScalePercent / 100.0F;
        float distanceMultiplier = 1.0F;

        if (config.distanceScaling) {
            double squaredDistance = args.get(7);
            float distance = (float) Math.sqrt(Math.max(0.0D, squaredDistance));

            // Smoothstep over 8..64: at a distance of 36 the progress is 0.5, so with a far scale
            // of 50% the multiplier is 0.75.
            float distanceProgress = clamp((distance - NEAR_DISTANCE) / (FAR_DISTANCE - NEAR_DISTANCE), 0.0F, 1.0F);
            distanceProgress = distanceProgress * distanceProgress * (3.0F - 2.0F * distanceProgress);

            float farScale = config.farDistanceScalePercent / 100.0F;
            distanceMultiplier = lerp(1.0F, farScale, distanceProgress);
        }

        // easeOutBack overshoots: at progress 0.5 it is about 1.088, so the scale goes from 0.82
        // past 1 to about 1.016 before settling at 1.
        float appearanceEase = easeOutBack(appearanceProgress);
        float appearanceScale = lerp(0.82F, 1.0F, appearanceEase);

        // A full flash enlarges the tag by 8%; at a flash of 0.5 only by 2%.
        float damageScale = 1.0F + DAMAGE_SCALE_BOOST * damageProgress * damageProgress;

        float finalScale = baseScale * distanceMultiplier * appearanceScale * damageScale;

        Matrix4f originalMatrix = args.get(0);
        // Scaling a JOML copy leaves the caller's matrix unchanged.
        Matrix4f scaledMatrix = new Matrix4f(originalMatrix).scale(finalScale);

        args.set(0, scaledMatrix);
    }

    private static void changeBackground(Args args, ModConfig config, float opacityMultiplier) {
        // Background alpha is config.backgroundOpacity times the same opacity, clamped to 0..255;
        // only the RGB bits of backgroundColor are kept.
        int opacity = clamp(Math.round(config.backgroundOpacity * opacityMultiplier), 0, 255);
        int rgbColor = config.backgroundColor & 0x00FFFFFF;
        int backgroundColor = (opacity << 24) | rgbColor;

        args.set(6, backgroundColor);
    }

    private static float easeOutCubic(float progress) {
        // Input is clamped, so progress outside 0..1 yields 0 or 1.
        float inverted = 1.0F - clamp(progress, 0.0F, 1.0F);
        return 1.0F - inverted * inverted * inverted;
    }

    private static float easeOutBack(float progress) {
        float safeProgress = clamp(progress, 0.0F, 1.0F);
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float shifted = safeProgress - 1.0F;

        return 1.0F + c3 * shifted * shifted * shifted + c1 * shifted * shifted;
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
