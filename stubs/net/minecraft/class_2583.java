// Stand-in for Minecraft's text style (class_2583), immutable; not packed into the mod's jar.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, null, false, null);

    private final class_5251 color;
    private final boolean bold;
    private final Integer shadowColor;
    private final boolean noShadow;
    private final String insertion;

    private class_2583(class_5251 color, boolean bold, Integer shadowColor, boolean noShadow, String insertion) {
        this.color = color;
        this.bold = bold;
        this.shadowColor = shadowColor;
        this.noShadow = noShadow;
        this.insertion = insertion;
    }

    /** With the text that a shift-click inserts. */
    public class_2583 method_10975(String insertion) {
        return new class_2583(color, bold, shadowColor, noShadow, insertion);
    }

    public String method_10955() {
        return insertion;
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, shadowColor, noShadow, insertion);
    }

    public class_2583 method_10982(boolean bold) {
        return new class_2583(color, bold, shadowColor, noShadow, insertion);
    }

    /** With an ARGB shadow colour. */
    public class_2583 method_65302(int shadowColor) {
        return new class_2583(color, bold, shadowColor, false, insertion);
    }

    /** Without a shadow. */
    public class_2583 method_75861() {
        return new class_2583(color, bold, null, true, insertion);
    }

    boolean bold() {
        return bold;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2583 style
                && Objects.equals(color, style.color)
                && bold == style.bold
                && Objects.equals(shadowColor, style.shadowColor)
                && noShadow == style.noShadow
                && Objects.equals(insertion, style.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, shadowColor, noShadow, insertion);
    }
}
