/*
 * Draws a rounded, textured background behind a name tag, with a glow, an animated border, a glass
 * layer, a moving shine and a health bar with a red trail for recent damage. draw lays out a
 * padded box around the text and emits every layer into one buffer through drawPanel, which slices
 * the 16x16 texture into two fixed-width ends and a stretched middle, and drawQuad, which writes
 * the four vertices. Damage-trail animation state is kept per visible name in a shared concurrent
 * map, updated on each draw and swept of stale entries every few seconds.
 */
package dev.alexander.nametag_no_cheat.client.render;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

/**
 * Static-only helper with a private constructor; all mutable state lives in the trail map and the
 * cleanup timestamp.
 */
@Environment(EnvType.CLIENT)
public final class RoundedNameTagBackground {
    // Текстура 16x16: концы берутся с краёв, середина растягивается по ширине.
    private static final class_2960 BACKGROUND_TEXTURE = class_2960.method_60655(
            "nametag_no_cheat",
            "textures/gui/rounded_nametag.png"
    );

    /**
     * Built once from the texture, so each draw only picks a layer from this set by text layer
     * type.
     */
    private static final class_8538 RENDER_LAYERS = class_8538.method_51643(BACKGROUND_TEXTURE);

    /**
     * Divisor that turns texel offsets into UV, e.g. a 6-texel end gives 6 / 16 = 0.375.
     */
    private static final float TEXTURE_SIZE = 16.0F;
    /**
     * Default end width in world units; because drawPanel uses the same number as texels, one unit
     * of an end maps to one texel.
     */
    private static final float CAP_WIDTH = 6.0F;

    // Отступы фона вокруг текста.
    private static final float HORIZONTAL_PADDING = 4.5F;
    /**
     * The text top sits 3 units below the panel top.
     */
    private static final float TOP_PADDING = 3.0F;

    /**
     * Larger than the top padding so the health bar, drawn from bottom - 2.0 to bottom - 0.8, sits
     * 2.6 units below the text.
     */
    private static final float BOTTOM_PADDING = 4.6F;

    /**
     * One full shine cycle: 2700 ms of movement (3/4) then 900 ms of pause.
     */
    private static final long SHINE_DURATION_MS = 3600L;

    // Небольшое смещение по Z, чтобы панель не спорила по глубине с текстом.
    private static final float BACKGROUND_Z = 0.01F;

    // Цвета красного следа недавнего урона на полосе ХП.
    private static final int DAMAGE_TRAIL_COLOR = 0xFF3B50;
    /**
     * Lighter tint used only for the leading tip of the damage trail.
     */
    private static final int DAMAGE_TRAIL_TIP_COLOR = 0xFF9AA7;

    /**
     * After a drop in target health the trail stays still for 260 ms before it starts shrinking.
     */
    private static final long DAMAGE_TRAIL_HOLD_NANOS = 260_000_000L;
    /**
     * Rate per second of the exponential approach; at 3.4 about 29% of the gap closes in a 0.1 s
     * step.
     */
    private static final float DAMAGE_TRAIL_SPEED = 3.4F;

    /**
     * Keyed by getStablePlayerName, so tags with the same leading name share one trail state.
     */
    private static final Map<String, DamageTrailState> DAMAGE_TRAIL_STATES = new ConcurrentHashMap<>();
    /**
     * An entry not updated for 10 s is removed at the next sweep.
     */
    private static final long TRAIL_STATE_LIFETIME_NANOS = 10_000_000_000L;
    /**
     * Sweeps run at most once per 5 s of System.nanoTime.
     */
    private static final long TRAIL_CLEANUP_INTERVAL_NANOS = 5_000_000_000L;
    /**
     * nanoTime of the last sweep, starting at 0; volatile so reads on any render thread see the
     * latest write.
     */
    private static volatile long lastTrailCleanupTime;

    private RoundedNameTagBackground() {
    }

    /**
     * Layers are emitted in this order at the same Z: glow, border, main panel, glass, shine, then
     * health bar.
     */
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
        // Alpha of the background color scales the alpha of every layer, e.g. 0x40000000 gives 64.
        int backgroundAlpha = (backgroundColor >>> 24) & 0xFF;

