// Stand-in for Minecraft's text render layer set (class_8538): one layer per text layer type for a
// texture. Not packed into the mod's jar.
package net.minecraft;

public final class class_8538 {
    private final class_2960 texture;

    private class_8538(class_2960 texture) {
        this.texture = texture;
    }

    public static class_8538 method_51643(class_2960 texture) {
        return new class_8538(texture);
    }

    public class_1921 method_51642(class_327.class_6415 layerType) {
        return new class_1921(layerType.name().toLowerCase() + "[" + texture + "]");
    }
}
