// Stand-in for Minecraft's resolvable game profile (class_9296); not packed into the mod's jar.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_9296(GameProfile profile) {
    public static class_9296 method_73307(GameProfile profile) {
        return new class_9296(profile);
    }
}
