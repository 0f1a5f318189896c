// Stand-in for Bukkit's Zombie: a mob that remembers its target.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends LivingEntity {

    private LivingEntity target;

    public Zombie(Location location) {
        super(location);
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() {
        return target;
    }
}
