// Stand-in for the current Minecraft's online services (callers never name the class): the session service (its stand-in refuses every sign-in).
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record ApiServices(MinecraftSessionService comp_837) { }
