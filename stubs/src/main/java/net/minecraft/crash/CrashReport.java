// Stand-in for Minecraft 1.8.9: net.minecraft.crash.CrashReport. Shell; its callers in this tree say what it holds.
package net.minecraft.crash;

public class CrashReport {
}