        // A fully transparent background draws nothing at all, including the health bar.
        if (backgroundAlpha <= 0) {
            return;
        }

        // With textX = -20 and a width of 40, left = -24.5 and right = 24.5.
        float textWidth = textRenderer.method_27525(text);
        float left = textX - HORIZONTAL_PADDING;
        float right = textX + textWidth + HORIZONTAL_PADDING;
        float top = textY - TOP_PADDING;
        // With textY = 0, top = -3.0 and bottom = field_2000 + 4.6.
        float bottom = textY + textRenderer.field_2000 + BOTTOM_PADDING;

        // Слой рендера выбирается по типу слоя текста (SEE_THROUGH или NORMAL).
        class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
        // Every quad of this tag goes into this single buffer.
        class_4588 buffer = vertexConsumers.method_73477(renderLayer);

        ModConfig config = ModConfig.INSTANCE;
        // Computed once per draw so the glow and the border use the same color.
        int animatedBorderRgb = getAnimatedBorderColor(config);

        // Тусклое свечение из 3 слоёв даёт размыв без отдельной blur-текстуры.
        drawGlow(
                buffer,
                matrix,
                left,
                top,
                right,
                bottom,
                animatedBorderRgb,
                backgroundAlpha,
                light
        );

        // Цвет рамки считается от общего цикла конфига.
        // Цвет плавно переходит: цвет 1 -> цвет 2 -> цвет 3 -> цвет 1.
        drawBorder(
                buffer,
                matrix,
                left,
                top,
                right,
                bottom,
                animatedBorderRgb,
                backgroundAlpha,
                light
        );

        // Основная полупрозрачная панель. Средняя часть растягивается вместе с текстом,
        // а концы остаются постоянной ширины.
        drawPanel(
                buffer,
                matrix,
                left,
                top,
                right,
                bottom,
                CAP_WIDTH,
                backgroundColor,
                light
        );

        // Отдельный лёгкий внутренний слой сильнее читается на тёмных блоках.
        int glassAlpha = clamp(Math.round(backgroundAlpha * 0.10F), 0, 30);

        // Zero when background alpha is 4 or less, since round(0.4) = 0; at alpha 255 it is
        // round(25.5) = 26.
        if (glassAlpha > 0) {
            int glassColor = argb(glassAlpha, 255, 255, 255);

            drawPanel(
                    buffer,
                    matrix,
                    left + 0.8F,
                    top + 0.8F,
                    right - 0.8F,
                    bottom - 0.8F,
                    CAP_WIDTH - 0.8F,
                    glassColor,
                    light
            );
        }

        // Блик проходит слева направо в первые 3/4 цикла, затем следует пауза.
        drawMovingShine(
                buffer,
                matrix,
                text,
                left,
                top,
                right,
                bottom,
                backgroundAlpha,
                light
        );

