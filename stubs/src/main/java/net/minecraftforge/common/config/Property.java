// Stand-in for Forge 1.8.9's net.minecraftforge.common.config.Property: one value (or list of values) of a config file, read with a fallback default.
package net.minecraftforge.common.config;

import java.util.ArrayList;
import java.util.List;

public class Property {
    private final String name;
    private final String value;
    private final String[] values;

    /** A single value, or a list when values is not null (value is then null). */
    public Property(String name, String value, String[] values) {
        this.name = name;
        this.value = value;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String getString() {
        return value;
    }

    public boolean getBoolean(boolean defaultValue) {
        if ("true".equalsIgnoreCase(value))
            return true;
        return "false".equalsIgnoreCase(value) ? false : defaultValue;
    }

    public int getInt(int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public double getDouble(double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** The list entries that are numbers. */
    public double[] getDoubleList() {
        List<Double> out = new ArrayList<>();
        for (String v : values == null ? new String[0] : values) {
            try {
                out.add(Double.parseDouble(v));
            } catch (NumberFormatException ignored) {
            }
        }
        double[] d = new double[out.size()];
        for (int i = 0; i < d.length; i++)
            d[i] = out.get(i);
        return d;
    }
}
