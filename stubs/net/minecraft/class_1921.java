// Stand-in for Minecraft's render layer (class_1921): a name that vertex buffers are kept under.
// Not packed into the mod's jar.
package net.minecraft;

public final class class_1921 {
    private final String name;

    class_1921(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1921 layer && name.equals(layer.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
