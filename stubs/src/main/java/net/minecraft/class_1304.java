// Stand-in for the current Minecraft's net.minecraft.class_1304 (intermediary name): an equipment slot (hands and armour).
package net.minecraft;

public enum class_1304 {
    field_6173, field_6171, field_6166, field_6172, field_6174, field_6169
}
