/*
 * Builds a name tag for an entity by appending parts to an empty component whose style carries
 * CRYSTAL_MARKER: an optional player-head piece and a space, one coloured piece per code point of
 * the name, and, if enabled, a health readout. createNameTag then files the target, death and
 * health values and the head piece in four synchronized weak-keyed maps keyed by the returned
 * component. Render code can test a component with isCrystalNameTag and read those values back
 * with the getters, which match keys by equals/hashCode.
 */
package dev.alexander.nametag_no_cheat.client.render;

import dev.alexander.nametag_no_cheat.client.animation.DeathAnimation;
import dev.alexander.nametag_no_cheat.client.animation.TargetAnimation;
import dev.alexander.nametag_no_cheat.client.config.ModConfig;
import dev.alexander.nametag_no_cheat.client.health.AbsorptionAnimation;
import dev.alexander.nametag_no_cheat.client.health.HealthAnimation;
import dev.alexander.nametag_no_cheat.client.health.HealthProvider;
import dev.alexander.nametag_no_cheat.client.util.ColorUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11885;
import net.minecraft.class_11890;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_9296;

/**
 * Converts an entity name into a styled Minecraft text component and
 * stores temporary health/target/death data for it.
 */
@Environment(EnvType.CLIENT)
public final class NameTagRenderer {

	/**
	 * Written into the outer component's style by createNameTag and compared by isCrystalNameTag,
	 * so both must use this same value.
	 */
	private static final String CRYSTAL_MARKER = "crystal_nametags_label";
	private static final int WHITE = ColorUtil.rgb(255, 255, 255);
	/**
	 * Fraction of max health at or below which the pulse applies; e.g. 7 of 20 is exactly 0.35 and
	 * pulses, while 7.2 of 20 does not.
	 */
	private static final float LOW_HEALTH_THRESHOLD = 0.35F;

	/**
	 * Weak keys let an entry go once its tag text is no longer referenced. Lookups use the key's
	 * equals/hashCode. A put keeps the old key of an equal entry, so createNameTag removes the
	 * entry first and the later text becomes the key.
	 */
	private static final Map<class_2561, HealthVisualData> VISUAL_DATA = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<class_2561, TargetVisualData> TARGET_DATA = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<class_2561, DeathVisualData> DEATH_DATA = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Only players get an entry here, because other entities get no head piece.
	 */
	private static final Map<class_2561, class_2561> HEAD_ONLY_TEXTS = Collections.synchronizedMap(new WeakHashMap<>());

	private NameTagRenderer() {
	}

	public static void init() {
		System.out.println("[CrystalNameTags] NameTagRenderer initialized.");
	}

	/**
	 * Each call returns a new component, and the animation state is read once near the start so
	 * the stored records describe the same moment as the built text.
	 */
	public static class_2561 createNameTag(class_11890 entity, class_2561 originalName) {
		ModConfig config = ModConfig.INSTANCE;

		class_5250 result = class_2561.method_43473();
		result.method_10862(class_2583.field_24360.method_10975(CRYSTAL_MARKER));

		float targetProgress = TargetAnimation.getTargetProgress(entity);
		float globalFocusProgress = TargetAnimation.getGlobalFocusProgress();
		DeathAnimation.Snapshot deathSnapshot = DeathAnimation.getSnapshot(entity);

		// Null for non-players or when building the head failed; then neither the head nor its
		// trailing space is added.
		class_2561 headOnlyText = createPlayerHeadText(entity);
		if (headOnlyText != null) {
			result.method_10852(headOnlyText);
			result.method_10852(class_2561.method_43470(" "));
		}

		// For players the profile name is used instead of originalName, so nothing else that
		// originalName contains is shown.
		String cleanPlayerName = getCleanPlayerName(entity, originalName);

		appendGradientName(result, cleanPlayerName, config);

		HealthVisualData healthData = null;
		if (config.showHealth) {
			healthData = appendHealth(result, entity, config);
		}

		// Target and death records are stored for every tag, but health and head entries only when
		// present, so getVisualData and getHeadOnlyText can return null for a valid crystal tag.
		TARGET_DATA.remove(result);
		TARGET_DATA.put(result, new TargetVisualData(targetProgress, globalFocusProgress));
		DEATH_DATA.remove(result);
		DEATH_DATA.put(result, new DeathVisualData(
				deathSnapshot.progress(),
				deathSnapshot.flash(),
				deathSnapshot.direction()
		));

		if (healthData != null) {
			VISUAL_DATA.remove(result);
			VISUAL_DATA.put(result, healthData);
		}

		if (headOnlyText != null) {
			HEAD_ONLY_TEXTS.remove(result);
			HEAD_ONLY_TEXTS.put(result, headOnlyText);
		}

		return result;
	}

