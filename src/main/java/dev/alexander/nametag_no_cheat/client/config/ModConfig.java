/*
 * Keeps the mod's settings as public fields on one static INSTANCE and stores them as
 * pretty-printed JSON in crystal_nametags.json inside the Fabric config directory. load always
 * replaces INSTANCE. When no file exists it uses defaults and writes them straight to disk. When
 * reading works it uses the parsed and validated object, and when reading or parsing fails it
 * keeps defaults in memory. save validates before writing, so only clamped values reach disk.
 * Callers read and set the fields directly, then call save.
 */
package dev.alexander.nametag_no_cheat.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.alexander.nametag_no_cheat.client.Nametag_no_cheatClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("crystal_nametags.json");

    /**
     * load swaps in a new object rather than editing this one, so code should read
     * ModConfig.INSTANCE each time instead of keeping the reference.
     */
    public static ModConfig INSTANCE = new ModConfig();

    /**
     * Gson builds the object through the default constructor, so keys missing from the JSON keep
     * these initial values.
     */
    public boolean enabled = true;
    public boolean animatedGradient = true;

    public boolean showHealth = true;
    public boolean showHeartIcon = true;
    public boolean showDecimalHealth = true;
    public boolean showMaxHealth = false;
    public boolean healthAsPercent = false;
    public boolean dynamicHealthColor = true;
    public int fixedHealthColor = 0x50FF78;
    public boolean damageFlash = true;
    public boolean lowHealthPulse = true;

    public boolean boldName = false;
    public boolean boldHealth = false;
    public boolean textShadow = true;
    public int shadowColor = 0x341050;
    public int shadowOpacity = 210;
    public int gradientColor1 = 0x50E1FF;
    public int gradientColor2 = 0xAA64FF;
    public int gradientColor3 = 0xFF64DC;
    public int gradientDurationMs = 4_000;
    public int backgroundColor = 0x10182A;
    public int backgroundOpacity = 112;
    public int nameTagScalePercent = 100;
    public boolean distanceScaling = true;
    public int farDistanceScalePercent = 70;

    public boolean limitRenderDistance = true;
    public int maxRenderDistance = 48;
    public boolean distanceFade = true;
    public int fadeDistance = 12;

    public static void load() {
        if (!Files.exists(CONFIG_FILE)) {
            INSTANCE = new ModConfig();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            ModConfig loadedConfig = GSON.fromJson(reader, ModConfig.class);
            // Gson yields null for an empty file, and defaults are used in that case.
            INSTANCE = loadedConfig != null ? loadedConfig : new ModConfig();
            INSTANCE.validate();
            Nametag_no_cheatClient.LOGGER.info("Crystal NameTags settings loaded.");
        } catch (IOException | JsonParseException exception) {
            Nametag_no_cheatClient.LOGGER.error("Failed to load Crystal NameTags settings.", exception);
            // The unreadable file is left on disk and is only overwritten by the next save.
            INSTANCE = new ModConfig();
        }
    }

    public static void save() {
        INSTANCE.validate();
        try {
            // Creates the config directory if needed before the file is opened for writing.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(INSTANCE, writer);
            }
            Nametag_no_cheatClient.LOGGER.info("Crystal NameTags settings saved.");
        } catch (IOException exception) {
            Nametag_no_cheatClient.LOGGER.error("Failed to save Crystal NameTags settings.", exception);
        }
    }

    /**
     * Clamps numbers to the ranges the config screen sliders allow, so a nameTagScalePercent of
     * 500 becomes 200. It also masks colors to their low 24 bits, so 0xFF50E1FF becomes 0x50E1FF.
     */
    private void validate() {
        gradientDurationMs = clamp(gradientDurationMs, 1_000, 10_000);
        backgroundOpacity = clamp(backgroundOpacity, 0, 255);
        shadowOpacity = clamp(shadowOpacity, 0, 255);
        nameTagScalePercent = clamp(nameTagScalePercent, 50, 200);
        farDistanceScalePercent = clamp(farDistanceScalePercent, 40, 100);
        maxRenderDistance = clamp(maxRenderDistance, 8, 64);
        fadeDistance = clamp(fadeDistance, 2, 32);
        gradientColor1 &= 0xFFFFFF;
        gradientColor2 &= 0xFFFFFF;
        gradientColor3 &= 0xFFFFFF;
        fixedHealthColor &= 0xFFFFFF;
        backgroundColor &= 0xFFFFFF;
        shadowColor &= 0xFFFFFF;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
