// Stand-in for Minecraft's screen (class_437); not packed into the mod's jar.
package net.minecraft;

public abstract class class_437 {
    private final class_2561 title;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_25440() {
        return title;
    }

    /** Closes this screen, back to the game. */
    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
