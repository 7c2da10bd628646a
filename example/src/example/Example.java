/*
 * Runs the mod the way the game would, through Host, and prints what it produces. It deletes the
 * settings file, starts the entrypoints so the first start writes the defaults, and renders five
 * timed frames. In each frame every player's label goes through Host.updateRenderState, then
 * Host.submitLabel and Host.drawLabel, and the label text, font draws and vertex colours are
 * printed. Next it opens the settings with key 78 followed by one end-of-tick event, edits and
 * saves two entries, and renders two more frames. Last it asks the modmenu entrypoint for the
 * screen and reloads the file with ModConfig.load.
 */
package example;

import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11661;
import net.minecraft.class_11890;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_437;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Starts the mod as the game would, renders a few frames of players' labels, opens the settings
 * screen with N, changes two settings and shows what the mod computed.
 */
public final class Example {
    /**
     * The pause between frames is 150 ms, found as 150_000_000 / 1_000_000 where it is used. Real
     * time passes between renders, so anything that animates over time moves on from one frame to
     * the next.
     */
    private static final long FRAME_NANOS = 150_000_000L;

    private Example() {
    }

    public static void main(String[] arguments) throws Exception {
        Path settingsFile = FabricLoader.getInstance().getConfigDir().resolve("crystal_nametags.json");
        // A fresh game folder, so the first start writes the defaults.
        Files.deleteIfExists(settingsFile);

        System.out.println("== Fabric Loader starts the entrypoints in fabric.mod.json");
        // Host.startMod keeps the entrypoints in the order of fabric.mod.json, in a LinkedHashMap
        // keyed by entrypoint key. It has already run the main and client initializers, so the
        // settings file read at 54 exists.
        Map<String, Object> entrypoints = Host.startMod();
        entrypoints.forEach((key, entrypoint) -> System.out.println(key + " -> " + entrypoint.getClass().getName()));
        System.out.println("-- " + settingsFile.getFileName() + " after the first start:");
        System.out.println(Files.readString(settingsFile));

        class_310 client = class_310.method_1551();
        class_1007 renderer = new class_1007(0.0D, 0.0D, 0.0D);
        // Each player is placed at its distance along the x axis. render later prints the square
        // root of the state's squared distance, so Finn at 56 shows as 56 blocks.
        class_1657 alice = player("Alice", 6.0D);
        class_1657 bob = player("Bob", 10.0D);
        // By the frame banner, Bob is at 3 of 20 health with 8 absorption.
        bob.method_6033(3.0F);
        bob.method_6073(8.0F);
        class_1657 cara = player("Cara", 14.0D);
        class_1657 dave = player("Dave", 4.0D);
        class_1657 eve = player("Eve", 8.0D);
        class_1657 finn = player("Finn", 56.0D);
        List<class_11890> everyone = List.of(alice, bob, cara, dave, eve, finn);
        // Dave is the one under the crosshair for every frame that follows.
        client.field_1692 = dave;

        System.out.println("== Frames: Alice full health, Bob at 3/20 with 8 absorption, Cara hit at frame 2,");
        System.out.println("   Dave under the crosshair, Eve dies at frame 1, Finn 56 blocks away, and a sign's label");
        // Each change runs before its frame renders. Frame 0 shows everyone as set up, frame 1 is
        // Eve's first frame at 0 health, and frame 2 is Cara's first frame after her drop from 20
        // to 11.
        for (int frame = 0; frame < 5; frame++) {
            if (frame == 1) {
                eve.method_6033(0.0F);
            }
            if (frame == 2) {
                cara.method_6033(11.0F);
            }
            System.out.println("-- frame " + frame);
            for (class_11890 entity : everyone) {
                render(renderer, entity);
            }
            // A sign's label has no entity, so it skips the state update and goes straight to
            // renderLabel at squared distance 25.0, which is 5 blocks.
            renderLabel("sign", class_2561.method_43470("Shop: 3 emeralds"), 25.0D);
            Thread.sleep(FRAME_NANOS / 1_000_000L);
        }

        System.out.println("== The player presses N in the game menu");
        class_437 gameMenu = new class_437(class_2561.method_43470("Game Menu")) {
        };
        // The game menu becomes the current screen before the key press, so the settings screen it
        // opens records it as parent, as printed at 93.
        client.method_1507(gameMenu);
        // Key 78 is N. The press is acted on only when Host.tick fires the end-of-tick event on
        // the next line.
        class_304.pressKey(78);
        Host.tick();
        // The cast throws ClassCastException if the tick left anything other than a
        // ClothConfigScreen as the current screen.
        ClothConfigScreen screen = (ClothConfigScreen) client.field_1755;
        System.out.println("open: " + screen.method_25440().getString() + " over " + screen.getParent().method_25440().getString());
        for (ConfigCategory category : screen.getCategories()) {
            System.out.println("[" + category.getCategoryKey().getString() + "]");
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                System.out.println("  " + entry.getFieldName().getString() + " = " + entry.getValue()
                        + " (default " + entry.getDefaultValue() + ")");
            }
        }
        // Host.entry matches on the entry's displayed label and throws IllegalArgumentException if
        // no entry has it. The element type is inferred from the value passed, here Boolean and
        // then Integer.
        Host.entry(screen, "Show Maximum HP").setValue(true);
        Host.entry(screen, "Maximum Distance, Blocks").setValue(100);
        System.out.println("set Show Maximum HP = true, Maximum Distance, Blocks = 100; save and close");
        // saveAll runs before the screen closes, so the file printed at 108 already holds both
        // edits.
        screen.saveAll();
        screen.method_25419();
        System.out.println("screen now: " + client.field_1755.method_25440().getString());
        System.out.println("-- " + settingsFile.getFileName() + " after saving:");
        System.out.println(Files.readString(settingsFile));
        // Only Alice and Finn are rendered again. Alice shows the effect of Show Maximum HP, and
        // Finn at 56 blocks is the case the new 100-block limit applies to.
        for (int frame = 0; frame < 2; frame++) {
            System.out.println("-- next frame");
            render(renderer, alice);
            render(renderer, finn);
            Thread.sleep(FRAME_NANOS / 1_000_000L);
        }

