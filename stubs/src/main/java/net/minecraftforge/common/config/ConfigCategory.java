// Stand-in for Forge 1.8.9's net.minecraftforge.common.config.ConfigCategory: the properties of one category of a config file, by name.
package net.minecraftforge.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigCategory {
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public Property get(String key) {
        return properties.get(key);
    }

    void put(Property property) {
        properties.put(property.getName(), property);
    }
}
