/*
 * Draws a framed avatar at the left edge of a name tag label: a glow, a ring-coloured frame and an
 * inner fill from one rounded texture, then the face and hat areas of a skin texture, then a thin
 * highlight. drawRoundedPanel splits each panel into a left cap, a stretched middle and a right
 * cap, and drawTextureQuad emits every quad. Each layer has its own z and an alpha scaled by the
 * label's alpha. draw returns without drawing when no skin texture is found for the text.
 */
package dev.alexander.nametag_no_cheat.client.render;

import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

@Environment(EnvType.CLIENT)
public final class PlayerHeadRenderer {

	private static final class_2960 ROUNDED_TEXTURE = class_2960.method_60655(
			"nametag_no_cheat",
			"textures/gui/rounded_nametag.png"
	);

	private static final class_8538 ROUNDED_LAYERS = class_8538.method_51643(ROUNDED_TEXTURE);
	/**
	 * Gains one entry per distinct skin texture on first use and is not cleared in this class.
	 */
	private static final Map<class_2960, class_8538> SKIN_LAYERS = new ConcurrentHashMap<>();

	/**
	 * UVs are pixel offsets divided by this, e.g. a cap width of 5.5 samples u from 0 to about
	 * 0.34.
	 */
	private static final float TEXTURE_SIZE = 16.0F;
	private static final float PANEL_HORIZONTAL_PADDING = 4.5F;
	private static final float PANEL_TOP_PADDING = 3.0F;
	private static final float PANEL_BOTTOM_PADDING = 4.6F;
	private static final float AVATAR_SIZE = 11.0F;
	/**
	 * The avatar's right edge sits this far inside the panel's left edge, so an 11-wide avatar
	 * reaches 6.7 units left of the panel.
	 */
	private static final float AVATAR_OVERLAP = 4.3F;

	/**
	 * Each layer gets its own z so overlapping quads never share a depth; glow has the largest
	 * value and highlight the smallest.
	 */
	private static final float GLOW_Z = 0.009F;
	private static final float FRAME_Z = 0.008F;
	private static final float INNER_Z = 0.007F;
	private static final float FACE_Z = 0.004F;
	private static final float HAT_Z = 0.003F;
	private static final float HIGHLIGHT_Z = 0.002F;

	private PlayerHeadRenderer() {
	}

	public static void draw(
			class_327 textRenderer,
			class_2561 text,
			float textX,
			float textY,
			int textColor,
			Matrix4f matrix,
			class_4597 vertexConsumers,
			class_327.class_6415 layerType,
			int light
	) {
		class_2960 skinTexture = NameTagRenderer.getSkinTexture(text);
		if (skinTexture == null) {
			return;
		}

		int labelAlpha = getAlpha(textColor);
		if (labelAlpha <= 0) {
			return;
		}

		// E.g. textX 0, textY 0 and field_2000 of 9: the panel runs from -3 to 13.6 (centre 5.3),
		// and the avatar spans x -11.2..-0.2 and y -0.2..10.8.
		float panelLeft = textX - PANEL_HORIZONTAL_PADDING;
		float panelTop = textY - PANEL_TOP_PADDING;
		float panelBottom = textY + textRenderer.field_2000 + PANEL_BOTTOM_PADDING;
		float panelCenterY = (panelTop + panelBottom) / 2.0F;

		float avatarRight = panelLeft + AVATAR_OVERLAP;
		float avatarLeft = avatarRight - AVATAR_SIZE;
		float avatarTop = panelCenterY - AVATAR_SIZE / 2.0F;
		float avatarBottom = panelCenterY + AVATAR_SIZE / 2.0F;

		ModConfig config = ModConfig.INSTANCE;
		int ringColor = getAnimatedRingColor(text, config);
		class_1921 roundedLayer = ROUNDED_LAYERS.method_51642(layerType);
		class_4588 roundedBuffer = vertexConsumers.method_73477(roundedLayer);
		// Each layer's alpha is a fixed maximum scaled by this opacity; e.g. label alpha 128 gives
		// opacity 0.502, so glow 24, frame 110 and inner fill 120.
		float opacity = labelAlpha / 255.0F;
		int glowAlpha = clamp(Math.round(48.0F * opacity), 0, 52);
		if (glowAlpha > 0) {
			drawRoundedPanel(roundedBuffer, matrix,
					avatarLeft - 1.5F, avatarTop - 1.5F, avatarRight + 1.5F, avatarBottom + 1.5F,
					4.8F + 2.2F,
					withAlpha(ringColor, glowAlpha),
					light,
					GLOW_Z
			);
		}

		int frameAlpha = clamp(Math.round(220.0F * opacity), 0, 230);
		drawRoundedPanel(roundedBuffer, matrix,
				avatarLeft, avatarTop, avatarRight, avatarBottom,
				5.5F,
				withAlpha(ringColor, frameAlpha),
				light,
				FRAME_Z
		);

		int innerAlpha = clamp(Math.round(240.0F * opacity), 0, 245);
		drawRoundedPanel(roundedBuffer, matrix,
				avatarLeft + 0.85F, avatarTop + 0.85F, avatarRight - 0.85F, avatarBottom - 0.85F,
				4.65F,
				withAlpha(config.backgroundColor, innerAlpha),
				light,
				INNER_Z
		);

		float faceLeft = avatarLeft + 1.3F;
		float faceTop = avatarTop + 1.3F;
		float faceRight = avatarRight - 1.3F;
		float faceBottom = avatarBottom - 1.3F;

		class_8538 skinLayerSet;
		try {
			// If building the layer set throws, the glow, frame and inner fill are already drawn
			// but the face, hat and highlight are not, and the exception is dropped.
			skinLayerSet = SKIN_LAYERS.computeIfAbsent(skinTexture, class_8538::method_51643);
		} catch (RuntimeException ignored) {
			return;
		}
		class_1921 skinLayer = skinLayerSet.method_51642(layerType);
		class_4588 skinBuffer = vertexConsumers.method_73477(skinLayer);
		int skinColor = withAlpha(0xFFFFFF, labelAlpha);

		// On a standard 64-pixel skin, 2/16..4/16 covers pixels 8 to 16 on both axes, the front of
		// the head.
		drawTextureQuad(skinBuffer, matrix,
				faceLeft, faceTop, faceRight, faceBottom,
				2.0F / TEXTURE_SIZE, 2.0F / TEXTURE_SIZE, 4.0F / TEXTURE_SIZE, 4.0F / TEXTURE_SIZE,
				skinColor,
				light,
				FACE_Z
		);

		// Classic player skins use the second layer as an 8px hat.
		drawTextureQuad(skinBuffer, matrix,
				faceLeft - 0.12F, faceTop - 0.12F, faceRight + 0.12F, faceBottom + 0.12F,
				10.0F / TEXTURE_SIZE, 2.0F / TEXTURE_SIZE, 12.0F / TEXTURE_SIZE, 4.0F / TEXTURE_SIZE,
				skinColor,
				light,
				HAT_Z
		);

		// A strip about 2 units tall along the top of the avatar, inset from the sides.
		int highlightAlpha = clamp(Math.round(34.0F * opacity), 0, 40);
		if (highlightAlpha > 0) {
			drawRoundedPanel(roundedBuffer, matrix,
					avatarLeft + 1.2F, avatarTop + 1.0F, avatarRight - 1.2F, avatarTop + 3.0F,
					1.4F,
					withAlpha(0xFFFFFF, highlightAlpha),
					light,
					HIGHLIGHT_Z
			);
		}
	}

