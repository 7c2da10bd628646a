// Stand-in for Minecraft's player (class_1657); not packed into the mod's jar.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_11890 {
    private final GameProfile profile;

    public class_1657(GameProfile profile) {
        super(profile.id(), profile.name(), 20.0F);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