        // Полоса ХП: тёмная подложка, красный след урона и заполнение цветом здоровья.
        drawHealthBar(
                buffer,
                matrix,
                text,
                left,
                right,
                bottom,
                backgroundAlpha,
                light
        );
    }

    // Полоса остаётся внутри плашки у её нижнего края.
    private static void drawHealthBar(
            class_4588 buffer,
            Matrix4f matrix,
            class_2561 text,
            float left,
            float right,
            float bottom,
            int backgroundAlpha,
            int light
    ) {
        // No health data means no bar; the layers above are already drawn.
        NameTagRenderer.HealthVisualData healthData = NameTagRenderer.getVisualData(text);

        if (healthData == null) {
            return;
        }

        // Guards the divisions below against zero or negative maximum health.
        if (healthData.maxHealth() <= 0.0F) {
            return;
        }

        // Clamped to [0, 1], e.g. displayed 15 and target 12 of 20 give 0.75 and 0.6; health above
        // the maximum fills the bar exactly.
        float displayedProgress = clamp(healthData.displayedHealth() / healthData.maxHealth(), 0.0F, 1.0F);
        float targetProgress = clamp(healthData.targetHealth() / healthData.maxHealth(), 0.0F, 1.0F);
        String playerName = getStablePlayerName(text);

        // Runs before the width check, so the trail state stays current even when the bar is too
        // narrow to draw.
        float damageTrailProgress = updateDamageTrail(
                playerName,
                displayedProgress,
                targetProgress
        );

        // The bar is inset 2.4 units on each side and is 1.2 units tall.
        float barLeft = left + 2.4F;
        float barRight = right - 2.4F;
        float barTop = bottom - 2.0F;
        float barBottom = bottom - 0.8F;
        // For the 49-unit box from the earlier example this is 49 - 4.8 = 44.2.
        float availableWidth = barRight - barLeft;

        // Boxes 4.8 units wide or narrower get no bar.
        if (availableWidth <= 0.0F) {
            return;
        }

        // Тёмная подложка даёт контраст для заполнения.
        int trackAlpha = clamp(Math.round(95.0F * (backgroundAlpha / 255.0F)), 30, 100);

        drawPanel(
                buffer,
                matrix,
                barLeft,
                barTop,
                barRight,
                barBottom,
                0.8F,
                argb(trackAlpha, 4, 6, 12),
                light
        );

        // The trail is drawn only where it exceeds the fill by more than 0.002, about 0.09 units
        // on a 44.2-unit bar, and the fill drawn afterwards covers the rest.
        if (damageTrailProgress > displayedProgress + 0.002F) {
            float trailRight = barLeft + availableWidth * damageTrailProgress;

            drawDamageTrail(
                    buffer,
                    matrix,
                    barLeft,
                    barTop,
                    trailRight,
                    barBottom,
                    backgroundAlpha,
                    light
            );
        }

        // An empty bar skips the fill, its glow and the flash; the track and trail are already
        // drawn.
        if (displayedProgress <= 0.001F) {
            return;
        }

        float fillRight = barLeft + availableWidth * displayedProgress;
        // Only the RGB of the health color is kept; its alpha comes from the background alpha.
        int healthRgb = healthData.healthColor() & 0x00FFFFFF;

        // Лёгкий ореол сдержанно подсвечивает заполнение.
        int glowAlpha = clamp(Math.round(38.0F * (backgroundAlpha / 255.0F)), 12, 42);

        drawPanel(
                buffer,
                matrix,
                barLeft - 0.4F,
                barTop - 0.4F,
                fillRight + 0.4F,
                barBottom + 0.4F,
                1.1F,
                withAlpha(healthRgb, glowAlpha),
                light
        );

        // At alpha 255 this is 210; at alpha 64 it is round(52.7) = 53, lifted to 110 so the fill
        // stays readable on faint backgrounds.
        int fillAlpha = clamp(Math.round(210.0F * (backgroundAlpha / 255.0F)), 110, 225);

        drawPanel(
                buffer,
                matrix,
                barLeft,
                barTop,
                fillRight,
                barBottom,
                0.8F,
                withAlpha(healthRgb, fillAlpha),
                light
        );

        // При уроне у края заполнения видна короткая белая вспышка.
        float damageFlash = clamp(healthData.damageFlash(), 0.0F, 1.0F);

        // damageFlash is treated as a 0..1 strength, e.g. 0.5 gives flash alpha 95.
        if (damageFlash > 0.01F) {
            int flashAlpha = clamp(Math.round(190.0F * damageFlash), 0, 190);
            // Between 0.5 and 1.8 units; for a fill only 0.3 wide the 0.5 width is clipped on the
            // left by the max with barLeft below.
            float flashWidth = Math.min(1.8F, Math.max(0.5F, fillRight - barLeft));

            drawPanel(
                    buffer,
                    matrix,
                    Math.max(barLeft, fillRight - flashWidth),
                    barTop - 0.15F,
                    fillRight + 0.25F,
                    barBottom + 0.15F,
                    0.8F,
                    argb(flashAlpha, 255, 255, 255),
                    light
            );
        }
    }

    // Красный след рисуется под заполнением и показывает недавно потерянное ХП.
    private static void drawDamageTrail(
            class_4588 buffer,
            Matrix4f matrix,
            float barLeft,
            float barTop,
            float trailRight,
            float barBottom,
            int backgroundAlpha,
            int light
    ) {
        // The glow, body and tip all scale with background alpha but keep a floor so the trail
        // never vanishes on faint tags.
        int glowAlpha = clamp(Math.round(50.0F * (backgroundAlpha / 255.0F)), 10, 54);

        drawPanel(
                buffer,
                matrix,
                barLeft - 0.35F,
                barTop - 0.35F,
                trailRight + 0.35F,
                barBottom + 0.35F,
                1.1F,
                withAlpha(DAMAGE_TRAIL_COLOR, glowAlpha),
                light
        );

        int trailAlpha = clamp(Math.round(185.0F * (backgroundAlpha / 255.0F)), 80, 195);

        drawPanel(
                buffer,
                matrix,
                barLeft,
                barTop,
                trailRight,
                barBottom,
                0.8F,
                withAlpha(DAMAGE_TRAIL_COLOR, trailAlpha),
                light
        );

        // Более яркий кончик делает след урона читаемым.
        float tipWidth = Math.min(0.9F, Math.max(0.35F, trailRight - barLeft));
        // Tip width follows the same rule as the health flash, capped at 0.9 units, floored at
        // 0.35.
        int tipAlpha = clamp(Math.round(205.0F * (backgroundAlpha / 255.0F)), 100, 215);

        drawPanel(
                buffer,
                matrix,
                Math.max(barLeft, trailRight - tipWidth),
                barTop - 0.08F,
                trailRight + 0.10F,
                barBottom + 0.08F,
                0.55F,
                withAlpha(DAMAGE_TRAIL_TIP_COLOR, tipAlpha),
                light
        );
    }

    /**
     * Returns the trail position as a 0..1 fraction of the bar, always at least displayedProgress.
     */
    private static float updateDamageTrail(
            String playerName,
            float displayedProgress,
            float targetProgress
    ) {
        // Monotonic nanoTime drives hold, step size and expiry.
        long currentTime = System.nanoTime();

        // ConcurrentHashMap.compute runs this function atomically for the key, so a state is only
        // mutated here for its own name.
        DamageTrailState state = DAMAGE_TRAIL_STATES.compute(playerName, (name, previousState) -> {
            // The first sighting starts with the trail equal to the fill, so no trail shows until
            // health drops.
            if (previousState == null) {
                return new DamageTrailState(
                        displayedProgress,
                        displayedProgress,
                        targetProgress,
                        currentTime,
                        currentTime,
                        currentTime
                );
            }

            // Clamped so a long gap, such as a tag off screen, moves the trail at most one 0.1 s
            // step and a negative gap never moves it.
            float deltaSeconds = clamp(
                    (currentTime - previousState.lastUpdateTime) / 1_000_000_000.0F,
                    0.0F,
                    0.10F
            );

            // A target drop larger than 0.0005 pins the trail at the highest previous level, e.g.
            // a target going 0.8 to 0.5 keeps the trail at 0.8, and restarts the 260 ms hold.
            if (targetProgress < previousState.lastTargetProgress - 0.0005F) {
                previousState.trailProgress = Math.max(
                        previousState.trailProgress,
                        Math.max(previousState.lastDisplayedProgress, previousState.lastTargetProgress)
                );

                previousState.holdUntilTime = currentTime + DAMAGE_TRAIL_HOLD_NANOS;
            }

            // Healing snaps the trail to the fill and ends any hold, so no red shows above rising
            // health.
            if (targetProgress > previousState.lastTargetProgress + 0.0005F) {
                previousState.trailProgress = displayedProgress;
                previousState.holdUntilTime = currentTime;
            }

            // While the hold lasts the trail stays put; afterwards it closes in on the fill, e.g.
            // from 1.0 toward 0.5 with a 0.05 s step it moves to about 0.92.
            if (currentTime >= previousState.holdUntilTime) {
                previousState.trailProgress = approachExponential(
                        previousState.trailProgress,
                        displayedProgress,
                        DAMAGE_TRAIL_SPEED,
                        deltaSeconds
                );
            }

            // The trail never falls below the fill.
            previousState.trailProgress = Math.max(previousState.trailProgress, displayedProgress);
            previousState.trailProgress = clamp(previousState.trailProgress, 0.0F, 1.0F);

            // These become the baselines for the drop and rise tests on the next call.
            previousState.lastDisplayedProgress = displayedProgress;
            previousState.lastTargetProgress = targetProgress;
            previousState.lastUpdateTime = currentTime;
            previousState.lastSeenTime = currentTime;

            return previousState;
        });

        // Runs after compute returns rather than inside the remapping function, which must not
        // modify the map itself.
        cleanOldTrailStates(currentTime);

        return state.trailProgress;
    }

    /**
     * Frame-rate independent easing: the remaining gap shrinks by exp(-speed * deltaSeconds), so
     * two 0.05 s steps equal one 0.1 s step.
     */
    private static float approachExponential(
            float current,
            float target,
            float speed,
            float deltaSeconds
    ) {
        if (deltaSeconds <= 0.0F) {
            return current;
        }

        // With speed 3.4 and 0.05 s, factor = 1 - e^-0.17 ≈ 0.156.
        float factor = 1.0F - (float) Math.exp(-speed * deltaSeconds);

        return current + (target - current) * factor;
    }

    /**
     * Called on every trail update but does work only once per interval.
     */
    private static void cleanOldTrailStates(long currentTime) {
        if (currentTime - lastTrailCleanupTime < TRAIL_CLEANUP_INTERVAL_NANOS) {
            return;
        }

        lastTrailCleanupTime = currentTime;

        // Removes entries whose last update is over 10 s old; the removal goes through the
        // concurrent map, so concurrent updates of other keys are not lost.
        DAMAGE_TRAIL_STATES.entrySet().removeIf(entry ->
                currentTime - entry.getValue().lastSeenTime > TRAIL_STATE_LIFETIME_NANOS
        );
    }

    /**
     * Mutable per-name animation state, changed only inside the compute function in
     * updateDamageTrail.
     */
    @Environment(EnvType.CLIENT)
    private static final class DamageTrailState {
        /**
         * Current trail end as a 0..1 bar fraction.
         */
        private float trailProgress;
        /**
         * Fill fraction from the previous update, used to pin the trail when health drops.
         */
        private float lastDisplayedProgress;
        /**
         * Target fraction from the previous update, compared with the new one to detect damage or
         * healing.
         */
        private float lastTargetProgress;
        /**
         * nanoTime before which the trail must not shrink.
         */
        private long holdUntilTime;
        /**
         * nanoTime of the previous update, used for the step size.
         */
        private long lastUpdateTime;
        /**
         * nanoTime checked by the stale-entry sweep; set with lastUpdateTime on every update.
         */
        private long lastSeenTime;

        private DamageTrailState(
                float trailProgress,
                float lastDisplayedProgress,
                float lastTargetProgress,
                long holdUntilTime,
                long lastUpdateTime,
                long lastSeenTime
        ) {
            this.trailProgress = trailProgress;
            this.lastDisplayedProgress = lastDisplayedProgress;
            this.lastTargetProgress = lastTargetProgress;
            this.holdUntilTime = holdUntilTime;
            this.lastUpdateTime = lastUpdateTime;
            this.lastSeenTime = lastSeenTime;
        }
    }

    // Стабильный ключ для анимаций — часть видимого текста до двойного пробела.
    private static String getStablePlayerName(class_2561 text) {
        String visibleText = text.getString();
        // For "Steve  20 HP" the key is "Steve"; single spaces stay part of the name.
        int separatorIndex = visibleText.indexOf("  ");

        // Index 0, a leading double space, keeps the whole text rather than returning an empty
        // key.
        if (separatorIndex > 0) {
            return visibleText.substring(0, separatorIndex);
        }

        return visibleText;
    }

    /**
     * Three growing rounded rectangles stack into a soft halo; each widens its end by the same
     * margin as the rectangle so the rounded ends keep matching the panel's.
     */
    private static void drawGlow(
            class_4588 buffer,
            Matrix4f matrix,
            float left,
            float top,
            float right,
            float bottom,
            int glowRgb,
            int backgroundAlpha,
            int light
    ) {
        // At alpha 255 the raw values 18, 28 and 41 are capped to 16, 24 and 34, so the outermost
        // ring stays faintest.
        int outerAlpha = clamp(Math.round(backgroundAlpha * 0.07F), 0, 16);
        int middleAlpha = clamp(Math.round(backgroundAlpha * 0.11F), 0, 24);
        int innerAlpha = clamp(Math.round(backgroundAlpha * 0.16F), 0, 34);

        // Layers with zero alpha are skipped instead of emitting invisible quads.
        if (outerAlpha > 0) {
            drawPanel(
                    buffer,
                    matrix,
                    left - 3.0F,
                    top - 3.0F,
                    right + 3.0F,
                    bottom + 3.0F,
                    CAP_WIDTH + 3.0F,
                    withAlpha(glowRgb, outerAlpha),
                    light
            );
        }

        if (middleAlpha > 0) {
            drawPanel(
                    buffer,
                    matrix,
                    left - 2.0F,
                    top - 2.0F,
                    right + 2.0F,
                    bottom + 2.0F,
                    CAP_WIDTH + 2.0F,
                    withAlpha(glowRgb, middleAlpha),
                    light
            );
        }

        if (innerAlpha > 0) {
            drawPanel(
                    buffer,
                    matrix,
                    left - 1.2F,
                    top - 1.2F,
                    right + 1.2F,
                    bottom + 1.2F,
                    CAP_WIDTH + 1.2F,
                    withAlpha(glowRgb, innerAlpha),
                    light
            );
        }
    }

    /**
     * The border is a full rounded rectangle 0.8 units larger on each side, drawn before the main
     * panel, which is laid over its middle so mostly the 0.8-unit margin shows.
     */
    private static void drawBorder(
            class_4588 buffer,
            Matrix4f matrix,
            float left,
            float top,
            float right,
            float bottom,
            int borderRgb,
            int backgroundAlpha,
            int light
    ) {
        // Тонкая мягкая обводка, чтобы плашка оставалась главным визуальным элементом.
        int borderAlpha = clamp(Math.round(70.0F * (backgroundAlpha / 255.0F)), 0, 90);

        // Zero only for background alpha 1, as round(0.27) = 0; alpha 0 never reaches here.
        if (borderAlpha <= 0) {
            return;
        }

        drawPanel(
                buffer,
                matrix,
                left - 0.8F,
                top - 0.8F,
                right + 0.8F,
                bottom + 0.8F,
                CAP_WIDTH + 0.8F,
                withAlpha(borderRgb, borderAlpha),
                light
        );
    }

    private static void drawMovingShine(
            class_4588 buffer,
            Matrix4f matrix,
            class_2561 text,
            float left,
            float top,
            float right,
            float bottom,
            int backgroundAlpha,
            int light
    ) {
        // Смещение по имени, чтобы блики разных игроков не шли синхронно.
        String stableName = getStablePlayerName(text);

        // floorMod keeps the offset in 0..3599 even for negative hash codes.
        long playerOffset = Math.floorMod(stableName.hashCode(), (int) SHINE_DURATION_MS);
        // Uses wall-clock milliseconds, unlike the nanoTime used by the damage trail.
        long animationTime = (System.currentTimeMillis() + playerOffset) % SHINE_DURATION_MS;

        float phase = animationTime / (float) SHINE_DURATION_MS;
        // Phase 0.3 gives activePhase 0.4; phases from 0.75 on give 1 or more and draw nothing,
        // which is the pause.
        float activePhase = phase / 0.75F;

        // Returns before the alpha check, so nothing is drawn during the pause.
        if (activePhase >= 1.0F) {
            return;
        }

        // Smoothstep делает вход и выход мягче, чем линейное движение.
        float smoothPhase = activePhase * activePhase * (3.0F - 2.0F * activePhase);

        float shineWidth = 5.0F;
        float travelStart = left + 2.0F;
        // The shine needs a box wider than 9 units (2 + 5 + 2) to travel.
        float travelEnd = right - shineWidth - 2.0F;

        if (travelEnd <= travelStart) {
            return;
        }

        // activePhase 0.4 eases to 0.16 * (3 - 0.8) = 0.352 of the travel distance.
        float shineLeft = lerp(travelStart, travelEnd, smoothPhase);

        int shineAlpha = clamp(Math.round(42.0F * (backgroundAlpha / 255.0F)), 0, 48);

        if (shineAlpha <= 0) {
            return;
        }

        // The shine stops at bottom - 2.4, 0.4 above the health bar top.
        drawPanel(
                buffer,
                matrix,
                shineLeft,
                top + 1.1F,
                shineLeft + shineWidth,
                bottom - 2.4F,
                2.2F,
                argb(shineAlpha, 255, 255, 255),
                light
        );
    }

    /**
     * Cycles through the three configured colors, one third of the duration per pair.
     */
    private static int getAnimatedBorderColor(ModConfig config) {
        // A duration of zero or less is treated as 1 ms, so the modulo never divides by zero.
        int duration = Math.max(1, config.gradientDurationMs);
        // With duration 3000 and time % 3000 = 1500, position is 0.5, which falls in the second
        // segment with fraction (0.5 - 1/3) * 3 = 0.5.
        float position = (System.currentTimeMillis() % duration) / (float) duration;

        if (position < 1.0F / 3.0F) {
            return ColorUtil.lerpRgb(
                    config.gradientColor1,
                    config.gradientColor2,
                    position * 3.0F
            );
        }

        if (position < 2.0F / 3.0F) {
            return ColorUtil.lerpRgb(
                    config.gradientColor2,
                    config.gradientColor3,
                    (position - 1.0F / 3.0F) * 3.0F
            );
        }

        return ColorUtil.lerpRgb(
                config.gradientColor3,
                config.gradientColor1,
                (position - 2.0F / 3.0F) * 3.0F
        );
    }

    /**
     * Horizontal three-slice over the full texture height: fixed ends from the texture edges and a
     * stretched middle from texels 7 to 9.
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

        // Inverted or empty rectangles are skipped, e.g. an inset glass layer on a very thin box.
        if (totalWidth <= 0.0F || totalHeight <= 0.0F) {
            return;
        }

        // The end width is limited to half the width, e.g. an 8-wide panel asking for 6 gets 4, so
        // the two ends never overlap.
        float capWidth = Math.min(Math.max(0.0F, requestedCapWidth), totalWidth / 2.0F);
        float innerLeft = left + capWidth;
        float innerRight = right - capWidth;

        // Левый конец берётся с левого края текстуры шириной capWidth пикселей.
        drawQuad(
                buffer,
                matrix,
                left,
                top,
                innerLeft,
                bottom,
                0.0F / TEXTURE_SIZE,
                0.0F,
                capWidth / TEXTURE_SIZE,
                1.0F,
                color,
                light
        );

        // Середина растягивает центральную полосу текстуры шириной 2/16.
        if (innerRight > innerLeft) {
            // False only when the ends take half the width each and meet in the middle.
            drawQuad(
                    buffer,
                    matrix,
                    innerLeft,
                    top,
                    innerRight,
                    bottom,
                    7.0F / TEXTURE_SIZE,
                    0.0F,
                    9.0F / TEXTURE_SIZE,
                    1.0F,
                    color,
                    light
            );
        }

        // Правый конец берётся с правого края текстуры.
        drawQuad(
                buffer,
                matrix,
                innerRight,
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
     * Emits one textured quad at BACKGROUND_Z; each vertex carries the matrix-transformed
     * position, the packed color, a UV pair and the light value, in that order.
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
        // Corners go top-left, bottom-left, bottom-right, top-right, with UVs matching each
        // corner.
        buffer.method_22918(matrix, left, top, BACKGROUND_Z).method_39415(color).method_22913(minU, minV).method_60803(light);
        buffer.method_22918(matrix, left, bottom, BACKGROUND_Z).method_39415(color).method_22913(minU, maxV).method_60803(light);
        buffer.method_22918(matrix, right, bottom, BACKGROUND_Z).method_39415(color).method_22913(maxU, maxV).method_60803(light);
        buffer.method_22918(matrix, right, top, BACKGROUND_Z).method_39415(color).method_22913(maxU, minV).method_60803(light);
    }

    /**
     * Replaces the alpha byte, e.g. withAlpha(0xFF3B50, 54) gives 0x36FF3B50.
     */
    private static int withAlpha(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Each channel is masked to 8 bits, e.g. argb(30, 255, 255, 255) gives 0x1EFFFFFF.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return ((alpha & 0xFF) << 24)
                | ((red & 0xFF) << 16)
                | ((green & 0xFF) << 8)
                | (blue & 0xFF);
    }

    /**
     * Progress 0 returns start and 1 returns end; values outside 0..1 extrapolate.
     */
    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    /**
     * Upper bound is applied first, then the lower bound.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Integer version used for all alpha limits.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
