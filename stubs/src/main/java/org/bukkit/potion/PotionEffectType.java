// Stand-in for Paper's API: a kind of potion effect.
package org.bukkit.potion;

public final class PotionEffectType {
}
