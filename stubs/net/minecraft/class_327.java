// Stand-in for Minecraft's text renderer (class_327): every glyph is 6 units wide (7 in bold), an
// object such as a head is one line square, and it records each draw instead of drawing.
// Not packed into the mod's jar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    static final int GLYPH_WIDTH = 6;
    static final int LINE_HEIGHT = 9;

    public final int field_2000 = LINE_HEIGHT;

    /** What was drawn, in order. */
    public final List<Draw> draws = new ArrayList<>();

    public int method_27525(class_2561 text) {
        return ((class_5250) text).width();
    }

    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public void method_27522(
            class_2561 text,
            float x,
            float y,
            int color,
            boolean shadow,
            Matrix4f matrix,
            class_4597 vertexConsumers,
            class_6415 layerType,
            int backgroundColor,
            int light
    ) {
        draws.add(new Draw(text, x, y, color, shadow, new Matrix4f(matrix), backgroundColor, light));
    }

    public record Draw(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                       int backgroundColor, int light) {
    }

    public enum class_6415 {
        NORMAL,
        SEE_THROUGH
    }
}
