// Stand-in for Paper's API: an effect on a player.
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type) { this.type = type; }

    public PotionEffectType getType() { return type; }
}
