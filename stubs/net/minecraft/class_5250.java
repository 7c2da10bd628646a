// Stand-in for Minecraft's mutable text (class_5250); not packed into the mod's jar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds literal or object content, a style and appended siblings, with equality over all three.
 */
public class class_5250 implements class_2561 {
    /** A String for a literal, or the object an object text shows. */
    private final Object content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(Object content) {
        this.content = content;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(content instanceof String literal ? literal : "");
        for (class_2561 sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    /** The font's width of this text and its siblings, in font units. */
    int width() {
        int width = content instanceof String literal
                ? literal.codePointCount(0, literal.length()) * class_327.GLYPH_WIDTH
                : class_327.LINE_HEIGHT;
        if (style.bold() && content instanceof String literal) {
            width += literal.codePointCount(0, literal.length());
        }
        for (class_2561 sibling : siblings) {
            width += ((class_5250) sibling).width();
        }
        return width;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5250 text
                && content.equals(text.content)
                && style.equals(text.style)
                && siblings.equals(text.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
