// Stand-in for Mojang authlib: com.mojang.authlib.GameProfile. Shell; its callers in this tree say what it holds.
package com.mojang.authlib;

public class GameProfile {
}
