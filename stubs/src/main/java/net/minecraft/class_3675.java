// Stand-in for the current Minecraft's net.minecraft.class_3675 (intermediary name): input device codes, plain.
package net.minecraft;

public class class_3675 {
    public enum class_307 {
        field_1668;

        public Key method_1447(int code) { return new Key(code); }
    }

    /** One key (callers never name the class); its name is its translation key. */
    public record Key(int code) {
        public class_2561 method_27445() { return class_2561.method_43471("key.keyboard." + code); }
    }
}
