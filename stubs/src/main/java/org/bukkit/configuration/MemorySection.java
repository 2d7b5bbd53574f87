// Stand-in of the Paper API for NorneNix: a configuration section kept in an insertion-ordered map.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values are stored by their literal key; only '.' separates the parts of a path. Nested maps are
 * sections. Getters with a default return it when the path is missing or holds another kind of value;
 * getters without one fall back to 0, false, null or an empty
 * list. Numbers convert between number types, and numeric strings are read as numbers.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.path = "";
    }

    /**
     * Only the path is taken from the parent. Unlike Bukkit, a section here keeps no parent or
     * root, so no getter falls back to configuration defaults.
     */
    protected MemorySection(MemorySection parent, String name) {
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> into) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            into.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                collectKeys(child, prefix + entry.getKey() + ".", true, into);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path, null) != null;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = section.map.get(parts[index]);
            if (!(child instanceof MemorySection next)) {
                return def;
            }
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    /** Sets a value, creating the sections on the way; null removes the key. A map is stored as a section. */
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = section.map.get(parts[index]);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (value == null) {
                return;
            } else {
                MemorySection created = new MemorySection(section, parts[index]);
                section.map.put(parts[index], created);
                section = created;
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else if (value instanceof MemorySection other) {
            section.createSection(key, other.toMap());
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a section at an empty path");
        }
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int index = 0; index < parts.length; index++) {
            Object child = section.map.get(parts[index]);
            if (child instanceof MemorySection next && index < parts.length - 1) {
                section = next;
                continue;
            }
            MemorySection created = new MemorySection(section, parts[index]);
            section.map.put(parts[index], created);
            section = created;
        }
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection section = (MemorySection) createSection(path);
        section.putAll(values);
        return section;
    }

    /** Puts the values in this section by their literal keys; nested maps become sections. */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> inner) {
                createSection(key, inner);
            } else if (entry.getValue() != null) {
                map.put(key, entry.getValue());
            }
        }
    }

    // ---- typed getters ----

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return toNumber(get(path, null), def).intValue();
    }

    @Override
    public long getLong(String path, long def) {
        return toNumber(get(path, null), def).longValue();
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return toNumber(get(path, null), def).doubleValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return toBoolean(get(path, null), def);
    }

    public List<?> getList(String path) {
        return getList(path, null);
    }

    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List<?> list ? list : def;
    }

    /** The list's strings, numbers, booleans and characters as text; a new, mutable list (empty when missing). */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    /** The list's elements that are maps (sections in the list are given as maps); empty when missing. */
    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    result.add(map);
                } else if (element instanceof MemorySection section) {
                    result.add(section.toMap());
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        return value instanceof ConfigurationSection section ? section : null;
    }

    // ---- conversions ----

    private static Number toNumber(Object value, Number def) {
        if (value instanceof Number number) {
            return number;
        }
        // Reading numeric strings is particular to this stub; Bukkit's getInt, getLong and
        // getDouble give the default for any value that is not a Number.
        if (value instanceof String text) {
            try {
                String trimmed = text.trim();
                if (trimmed.matches("[+-]?\\d+")) {
                    return Long.parseLong(trimmed);
                }
                return Double.parseDouble(trimmed);
            } catch (NumberFormatException exception) {
                return def;
            }
        }
        return def;
    }

    private static boolean toBoolean(Object value, boolean def) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Accepting the strings true and false in any case is particular to this stub; Bukkit's
        // getBoolean gives the default unless the value is a Boolean.
        if (value instanceof String text) {
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }

    /** This section as nested insertion-ordered maps (sections become maps). */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection section ? section.toMap() : value);
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
