/*
 * Eases focus values toward 1 while something is aimed at and back to 0 otherwise.
 * getTargetProgress keeps one value per class_11890, with goal 1 when
 * class_310.method_1551().field_1692 is that same object. getGlobalFocusProgress keeps one shared
 * value whose goal is 1 whenever field_1692 is any class_11890. Both step by the real time since
 * their own last call, so the values change only when polled. Gain runs at 15/s and loss at 10/s,
 * and a value snaps to its goal once within 0.001.
 */
package dev.alexander.nametag_no_cheat.client.animation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11890;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class TargetAnimation {
    private static final float FOCUS_GAIN_SPEED = 15.0f;
    private static final float FOCUS_LOSS_SPEED = 10.0f;

    private static final Map<class_11890, TargetState> PLAYER_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static float globalFocusProgress = 0.0f;
    private static long lastGlobalUpdateTime = 0L;

    private TargetAnimation() {
    }

    public static float getTargetProgress(class_11890 player) {
        class_310 client = class_310.method_1551();
        boolean isTargeted = client.field_1692 == player;
        float goal = isTargeted ? 1.0f : 0.0f;

        long nowNanos = System.nanoTime();
        synchronized (PLAYER_STATES) {
            TargetState state = PLAYER_STATES.get(player);
            if (state == null) {
                // A new entry has zero elapsed time, so its first call returns 0 even if the
                // object is already targeted.
                state = new TargetState(0.0f, nowNanos);
                PLAYER_STATES.put(player, state);
            }

            // Caps each step at 0.1 s, so after a long pause a gaining value moves at most 1 -
            // e^-1.5, about 78% of the way.
            float elapsedSeconds = clamp((nowNanos - state.lastUpdateTime) / 1_000_000_000.0f, 0.0f, 0.1f);
            float speed = isTargeted ? FOCUS_GAIN_SPEED : FOCUS_LOSS_SPEED;
            state.progress = approachExponential(state.progress, goal, speed, elapsedSeconds);

            if (Math.abs(state.progress - goal) < 0.001f) {
                state.progress = goal;
            }
            state.progress = clamp(state.progress, 0.0f, 1.0f);
            state.lastUpdateTime = nowNanos;
            return state.progress;
        }
    }

    public static synchronized float getGlobalFocusProgress() {
        class_310 client = class_310.method_1551();
        boolean targetingPlayer = client.field_1692 instanceof class_11890;
        float goal = targetingPlayer ? 1.0f : 0.0f;

        long nowNanos = System.nanoTime();
        // The first call only records the time and returns 0.
        if (lastGlobalUpdateTime == 0L) {
            lastGlobalUpdateTime = nowNanos;
            return globalFocusProgress;
        }

        float elapsedSeconds = clamp((nowNanos - lastGlobalUpdateTime) / 1_000_000_000.0f, 0.0f, 0.1f);
        float speed = targetingPlayer ? FOCUS_GAIN_SPEED : FOCUS_LOSS_SPEED;
        globalFocusProgress = approachExponential(globalFocusProgress, goal, speed, elapsedSeconds);
        if (Math.abs(globalFocusProgress - goal) < 0.001f) {
            globalFocusProgress = goal;
        }
        globalFocusProgress = clamp(globalFocusProgress, 0.0f, 1.0f);
        lastGlobalUpdateTime = nowNanos;
        return globalFocusProgress;
    }

    private static float approachExponential(float current, float target, float speed, float deltaSeconds) {
        if (deltaSeconds <= 0.0f) {
            return current;
        }

        // Example: speed 15 over 0.016 s gives blend 1 - e^-0.24 ≈ 0.21, which covers 21% of the
        // remaining gap; smaller steps over the same time compound to the same total.
        float blend = 1.0f - (float) Math.exp(-speed * deltaSeconds);
        return current + (target - current) * blend;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Environment(EnvType.CLIENT)
    private static final class TargetState {
        private float progress;
        private long lastUpdateTime;

        private TargetState(float progress, long lastUpdateTime) {
            this.progress = progress;
            this.lastUpdateTime = lastUpdateTime;
        }
    }
}
