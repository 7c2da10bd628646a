// Stand-in for Minecraft's text colour (class_5251); not packed into the mod's jar.
package net.minecraft;

public final class class_5251 {
    private final int rgb;

    private class_5251(int rgb) {
        this.rgb = rgb;
    }

    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb & 0xFFFFFF);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5251 color && rgb == color.rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }
}
