// Stand-in for Minecraft's player render state (class_10055); not packed into the mod's jar.
package net.minecraft;

public class class_10055 {
    /** The name label, or null for none. */
    public class_2561 field_53337;
    /** Squared distance to the camera. */
    public double field_53332;
}
