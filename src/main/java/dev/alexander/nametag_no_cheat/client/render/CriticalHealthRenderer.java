/*
 * Draws extra layers around a nametag while a player's shown health is below 30% of maximum: red
 * glow panels behind the tag, a red veil and a highlight on the health bar over it, and an
 * enlarged, brighter heart glyph. Each public method looks up the tag's health data through
 * NameTagRenderer.getVisualData and derives a danger value from it. Each also derives a heartbeat
 * pulse from the wall clock and the name part of the text. Because all three recompute these
 * values the same way, calls made close together stay in step. All panels are stretched from one
 * rounded texture by drawPanel.
 */
package dev.alexander.nametag_no_cheat.client.render;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5251;
import net.minecraft.class_8538;

import org.joml.Matrix4f;

/**
 * Zeichnet einen rot pulsierenden Nametag bei niedriger Gesundheit.
 *
 * Der Hintergrund benutzt eine skalierbare, abgerundete Textur,
 * aber mit roten Verläufen und einem animierten Herzschlag-Impuls.
 */
@Environment(EnvType.CLIENT)
public final class CriticalHealthRenderer {
	/**
	 * One texture backs every panel; the render layer for each draw is picked from this set by the
	 * caller's layer type.
	 */
	private static final class_2960 ROUNDED_TEXTURE = class_2960.method_60655("nametag_no_cheat", "textures/gui/rounded_nametag.png");
	private static final class_8538 RENDER_LAYERS = class_8538.method_51643(ROUNDED_TEXTURE);

	private static final float TEXTURE_SIZE = 16.0F;
	/**
	 * Health fraction at or above which danger is zero; below it danger rises linearly to 1 at
	 * zero health.
	 */
	private static final float CRITICAL_THRESHOLD = 0.30F;
	private static final float HORIZONTAL_PADDING = 4.5F;
	private static final float TOP_PADDING = 3.0F;
	private static final float BOTTOM_PADDING = 4.6F;

	/**
	 * One full heartbeat cycle; the pulse repeats with this period in milliseconds.
	 */
	private static final long HEARTBEAT_DURATION_MS = 1100L;

	/**
	 * Each layer gets its own small z offset, so the stacked panels never share one depth.
	 */
	private static final float OUTER_GLOW_Z = 0.018F;
	private static final float MIDDLE_GLOW_Z = 0.017F;
	private static final float INNER_GLOW_Z = 0.016F;
	private static final float OVERLAY_Z = 0.008F;
	private static final float HEALTH_GLOW_Z = 0.007F;

	private static final int DEEP_RED = 0x9E142A;
	private static final int CRITICAL_RED = 0xFF2947;
	private static final int BRIGHT_RED = 0xFF6B7D;

	private CriticalHealthRenderer() {
	}

