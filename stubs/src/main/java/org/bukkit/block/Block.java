// Stand-in for Bukkit's Block: one position in a world and the type there.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    // Turns the block to air and shows it on the console; air has nothing to break.
    public boolean breakNaturally() {
        if (getType() == Material.AIR) return false;
        // No items drop here, unlike Bukkit, which drops the block's loot.
        System.out.println("broken " + getType() + " at " + x + " " + y + " " + z);
        setType(Material.AIR);
        return true;
    }
}
