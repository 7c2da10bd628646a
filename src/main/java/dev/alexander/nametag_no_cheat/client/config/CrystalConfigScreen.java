/*
 * Builds a Cloth Config screen with four categories whose entries edit the fields of
 * ModConfig.INSTANCE. Each entry starts from the field's value at build time and has a default
 * equal to that field's initializer in ModConfig. When the user saves, Cloth Config runs each
 * entry's save consumer, which writes the field in memory. It then runs the saving runnable,
 * ModConfig.save, which validates the values and writes the file. Every slider has the same bounds
 * that ModConfig.validate clamps to, so values set here pass validation unchanged.
 */
package dev.alexander.nametag_no_cheat.client.config;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class CrystalConfigScreen {
    private CrystalConfigScreen() {
    }

    /**
     * parentScreen is handed to the builder so that closing this screen returns to it;
     * ModMenuIntegration supplies it.
     */
    public static class_437 create(class_437 parentScreen) {
        // Each call starts a fresh builder, so every opening reflects ModConfig.INSTANCE as it is
        // at that moment.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parentScreen)
                .setTitle(class_2561.method_43470("Crystal NameTags"));
        // One entry builder is shared by all the entries below.
        ConfigEntryBuilder entry = builder.entryBuilder();

        // General Settings holds the two master switches, enabled and animatedGradient, and both
        // are on by default.
        ConfigCategory general = builder.getOrCreateCategory(class_2561.method_43470("General Settings"));
        // Each save consumer assigns through ModConfig.INSTANCE at save time, so it writes to
        // whatever object load last installed.
        general.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Enable Crystal NameTags"),
                        ModConfig.INSTANCE.enabled)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.enabled = value)
                .build());
        general.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Animated Gradient"),
                        ModConfig.INSTANCE.animatedGradient)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.animatedGradient = value)
                .build());

        // Health holds on/off toggles plus one color field; showMaxHealth and healthAsPercent are
        // the only toggles here that start off.
        ConfigCategory health = builder.getOrCreateCategory(class_2561.method_43470("Health"));
        // The default of true matches the ModConfig initializer; the heart, decimal, maximum and
        // percentage toggles that follow are separate fields.
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Show Health"),
                        ModConfig.INSTANCE.showHealth)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.showHealth = value)
                .build());
        // On by default, matching the initializer of showHeartIcon.
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Show Heart Icon"),
                        ModConfig.INSTANCE.showHeartIcon)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.showHeartIcon = value)
                .build());
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Show Decimal HP"),
                        ModConfig.INSTANCE.showDecimalHealth)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.showDecimalHealth = value)
                .build());
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Show Maximum HP"),
                        ModConfig.INSTANCE.showMaxHealth)
                .setDefaultValue(false)
                .setSaveConsumer(value -> ModConfig.INSTANCE.showMaxHealth = value)
                .build());
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Show Health as Percentage"),
                        ModConfig.INSTANCE.healthAsPercent)
                .setDefaultValue(false)
                .setSaveConsumer(value -> ModConfig.INSTANCE.healthAsPercent = value)
                .build());
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Dynamic Health Color"),
                        ModConfig.INSTANCE.dynamicHealthColor)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.dynamicHealthColor = value)
                .build());
        // The color field yields a plain 0xRRGGBB int; its default of 0x50FF78 matches
        // fixedHealthColor, and save masks the value to 24 bits in any case.
        health.addEntry(entry.startColorField(
                        class_2561.method_43470("Custom Health Color"),
                        ModConfig.INSTANCE.fixedHealthColor)
                .setDefaultValue(0x50FF78)
                .setSaveConsumer(value -> ModConfig.INSTANCE.fixedHealthColor = value)
                .build());
        // damageFlash and lowHealthPulse both default to on, and both are booleans saved straight
        // into ModConfig.INSTANCE.
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("HP Flash After Damage"),
                        ModConfig.INSTANCE.damageFlash)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.damageFlash = value)
                .build());
        health.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Pulse at Low HP"),
                        ModConfig.INSTANCE.lowHealthPulse)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.lowHealthPulse = value)
                .build());

        // Appearance mixes toggles, color fields and sliders; boldName and boldHealth start off,
        // while textShadow and distanceScaling start on.
        ConfigCategory appearance = builder.getOrCreateCategory(class_2561.method_43470("Appearance"));
        appearance.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Bold Player Name"),
                        ModConfig.INSTANCE.boldName)
                .setDefaultValue(false)
                .setSaveConsumer(value -> ModConfig.INSTANCE.boldName = value)
                .build());
        appearance.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Bold Health"),
                        ModConfig.INSTANCE.boldHealth)
                .setDefaultValue(false)
                .setSaveConsumer(value -> ModConfig.INSTANCE.boldHealth = value)
                .build());
        // On by default; shadowColor and shadowOpacity below are stored whether or not this toggle
        // is on.
        appearance.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Colored Text Shadow"),
                        ModConfig.INSTANCE.textShadow)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.textShadow = value)
                .build());
        // The shadow color is stored without alpha, and its opacity is kept separately in
        // shadowOpacity.
        appearance.addEntry(entry.startColorField(
                        class_2561.method_43470("Shadow Color"),
                        ModConfig.INSTANCE.shadowColor)
                .setDefaultValue(0x341050)
                .setSaveConsumer(value -> ModConfig.INSTANCE.shadowColor = value)
                .build());
        // The range 0 to 255 matches validate, and the default is 210.
        appearance.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Shadow Brightness"),
                        ModConfig.INSTANCE.shadowOpacity,
                        0,
                        255)
                .setDefaultValue(210)
                .setSaveConsumer(value -> ModConfig.INSTANCE.shadowOpacity = value)
                .build());
        // A percent slider from 50 to 200 with a default of 100, stored as an int in
        // nameTagScalePercent.
        appearance.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Nametag Size, %"),
                        ModConfig.INSTANCE.nameTagScalePercent,
                        50,
                        200)
                .setDefaultValue(100)
                .setSaveConsumer(value -> ModConfig.INSTANCE.nameTagScalePercent = value)
                .build());
        // distanceScaling is on by default, and farDistanceScalePercent below is stored either
        // way.
        appearance.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Scale Nametag Down with Distance"),
                        ModConfig.INSTANCE.distanceScaling)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.distanceScaling = value)
                .build());
        // A range of 40 to 100 percent with a default of 70, stored in farDistanceScalePercent;
        // the slider and validate share these bounds.
        appearance.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Distant Nametag Size, %"),
                        ModConfig.INSTANCE.farDistanceScalePercent,
                        40,
                        100)
                .setDefaultValue(70)
                .setSaveConsumer(value -> ModConfig.INSTANCE.farDistanceScalePercent = value)
                .build());
        // The three gradient colors are separate RGB ints with defaults 0x50E1FF, 0xAA64FF and
        // 0xFF64DC.
        appearance.addEntry(entry.startColorField(
                        class_2561.method_43470("First Gradient Color"),
                        ModConfig.INSTANCE.gradientColor1)
                .setDefaultValue(0x50E1FF)
                .setSaveConsumer(value -> ModConfig.INSTANCE.gradientColor1 = value)
                .build());
        appearance.addEntry(entry.startColorField(
                        class_2561.method_43470("Second Gradient Color"),
                        ModConfig.INSTANCE.gradientColor2)
                .setDefaultValue(0xAA64FF)
                .setSaveConsumer(value -> ModConfig.INSTANCE.gradientColor2 = value)
                .build());
        appearance.addEntry(entry.startColorField(
                        class_2561.method_43470("Third Gradient Color"),
                        ModConfig.INSTANCE.gradientColor3)
                .setDefaultValue(0xFF64DC)
                .setSaveConsumer(value -> ModConfig.INSTANCE.gradientColor3 = value)
                .build());
        // The background color is stored without alpha, and its opacity comes from the
        // backgroundOpacity slider below.
        appearance.addEntry(entry.startColorField(
                        class_2561.method_43470("Background Color"),
                        ModConfig.INSTANCE.backgroundColor)
                .setDefaultValue(0x10182A)
                .setSaveConsumer(value -> ModConfig.INSTANCE.backgroundColor = value)
                .build());
        // Milliseconds from 1000 to 10000, with a default of 4000, the same value as 4_000 in
        // ModConfig.
        appearance.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Gradient Duration, ms"),
                        ModConfig.INSTANCE.gradientDurationMs,
                        1000,
                        10000)
                .setDefaultValue(4000)
                .setSaveConsumer(value -> ModConfig.INSTANCE.gradientDurationMs = value)
                .build());
        // A range of 0 to 255 with a default of 112, matching the clamp in validate.
        appearance.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Background Opacity"),
                        ModConfig.INSTANCE.backgroundOpacity,
                        0,
                        255)
                .setDefaultValue(112)
                .setSaveConsumer(value -> ModConfig.INSTANCE.backgroundOpacity = value)
                .build());

        // Visibility holds two toggles, and each is followed by an int slider measured in blocks.
        ConfigCategory visibility = builder.getOrCreateCategory(class_2561.method_43470("Visibility"));
        visibility.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Limit Nametag Distance"),
                        ModConfig.INSTANCE.limitRenderDistance)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.limitRenderDistance = value)
                .build());
        // The bounds of 8 to 64 and the default of 48 match validate and the ModConfig
        // initializer.
        visibility.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Maximum Distance, Blocks"),
                        ModConfig.INSTANCE.maxRenderDistance,
                        8,
                        64)
                .setDefaultValue(48)
                .setSaveConsumer(value -> ModConfig.INSTANCE.maxRenderDistance = value)
                .build());
        // distanceFade defaults to on, and fadeDistance is saved regardless of this toggle.
        visibility.addEntry(entry.startBooleanToggle(
                        class_2561.method_43470("Fade Out with Distance"),
                        ModConfig.INSTANCE.distanceFade)
                .setDefaultValue(true)
                .setSaveConsumer(value -> ModConfig.INSTANCE.distanceFade = value)
                .build());
        // The bounds of 2 to 32 and the default of 12 match validate.
        visibility.addEntry(entry.startIntSlider(
                        class_2561.method_43470("Fade Distance, Blocks"),
                        ModConfig.INSTANCE.fadeDistance,
                        2,
                        32)
                .setDefaultValue(12)
                .setSaveConsumer(value -> ModConfig.INSTANCE.fadeDistance = value)
                .build());

        // Runs after the entries' save consumers, so ModConfig.save writes the values just set;
        // closing without saving runs neither.
        builder.setSavingRunnable(ModConfig::save);
        // Returns the built screen for the caller to open.
        return builder.build();
    }
}
