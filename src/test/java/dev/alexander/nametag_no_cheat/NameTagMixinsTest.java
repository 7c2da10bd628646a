/*
 * Drives the mod's rendering mixins through the test host with stub renderer, font and buffers. A
 * player's render state update must turn the name label into a crystal tag unless the mod is
 * disabled, and must clear it beyond the maximum distance. Submitting a crystal label must rewrite
 * its colours and matrix for fade-in, distance fade and distance scaling, while other labels pass
 * through unchanged. Drawing a crystal label must add a panel and health bar to a vertex buffer
 * and draw the text with no background. Tests depend on ModConfig.INSTANCE, which is reset before
 * each one.
 */
package dev.alexander.nametag_no_cheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;

import example.Host;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_10055;
import net.minecraft.class_11661;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NameTagMixinsTest {
    /**
     * The camera is at the origin, so a player placed at (0, 0, d) gets squared distance d*d in
     * the stub renderer.
     */
    private final class_1007 renderer = new class_1007(0.0D, 0.0D, 0.0D);
    private final class_327 font = new class_327();

    @BeforeEach
    void defaults() {
        // Each test starts from default settings, with the client's field_1692 set to null, so
        // changes made by one test do not carry over to the next.
        ModConfig.INSTANCE = new ModConfig();
        class_310.method_1551().field_1692 = null;
    }

    static class_1657 player(String name, double distance) {
        class_1657 player = new class_1657(new GameProfile(UUID.randomUUID(), name));
        player.method_5814(0.0D, 0.0D, distance);
        return player;
    }

    @Test
    void playerLabelBecomesTheCrystalTagUnlessDisabledAndIsClearedBeyondTheMaximumDistance() {
        class_10055 state = Host.updateRenderState(renderer, player("Alice", 5.0D));
        assertTrue(NameTagRenderer.isCrystalNameTag(state.field_53337));
        // A full-health player has 20 health, shown after the heart.
        assertEquals(" Alice  ❤ 20", state.field_53337.getString());

        // At 48.5 blocks the player is past the default maximum of 48, so the label is removed.
        assertNull(Host.updateRenderState(renderer, player("Alice", 48.5D)).field_53337);
        ModConfig.INSTANCE.limitRenderDistance = false;
        assertTrue(NameTagRenderer.isCrystalNameTag(Host.updateRenderState(renderer, player("Alice", 48.5D)).field_53337));

        ModConfig.INSTANCE.enabled = false;
        // With the mod disabled the label stays the plain literal name, equal to the one the stub
        // renderer builds.
        class_10055 disabled = Host.updateRenderState(renderer, player("Alice", 5.0D));
        assertEquals(class_2561.method_43470("Alice"), disabled.field_53337);
        assertFalse(NameTagRenderer.isCrystalNameTag(disabled.field_53337));
    }

    @Test
    void labelArgumentsTakeTheSettingsBackgroundAndFadeAndShrinkWithDistance() throws Exception {
        class_2561 label = Host.updateRenderState(renderer, player("Gina", 5.0D)).field_53337;
        // The first submit is at 8 blocks (squared 64) and comes out fully transparent because the
        // label has just appeared. The sleep lets that fade-in finish before the next checks at
        // the same distance.
        class_11661.class_11672 appearing = Host.submitLabel(font, label, 8.0D * 8.0D);
        assertEquals(0, appearing.color() >>> 24, "a label fades in when it first appears");
        Thread.sleep(480L);

        class_11661.class_11672 near = Host.submitLabel(font, label, 8.0D * 8.0D);
        assertEquals(0xFFFFFFFF, near.color());
        // The background is the default colour 0x10182A, with the default opacity 112 in the top
        // byte.
        assertEquals((112 << 24) | 0x10182A, near.backgroundColor());
        // m00 is the x scale: full size at 8 blocks.
        assertEquals(1.0F, near.matrix().m00(), 1.0E-4F);

        // Maximum 48 and fade 12: full up to 36 blocks, half at 42, none from 48.
        assertEquals(0xFF, Host.submitLabel(font, label, 36.0D * 36.0D).color() >>> 24);
        class_11661.class_11672 fading = Host.submitLabel(font, label, 42.0D * 42.0D);
        // Fading starts 12 blocks before the maximum of 48, at 36. At 42 the factor is (48 - 42) /
        // 12 = 0.5. That gives text alpha 255 * 0.5 = 127.5, rounded to 128, and background alpha
        // 112 * 0.5 = 56.
        assertEquals(128, fading.color() >>> 24);
        assertEquals(56, fading.backgroundColor() >>> 24);
        assertEquals(0, Host.submitLabel(font, label, 48.0D * 48.0D).color() >>> 24);
        ModConfig.INSTANCE.distanceFade = false;
        // With distance fade off, a label at 47 blocks stays opaque.
        assertEquals(0xFF, Host.submitLabel(font, label, 47.0D * 47.0D).color() >>> 24);

        // Scale eases from 100% at 8 blocks to the far size, 70%, at 64; halfway at 36.
        assertEquals(0.85F, Host.submitLabel(font, label, 36.0D * 36.0D).matrix().m00(), 1.0E-4F);
        assertEquals(0.70F, Host.submitLabel(font, label, 64.0D * 64.0D).matrix().m00(), 1.0E-4F);
        ModConfig.INSTANCE.distanceScaling = false;
        ModConfig.INSTANCE.nameTagScalePercent = 150;
        // With distance scaling off, the scale is just nameTagScalePercent / 100 = 1.5, even at 64
        // blocks.
        assertEquals(1.5F, Host.submitLabel(font, label, 64.0D * 64.0D).matrix().m00(), 1.0E-4F);
    }

    @Test
    void anotherLabelKeepsItsArgumentsAndIsDrawnOnceAsItWas() {
        class_2561 sign = class_2561.method_43470("Shop");
        // A label that is not a crystal tag must be submitted with exactly the arguments it came
        // with.
        assertEquals(new class_11661.class_11672(new Matrix4f(), -12.0F, 0.0F, sign, Host.FULL_BRIGHT,
                Host.LABEL_COLOR, Host.LABEL_BACKGROUND, 900.0D), Host.submitLabel(font, sign, 900.0D));

        Matrix4f matrix = new Matrix4f();
        class_4597 vertexConsumers = new class_4597();
        // Drawing such a command must produce one font draw carrying its own position, colours and
        // light, and no vertex buffer.
        Host.drawLabel(font, vertexConsumers, new class_11661.class_11672(matrix, -12.0F, 3.0F, sign, 15,
                0x80FFFFFF, 0x40000000, 900.0D));
        assertEquals(List.of(new class_327.Draw(sign, -12.0F, 3.0F, 0x80FFFFFF, false, matrix, 0x40000000, 15)),
                font.draws);
        assertTrue(vertexConsumers.buffers.isEmpty());
    }

    @Test
    void crystalTagDrawsItsPanelAndHealthBarThenItsTextOnNoBackground() {
        class_1657 player = player("Hana", 5.0D);
        // Half health, 10 of 20, so the health bar and its colour reflect a partly filled bar.
        player.method_6033(10.0F);
        class_2561 label = Host.updateRenderState(renderer, player).field_53337;
        class_4597 vertexConsumers = new class_4597();

        Host.drawLabel(font, vertexConsumers, new class_11661.class_11672(new Matrix4f(), 0.0F, 0.0F, label,
                Host.FULL_BRIGHT, 0xFFFFFFFF, 0xFF10182A, 25.0D));

        class_327.Draw text = font.draws.get(0);
        assertSame(label, text.text());
        // The text is drawn with background 0 because the panel takes the background's place.
        assertEquals(0, text.backgroundColor());
        assertEquals(0xFFFFFF, text.color() & 0xFFFFFF);
        // The panel and the health bar share one buffer; they are told apart by vertex colour.
        assertEquals(1, vertexConsumers.buffers.size());
        List<class_4588.Vertex> vertices = vertexConsumers.buffers.values().iterator().next().vertices;
        int healthRgb = NameTagRenderer.getVisualData(label).healthColor() & 0xFFFFFF;
        assertTrue(vertices.stream().anyMatch(vertex -> (vertex.color & 0xFFFFFF) == 0x10182A), "panel");
        assertTrue(vertices.stream().anyMatch(vertex -> (vertex.color & 0xFFFFFF) == healthRgb), "health bar");
    }
}
