// Stand-in for the authlib sign-in service com.mojang.authlib.minecraft.MinecraftSessionService: no session server here, every join is refused.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;

public class MinecraftSessionService {
    public void joinServer(GameProfile profile, String authenticationToken, String serverId) throws AuthenticationException {
        // Always throws in this stub, whereas authlib contacts the session server and throws only
        // when the server refuses.
        throw new AuthenticationException("No session server: sign-in is not available");
    }

    public void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException {
        throw new AuthenticationException("No session server: sign-in is not available");
    }

    /** Without a session server a profile keeps the properties it has. */
    public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
        return profile;
    }
}
