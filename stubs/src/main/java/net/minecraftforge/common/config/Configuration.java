// Stand-in for Forge 1.8.9's net.minecraftforge.common.config.Configuration: reads a Forge .cfg file ("name {" ... "}" categories, nested ones named "outer.inner", "T:key=value" and "T:key <" list ">" lines, "#" comments).
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Configuration {
    private final File file;
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();

    public Configuration(File file) {
        // Unlike Forge, whose constructor already loads the file, nothing is read until load() is
        // called.
        this.file = file;
    }

    /** Reads the file; a missing file leaves the configuration empty. */
    public void load() {
        categories.clear();
        // Forge would create the missing file and its folders; this stub writes nothing to disk.
        if (!file.isFile())
            return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Error reading " + file, e);
        }
        Deque<String> path = new ArrayDeque<>();
        String listName = null;
        List<String> list = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (list != null) {
                if (line.equals(">")) {
                    getCategory(String.join(".", path)).put(new Property(listName, null, list.toArray(new String[0])));
                    list = null;
                } else if (!line.isEmpty()) {
                    list.add(line);
                }
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("~"))
                continue;
            if (line.equals("}")) {
                if (path.isEmpty())
                    throw new RuntimeException("Config file corrupt, unmatched '}' at line " + (n + 1) + " of " + file);
                path.removeLast();
            } else if (line.endsWith("{")) {
                path.addLast(unquote(line.substring(0, line.length() - 1).trim()));
                getCategory(String.join(".", path));
            } else if (line.length() > 2 && line.charAt(1) == ':' && !path.isEmpty()) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    getCategory(String.join(".", path)).put(new Property(unquote(line.substring(2, eq)), line.substring(eq + 1), null));
                } else if (line.endsWith("<")) {
                    listName = unquote(line.substring(2, line.length() - 1).trim());
                    list = new ArrayList<>();
                } else {
                    throw new RuntimeException("Config file corrupt at line " + (n + 1) + " of " + file);
                }
            } else {
                throw new RuntimeException("Config file corrupt at line " + (n + 1) + " of " + file);
            }
        }
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    public boolean hasCategory(String category) {
        return categories.containsKey(category);
    }

    /** The category of that name, created empty if the file has none. */
    public ConfigCategory getCategory(String category) {
        return categories.computeIfAbsent(category, k -> new ConfigCategory());
    }
}
