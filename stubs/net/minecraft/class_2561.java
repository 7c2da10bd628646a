// Stand-in for Minecraft's text (class_2561), written from the mod's calls; not packed into the mod's jar.
package net.minecraft;

public interface class_2561 {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** An empty text, to append siblings to. */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** A text that shows an object, such as a player's head, instead of characters. */
    static class_5250 method_74062(class_11885 object) {
        return new class_5250(object);
    }

    class_2583 method_10866();

    /** All visible characters, siblings included; an object shows none. */
    String getString();
}