	/**
	 * Paints up to three glow panels around the padded tag bounds. Each is wider, rounder and
	 * fainter than the next, and all use the same pulsing colour. It does nothing when danger is
	 * negligible or the text colour is fully transparent.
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
		float danger = getDangerProgress(text);
		if (danger <= 0.001F) {
			return;
		}

		int alpha = getAlpha(textColor);
		if (alpha <= 0) {
			return;
		}

		float pulse = getHeartbeat(text);
		// The pulse modulates strength between 34% and 100% of danger; for example, danger 0.5 and
		// pulse 1 give 0.5, so the outer alpha is round(34 × 0.5) = 17 for an opaque text colour.
		float strength = danger * (0.34F + pulse * 0.66F);
		float textWidth = textRenderer.method_27525(text);

		// Same padded box the nametag background uses, so the glow hugs it.
		float left = x - HORIZONTAL_PADDING;
		float right = x + textWidth + HORIZONTAL_PADDING;
		float top = y - TOP_PADDING;
		float bottom = y + textRenderer.field_2000 + BOTTOM_PADDING;

		class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
		class_4588 buffer = vertexConsumers.method_73477(renderLayer);

		float textAlpha = alpha / 255.0F;
		// The glow colour shifts at most 55% of the way from deep to bright red at a pulse peak.
		int glowColor = ColorUtil.lerpRgb(DEEP_RED, BRIGHT_RED, pulse * 0.55F);

		// Weiche rote Kanten außerhalb des eigentlichen Hintergrunds.
		int outerAlpha = clamp(Math.round(34.0F * strength * textAlpha), 0, 38);
		if (outerAlpha > 0) {
			drawPanel(buffer, matrix, left - 5.0F, top - 5.0F, right + 5.0F, bottom + 5.0F, 11.0F, withAlpha(glowColor, outerAlpha), light, OUTER_GLOW_Z);
		}

		// Each alpha is capped a little above its scale factor, so strength alone cannot push it
		// past the cap.
		int middleAlpha = clamp(Math.round(58.0F * strength * textAlpha), 0, 64);
		if (middleAlpha > 0) {
			drawPanel(buffer, matrix, left - 3.0F, top - 3.0F, right + 3.0F, bottom + 3.0F, 9.0F, withAlpha(glowColor, middleAlpha), light, MIDDLE_GLOW_Z);
		}

		int innerAlpha = clamp(Math.round(100.0F * strength * textAlpha), 0, 108);
		if (innerAlpha > 0) {
			drawPanel(buffer, matrix, left - 1.25F, top - 1.25F, right + 1.25F, bottom + 1.25F, 7.3F, withAlpha(glowColor, innerAlpha), light, INNER_GLOW_Z);
		}
	}

	/**
	 * Lays a faint red veil just inside the tag box, then highlights the filled part of the health
	 * bar along the box's bottom edge. During a beat it also flashes a bright spike at the fill
	 * edge.
	 */
	public static void drawOverlay(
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
		// The health data is read again here because the bar fill below needs the raw health
		// ratio, not only the danger value.
		NameTagRenderer.HealthVisualData healthData = NameTagRenderer.getVisualData(text);
		if (healthData == null || healthData.maxHealth() <= 0.0F) {
			return;
		}

		float danger = getDangerProgress(text);
		if (danger <= 0.001F) {
			return;
		}

		int alpha = getAlpha(textColor);
		if (alpha <= 0) {
			return;
		}

		float pulse = getHeartbeat(text);
		float strength = danger * (0.28F + pulse * 0.72F);
		float textWidth = textRenderer.method_27525(text);

		float left = x - HORIZONTAL_PADDING;
		float right = x + textWidth + HORIZONTAL_PADDING;
		float top = y - TOP_PADDING;
		float bottom = y + textRenderer.field_2000 + BOTTOM_PADDING;

		class_1921 renderLayer = RENDER_LAYERS.method_51642(layerType);
		class_4588 buffer = vertexConsumers.method_73477(renderLayer);

		float textAlpha = alpha / 255.0F;

		// Sanfter roter Schleier über dem gesamten Nametag.
		int veilAlpha = clamp(Math.round(24.0F * strength * textAlpha), 0, 28);
		if (veilAlpha > 0) {
			drawPanel(buffer, matrix, left + 0.7F, top + 0.7F, right - 0.7F, bottom - 0.7F, 5.3F, withAlpha(CRITICAL_RED, veilAlpha), light, OVERLAY_Z);
		}

		float healthProgress = clamp(healthData.displayedHealth() / healthData.maxHealth(), 0.0F, 1.0F);
		if (healthProgress <= 0.001F) {
			return;
		}

		// The bar spans the box minus 2 units on each side; at 20% health in a 50-unit-wide bar
		// area the fill ends 10 units in.
		float barInset = 2.0F;
		float barLeft = left + barInset;
		float barRight = right - barInset;
		float fillWidth = (barRight - barLeft) * healthProgress;
		float fillRight = barLeft + fillWidth;

		// Ein hellroter Schein um den gefüllten Teil der Lebensanzeige.
		float barTop = bottom - 2.55F;
		float barBottom = bottom - 0.25F;
		int healthGlowColor = ColorUtil.lerpRgb(CRITICAL_RED, 0xFFFFFF, pulse * 0.32F);
		int healthGlowAlpha = clamp(Math.round(92.0F * strength * textAlpha), 0, 100);

		if (healthGlowAlpha > 0) {
			drawPanel(
					buffer,
					matrix,
					barLeft - 0.8F,
					barTop - 0.8F,
					fillRight + 0.8F,
					barBottom + 0.8F,
					1.7F,
					withAlpha(healthGlowColor, healthGlowAlpha),
					light,
					HEALTH_GLOW_Z
			);
		}

		// Heller Impuls an der aktuellen Fortschrittskante beim Herzschlag.
		if (pulse > 0.20F) {
			// The spike is 0.7 to 2 units wide and never starts left of the bar, so a nearly empty
			// bar still shows a visible edge.
			float spikeWidth = Math.min(2.0F, Math.max(0.7F, fillRight - barLeft));
			int spikeAlpha = clamp(Math.round(175.0F * pulse * danger * textAlpha), 0, 185);
			drawPanel(
					buffer,
					matrix,
					Math.max(barLeft, fillRight - spikeWidth),
					barTop - 0.15F,
					fillRight + 0.25F,
					barBottom + 0.15F,
					1.0F,
					withAlpha(BRIGHT_RED, spikeAlpha),
					light,
					0.006F
			);
		}
	}

