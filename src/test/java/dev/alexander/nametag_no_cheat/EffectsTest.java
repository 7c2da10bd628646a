/*
 * Calls each effect renderer with the argument list LabelCommandRendererMixin uses, on an
 * untransformed label at 0,0. The tests then inspect the recorded font draws and vertices. Tags
 * come from NameTagRenderer.createNameTag, whose attached visual data the renderers read. Each
 * renderer is also given a colour with alpha 0 and is asserted to add no geometry.
 */
package dev.alexander.nametag_no_cheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.render.AbsorptionBarRenderer;
import dev.alexander.nametag_no_cheat.client.render.CriticalHealthRenderer;
import dev.alexander.nametag_no_cheat.client.render.DeathEffectRenderer;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;
import dev.alexander.nametag_no_cheat.client.render.RoundedNameTagBackground;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The effect renderers, called as LabelCommandRendererMixin calls them, on an untransformed label at 0,0. */
class EffectsTest {
    /**
     * Both colours are opaque, and the tests compare them against alpha-0 copies such as
     * 0x00FFFFFF and 0x0010182A.
     */
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;
    private static final int OPAQUE_BACKGROUND = 0xFF10182A;

    /**
     * JUnit creates a new instance per test method, so every test starts with an empty font draw
     * list and no buffers.
     */
    private final class_327 font = new class_327();
    private final class_4597 vertexConsumers = new class_4597();

    @BeforeEach
    void defaults() {
        // Tests change the shared static config, showHeartIcon for one, so it is reset before each
        // test.
        ModConfig.INSTANCE = new ModConfig();
    }

    private static class_2561 tag(class_1657 player) {
        return NameTagRenderer.createNameTag(player, class_2561.method_43470(player.method_7334().name()));
    }

    private static class_1657 player(String name, float health) {
        class_1657 player = NameTagMixinsTest.player(name, 5.0D);
        player.method_6033(health);
        return player;
    }

    /**
     * Gathers the vertices of every layer into one list, whatever the render layer.
     */
    private List<class_4588.Vertex> vertices() {
        return vertexConsumers.buffers.values().stream().flatMap(buffer -> buffer.vertices.stream()).toList();
    }

    /**
     * orElseThrow fails the test when there are no vertices at all.
     */
    private static float maxX(List<class_4588.Vertex> vertices) {
        return (float) vertices.stream().mapToDouble(vertex -> vertex.position.x).max().orElseThrow();
    }

