/*
 * Builds a two-level navigation tree of sections and groups from a bundled JSON resource, and
 * places each registered module whose category is not KOSMETIK into one group. Modules listed in
 * the JSON are placed by id. Unlisted ones go to an "other" group in a section chosen from their
 * category, and that group is created if the section lacks one. current() keeps one catalog and
 * rebuilds it when the registry list changes, while label, aliases and path read names and
 * membership collected during construction.
 */
package de.dranetor.client.gui.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModuleCatalog {
    public static final class Group {
        public final Section section;
        public final String id;
        public final String name;
        public final String english;
        public final String icon;
        public final String shortName;
        public final String shortEnglish;
        /**
         * Filled by the catalog constructor in registry order, never by Group itself.
         */
        public final List<Module> modules = new ArrayList<>();

        Group(Section section, String id, String name, String english, String icon, String shortName, String shortEnglish) {
            this.section = section;
            this.id = id;
            this.name = name;
            this.english = english;
            this.icon = icon;
            this.shortName = shortName;
            this.shortEnglish = shortEnglish;
        }

        /**
         * Short texts fall back to the full name and english values when the JSON gives no
         * shortName or shortEnglish.
         */
        public String label() {
            return Lang.tr(shortName, shortEnglish);
        }

        public String title() {
            return Lang.tr(name, english);
        }
    }

    public static final class Section {
        public final String id;
        public final String name;
        public final String english;
        public final String icon;
        public final String shortName;
        public final String shortEnglish;
        public final List<Group> groups = new ArrayList<>();
        /**
         * Holds every module of every group in this section, in registry order, so it is the union
         * of the groups' module lists.
         */
        public final List<Module> modules = new ArrayList<>();

        Section(String id, String name, String english, String icon, String shortName, String shortEnglish) {
            this.id = id;
            this.name = name;
            this.english = english;
            this.icon = icon;
            this.shortName = shortName;
            this.shortEnglish = shortEnglish;
        }

        public String label() {
            return Lang.tr(shortName, shortEnglish);
        }

        public String title() {
            return Lang.tr(name, english);
        }
    }

    public final List<Section> sections = new ArrayList<>();
    /**
     * The registry minus KOSMETIK modules, kept in registry order and unmodifiable.
     */
    public final List<Module> modules;

    /**
     * Identity lookup, so group() only finds the very Module instances that were passed in when
     * this catalog was built.
     */
    private final Map<Module, Group> membership = new IdentityHashMap<>();
    /**
     * Module id mapped to a German and English name pair, taken from the optional "moduleNames"
     * object.
     */
    private final Map<String, String[]> moduleNames = new LinkedHashMap<>();
    private static ModuleCatalog cached;
    /**
     * Copy of the registry that the cached catalog was built from, compared on each current()
     * call.
     */
    private static List<Module> cachedRegistry = Collections.emptyList();

    private ModuleCatalog(List<Module> registry, JsonObject definition) {
        List<Module> listed = new ArrayList<>();
        for (Module module : registry) {
            // Kosmetik-Module werden nicht in den Katalog aufgenommen.
            if (module.category == Category.KOSMETIK) continue;
            listed.add(module);
        }
        this.modules = Collections.unmodifiableList(listed);
        // "moduleNames" may be absent, but every section and group entry must carry id, name,
        // english, icon and a modules array.
        if (definition.has("moduleNames")) {
            for (Map.Entry<String, JsonElement> entry : definition.getAsJsonObject("moduleNames").entrySet()) {
                JsonObject names = entry.getValue().getAsJsonObject();
                moduleNames.put(entry.getKey(), new String[]{string(names, "de"), string(names, "en")});
            }
        }

        Map<String, Group> assigned = new LinkedHashMap<>();
        for (JsonElement sectionElement : definition.getAsJsonArray("sections")) {
            JsonObject object = sectionElement.getAsJsonObject();
            Section section = new Section(
                    string(object, "id"),
                    string(object, "name"),
                    string(object, "english"),
                    string(object, "icon"),
                    shortText(object, "name"),
                    shortText(object, "english"));
            sections.add(section);
            for (JsonElement groupElement : object.getAsJsonArray("groups")) {
                JsonObject groupObject = groupElement.getAsJsonObject();
                Group group = new Group(
                        section,
                        string(groupObject, "id"),
                        string(groupObject, "name"),
                        string(groupObject, "english"),
                        string(groupObject, "icon"),
                        shortText(groupObject, "name"),
                        shortText(groupObject, "english"));
                section.groups.add(group);
                for (JsonElement idElement : groupObject.getAsJsonArray("modules")) {
                    // put returns the earlier group for that id, so an id listed a second time in
                    // any group, even in another section, aborts construction.
                    if (assigned.put(idElement.getAsString(), group) != null) {
                        throw new IllegalArgumentException("Duplicate module assignment: " + idElement.getAsString());
                    }
                }
            }
        }

        // Rejects two registered modules that share one id, because id lookups in assigned and
        // moduleNames could not tell them apart.
        Map<String, Boolean> seen = new LinkedHashMap<>();
        for (Module module : modules) {
            if (seen.put(module.id, Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Duplicate registered module: " + module.id);
            }
            // JSON ids with no registered module are never looked up here and are dropped
            // silently.
            Group group = assigned.get(module.id);
            if (group == null) {
                // For example, a HUD module not listed in the JSON maps to "hud". If no section
                // has that id, section() returns the last section.
                Section section = section(fallback(module.category));
                group = null;
                // If several groups are named "other", the last one wins.
                for (Group candidate : section.groups) {
                    if ("other".equals(candidate.id)) group = candidate;
                }
                if (group == null) {
                    group = new Group(section, "other", "Weitere Module", "More modules", section.icon, "Weitere", "More");
                    // Adding the new group to the section lets later unlisted modules of the same
                    // section reuse it.
                    section.groups.add(group);
                }
            }
            group.modules.add(module);
            group.section.modules.add(module);
            membership.put(module, group);
        }
    }

    public static ModuleCatalog current() {
        List<Module> registry = ModuleManager.all();
        // List.equals compares elements in order, and the copy below keeps later changes to the
        // returned registry list from going unnoticed.
        if (cached == null || !cachedRegistry.equals(registry)) {
            cached = from(registry);
            cachedRegistry = new ArrayList<>(registry);
        }
        return cached;
    }

    public static ModuleCatalog from(List<Module> registry) {
        // try-with-resources closes the stream. A missing resource becomes IllegalStateException
        // rather than a null dereference.
        try (InputStream input = ModuleCatalog.class.getResourceAsStream("/assets/bwclient/module-catalog.json")) {
            if (input == null) throw new IllegalStateException("Missing module navigation definitions");
            // The top level of the resource must be a JSON object.
            JsonObject definition = new JsonParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            return new ModuleCatalog(registry, definition);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load module navigation", error);
        }
    }

    public Group group(Module module) {
        return membership.get(module);
    }

    public String label(Module module) {
        String[] names = moduleNames.get(module.id);
        // Modules without an entry in moduleNames fall back to translating their own name.
        return names == null ? Lang.t(module.name) : Lang.tr(names[0], names[1]);
    }

    public String aliases(Module module) {
        String[] names = moduleNames.get(module.id);
        // Returns both language names joined by a space, for example "Name Name", or an empty
        // string when the module is not listed.
        return names == null ? "" : names[0] + " " + names[1];
    }

    public Section section(String id) {
        for (Section section : sections) if (section.id.equals(id)) return section;
        // An unknown id yields the last section. With no sections at all, get(-1) throws.
        return sections.get(sections.size() - 1);
    }

    public String path(Module module) {
        Group group = group(module);
        // KOSMETIK modules and instances not built into this catalog have no group, so their
        // category title is shown instead of "Section / Group".
        return group == null ? Lang.t(module.category.title) : group.section.title() + " / " + group.title();
    }

    private static String string(JsonObject object, String key) {
        // A missing key makes get return null, and the call then fails with an exception.
        return object.get(key).getAsString();
    }

    private static String shortText(JsonObject object, String key) {
        // Only "name" maps to "shortName". Any other key, in practice "english", maps to
        // "shortEnglish".
        String compact = "name".equals(key) ? "shortName" : "shortEnglish";
        return string(object, object.has(compact) ? compact : key);
    }

    private static String fallback(Category category) {
        // The returned ids must match section ids in the JSON. Otherwise, section() places the
        // module in the last section.
        switch (category) {
            case KAMPF: case ANTICHEAT: return "combat";
            case HUD: return "hud";
            case OPTIK: return "visuals";
            case CHAT: case SOZIAL: return "social";
            case STATS: case FORTSCHRITT: return "rounds";
            case STREAMER: return "recording";
            case KI: return "ai";
            case WELT: return "bedwars";
            case TRAINING: return "training";
            case LEISTUNG: return "performance";
            default: return "client";
        }
    }
}
