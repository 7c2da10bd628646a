/*
 * Turns a per-object death timer into animation values. getSnapshot treats the given class_11890
 * as dead when method_29504 is true, method_6032 is at or below zero, or field_6213 is positive.
 * The first call that finds it dead stores a start time, and later calls measure progress over
 * 1.05 s, plus a flash that fades during the first 22% of that span. A call that finds it alive
 * drops the entry, so the next death starts again from zero.
 */
package dev.alexander.nametag_no_cheat.client.animation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11890;

@Environment(EnvType.CLIENT)
public final class DeathAnimation {
    private static final long DURATION_NANOS = 1_050_000_000L;

    /**
     * Weak keys let an entry go once its object is otherwise unreferenced, but the get-then-put
     * below still needs the explicit synchronized block.
     */
    private static final Map<class_11890, DeathState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DeathAnimation() {
    }

    public static Snapshot getSnapshot(class_11890 player) {
        boolean dead = player.method_29504()
                || player.method_6032() <= 0.0F
                || player.field_6213 > 0;
        float direction = (player.method_5667().hashCode() & 1) == 0 ? -1.0F : 1.0F;

        if (!dead) {
            synchronized (STATES) {
                STATES.remove(player);
            }
            return new Snapshot(0.0F, 0.0F, direction);
        }

        long now = System.nanoTime();
        synchronized (STATES) {
            DeathState state = STATES.get(player);
            if (state == null) {
                state = new DeathState(now);
                STATES.put(player, state);
            }

            float progress = clamp((now - state.startTime) / (float) DURATION_NANOS, 0.0F, 1.0F);
            // Example: progress 0.11 gives flashProgress 0.5, smoothstep 0.5 and flash 0.5; from
            // progress 0.22 on, flash is 0.
            float flashProgress = clamp(progress / 0.22F, 0.0F, 1.0F);
            float flash = 1.0F - smoothstep(flashProgress);
            return new Snapshot(progress, flash, direction);
        }
    }

    private static float smoothstep(float value) {
        float t = clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(float progress, float flash, float direction) {
    }

    @Environment(EnvType.CLIENT)
    private static final class DeathState {
        private final long startTime;

        private DeathState(long startTime) {
            this.startTime = startTime;
        }
    }
}
