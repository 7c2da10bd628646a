/*
 * Checks the mod's start-up and packaging. Starting it through the test host must write the
 * default settings file and make N open the settings screen over whatever screen is showing. The
 * Mod Menu factory must build that same screen over the parent it is given. fabric.mod.json, the
 * mixin config and the assets must name classes and resources that exist and have the right types.
 * Only the first test starts the mod; the others build screens or read resources directly.
 */
package dev.alexander.nametag_no_cheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.config.ModMenuIntegration;

import example.Host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

class ModStartTest {
    /**
     * 78 is GLFW's key code for N, the same as ASCII 'N'.
     */
    private static final int KEY_N = 78;

    /** The only test that starts the mod: a second start would register a second key and listener. */
    @Test
    void clientStartWritesDefaultsAndNOpensTheSettingsOverTheCurrentScreen() throws Exception {
        Path settings = FabricLoader.getInstance().getConfigDir().resolve("crystal_nametags.json");
        // Deleting the file first means the check below proves the start itself wrote it, and not
        // an earlier run or SettingsTest.
        Files.deleteIfExists(settings);

        Host.startMod();

        // The comparison is between JSON trees, so field order and formatting in the file do not
        // matter. A fresh ModConfig, turned into a tree by Gson, gives the expected defaults.
        assertEquals(new Gson().toJsonTree(new ModConfig()), JsonParser.parseString(Files.readString(settings)));
        class_310 client = class_310.method_1551();
        class_437 gameMenu = new class_437(class_2561.method_43470("Game Menu")) {
        };
        // A tick with no key press must leave the game menu in place, so the listener acts only on
        // a press.
        client.method_1507(gameMenu);
        Host.tick();
        assertSame(gameMenu, client.field_1755, "no press, no screen");

        // On the next end-of-tick the listener sees the press and replaces the current screen with
        // the settings screen, keeping the game menu as its parent.
        class_304.pressKey(KEY_N);
        Host.tick();
        ClothConfigScreen screen = (ClothConfigScreen) client.field_1755;
        assertEquals("Crystal NameTags", screen.method_25440().getString());
        assertSame(gameMenu, screen.getParent());
        // A second tick with no new press must not open another screen over the first, so each
        // press is used once.
        Host.tick();
        assertSame(screen, client.field_1755, "one press opens one screen");
        // Closing goes back to the parent through ClothConfigScreen.method_25419.
        screen.method_25419();
        assertSame(gameMenu, client.field_1755);
    }

    @Test
    void modMenuFactoryBuildsTheSettingsScreenOverTheGivenParent() {
        class_437 modList = new class_437(class_2561.method_43470("Mods")) {
        };
        class_437 screen = new ModMenuIntegration().getModConfigScreenFactory().create(modList);
        assertEquals("Crystal NameTags", screen.method_25440().getString());
        assertSame(modList, ((ClothConfigScreen) screen).getParent());
    }

    @Test
    void fabricModJsonAndMixinConfigNameClassesOfTheRightTypes() throws Exception {
        JsonObject mod = Host.readJson("fabric.mod.json");
        assertEquals("nametag_no_cheat", mod.get("id").getAsString());
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        Map<String, Class<?>> types = Map.of(
                "main", ModInitializer.class,
                "client", ClientModInitializer.class,
                "modmenu", ModMenuApi.class);
        // The entrypoint keys must be exactly these three. Each class name listed under a key must
        // load and implement that key's interface.
        assertEquals(types.keySet(), entrypoints.keySet());
        for (Map.Entry<String, Class<?>> type : types.entrySet()) {
            for (JsonElement name : entrypoints.getAsJsonArray(type.getKey())) {
                assertTrue(type.getValue().isAssignableFrom(Class.forName(name.getAsString())), name.getAsString());
            }
        }

        // Only the first mixin config in the list is checked.
        String mixinConfig = mod.getAsJsonArray("mixins").get(0).getAsString();
        JsonObject mixins = Host.readJson(mixinConfig);
        // There must be exactly three client mixins. Each one must carry @Mixin, and its first
        // target class must load.
        assertEquals(3, mixins.getAsJsonArray("client").size());
        for (JsonElement name : mixins.getAsJsonArray("client")) {
            String className = mixins.get("package").getAsString() + "." + name.getAsString();
            Type target = mixinTarget(className);
            assertNotNull(target, className + " has no @Mixin");
            Class.forName(target.getClassName());
        }

        ClassLoader resources = getClass().getClassLoader();
        assertNotNull(resources.getResource("assets/nametag_no_cheat/textures/gui/rounded_nametag.png"));
        JsonObject lang = Host.readJson("assets/nametag_no_cheat/lang/en_us.json");
        // The key binding's translation must be present and not blank.
        assertFalse(lang.get("key.nametag_no_cheat.open_config").getAsString().isBlank());
    }

    /** Reads @Mixin's target as Mixin does, from the class file (the annotation isn't kept at run time). */
    private static Type mixinTarget(String className) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream bytes = ModStartTest.class.getClassLoader()
                .getResourceAsStream(className.replace('.', '/') + ".class")) {
            // SKIP_CODE skips method bodies; the class-level annotations needed here are still
            // read.
            new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                // In an ASM AnnotationNode, values alternates names and values. Index 1 is
                // therefore the value of the first element written in the annotation, read here as
                // the list of target classes, and its first Type is returned.
                return (Type) ((java.util.List<?>) annotation.values.get(1)).get(0);
            }
        }
        return null;
    }
}