        System.out.println("== Mod Menu asks the modmenu entrypoint for the settings screen");
        class_437 modList = new class_437(class_2561.method_43470("Mods")) {
        };
        // The factory receives the mod list screen as the parent, and 121 prints that parent's
        // title to show it.
        ClothConfigScreen fromModMenu = (ClothConfigScreen) ((ModMenuApi) entrypoints.get("modmenu"))
                .getModConfigScreenFactory().create(modList);
        System.out.println("screen: " + fromModMenu.method_25440().getString() + ", parent: "
                + fromModMenu.getParent().method_25440().getString());

        System.out.println("== A second start reads the settings file back");
        // Reloading from the file stands in for a second start, so the printed values should be
        // the ones saved at 104.
        ModConfig.load();
        System.out.println("showMaxHealth = " + ModConfig.INSTANCE.showMaxHealth
                + ", maxRenderDistance = " + ModConfig.INSTANCE.maxRenderDistance);
    }

    /**
     * nameUUIDFromBytes derives the UUID from the name alone, so the same name gives the same UUID
     * on every run. Anything keyed or hashed on the UUID repeats from run to run.
     */
    private static class_1657 player(String name, double distance) {
        class_1657 player = new class_1657(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.method_5814(distance, 0.0D, 0.0D);
        return player;
    }

    /**
     * A null label after the state update and the mod's handler means nothing is drawn for that
     * entity. The distance is still printed, as the square root of the squared distance.
     */
    private static void render(class_1007 renderer, class_11890 entity) {
        class_10055 state = Host.updateRenderState(renderer, entity);
        String name = ((class_1657) entity).method_7334().name();
        if (state.field_53337 == null) {
            System.out.printf(Locale.ROOT, "%-5s %.0f blocks: no label%n", name, Math.sqrt(state.field_53332));
            return;
        }
        renderLabel(name, state.field_53337, state.field_53332);
    }

    /**
     * A fresh font and vertex buffer per label keep the printed draws and layers to this label
     * only. Vertex colours are printed once each per layer, in the order they first appear.
     */
    private static void renderLabel(String who, class_2561 label, double squaredDistance) {
        class_327 font = new class_327();
        class_4597 vertexConsumers = new class_4597();
        class_11661.class_11672 command = Host.submitLabel(font, label, squaredDistance);
        Host.drawLabel(font, vertexConsumers, command);
        System.out.printf(Locale.ROOT, "%-5s label \"%s\", command colour %08X background %08X%n",
                who, label.getString(), command.color(), command.backgroundColor());
        for (class_327.Draw draw : font.draws) {
            System.out.printf(Locale.ROOT, "      text \"%s\" at %.1f,%.1f colour %08X background %08X%n",
                    draw.text().getString().isEmpty() ? "(head)" : draw.text().getString(), draw.x(), draw.y(), draw.color(), draw.backgroundColor());
        }
        for (Map.Entry<class_1921, class_4588> layer : vertexConsumers.buffers.entrySet()) {
            List<String> colours = new ArrayList<>();
            for (class_4588.Vertex vertex : layer.getValue().vertices) {
                String colour = String.format("%08X", vertex.color);
                if (!colours.contains(colour)) {
                    colours.add(colour);
                }
            }
            System.out.println("      " + layer.getKey() + ": " + layer.getValue().vertices.size()
                    + " vertices, colours " + String.join(" ", colours));
        }
    }
}
