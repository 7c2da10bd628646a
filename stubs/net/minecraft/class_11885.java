// Stand-in for Minecraft's player head sprite (class_11885) that an object text shows; not packed into the mod's jar.
package net.minecraft;

public record class_11885(class_9296 profile, boolean hat) {
}