	/**
	 * Any RuntimeException while building the head from the profile is swallowed and yields null,
	 * which drops only the head from the tag. The head's style sets white and bold off whatever
	 * the config says.
	 */
	private static class_2561 createPlayerHeadText(class_11890 entity) {
		if (!(entity instanceof class_1657 player)) {
			return null;
		}
		try {
			class_9296 resolvableProfile = class_9296.method_73307(player.method_7334());
			class_11885 playerSprite = new class_11885(resolvableProfile, true);
			class_5250 headText = class_2561.method_74062(playerSprite);
			headText.method_10862(class_2583.field_24360
					.method_27703(class_5251.method_27717(WHITE))
					.method_10982(false)
					.method_75861());
			return headText;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Only the top-level style is checked, so a component that merely holds a crystal tag as a
	 * child returns false.
	 */
	public static boolean isCrystalNameTag(class_2561 text) {
		if (text == null) {
			return false;
		}
		return CRYSTAL_MARKER.equals(text.method_10866().method_10955());
	}

	/**
	 * Returns null both for null text and for text with no entry, e.g. when showHealth was off at
	 * build time or the key was already collected.
	 */
	public static HealthVisualData getVisualData(class_2561 text) {
		if (text == null) {
			return null;
		}
		return VISUAL_DATA.get(text);
	}

	public static TargetVisualData getTargetData(class_2561 text) {
		if (text == null) {
			return null;
		}
		return TARGET_DATA.get(text);
	}

	public static DeathVisualData getDeathData(class_2561 text) {
		if (text == null) {
			return null;
		}
		return DEATH_DATA.get(text);
	}

	public static class_2561 getHeadOnlyText(class_2561 text) {
		if (text == null) {
			return null;
		}
		return HEAD_ONLY_TEXTS.get(text);
	}

	@Deprecated
	public static class_2960 getSkinTexture(class_2561 text) {
		return null;
	}

	/**
	 * The colour is built in a fixed order: base colour (dynamic from displayed and max health, or
	 * the fixed colour masked to RGB), then the low-health pulse toward white, then the damage
	 * flash toward white from the already pulsed colour. The animated displayedHealth drives both
	 * text and colour; targetHealth only goes into the returned record.
	 */
	private static HealthVisualData appendHealth(class_5250 result, class_11890 entity, ModConfig config) {

		float targetHealth = HealthProvider.getHealth(entity);
		float displayedHealth = HealthAnimation.getDisplayedHealth(entity);
		float maxHealth = HealthProvider.getMaxHealth(entity);

		float absorptionAmount = AbsorptionAnimation.getDisplayedAbsorption(entity);

		int healthColor;
		if (config.dynamicHealthColor) {
			healthColor = ColorUtil.getHealthColor(displayedHealth, maxHealth);
		} else {
			healthColor = config.fixedHealthColor & 0x00FFFFFF;
		}

		if (config.lowHealthPulse && maxHealth > 0.0F) {
			float healthPercentage = displayedHealth / maxHealth;
			if (healthPercentage <= LOW_HEALTH_THRESHOLD) {
				// The sine repeats about every 754 ms (2π·120); pulse stays in 0..1, so
				// pulseStrength runs from 0.10 to 0.35 of the way to white.
				float pulse = ((float) Math.sin(System.currentTimeMillis() / 120.0D) + 1.0F) / 2.0F;
				float pulseStrength = 0.10F + pulse * 0.25F;
				healthColor = ColorUtil.lerpRgb(healthColor, WHITE, pulseStrength);
			}
		}

		// Stays 0 when damageFlash is off, so the record then shows no flash.
		float damageFlash = 0.0F;
		if (config.damageFlash) {
			damageFlash = HealthAnimation.getDamageFlashProgress(entity);
			healthColor = ColorUtil.lerpRgb(healthColor, WHITE, damageFlash);
		}

		// Both prefixes start with two spaces, which PlayerHeadRenderer.getStablePlayerName treats
		// as the end of the name.
		String healthPrefix = config.showHeartIcon ? "  ❤ " : "  ";
		result.method_10852(createStyledText(
				healthPrefix,
				healthColor,
				config.boldHealth,
				config
		));

		result.method_10852(createStyledText(
				formatHealthDisplay(displayedHealth, maxHealth, config),
				healthColor,
				config.boldHealth,
				config
		));

		return new HealthVisualData(displayedHealth, targetHealth, maxHealth, absorptionAmount, healthColor, damageFlash);
	}

	/**
	 * E.g. 7.25 of 20 as a percent is 36.25, shown as "36.3%" with decimals or "36%" without; as
	 * plain values with max it is "7.3/20". Percent is clamped to 0..100, and max health ≤ 0 gives
	 * 0%.
	 */
	private static String formatHealthDisplay(float health, float maxHealth, ModConfig config) {
		if (config.healthAsPercent) {
			float percentage;
			if (maxHealth <= 0.0F) {
				percentage = 0.0F;
			} else {
				percentage = health / maxHealth * 100.0F;
			}
			percentage = Math.max(0.0F, Math.min(100.0F, percentage));
			return formatNumber(percentage, config.showDecimalHealth) + "%";
		}

		String currentHealth = formatNumber(health, config.showDecimalHealth);
		if (!config.showMaxHealth) {
			return currentHealth;
		}

		String maximumHealth = formatNumber(maxHealth, config.showDecimalHealth);
		return currentHealth + "/" + maximumHealth;
	}

	/**
	 * Rounds to tenths and drops a trailing ".0": 4.96 becomes 5.0 and prints "5", 4.94 prints
	 * "4.9". Locale.ROOT keeps '.' as the decimal point in any default locale.
	 */
	private static String formatNumber(float value, boolean showDecimal) {
		if (!showDecimal) {
			return Integer.toString(Math.round(value));
		}

		float roundedToTenths = Math.round(value * 10.0F) / 10.0F;
		int wholeNumber = Math.round(roundedToTenths);
		if (Math.abs(roundedToTenths - wholeNumber) < 0.001F) {
			return Integer.toString(wholeNumber);
		}
		return String.format(Locale.ROOT, "%.1f", roundedToTenths);
	}

	private static String getCleanPlayerName(class_11890 entity, class_2561 originalName) {
		if (entity instanceof class_1657 player) {
			return player.method_7334().name();
		}
		return originalName.getString();
	}

	/**
	 * Counts and walks code points, so a surrogate pair stays one piece. Characters are spread
	 * evenly over one gradient cycle, and animationTime shifts the whole cycle; e.g. "Abc" at 0.5
	 * gets positions 0.5, 0.833 and 1.167, the last wrapping to 0.167 in getCrystalColor.
	 */
	private static void appendGradientName(class_5250 result, String name, ModConfig config) {
		int characterCount = name.codePointCount(0, name.length());

		float animationTime;

		if (config.animatedGradient) {
			int safeDuration = Math.max(1, config.gradientDurationMs);
			// Fraction of the current cycle in [0, 1); the duration is clamped to at least 1 so
			// the modulo never divides by zero.
			animationTime = (float) (System.currentTimeMillis() % safeDuration) / safeDuration;
		} else {
			animationTime = 0.0F;
		}

		int characterIndex = 0;
		int offset = 0;
		while (offset < name.length()) {
			int codePoint = name.codePointAt(offset);
			String character = new String(Character.toChars(codePoint));

			float characterPosition;
			if (characterCount <= 1) {
				characterPosition = animationTime;
			} else {
				characterPosition = animationTime + (float) characterIndex / characterCount;
			}

			int color = getCrystalColor(
					characterPosition,
					config.gradientColor1,
					config.gradientColor2,
					config.gradientColor3
			);

			result.method_10852(createStyledText(character, color, config.boldName, config));

			offset += Character.charCount(codePoint);
			characterIndex++;
		}
	}

	/**
	 * The position is wrapped into [0, 1) and split into thirds, each blending two neighbouring
	 * stops, with the last third returning to the first so the cycle has no seam. E.g. 0.5 is
	 * halfway from the second to the third colour, and -0.25 wraps to 0.75.
	 */
	private static int getCrystalColor(float position, int firstColor, int secondColor, int thirdColor) {
		float wrappedPosition = position - (float) Math.floor(position);

		if (wrappedPosition < 1.0F / 3.0F) {
			float progress = wrappedPosition * 3.0F;
			return ColorUtil.lerpRgb(firstColor, secondColor, progress);
		}

		if (wrappedPosition < 2.0F / 3.0F) {
			float progress = (wrappedPosition - 1.0F / 3.0F) * 3.0F;
			return ColorUtil.lerpRgb(secondColor, thirdColor, progress);
		}

		float progress = (wrappedPosition - 2.0F / 3.0F) * 3.0F;
		return ColorUtil.lerpRgb(thirdColor, firstColor, progress);
	}

	/**
	 * The colour is masked to RGB. With textShadow on, the low byte of shadowOpacity becomes the
	 * alpha over shadowColor's RGB, e.g. opacity 128 and colour 0x000000 give 0x80000000.
	 */
	private static class_5250 createStyledText(
			String text,
			int rgb,
			boolean bold,
			ModConfig config
	) {
		class_2583 style = class_2583.field_24360
				.method_27703(class_5251.method_27717(rgb & 0x00FFFFFF))
				.method_10982(bold);

		if (config.textShadow) {
			int shadowArgb = ((config.shadowOpacity & 0xFF) << 24)
					| (config.shadowColor & 0x00FFFFFF);
			style = style.method_65302(shadowArgb);
		} else {
			style = style.method_75861();
		}

		return class_2561.method_43470(text).method_10862(style);
	}

	/**
	 * healthColor is the final colour after pulse and flash, the same one applied to the readout
	 * text.
	 */
	@Environment(EnvType.CLIENT)
	public record HealthVisualData(
			float displayedHealth,
			float targetHealth,
			float maxHealth,
			float absorptionAmount,
			int healthColor,
			float damageFlash
	) {
	}

	@Environment(EnvType.CLIENT)
	public record TargetVisualData(
			float targetProgress,
			float globalFocusProgress
	) {
	}

	@Environment(EnvType.CLIENT)
	public record DeathVisualData(
			float progress,
			float flash,
			float direction
	) {
	}

}
