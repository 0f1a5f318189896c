// Stand-in for Bukkit's Entity: something placed in a world, with its own tags.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final Location location;
    private boolean dead;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean isDead() {
        return dead;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // Dead and out of its world for good.
    public void remove() {
        dead = true;
        getWorld().getEntities().remove(this);
    }
}