	/**
	 * Redraws the first heart character of the text, enlarged about its own centre and tinted
	 * toward white, only while the config enables the heart icon and the pulse is near a peak.
	 */
	public static void drawHeartbeat(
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
		if (!ModConfig.INSTANCE.showHeartIcon) {
			return;
		}

		float danger = getDangerProgress(text);
		if (danger <= 0.001F) {
			return;
		}

		String fullText = text.getString();
		// The heart is located by its character in the plain string, and its x position comes from
		// the rendered width of the text before it.
		int heartIndex = fullText.indexOf('\u2764');
		if (heartIndex < 0) {
			return;
		}

		int alpha = getAlpha(textColor);
		if (alpha <= 0) {
			return;
		}

		float pulse = getHeartbeat(text);
		float effectStrength = danger * pulse;
		// The product of danger and pulse must exceed 0.015, so between beats or at mild danger
		// nothing is drawn.
		if (effectStrength <= 0.015F) {
			return;
		}

		String before = fullText.substring(0, heartIndex);
		float heartX = x + textRenderer.method_1727(before);
		float heartY = y;
		float heartWidth = textRenderer.method_1727("\u2764");

		float pivotX = heartX + heartWidth / 2.0F;
		float pivotY = heartY + textRenderer.field_2000 / 2.0F;
		// The scale grows to at most 1.28 when danger and pulse are both 1.
		float scale = 1.0F + 0.28F * effectStrength;

		// The matrix is copied so the scale-about-pivot transform does not alter the caller's
		// matrix; the small negative z separates the heart from the text beneath.
		Matrix4f heartMatrix = new Matrix4f(matrix);
		heartMatrix.translate(pivotX, pivotY, -0.002F);
		heartMatrix.scale(scale);
		heartMatrix.translate(-pivotX, -pivotY, 0.0F);

		int heartColor = ColorUtil.lerpRgb(CRITICAL_RED, 0xFFFFFF, pulse * 0.58F);
		class_2583 style = class_2583.field_24360
				.method_27703(class_5251.method_27717(heartColor))
				.method_10982(true);

		if (ModConfig.INSTANCE.textShadow) {
			int shadowAlpha = clamp(Math.round(ModConfig.INSTANCE.shadowOpacity * danger), 0, 255);
			int shadowColor = (shadowAlpha << 24) | DEEP_RED;
			style = style.method_65302(shadowColor);
		}

		class_2561 heart = class_2561.method_43470("\u2764").method_10862(style);
		// The visible heart colour comes from the style; the draw colour is white and only carries
		// alpha, scaled by effect strength and capped at the text alpha.
		int drawAlpha = clamp(Math.round(alpha * effectStrength), 0, alpha);
		int drawColor = (drawAlpha << 24) | 0xFFFFFF;

		textRenderer.method_27522(
				heart,
				heartX,
				heartY,
				drawColor,
				false,
				heartMatrix,
				vertexConsumers,
				layerType,
				0,
				light
		);
	}