    @Test
    void criticalGlowOnlyBelow30PercentAndTheHeartBeats() throws Exception {
        // 6 of 20 is exactly 30%, which is not below the threshold, so none of the three calls may
        // draw. 2 of 20, at 10%, is critical.
        class_2561 healthy = tag(player("Ivy", 6.0F));
        CriticalHealthRenderer.drawBehind(font, healthy, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        CriticalHealthRenderer.drawOverlay(font, healthy, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        CriticalHealthRenderer.drawHeartbeat(font, healthy, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        assertTrue(vertexConsumers.buffers.isEmpty());
        assertTrue(font.draws.isEmpty());

        class_2561 critical = tag(player("Ivy", 2.0F));
        CriticalHealthRenderer.drawBehind(font, critical, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        Set<Float> depths = vertices().stream().map(vertex -> vertex.position.z).collect(Collectors.toSet());
        // Each glow layer is placed at its own depth, 0.018, 0.017 and 0.016.
        assertEquals(Set.of(0.018F, 0.017F, 0.016F), depths, "three glow layers");
        class_4597 transparent = new class_4597();
        CriticalHealthRenderer.drawBehind(font, critical, 0, 0, 0x00FFFFFF, new Matrix4f(), transparent, class_327.class_6415.NORMAL, 0);
        assertTrue(transparent.buffers.isEmpty(), "transparent text hides the glow");

        // The heart swells on the beats of an 1100 ms cycle.
        long end = System.nanoTime() + 1_300_000_000L;
        // Polls every 10 ms for up to 1.3 s, longer than one 1100 ms cycle, until a beat draws the
        // heart. If no beat comes, get(0) fails the test.
        while (font.draws.isEmpty() && System.nanoTime() < end) {
            CriticalHealthRenderer.drawHeartbeat(font, critical, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
            Thread.sleep(10L);
        }
        class_327.Draw heart = font.draws.get(0);
        assertEquals("❤", heart.text().getString());
        String before = critical.getString().substring(0, critical.getString().indexOf('❤'));
        // The heart is drawn at the width of the text before the tag's own ❤, so it lands over
        // that glyph. An m00 above 1 means it is enlarged.
        assertEquals(font.method_1727(before), heart.x());
        assertTrue(heart.matrix().m00() > 1.0F);

        ModConfig.INSTANCE.showHeartIcon = false;
        font.draws.clear();
        CriticalHealthRenderer.drawHeartbeat(font, critical, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        assertTrue(font.draws.isEmpty());
    }

    @Test
    void absorptionBarFillsItsShareOfMaxHealth() throws Exception {
        class_1657 player = player("Juno", 20.0F);
        player.method_6073(10.0F);
        class_2561 first = tag(player);
        // The first tag sees absorption still at 0, so the bar draws nothing.
        AbsorptionBarRenderer.draw(font, first, 0, 0, OPAQUE_BACKGROUND, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        assertTrue(vertexConsumers.buffers.isEmpty(), "absorption eases up from 0 on first sight");

        Thread.sleep(120L);
        class_2561 label = tag(player);
        float absorption = NameTagRenderer.getVisualData(label).absorptionAmount();
        AbsorptionBarRenderer.draw(font, label, 0, 0, OPAQUE_BACKGROUND, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        float width = font.method_27525(label) + 4.2F;
        // The bar spans the text width plus 4.2, starting at -2.1, and fills absorption / 20 of
        // it, plus 0.6. For example, a width of 54.2 with 10 absorption puts the right edge at
        // -2.1 + 27.1 + 0.6 = 25.6.
        assertEquals(-2.1F + width * absorption / 20.0F + 0.6F, maxX(vertices()), 1.0E-3F);

        class_4597 transparent = new class_4597();
        AbsorptionBarRenderer.draw(font, label, 0, 0, 0x0010182A, new Matrix4f(), transparent, class_327.class_6415.NORMAL, 0);
        assertTrue(transparent.buffers.isEmpty());
    }

    @Test
    void healthBarFillsDisplayedHealthAndLeavesARedTrailAfterAHit() throws Exception {
        class_1657 player = player("Kai", 20.0F);
        class_2561 full = tag(player);
        // A first draw at full health, into a buffer that is then discarded, records where the bar
        // stood before the hit.
        RoundedNameTagBackground.draw(font, full, 0, 0, OPAQUE_BACKGROUND, new Matrix4f(), new class_4597(), class_327.class_6415.NORMAL, 0);

        player.method_6033(10.0F);
        Thread.sleep(40L);
        class_2561 hit = tag(player);
        RoundedNameTagBackground.draw(font, hit, 0, 0, OPAQUE_BACKGROUND, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);

        float shown = NameTagRenderer.getVisualData(hit).displayedHealth();
        assertTrue(shown > 10.0F && shown < 20.0F);
        // The fill uses alpha 210 over the health colour from the tag's visual data.
        int fill = (210 << 24) | NameTagRenderer.getVisualData(hit).healthColor();
        float barWidth = font.method_27525(hit) + 4.2F;
        List<class_4588.Vertex> fillVertices = vertices().stream().filter(vertex -> vertex.color == fill).toList();
        assertEquals(-2.1F + barWidth * shown / 20.0F, maxX(fillVertices), 1.0E-3F);
        List<class_4588.Vertex> trail = vertices().stream().filter(vertex -> (vertex.color & 0xFFFFFF) == 0xFF3B50).toList();
        // The red trail reaches the full width plus 0.35, where the bar stood at 20, while the
        // fill has moved back.
        assertEquals(-2.1F + barWidth + 0.35F, maxX(trail), 1.0E-3F, "the trail holds where the bar stood");

        class_4597 transparent = new class_4597();
        RoundedNameTagBackground.draw(font, hit, 0, 0, 0x0010182A, new Matrix4f(), transparent, class_327.class_6415.NORMAL, 0);
        assertTrue(transparent.buffers.isEmpty());
    }

    @Test
    void deathGlowAndEightShardsOnlyOnceDying() throws Exception {
        class_1657 player = player("Lux", 20.0F);
        class_2561 alive = tag(player);
        DeathEffectRenderer.drawBehind(font, alive, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        DeathEffectRenderer.drawShards(font, alive, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL);
        assertTrue(vertexConsumers.buffers.isEmpty());

        player.method_6033(0.0F);
        // The first tag after death starts the death animation. The shards are checked on a tag
        // made 300 ms later.
        tag(player);
        Thread.sleep(300L);
        class_2561 dying = tag(player);
        DeathEffectRenderer.drawShards(font, dying, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL);
        List<class_4588.Vertex> shards = vertices();
        // 8 shards of 4 vertices each give 32 vertices.
        assertEquals(8 * 4, shards.size());
        ModConfig config = ModConfig.INSTANCE;
        Set<Integer> colours = shards.stream().map(vertex -> vertex.color & 0xFFFFFF).collect(Collectors.toSet());
        // The shards use exactly the three configured gradient colours, ignoring alpha, and lie at
        // depth -0.045.
        assertEquals(Set.of(config.gradientColor1, config.gradientColor2, config.gradientColor3), colours);
        assertTrue(shards.stream().allMatch(vertex -> vertex.position.z == -0.045F));

        // The glow is added to the same buffers, so any growth past the shard count is the glow.
        DeathEffectRenderer.drawBehind(font, dying, 0, 0, OPAQUE_WHITE, new Matrix4f(), vertexConsumers, class_327.class_6415.NORMAL, 0);
        assertTrue(vertices().size() > shards.size(), "the death glow");
    }
}
