// Stand-in of the Paper API for NorneNix: a game profile (id, name and properties such as a skin texture).
package com.destroystokyo.paper.profile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class PlayerProfile implements Cloneable {
    private UUID id;
    private String name;
    private Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("A profile needs an id or a name");
        }
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public UUID setId(UUID id) {
        UUID previous = this.id;
        this.id = id;
        return previous;
    }

    public String getName() {
        return name;
    }

    public String setName(String name) {
        String previous = this.name;
        this.name = name;
        return previous;
    }

    /** Sets a property, replacing one of the same name. */
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    public void setProperties(Collection<ProfileProperty> values) {
        values.forEach(this::setProperty);
    }

    public Set<ProfileProperty> getProperties() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(properties.values()));
    }

    public boolean hasProperty(String propertyName) {
        return properties.containsKey(propertyName);
    }

    public boolean removeProperty(String propertyName) {
        return properties.remove(propertyName) != null;
    }

    public void clearProperties() {
        properties.clear();
    }

    @Override
    public PlayerProfile clone() {
        try {
            PlayerProfile copy = (PlayerProfile) super.clone();
            copy.properties = new LinkedHashMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile that && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, properties);
    }
}
