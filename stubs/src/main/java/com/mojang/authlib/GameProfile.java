// Stand-in for the authlib class com.mojang.authlib.GameProfile: a player's id, name and properties.
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public UUID id() { return id; }
    public String name() { return name; }
    public PropertyMap getProperties() { return properties; }
}
