package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.setting.Setting;
import de.dranetor.client.voidwarn.config.ModConfig;

import org.junit.jupiter.api.Test;

class VoidModuleTest {
    @SuppressWarnings("unchecked")
    private static void set(VoidModule m, String id, String value) {
        for (Setting<?> s : m.settings()) if (s.id.equals(id)) ((Setting<String>) s).set(value);
    }

    @Test
    void settingsDriveTheVoidWarningConfig() {
        VoidModule m = new VoidModule();
        m.init();
        set(m, "style", "Beides");
        set(m, "level", "Früh");
        assertEquals(2, ModConfig.style);
        assertEquals(0, ModConfig.level);
        m.enabledSetting().set(false);
        assertEquals(false, ModConfig.enabled);
        ModConfig.enabled = true;
    }
}
