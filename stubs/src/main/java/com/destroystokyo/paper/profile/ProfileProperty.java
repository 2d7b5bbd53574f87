// Stand-in of the Paper API for NorneNix: one property (such as "textures") of a player profile.
package com.destroystokyo.paper.profile;

import java.util.Objects;

/**
 * Unlike Paper's class, this stub has no getters for the value or the signature.
 */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProfileProperty that && name.equals(that.name) && value.equals(that.value)
                && Objects.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