	/**
	 * Maps health to danger: 15 of 20 health is 0.75, above the threshold, so danger is 0; 3 of 20
	 * is 0.15, giving (0.30 − 0.15) / 0.30 = 0.5. It returns 0 when data is missing or max health
	 * is not positive.
	 */
	private static float getDangerProgress(class_2561 text) {
		NameTagRenderer.HealthVisualData healthData = NameTagRenderer.getVisualData(text);
		if (healthData == null || healthData.maxHealth() <= 0.0F) {
			return 0.0F;
		}

		float health = clamp(healthData.displayedHealth() / healthData.maxHealth(), 0.0F, 1.0F);
		return clamp((CRITICAL_THRESHOLD - health) / CRITICAL_THRESHOLD, 0.0F, 1.0F);
	}

	private static float getHeartbeat(class_2561 text) {
		String stableName = getStablePlayerName(text);
		// The name hash shifts each player's phase so different tags beat out of sync; floorMod
		// keeps the offset non-negative for negative hash codes.
		long offset = Math.floorMod(stableName.hashCode(), HEARTBEAT_DURATION_MS);
		long now = (System.currentTimeMillis() + offset) % HEARTBEAT_DURATION_MS;
		float phase = now / (float) HEARTBEAT_DURATION_MS;

		// Two Gaussian bumps at 12% and 28% of the cycle, the second at 72% height, form the
		// double beat. A small sine baseline (0 to 0.09) is added. At phase 0.12 the first bump is
		// 1, so the result clamps to 1.
		float firstBeat = gaussian(phase, 0.12F, 0.045F);
		float secondBeat = gaussian(phase, 0.28F, 0.055F) * 0.72F;
		float baseline = ((float) Math.sin(phase * Math.PI * 2.0D) + 1.0F) * 0.045F;
		return clamp(Math.max(firstBeat, secondBeat) + baseline, 0.0F, 1.0F);
	}

	private static float gaussian(float phase, float center, float width) {
		float distance = phase - center;
		return (float) Math.exp(-(distance * distance) / (2.0F * width * width));
	}

	/**
	 * The text up to the first double space is taken as the name, so changing health text after it
	 * does not move the heartbeat phase.
	 */
	private static String getStablePlayerName(class_2561 text) {
		String fullText = text.getString();
		int separator = fullText.indexOf("  ");
		if (separator > 0) {
			return fullText.substring(0, separator);
		}
		return fullText;
	}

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

		// Corner caps are limited to half the width; a 10-unit-wide panel with corner width 11
		// gets caps of 5, and the middle slice is skipped.
		float cap = Math.min(Math.max(0.0F, cornerWidth), width / 2.0F);

		drawQuad(buffer, matrix, left, top, left + cap, bottom, 0.0F, 0.0F, cap / TEXTURE_SIZE, 1.0F, color, light, z);

		if (right - cap > left + cap) {
			// The middle slice stretches only the central texture columns 7 to 9 of 16, so the
			// rounded corners are not distorted.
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
			float u1,
			float v1,
			float u2,
			float v2,
			int color,
			int light,
			float z
	) {
		// Vertices go top-left, bottom-left, bottom-right, top-right, each with position, colour,
		// texture coordinate and light.
		buffer.method_22918(matrix, left, top, z).method_39415(color).method_22913(u1, v1).method_60803(light);
		buffer.method_22918(matrix, left, bottom, z).method_39415(color).method_22913(u1, v2).method_60803(light);
		buffer.method_22918(matrix, right, bottom, z).method_39415(color).method_22913(u2, v2).method_60803(light);
		buffer.method_22918(matrix, right, top, z).method_39415(color).method_22913(u2, v1).method_60803(light);
	}

	/**
	 * Alpha is the top byte of an ARGB colour; zero here makes the callers skip drawing.
	 */
	private static int getAlpha(int color) {
		return (color >>> 24) & 255;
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
