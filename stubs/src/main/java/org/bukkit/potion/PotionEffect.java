// Stand-in for Bukkit's PotionEffect: an effect's type, length in ticks, amplifier and display flags.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier,
                           boolean ambient, boolean particles, boolean icon) {
}
