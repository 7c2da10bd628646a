/*
 * Tests the health suffix that NameTagRenderer.createNameTag appends to a name, in each display
 * setting, and the colour in the tag's visual data. This covers the red, yellow and green scale
 * from ColorUtil, a fixed colour and the pulse toward white at low health. A shared config,
 * installed before each test, is changed step by step within a test, so the order of asserts
 * matters. The last test checks that a tag keeps its data after an equal earlier tag is garbage
 * collected.
 */
package dev.alexander.nametag_no_cheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.class_11890;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HealthTextTest {
    /**
     * The same config object stays installed for the whole test, so each change carries into the
     * asserts after it.
     */
    private final ModConfig config = new ModConfig();

    @BeforeEach
    void defaults() {
        ModConfig.INSTANCE = config;
    }

    /** A tag for a fresh mob, so its health shows without easing. */
    private static class_2561 tag(float health, float maxHealth) {
        class_11890 mob = new class_11890(UUID.randomUUID(), "Mob", maxHealth);
        mob.method_6033(health);
        return NameTagRenderer.createNameTag(mob, class_2561.method_43470("Mob"));
    }

    private static String healthText(float health, float maxHealth) {
        // Drops the "Mob" name, leaving only the suffix.
        return tag(health, maxHealth).getString().substring("Mob".length());
    }

    @Test
    void healthTextFormats() {
        // 19.96 shown to one decimal is 20.0, printed as "20". 7.25 rounds up to "7.3". With
        // decimals off, 7.5 rounds to "8".
        assertEquals("  ❤ 20", healthText(19.96F, 20.0F));
        assertEquals("  ❤ 7.3", healthText(7.25F, 20.0F));
        assertEquals("  ❤ 7", healthText(7.0F, 20.0F));
        config.showDecimalHealth = false;
        assertEquals("  ❤ 8", healthText(7.5F, 20.0F));

        config.showDecimalHealth = true;
        config.showMaxHealth = true;
        assertEquals("  ❤ 7.3/20", healthText(7.25F, 20.0F));

        config.healthAsPercent = true;
        // 7 / 20 gives 35% and 7.5 / 20 gives 37.5%. A maximum of 0 gives 0% rather than a
        // division by zero.
        assertEquals("  ❤ 35%", healthText(7.0F, 20.0F));
        assertEquals("  ❤ 37.5%", healthText(7.5F, 20.0F));
        assertEquals("  ❤ 0%", healthText(0.0F, 0.0F));

        config.showHeartIcon = false;
        assertEquals("  35%", healthText(7.0F, 20.0F));
        config.showHealth = false;
        // With health hidden, the tag is the plain name and has no visual data attached.
        class_2561 nameOnly = tag(7.0F, 20.0F);
        assertEquals("Mob", nameOnly.getString());
        assertNull(NameTagRenderer.getVisualData(nameOnly));
    }

    @Test
    void healthColourRunsRedYellowGreenUnlessFixed() {
        assertEquals(0xFF4646, ColorUtil.getHealthColor(0.0F, 20.0F));
        // 5 of 20 is a quarter of the way, halfway from red to yellow, so red to yellow covers 0
        // to 50%. 25 of 20 stays at full green, and a maximum of 0 gives white.
        assertEquals(ColorUtil.lerpRgb(0xFF4646, 0xFFDC3C, 0.5F), ColorUtil.getHealthColor(5.0F, 20.0F));
        assertEquals(0xFFDC3C, ColorUtil.getHealthColor(10.0F, 20.0F));
        assertEquals(0x50FF78, ColorUtil.getHealthColor(25.0F, 20.0F));
        assertEquals(0xFFFFFF, ColorUtil.getHealthColor(5.0F, 0.0F));

        assertEquals(0x50FF78, NameTagRenderer.getVisualData(tag(20.0F, 20.0F)).healthColor());
        config.dynamicHealthColor = false;
        config.fixedHealthColor = 0xFF123456;
        // The fixed colour's alpha byte is dropped, so 0xFF123456 gives 0x123456.
        assertEquals(0x123456, NameTagRenderer.getVisualData(tag(20.0F, 20.0F)).healthColor());
    }

    @Test
    void lowHealthPulsesTowardWhiteAtOrBelow35Percent() {
        int plain = ColorUtil.getHealthColor(7.0F, 20.0F);
        int pulsing = NameTagRenderer.getVisualData(tag(7.0F, 20.0F)).healthColor();
        assertNotEquals(plain, pulsing);
        // The shifts 0, 8 and 16 check blue, green and red. None of them may be below the plain
        // colour, so the pulse only lightens.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue((pulsing >> shift & 0xFF) >= (plain >> shift & 0xFF));
        }
        // 8 of 20 is 40%, above 35%, so that colour stays plain.
        assertEquals(ColorUtil.getHealthColor(8.0F, 20.0F), NameTagRenderer.getVisualData(tag(8.0F, 20.0F)).healthColor());

        config.lowHealthPulse = false;
        assertEquals(plain, NameTagRenderer.getVisualData(tag(7.0F, 20.0F)).healthColor());
    }

    @Test
    void equalTagOfALaterFrameKeepsItsDataWhenTheEarlierTagIsCollected() throws InterruptedException {
        config.animatedGradient = false;
        class_11890 mob = new class_11890(UUID.randomUUID(), "Mob", 20.0F);
        // The earlier tag is only weakly held. The loop runs gc up to 50 times, 10 ms apart, until
        // it is collected, and the later, equal tag must still find all three kinds of data.
        WeakReference<class_2561> earlier = new WeakReference<>(NameTagRenderer.createNameTag(mob, class_2561.method_43470("Mob")));
        class_2561 later = NameTagRenderer.createNameTag(mob, class_2561.method_43470("Mob"));
        for (int i = 0; i < 50 && earlier.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(earlier.get());
        assertNotNull(NameTagRenderer.getVisualData(later));
        assertNotNull(NameTagRenderer.getTargetData(later));
        assertNotNull(NameTagRenderer.getDeathData(later));
    }
}
