// Stand-in for the current Minecraft's online services (callers never name the class): the session service, none here.
package net.minecraft;

public record ApiServices(Object comp_837) { }
