/*
 * After class_1007.method_62604 fills in its state, this hook replaces state.field_53337 with the
 * result of NameTagRenderer.createNameTag. It does nothing when the config is disabled or the
 * field is already null. When limitRenderDistance is on, it clears the field instead if
 * field_53332 exceeds the square of maxRenderDistance.
 */
package dev.alexander.nametag_no_cheat.client.mixin;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.render.NameTagRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {

    @Inject(method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V", at = @At("TAIL"))
    private void crystalNameTags$updateNameTag(
        class_11890 entity,
        class_10055 state,
        float tickProgress,
        CallbackInfo ci
    ) {
        ModConfig config = ModConfig.INSTANCE;
        if (!config.enabled) {
            return;
        }

        // A null field_53337 means there is nothing to rewrite.
        if (state.field_53337 == null) {
            return;
        }

        if (config.limitRenderDistance) {
            double maxDistance = config.maxRenderDistance;
            // Squaring the limit lets it be compared directly with field_53332. Example: a limit
            // of 64 gives 4096.
            double maxSquaredDistance = maxDistance * maxDistance;
            if (state.field_53332 > maxSquaredDistance) {
                state.field_53337 = null;
                return;
            }
        }

        // The field takes whatever createNameTag returns.
        state.field_53337 = NameTagRenderer.createNameTag(entity, state.field_53337);
    }
}
