// Stand-in for Bukkit's EntityType: the one kind of mob the stand-in spawns.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE
}
