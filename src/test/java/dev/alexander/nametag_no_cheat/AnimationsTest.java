/*
 * Tests the client-side animations against real time. Each Thread.sleep of FRAME_MILLIS is longer
 * than the 0.1 s cap, so every sleep followed by a query counts as exactly one capped step, and
 * the expected values can be computed in closed form. Loops call the getters once per sleep so
 * that each step is taken, even where the result is not asserted. Players come from
 * NameTagMixinsTest.player, whose name-derived UUIDs fix values such as the death direction.
 */
package dev.alexander.nametag_no_cheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alexander.nametag_no_cheat.client.animation.DeathAnimation;
import dev.alexander.nametag_no_cheat.client.animation.TargetAnimation;
import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.health.AbsorptionAnimation;
import dev.alexander.nametag_no_cheat.client.health.HealthAnimation;

import example.Host;

import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_11661;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class AnimationsTest {
    /** At least the 0.1 s step that the animations cap a frame to. */
    private static final long FRAME_MILLIS = 110L;

    @Test
    void healthEasesDownAfterAHitAndTheFlashFadesIn350Milliseconds() throws Exception {
        class_1657 player = NameTagMixinsTest.player("Mia", 5.0D);
        assertEquals(20.0F, HealthAnimation.getDisplayedHealth(player));
        assertEquals(0.0F, HealthAnimation.getDamageFlashProgress(player));

        player.method_6033(10.0F);
        Thread.sleep(FRAME_MILLIS);
        float eased = HealthAnimation.getDisplayedHealth(player);
        // Health eases by a factor of 1 - e^-0.8 per step. For the drop from 20 to 10 that is 20 -
        // 10 × 0.5507, about 14.49.
        assertEquals(20.0F - 10.0F * (1.0F - (float) Math.exp(-0.8D)), eased, 1.0E-3F, "one capped 0.1 s step");
        assertTrue(HealthAnimation.getDamageFlashProgress(player) > 0.9F);

        // After twelve more steps, about 1.4 s in all, the eased value is asserted to equal 10
        // exactly, so it snaps to the target once close. The 350 ms flash is over by then.
        for (int frame = 0; frame < 12; frame++) {
            Thread.sleep(FRAME_MILLIS);
            HealthAnimation.getDisplayedHealth(player);
        }
        assertEquals(10.0F, HealthAnimation.getDisplayedHealth(player), "settles exactly");
        assertEquals(0.0F, HealthAnimation.getDamageFlashProgress(player));
        // A rise from 10 to 15 is healing and leaves the flash at 0.
        player.method_6033(15.0F);
        HealthAnimation.getDisplayedHealth(player);
        assertEquals(0.0F, HealthAnimation.getDamageFlashProgress(player), "healing does not flash");
    }

    @Test
    void absorptionRisesFromZeroFasterThanItFalls() throws Exception {
        class_1657 player = NameTagMixinsTest.player("Nia", 5.0D);
        player.method_6073(8.0F);
        assertEquals(0.0F, AbsorptionAnimation.getDisplayedAbsorption(player));
        Thread.sleep(FRAME_MILLIS);
        float risen = AbsorptionAnimation.getDisplayedAbsorption(player);
        // Absorption rises by 1 - e^-1.1 per step, so 8 becomes about 5.34 after one step. It
        // falls by e^-0.7 per step, so 5.34 drops to about 2.65.
        assertEquals(8.0F * (1.0F - (float) Math.exp(-1.1D)), risen, 1.0E-3F);

        player.method_6073(0.0F);
        Thread.sleep(FRAME_MILLIS);
        assertEquals(risen * (float) Math.exp(-0.7D), AbsorptionAnimation.getDisplayedAbsorption(player), 1.0E-3F);
    }

    @Test
    void deathRunsFromTheFirstDeadFrameAndRestartsAfterRevival() throws Exception {
        class_1657 player = NameTagMixinsTest.player("Ola", 5.0D);
        // The death direction follows the parity of the UUID's hash: even gives -1 and odd gives
        // +1.
        float direction = (player.method_5667().hashCode() & 1) == 0 ? -1.0F : 1.0F;
        assertEquals(new DeathAnimation.Snapshot(0.0F, 0.0F, direction), DeathAnimation.getSnapshot(player));

        player.method_6033(0.0F);
        // On the first query at 0 health, progress is 0 and the flash is full at 1.
        assertEquals(new DeathAnimation.Snapshot(0.0F, 1.0F, direction), DeathAnimation.getSnapshot(player));
        Thread.sleep(300L);
        DeathAnimation.Snapshot later = DeathAnimation.getSnapshot(player);
        // Progress above 0.28 after 300 ms puts the full run at under about 1.07 s, and it is
        // still below 1.
        assertTrue(later.progress() > 0.28F && later.progress() < 1.0F, String.valueOf(later.progress()));
        assertEquals(0.0F, later.flash(), "the flash is over after 22%");

        player.method_6033(20.0F);
        assertEquals(0.0F, DeathAnimation.getSnapshot(player).progress());
        // With health back at 20, setting field_6213 to 3 alone makes the next query treat the
        // player as newly dead, with the snapshot reset.
        player.field_6213 = 3;
        assertEquals(new DeathAnimation.Snapshot(0.0F, 1.0F, direction), DeathAnimation.getSnapshot(player),
                "a new death starts over; death time alone counts as dead");
    }

    @Test
    void theTargetGrowsWhileOtherLabelsDimAndFocusFadesWhenTheCrosshairLeaves() throws Exception {
        // A new config restores the defaults, which hold the 1.1 scale and the 0.62 dimming
        // checked below.
        ModConfig.INSTANCE = new ModConfig();
        class_1657 target = NameTagMixinsTest.player("Pia", 5.0D);
        class_1657 other = NameTagMixinsTest.player("Quin", 5.0D);
        class_310 client = class_310.method_1551();
        client.field_1692 = target;
        // The first queries register both players before any time passes.
        TargetAnimation.getTargetProgress(target);
        TargetAnimation.getTargetProgress(other);
        for (int frame = 0; frame < 6; frame++) {
            Thread.sleep(FRAME_MILLIS);
            TargetAnimation.getTargetProgress(other);
            TargetAnimation.getGlobalFocusProgress();
            // The target passes 0.75 after a single step and stays above it for all six.
            assertTrue(TargetAnimation.getTargetProgress(target) > 0.75F);
        }
        assertEquals(1.0F, TargetAnimation.getTargetProgress(target));
        assertEquals(0.0F, TargetAnimation.getTargetProgress(other));
        assertEquals(1.0F, TargetAnimation.getGlobalFocusProgress());

        assertEquals(1.1F, drawnText(target).matrix().m00(), 1.0E-4F);
        class_327.Draw dimmed = drawnText(other);
        assertEquals(1.0F, dimmed.matrix().m00(), 1.0E-4F);
        // The dimmed label's alpha byte is round(255 × 0.62), which is 158.
        assertEquals(Math.round(255 * 0.62F), dimmed.color() >>> 24);

        // With nothing under the crosshair, eight steps bring the shared focus progress back to
        // exactly 0.
        client.field_1692 = null;
        for (int frame = 0; frame < 8; frame++) {
            Thread.sleep(FRAME_MILLIS);
            TargetAnimation.getGlobalFocusProgress();
        }
        assertEquals(0.0F, TargetAnimation.getGlobalFocusProgress());
    }

    /** The label's own text draw, as LabelCommandRendererMixin makes it this frame. */
    private static class_327.Draw drawnText(class_1657 player) {
        class_327 font = new class_327();
        // The label comes from a fresh state update, so it reflects this frame's target progress.
        // It is drawn as opaque white on an opaque background, and the first draw recorded is the
        // label's own text.
        class_2561 label = Host.updateRenderState(new class_1007(0.0D, 0.0D, 0.0D), player).field_53337;
        Host.drawLabel(font, new class_4597(), new class_11661.class_11672(new Matrix4f(), 0.0F, 0.0F, label,
                Host.FULL_BRIGHT, 0xFFFFFFFF, 0xFF10182A, 25.0D));
        return font.draws.get(0);
    }
}
