// Stand-in for Minecraft's client (class_310): the entity under the crosshair and the open screen.
// Not packed into the mod's jar.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** The entity under the crosshair, or null. */
    public Object field_1692;
    /** The open screen, or null in game. */
    public class_437 field_1755;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }
}
