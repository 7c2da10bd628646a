/*
 * Eases the value of player.method_6067(), floored at 0, into a displayed value that moves toward
 * it over time, with one state per player in a weak, synchronized map. Each call measures the time
 * since that player's previous call and steps along an exponential curve, faster when rising
 * (speed 11) than when falling (speed 7).
 */
package dev.alexander.nametag_no_cheat.client.health;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11890;

@Environment(EnvType.CLIENT)
public final class AbsorptionAnimation {
    private static final float GAIN_SPEED = 11.0F;
    private static final float LOSS_SPEED = 7.0F;
    private static final Map<class_11890, AbsorptionState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private AbsorptionAnimation() {
    }

    public static float getDisplayedAbsorption(class_11890 player) {
        float targetAbsorption = Math.max(0.0F, player.method_6067());
        long currentTime = System.nanoTime();

        synchronized (STATES) {
            AbsorptionState state = STATES.get(player);

            // A newly seen player starts at 0 and returns 0 once, so absorption the player already
            // has animates up on later calls.
            if (state == null) {
                state = new AbsorptionState(0.0F, currentTime);
                STATES.put(player, state);
                return state.displayedAbsorption;
            }

            // Elapsed time is capped at 0.1 s, so after a long gap one call moves at most about
            // 67% of the remaining distance at speed 11.
            float deltaSeconds = clamp((currentTime - state.lastUpdateTime) / 1_000_000_000.0F, 0.0F, 0.1F);
            float animationSpeed = targetAbsorption > state.displayedAbsorption ? GAIN_SPEED : LOSS_SPEED;

            state.displayedAbsorption = approachExponential(
                    state.displayedAbsorption,
                    targetAbsorption,
                    animationSpeed,
                    deltaSeconds
            );

            // Snaps to the target within 0.01 because the curve alone never reaches it exactly.
            if (Math.abs(state.displayedAbsorption - targetAbsorption) < 0.01F) {
                state.displayedAbsorption = targetAbsorption;
            }

            state.displayedAbsorption = Math.max(0.0F, state.displayedAbsorption);
            state.lastUpdateTime = currentTime;
            return state.displayedAbsorption;
        }
    }

    private static float approachExponential(float current, float target, float speed, float deltaSeconds) {
        if (deltaSeconds <= 0.0F) {
            return current;
        }

        // With speed 11 and dt 0.05 the factor is about 0.42, so a step from 0 toward 4 lands near
        // 1.69.
        float factor = 1.0F - (float) Math.exp(-speed * deltaSeconds);
        return current + (target - current) * factor;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Environment(EnvType.CLIENT)
    private static final class AbsorptionState {
        private float displayedAbsorption;
        private long lastUpdateTime;

        private AbsorptionState(float displayedAbsorption, long lastUpdateTime) {
            this.displayedAbsorption = displayedAbsorption;
            this.lastUpdateTime = lastUpdateTime;
        }
    }
}
