/*
 * Draws a death animation over a nametag from the progress and flash values returned by
 * NameTagRenderer.getDeathData. Behind the tag, two glow panels tinted by the config gradient
 * widen and fade as progress grows. In front, eight small rotated squares fly outward from the
 * text centre, drift upward, shrink, spin and fade. Shard placement is seeded from the name part
 * of the text, so a given name gets the same layout on every frame.
 */
package dev.alexander.nametag_no_cheat.client.render;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_8538;

import org.joml.Matrix4f;

/**
 * Zeichnet eine Zerstörungsanimation für Nametags sterbender Spieler.
 *
 * Der Hintergrund nutzt die skalierbare Nametag-Textur, bekommt aber
 * einen hellen Glow, der sich nach außen ausdehnt, und Splitter, die
 * sich nach außen bewegen und dabei rotieren.
 */
@Environment(EnvType.CLIENT)
public final class DeathEffectRenderer {
	private static final class_2960 TEXTURE = class_2960.method_60655("nametag_no_cheat", "textures/gui/rounded_nametag.png");
	private static final class_8538 RENDER_LAYERS = class_8538.method_51643(TEXTURE);

	private static final float TEXTURE_SIZE = 16.0F;
	private static final float HORIZONTAL_PADDING = 4.5F;
	private static final float TOP_PADDING = 3.0F;
	private static final float BOTTOM_PADDING = 4.6F;

	/**
	 * The glow panels sit at positive z and the shards at a negative z, keeping them on separate
	 * depths from each other and from the tag.
	 */
	private static final float OUTER_GLOW_Z = 0.024F;
	private static final float INNER_GLOW_Z = 0.021F;
	private static final float SHARD_Z = -0.045F;

	private static final int SHARD_COUNT = 8;

	private DeathEffectRenderer() {
	}

	/**
	 * Draws an expanding outer glow and a tighter inner glow whose brightness follows the flash
	 * value. It skips work when there is no death data or progress is negligible.
	 */
	public static void drawBehind(
			class_327 textRenderer,
			class_2561 text,
			float x,
			float y,
			int textColor,
			Matrix4f matrix,
			class_4597 vertexConsumers,
			class_327.class_6415 layerType,
			int light
	) {
		NameTagRenderer.DeathVisualData deathData = NameTagRenderer.getDeathData(text);
		if (deathData == null || deathData.progress() <= 0.001F) {
			return;
		}

		float progress = clamp(deathData.progress(), 0.0F, 1.0F);
		float flash = clamp(deathData.flash(), 0.0F, 1.0F);
		int alpha = getAlpha(textColor);
		if (alpha <= 0) {
			return;
		}

		float textWidth = textRenderer.method_27525(text);
		float left = x - HORIZONTAL_PADDING;
		float right = x + textWidth + HORIZONTAL_PADDING;
		float top = y - TOP_PADDING;
		float bottom = y + textRenderer.field_2000 + BOTTOM_PADDING;

		// At progress 0.5 smoothstep is 0.5, so fadeOut is 0.5 and an opaque text gives outer
		// alpha round(65 × 0.5) = 33.
		float fadeOut = 1.0F - smoothstep(progress);
		ModConfig config = ModConfig.INSTANCE;
		// The flash pulls the second gradient colour up to 75% of the way toward white.
		int color = ColorUtil.lerpRgb(config.gradientColor2, 0xFFFFFF, flash * 0.75F);

		class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
		class_4588 buffer = vertexConsumers.method_73477(renderLayer);

		// The outer glow grows from 1.5 units past the box at the start to 6.5 at full progress.
		float expansion = 1.5F + progress * 5.0F;
		int outerAlpha = clamp(Math.round(65.0F * fadeOut * (alpha / 255.0F)), 0, 70);
		if (outerAlpha > 0) {
			// The outer glow uses a fixed packed light value instead of the passed light, while
			// the inner glow keeps the caller's light.
			drawPanel(buffer, matrix, left - expansion, top - expansion, right + expansion, bottom + expansion, 10.0F, withAlpha(color, outerAlpha), 0xF000F0, OUTER_GLOW_Z);
		}

		int innerAlpha = clamp(Math.round(115.0F * fadeOut * (0.45F + flash * 0.55F) * (alpha / 255.0F)), 0, 125);
		if (innerAlpha > 0) {
			drawPanel(buffer, matrix, left - 1.2F, top - 1.2F, right + 1.2F, bottom + 1.2F, 7.0F, withAlpha(color, innerAlpha), light, INNER_GLOW_Z);
		}
	}

