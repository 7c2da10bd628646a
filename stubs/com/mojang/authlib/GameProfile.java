// Stand-in for authlib's GameProfile; not packed into the mod's jar.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