	/**
	 * Uses the same three-stop cycle as NameTagRenderer's gradient, and runs whether or not
	 * animatedGradient is set. Each player's cycle is shifted by the name's hash; floorMod keeps
	 * that shift non-negative for negative hashes, so different names start at different phases.
	 */
	private static int getAnimatedRingColor(class_2561 text, ModConfig config) {
		int duration = Math.max(1, config.gradientDurationMs);
		String stableName = getStablePlayerName(text);
		long playerOffset = Math.floorMod(stableName.hashCode(), duration);
		float position = (float) ((System.currentTimeMillis() + playerOffset) % duration) / duration;

		if (position < 1.0F / 3.0F) {
			return ColorUtil.lerpRgb(config.gradientColor1, config.gradientColor2, position * 3.0F);
		}

		if (position < 2.0F / 3.0F) {
			return ColorUtil.lerpRgb(config.gradientColor2, config.gradientColor3, (position - 1.0F / 3.0F) * 3.0F);
		}

		return ColorUtil.lerpRgb(config.gradientColor3, config.gradientColor1, (position - 2.0F / 3.0F) * 3.0F);
	}

	/**
	 * Cuts at the first double space, the start of the health readout, so changing health does not
	 * change the hash. A double space at index 0 is not treated as a separator, and the whole
	 * string is used.
	 */
	private static String getStablePlayerName(class_2561 text) {
		String visibleText = text.getString();
		int separatorIndex = visibleText.indexOf("  ");
		if (separatorIndex > 0) {
			return visibleText.substring(0, separatorIndex);
		}
		return visibleText;
	}

	/**
	 * The cap width is clamped to [0, width / 2]; the caps sample the outer capWidth texels on
	 * each side and the middle stretches u 7/16..9/16. E.g. the 11-wide frame with cap 5.5 gets
	 * two 5.5 caps and no middle, since right − cap equals left + cap.
	 */
	private static void drawRoundedPanel(
			class_4588 buffer,
			Matrix4f matrix,
			float left,
			float top,
			float right,
			float bottom,
			float requestedCapWidth,
			int color,
			int light,
			float z
	) {
		float totalWidth = right - left;
		float totalHeight = bottom - top;
		if (totalWidth <= 0.0F || totalHeight <= 0.0F) {
			return;
		}

		float capWidth = Math.min(Math.max(0.0F, requestedCapWidth), totalWidth / 2.0F);

		drawTextureQuad(buffer, matrix,
				left, top, left + capWidth, bottom,
				0.0F, 0.0F, capWidth / TEXTURE_SIZE, 1.0F,
				color, light, z
		);

		if (right - capWidth > left + capWidth) {
			drawTextureQuad(buffer, matrix,
					left + capWidth, top, right - capWidth, bottom,
					7.0F / TEXTURE_SIZE, 0.0F, 9.0F / TEXTURE_SIZE, 1.0F,
					color, light, z
			);
		}

		drawTextureQuad(buffer, matrix,
				right - capWidth, top, right, bottom,
				1.0F - capWidth / TEXTURE_SIZE, 0.0F, 1.0F, 1.0F,
				color, light, z
		);
	}

	/**
	 * Emits four vertices in the order top-left, bottom-left, bottom-right, top-right, each with
	 * the same colour and light.
	 */
	private static void drawTextureQuad(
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

	/**
	 * A zero top byte is read as opaque, e.g. 0x00FFFFFF gives 255, so a plain RGB label colour
	 * still draws.
	 */
	private static int getAlpha(int color) {
		int alpha = color >>> 24 & 0xFF;
		return alpha == 0 ? 255 : alpha;
	}

	/**
	 * Replaces the top byte, e.g. (0xFFFFFF, 48) gives 0x30FFFFFF.
	 */
	private static int withAlpha(int rgb, int alpha) {
		return (alpha & 0xFF) << 24 | (rgb & 0x00FFFFFF);
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