	/**
	 * Places eight shards around the text centre; they appear only after 6% of the death progress
	 * has passed.
	 */
	public static void drawShards(
			class_327 textRenderer,
			class_2561 text,
			float x,
			float y,
			int textColor,
			Matrix4f matrix,
			class_4597 vertexConsumers,
			class_327.class_6415 layerType
	) {
		NameTagRenderer.DeathVisualData deathData = NameTagRenderer.getDeathData(text);
		if (deathData == null) {
			return;
		}

		float progress = clamp(deathData.progress(), 0.0F, 1.0F);
		// Progress after that delay is rescaled to 0..1; progress 0.53 gives (0.53 − 0.06) / 0.94
		// = 0.5.
		float shardProgress = clamp((progress - 0.06F) / 0.94F, 0.0F, 1.0F);
		if (shardProgress <= 0.001F) {
			return;
		}

		int textAlphaValue = getAlpha(textColor);
		if (textAlphaValue <= 0) {
			return;
		}

		// Shards fade in over the first 12% of shard progress and fade out along a smoothstep
		// curve, so alpha starts and ends at zero.
		float appear = clamp(shardProgress / 0.12F, 0.0F, 1.0F);
		float fade = 1.0F - smoothstep(shardProgress);
		float alpha = appear * fade;
		if (alpha <= 0.001F) {
			return;
		}

		class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
		class_4588 buffer = vertexConsumers.method_73477(renderLayer);

		float textWidth = textRenderer.method_27525(text);
		float centerX = x + textWidth / 2.0F;
		float centerY = y + textRenderer.field_2000 / 2.0F;
		String stableName = getStableName(text);
		// Seeds derive from the name hash plus the shard index times different multipliers, giving
		// each shard independent but repeatable angle, distance and size.
		int seed = stableName.hashCode();
		ModConfig config = ModConfig.INSTANCE;

		for (int i = 0; i < SHARD_COUNT; i++) {
			float randomAngle = random01(seed + i * 971) * (float) (Math.PI * 2.0D);
			// Adding 45° per index spreads the eight shards around the full circle on top of the
			// random angle.
			float angle = randomAngle + i * (float) (Math.PI / 4.0D);
			// Each shard's final distance is 8 to 15 units, reached quickly and then slowing
			// because of the cubic ease-out.
			float distance = (8.0F + random01(seed + i * 331) * 7.0F) * easeOutCubic(shardProgress);
			float shardX = centerX + (float) Math.cos(angle) * distance;
			// Y also drops by up to 4 units as shard progress goes from 0 to 1.
			float shardY = centerY + (float) Math.sin(angle) * distance - shardProgress * 4.0F;
			// Size is 1 to 2.2 units and shrinks to 55% by the end.
			float size = (1.0F + random01(seed + i * 127) * 1.2F) * (1.0F - shardProgress * 0.45F);
			float rotation = angle + shardProgress * (3.0F + i * 0.35F);
			// Colours cycle through the three config gradient colours by index modulo 3.
			int baseColor = switch (i % 3) {
				case 0 -> config.gradientColor1;
				case 1 -> config.gradientColor2;
				default -> config.gradientColor3;
			};
			int shardAlpha = clamp(Math.round(235.0F * alpha * (textAlphaValue / 255.0F)), 0, 240);
			drawRotatedQuad(buffer, matrix, shardX, shardY, size, rotation, withAlpha(baseColor, shardAlpha), SHARD_Z);
		}
	}

