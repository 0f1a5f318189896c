// Stand-in for Bukkit's CreatureSpawnEvent: a mob has just spawned.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;

public class CreatureSpawnEvent {

    private final LivingEntity entity;

    public CreatureSpawnEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /**
     * Non-zombies give null here; Bukkit gives the entity's own type.
     */
    public EntityType getEntityType() {
        return entity instanceof Zombie ? EntityType.ZOMBIE : null;
    }

    public Location getLocation() {
        return entity.getLocation();
    }
}
