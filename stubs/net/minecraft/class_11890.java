// Stand-in for Minecraft's living entity (class_11890) as the nametag code reads it: health, maximum
// health, absorption, death and a position. Not packed into the mod's jar.
package net.minecraft;

import java.util.UUID;

public class class_11890 {
    /** Ticks since death; 0 while alive. */
    public int field_6213;

    final String name;
    final double[] position = new double[3];
    private final UUID uuid;
    private final float maxHealth;
    private float health;
    private float absorption;

    public class_11890(UUID uuid, String name, float maxHealth) {
        this.uuid = uuid;
        this.name = name;
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float method_6032() {
        return health;
    }

    /** Sets health, kept within 0 and the maximum as the game does. */
    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    public float method_6063() {
        return maxHealth;
    }

    public float method_6067() {
        return absorption;
    }

    public void method_6073(float absorption) {
        this.absorption = Math.max(0.0F, absorption);
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5814(double x, double y, double z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }
}