	/**
	 * Builds a square of the given size centred on a point. It rotates the corner offsets (−h,−h),
	 * (−h,h), (h,h), (h,−h) by the angle with the standard 2D rotation, and maps the whole texture
	 * onto it.
	 */
	private static void drawRotatedQuad(
			class_4588 buffer,
			Matrix4f matrix,
			float centerX,
			float centerY,
			float size,
			float rotation,
			int color,
			float z
	) {
		float half = size / 2.0F;
		float cos = (float) Math.cos(rotation);
		float sin = (float) Math.sin(rotation);

		float x1 = centerX + (-half * cos) - (-half * sin);
		float y1 = centerY + (-half * sin) + (-half * cos);
		float x2 = centerX + (-half * cos) - (half * sin);
		float y2 = centerY + (-half * sin) + (half * cos);
		float x3 = centerX + (half * cos) - (half * sin);
		float y3 = centerY + (half * sin) + (half * cos);
		float x4 = centerX + (half * cos) - (-half * sin);
		float y4 = centerY + (half * sin) + (-half * cos);

		// Shards always use a fixed packed light value, since drawShards receives no light from
		// its caller.
		int light = 0xF000F0;
		buffer.method_22918(matrix, x1, y1, z).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		buffer.method_22918(matrix, x2, y2, z).method_39415(color).method_22913(0.0F, 1.0F).method_60803(light);
		buffer.method_22918(matrix, x3, y3, z).method_39415(color).method_22913(1.0F, 1.0F).method_60803(light);
		buffer.method_22918(matrix, x4, y4, z).method_39415(color).method_22913(1.0F, 0.0F).method_60803(light);
	}

	/**
	 * Same three-slice panel as the critical health renderer: two caps limited to half the width,
	 * and a middle slice stretching texture columns 7 to 9 of 16.
	 */
	private static void drawPanel(
			class_4588 buffer,
			Matrix4f matrix,
			float left,
			float top,
			float right,
			float bottom,
			float cornerWidth,
			int color,
			int light,
			float z
	) {
		float width = right - left;
		float height = bottom - top;
		if (width <= 0.0F || height <= 0.0F) {
			return;
		}

		float cap = Math.min(Math.max(0.0F, cornerWidth), width / 2.0F);
		drawQuad(buffer, matrix, left, top, left + cap, bottom, 0.0F, 0.0F, cap / TEXTURE_SIZE, 1.0F, color, light, z);
		if (right - cap > left + cap) {
			drawQuad(buffer, matrix, left + cap, top, right - cap, bottom, 7.0F / TEXTURE_SIZE, 0.0F, 9.0F / TEXTURE_SIZE, 1.0F, color, light, z);
		}
		drawQuad(buffer, matrix, right - cap, top, right, bottom, 1.0F - cap / TEXTURE_SIZE, 0.0F, 1.0F, 1.0F, color, light, z);
	}

	private static void drawQuad(
			class_4588 buffer,
			Matrix4f matrix,
			float left,
			float top,
			float right,
			float bottom,
			float minU,
			float minV,
			float maxU,
			float maxV,
			int color,
			int light,
			float z
	) {
		buffer.method_22918(matrix, left, top, z).method_39415(color).method_22913(minU, minV).method_60803(light);
		buffer.method_22918(matrix, left, bottom, z).method_39415(color).method_22913(minU, maxV).method_60803(light);
		buffer.method_22918(matrix, right, bottom, z).method_39415(color).method_22913(maxU, maxV).method_60803(light);
		buffer.method_22918(matrix, right, top, z).method_39415(color).method_22913(maxU, minV).method_60803(light);
	}

	private static String getStableName(class_2561 text) {
		String fullText = text.getString();
		int separator = fullText.indexOf("  ");
		if (separator > 0) {
			return fullText.substring(0, separator);
		}
		return fullText;
	}

	/**
	 * A 32-bit xorshift step with shifts 13, 17 and 5; masking off the sign bit and dividing by
	 * Integer.MAX_VALUE maps the result into 0..1.
	 */
	private static float random01(int seed) {
		int value = seed;
		value ^= (value << 13);
		value ^= (value >>> 17);
		value ^= (value << 5);
		return (value & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
	}

	/**
	 * Rises fast and levels off: 0.5 gives 1 − 0.125 = 0.875.
	 */
	private static float easeOutCubic(float value) {
		float inverse = 1.0F - clamp(value, 0.0F, 1.0F);
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Input is clamped to 0..1, and the result eases in and out, with 0.5 mapping to 0.5.
	 */
	private static float smoothstep(float value) {
		float progress = clamp(value, 0.0F, 1.0F);
		return progress * progress * (3.0F - 2.0F * progress);
	}

	/**
	 * Unlike the critical health renderer, a zero alpha byte counts as fully opaque here, so
	 * colours given without alpha still draw.
	 */
	private static int getAlpha(int color) {
		int alpha = (color >>> 24) & 255;
		return alpha == 0 ? 255 : alpha;
	}

	private static int withAlpha(int rgb, int alpha) {
		return ((alpha & 255) << 24) | (rgb & 0x00FFFFFF);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
