// Stand-in of the Paper API for NorneNix: an effect type with duration (ticks, -1 for infinite) and amplifier.
package org.bukkit.potion;

import java.util.Objects;

public final class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        if (type == null) {
            throw new IllegalArgumentException("Effect type cannot be null");
        }
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    public PotionEffect withDuration(int newDuration) {
        return new PotionEffect(type, newDuration, amplifier, ambient, particles, icon);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect that && type == that.type && duration == that.duration
                && amplifier == that.amplifier && ambient == that.ambient && particles == that.particles && icon == that.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        // The amplifier plus one is shown only above 0, so amplifier 1 for 200 ticks prints SPEED
        // x2:200t; Bukkit's toString lays the effect out differently.
        return type + (amplifier > 0 ? " x" + (amplifier + 1) : "") + ":" + duration + "t";
    }
}
