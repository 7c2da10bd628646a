package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alexander.nametag_no_cheat.client.mixin.LabelCommandRendererCommandsMixin;
import dev.alexander.nametag_no_cheat.client.mixin.LabelCommandRendererMixin;
import dev.alexander.nametag_no_cheat.client.mixin.PlayerEntityRendererMixin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11661;
import net.minecraft.class_11890;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Plays the host's part, and no more: Fabric Loader starting the mod's entrypoints, the game's
 * label pass, and Mixin calling the mod's handlers where it would have woven them in.
 */
public final class Host {
    /** The game's label colours: opaque white text on a quarter-opaque black background. */
    public static final int LABEL_COLOR = 0xFFFFFFFF;
    public static final int LABEL_BACKGROUND = 0x40000000;
    public static final int FULL_BRIGHT = 0xF000F0;

    // Mixin merges each handler into its target and calls it there; an instance stands in for it.
    private static final Object PLAYER_RENDERER = new PlayerEntityRendererMixin() {
    };
    private static final Object LABEL_COMMANDS = new LabelCommandRendererCommandsMixin() {
    };
    private static final Object LABEL_RENDERER = new LabelCommandRendererMixin() {
    };

    private Host() {
    }

    /**
     * Fabric Loader: reads fabric.mod.json, creates each entrypoint by its class name and starts
     * the main and client ones. Returns the entrypoints by key.
     */
    public static Map<String, Object> startMod() throws ReflectiveOperationException {
        JsonObject entrypoints = readJson("fabric.mod.json").getAsJsonObject("entrypoints");
        Map<String, Object> created = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : entrypoints.entrySet()) {
            for (JsonElement className : entry.getValue().getAsJsonArray()) {
                created.put(entry.getKey(), Class.forName(className.getAsString()).getConstructor().newInstance());
            }
        }
        ((ModInitializer) created.get("main")).onInitialize();
        ((ClientModInitializer) created.get("client")).onInitializeClient();
        return created;
    }

    public static JsonObject readJson(String resource) {
        try (Reader reader = new InputStreamReader(
                Host.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException(resource, exception);
        }
    }

    /** The end of one client tick, where Fabric API fires END_CLIENT_TICK. */
    public static void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(class_310.method_1551());
    }

    /** The renderer's state update for an entity, then PlayerEntityRendererMixin at its TAIL. */
    public static class_10055 updateRenderState(class_1007 renderer, class_11890 entity) {
        class_10055 state = new class_10055();
        renderer.method_62604(entity, state, 1.0F);
        callHandler(PLAYER_RENDERER, "crystalNameTags$updateNameTag",
                entity, state, 1.0F, new CallbackInfo("method_62604", false));
        return state;
    }

    /**
     * The game queues a label command, centred above the entity; LabelCommandRendererCommandsMixin
     * rewrites the constructor's arguments first.
     */
    public static class_11661.class_11672 submitLabel(class_327 font, class_2561 label, double squaredDistance) {
        Args args = args(new Matrix4f(), -font.method_27525(label) / 2.0F, 0.0F, label,
                FULL_BRIGHT, LABEL_COLOR, LABEL_BACKGROUND, squaredDistance);
        callHandler(LABEL_COMMANDS, "crystalNameTags$modifyLabel", args);
        return new class_11661.class_11672(args.get(0), args.get(1), args.get(2), args.get(3),
                args.get(4), args.get(5), args.get(6), args.get(7));
    }

    /** The label renderer draws a command; LabelCommandRendererMixin stands in for its text draw. */
    public static void drawLabel(class_327 font, class_4597 vertexConsumers, class_11661.class_11672 command) {
        callHandler(LABEL_RENDERER, "crystalNameTags$drawCustomLabel", font, command.text(), command.x(),
                command.y(), command.color(), false, command.matrix(), vertexConsumers,
                class_327.class_6415.NORMAL, command.backgroundColor(), command.light());
    }

    /** The player's part: finds a settings entry by its label. */
    @SuppressWarnings("unchecked")
    public static <T> AbstractConfigListEntry<T> entry(ClothConfigScreen screen, String label) {
        for (ConfigCategory category : screen.getCategories()) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                if (entry.getFieldName().getString().equals(label)) {
                    return (AbstractConfigListEntry<T>) entry;
                }
            }
        }
        throw new IllegalArgumentException(label);
    }

    /** Mixin's argument bundle for @ModifyArgs. */
    private static Args args(Object... values) {
        return new Args(values) {
            @Override
            public <T> void set(int index, T value) {
                this.values[index] = value;
            }

            @Override
            public void setAll(Object... newValues) {
                System.arraycopy(newValues, 0, this.values, 0, this.values.length);
            }
        };
    }

    private static void callHandler(Object mixin, String handler, Object... arguments) {
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (method.getName().equals(handler)) {
                try {
                    method.setAccessible(true);
                    method.invoke(mixin, arguments);
                    return;
                } catch (InvocationTargetException exception) {
                    throw new IllegalStateException(handler, exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(handler, exception);
                }
            }
        }
        throw new IllegalStateException("No handler " + handler);
    }
}
