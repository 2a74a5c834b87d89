// Stand-in for the current Minecraft's net.minecraft.class_2487 (intermediary name): an NBT compound (named values).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> values = new LinkedHashMap<>();

    public class_2520 get(String key) { return values.get(key); }
    public void method_10582(String key, String value) { values.put(key, new class_2512.NbtString(value)); }
}
