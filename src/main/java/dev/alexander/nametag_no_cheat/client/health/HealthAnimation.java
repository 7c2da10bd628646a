/*
 * Tracks each player's health from HealthProvider to produce a smoothed displayed value and a
 * short fading flash after each drop. getDisplayedHealth creates the state on first sight and
 * records damage times. getDamageFlashProgress only reads that state, so it returns 0 until
 * getDisplayedHealth has seen both the player and a drop.
 */
package dev.alexander.nametag_no_cheat.client.health;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11890;

@Environment(EnvType.CLIENT)
public final class HealthAnimation {
    private static final float ANIMATION_SPEED = 8.0F;
    private static final long DAMAGE_FLASH_DURATION = 350_000_000L;
    private static final Map<class_11890, HealthState> STATES = new WeakHashMap<>();

    private HealthAnimation() {
    }

    public static float getDisplayedHealth(class_11890 player) {
        float targetHealth = HealthProvider.getHealth(player);
        long currentTime = System.nanoTime();

        HealthState state = STATES.get(player);
        if (state == null) {
            // The first sample shows the true health at once, with no animation and no flash.
            STATES.put(player, new HealthState(targetHealth, targetHealth, currentTime));
            return targetHealth;
        }

        // Any fall of more than 0.001 below the previous sample counts as damage and restarts the
        // flash; rises never do.
        if (targetHealth < state.lastTargetHealth - 0.001F) {
            state.lastDamageTime = currentTime;
        }

        state.lastTargetHealth = targetHealth;

        float deltaSeconds = (currentTime - state.lastUpdateTime) / 1_000_000_000.0F;
        deltaSeconds = Math.min(deltaSeconds, 0.1F);

        state.lastUpdateTime = currentTime;

        // Exponential approach at speed 8: a capped dt of 0.1 s covers about 55% of the gap.
        float progress = 1.0F - (float) Math.exp(-ANIMATION_SPEED * deltaSeconds);
        state.displayedHealth += (targetHealth - state.displayedHealth) * progress;

        if (Math.abs(targetHealth - state.displayedHealth) < 0.01F) {
            state.displayedHealth = targetHealth;
        }

        return state.displayedHealth;
    }

    public static float getDamageFlashProgress(class_11890 player) {
        HealthState state = STATES.get(player);
        // A lastDamageTime of 0 marks a player not yet seen taking damage.
        if (state == null || state.lastDamageTime == 0L) {
            return 0.0F;
        }

        long elapsed = System.nanoTime() - state.lastDamageTime;
        if (elapsed >= DAMAGE_FLASH_DURATION) {
            return 0.0F;
        }

        // Fades linearly from 1 to 0 over 350 ms; 175 ms after a hit it returns 0.5.
        float progress = elapsed / (float) DAMAGE_FLASH_DURATION;
        return 1.0F - progress;
    }

    @Environment(EnvType.CLIENT)
    private static final class HealthState {
        private float displayedHealth;
        private float lastTargetHealth;
        private long lastUpdateTime;
        private long lastDamageTime;

        private HealthState(float displayedHealth, float lastTargetHealth, long lastUpdateTime) {
            this.displayedHealth = displayedHealth;
            this.lastTargetHealth = lastTargetHealth;
            this.lastUpdateTime = lastUpdateTime;
            this.lastDamageTime = 0L;
        }
    }
}
