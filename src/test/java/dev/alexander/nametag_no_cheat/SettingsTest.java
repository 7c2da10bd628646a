/*
 * Checks how settings are loaded, saved and shown. Loading must clamp out-of-range numbers and
 * mask colours to RGB. A key missing from the file keeps its default, and a broken or empty file
 * gives the defaults. Saving through the settings screen must validate the values and write them
 * to both ModConfig.INSTANCE and the file. Every screen entry must start at its own default. The
 * tests share the config file with ModStartTest.
 */
package dev.alexander.nametag_no_cheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alexander.nametag_no_cheat.client.config.CrystalConfigScreen;
import dev.alexander.nametag_no_cheat.client.config.ModConfig;

import example.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    private final Path settings = FabricLoader.getInstance().getConfigDir().resolve("crystal_nametags.json");

    @BeforeEach
    void freshSettings() throws Exception {
        // The config folder must exist before the tests write the file, and each test starts from
        // default settings.
        Files.createDirectories(settings.getParent());
        ModConfig.INSTANCE = new ModConfig();
    }

    @Test
    void fileValuesComeBackClampedAndMasked() throws Exception {
        // Every number here is outside its range. The two colours carry an alpha byte: -16711681
        // is 0xFF00FFFF and -16776961 is 0xFF0000FF.
        Files.writeString(settings, """
                {"showMaxHealth": true, "maxRenderDistance": 500, "fadeDistance": 1, "shadowOpacity": -4,
                 "gradientDurationMs": 50, "nameTagScalePercent": 999, "farDistanceScalePercent": 10,
                 "backgroundOpacity": 300, "gradientColor1": -16711681, "backgroundColor": -16776961}
                """);

        ModConfig.load();

        ModConfig config = ModConfig.INSTANCE;
        assertTrue(config.showMaxHealth);
        // Each value comes back clamped: 500 becomes 64, 1 becomes 2, -4 becomes 0, 50 becomes
        // 1000, 999 becomes 200, 10 becomes 40 and 300 becomes 255.
        assertEquals(64, config.maxRenderDistance);
        assertEquals(2, config.fadeDistance);
        assertEquals(0, config.shadowOpacity);
        assertEquals(1_000, config.gradientDurationMs);
        assertEquals(200, config.nameTagScalePercent);
        assertEquals(40, config.farDistanceScalePercent);
        assertEquals(255, config.backgroundOpacity);
        // Masking keeps only the low 24 bits, so 0xFF00FFFF becomes 0x00FFFF.
        assertEquals(0x00FFFF, config.gradientColor1);
        assertEquals(0x0000FF, config.backgroundColor);
        assertEquals(0xAA64FF, config.gradientColor2, "a key missing from the file keeps its default");
    }

    @Test
    void brokenOrEmptyFileFallsBackToDefaults() throws Exception {
        // The JSON is cut off mid-value. Standard error is captured to check the failure message
        // and is restored in finally, even if load throws.
        Files.writeString(settings, "{\"enabled\": false, \"maxRenderDistance\": ");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            ModConfig.load();
        } finally {
            System.setErr(console);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Failed to load Crystal NameTags settings."));
        assertTrue(ModConfig.INSTANCE.enabled);
        assertEquals(48, ModConfig.INSTANCE.maxRenderDistance);

        // An empty file must also leave the defaults; no message is checked for it.
        Files.writeString(settings, "");
        ModConfig.load();
        assertTrue(ModConfig.INSTANCE.enabled);
    }

    @Test
    void savingTheScreenLandsValidatedValuesInSettingsAndFile() throws Exception {
        ClothConfigScreen screen = (ClothConfigScreen) CrystalConfigScreen.create(null);
        // setValue changes only the entry, as a player's edit would. Nothing reaches the settings
        // until saveAll runs each entry's save consumer and then the saving runnable.
        Host.entry(screen, "Show Maximum HP").setValue(true);
        Host.entry(screen, "Maximum Distance, Blocks").setValue(100);
        Host.entry(screen, "Background Color").setValue(0x7F123456);
        assertFalse(ModConfig.INSTANCE.showMaxHealth, "nothing changes before saving");

        screen.saveAll();

        assertTrue(ModConfig.INSTANCE.showMaxHealth);
        // The 100 typed into the entry is clamped to 64 on save, and the alpha byte 0x7F of
        // 0x7F123456 is masked off.
        assertEquals(64, ModConfig.INSTANCE.maxRenderDistance);
        assertEquals(0x123456, ModConfig.INSTANCE.backgroundColor);
        JsonObject file = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        assertTrue(file.get("showMaxHealth").getAsBoolean());
        assertEquals(64, file.get("maxRenderDistance").getAsInt());
        assertEquals(0x123456, file.get("backgroundColor").getAsInt());
    }

    @Test
    void everyScreenDefaultEqualsTheSettingsDefault() {
        ClothConfigScreen screen = (ClothConfigScreen) CrystalConfigScreen.create(null);
        int entries = 0;
        for (ConfigCategory category : screen.getCategories()) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                assertEquals(entry.getDefaultValue(), entry.getValue(), entry.getFieldName().getString());
                entries++;
            }
        }
        // The settings screen has 29 entries across all its categories; adding or removing one
        // means changing this count.
        assertEquals(29, entries);
    }
}
