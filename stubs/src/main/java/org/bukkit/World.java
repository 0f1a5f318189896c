// Stand-in for Bukkit's World: a flat world with a clock, its players and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {

    private static final int MAX_HEIGHT = 319;

    private final String name;
    private long time;
    private final List<Player> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    // Blocks set in the world, over the flat ground.
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    /**
     * This is the live list that Entity.remove and spawnEntity change; Bukkit hands out a new
     * list.
     */
    public List<Entity> getEntities() {
        return entities;
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    // Bedrock at y 0, stone 1-59, dirt 60-62, grass block 63, air above, unless a block was set.
    public Material getType(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        if (set != null) return set;
        if (y < 0 || y > 63) return Material.AIR;
        if (y == 0) return Material.BEDROCK;
        if (y < 60) return Material.STONE;
        return y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    // The y of the highest solid block; a mob stands one above it.
    public int getHighestBlockYAt(int x, int z) {
        int y = MAX_HEIGHT;
        while (y >= 0 && !getType(x, y, z).isSolid()) y--;
        return y;
    }

    public int getHighestBlockYAt(Location loc) {
        return getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ());
    }

    // Only zombies exist here; the spawn event reaches the plug-ins before this returns.
    public Entity spawnEntity(Location loc, EntityType type) {
        Zombie zombie = new Zombie(loc.clone());
        entities.add(zombie);
        Bukkit.getPluginManager().callEvent(new CreatureSpawnEvent(zombie));
        return zombie;
    }

    // Walks the ray in small steps and gives the first solid block within maxDistance.
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = start.clone().add(dir.getX() * d, dir.getY() * d, dir.getZ() * d).getBlock();
            if (block.getType().isSolid()) return new RayTraceResult(block);
        }
        return null;
    }
}
