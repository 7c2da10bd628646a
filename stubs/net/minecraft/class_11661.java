// Stand-in for Minecraft's render command queue (class_11661) and its label command (class_11672),
// built from the arguments LabelCommandRendererCommandsMixin rewrites. Not packed into the mod's jar.
package net.minecraft;

import org.joml.Matrix4f;

public class class_11661 {
    public record class_11672(Matrix4f matrix, float x, float y, class_2561 text, int light, int color,
                              int backgroundColor, double squaredDistance) {
    }
}
