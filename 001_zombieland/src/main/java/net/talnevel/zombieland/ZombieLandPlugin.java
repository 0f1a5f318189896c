/*
 * A Bukkit plugin that, on a repeating timer, spawns zombie hordes in the chunks around each
 * player of one configured world, optionally only at night. Settings are copied from the config
 * into fields by reloadLocalConfig before scheduleHordeTask starts the timer, and the reload
 * command repeats that order. Each spawned zombie is tagged with its owner's UUID, buffed with
 * potion effects, and given its own repeating tasks for targeting the nearest player and, if
 * enabled, breaking blocks. The activeByPlayer map counts each player's living tagged zombies, so
 * each horde only tops a player up to the horde size; the death handler and the targeting task's
 * dead check decrement it.
 */
package net.talnevel.zombieland;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class ZombieLandPlugin extends JavaPlugin implements Listener {
    /**
     * Handle of the repeating horde timer, kept so a reload or shutdown can cancel it before
     * another is started; without that two timers would spawn hordes side by side.
     */
    private BukkitTask hordeTask;
    private final java.util.Random rng = new java.util.Random();

    private boolean enabled;
    private String targetWorld;
    private int hordeSize;
    private int hordeIntervalSeconds;
    private boolean nightOnly;
    private double speedMultiplier;
    private double healthMultiplier;
    private double followRange;
    private boolean canBreakBlocks;
    private int breakAttemptsPerTick;
    private int spawnMinRadius;
    private int spawnMaxRadius;
    private boolean loggingEnabled;
    private boolean loggingBroadcast;
    private String loggingMessage;
    private int perChunkCap;
    private int centerChunkCap;
    /**
     * Keyed by world name: whether the night message has gone out for the current night. Each
     * daytime tick sets it back to false, so the message is sent once per night.
     */
    private final java.util.Map<String, Boolean> nightAnnounced = new java.util.HashMap<>();
    /**
     * Living tagged zombies per owner UUID. It rises by one per spawn and never drops below zero
     * when decremented.
     */
    private final java.util.Map<UUID, Integer> activeByPlayer = new java.util.HashMap<>();
    private org.bukkit.NamespacedKey ownerKey;
    /**
     * Minimum chunk radius for spawning; the radius actually scanned can be larger because it is
     * also derived from followRange.
     */
    private int chunkRadius;
    private boolean undergroundEnabled;
    private int undergroundMaxDepth;
    private int undergroundPerChunk;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Fields must be filled before scheduling, because the timer period is read from
        // hordeIntervalSeconds.
        reloadLocalConfig();
        Bukkit.getPluginManager().registerEvents(this, this);
        // Clave para marcar el jugador propietario de cada zombie
        this.ownerKey = new org.bukkit.NamespacedKey(this, "zombieland_owner");
        // Scheduled after ownerKey is created, since every spawn writes that key into the zombie's
        // data.
        scheduleHordeTask();
        getLogger().info("ZombieLand habilitado en mundo " + targetWorld + " (hordas de " + hordeSize + ").");
    }

    @Override
    public void onDisable() {
        // Cleared to null so a later scheduleHordeTask does not cancel an already cancelled task.
        if (hordeTask != null) {
            hordeTask.cancel();
            hordeTask = null;
        }
    }

    /**
     * Reads the in-memory config with fallbacks; the reload command calls reloadConfig first so
     * edits to the file are seen.
     */
    private void reloadLocalConfig() {
        FileConfiguration cfg = getConfig();
        this.enabled = cfg.getBoolean("enabled", true);
        this.targetWorld = cfg.getString("world", "survival");
        this.hordeSize = cfg.getInt("horde.size", 50);
        this.hordeIntervalSeconds = cfg.getInt("horde.interval_seconds", 60);
        this.nightOnly = cfg.getBoolean("night_only", true);
        this.speedMultiplier = cfg.getDouble("zombie.speed_multiplier", 1.25D);
        this.healthMultiplier = cfg.getDouble("zombie.health_multiplier", 1.5D);
        this.followRange = cfg.getDouble("zombie.follow_range", 80.0D);
        this.canBreakBlocks = cfg.getBoolean("zombie.can_break_blocks", true);
        this.breakAttemptsPerTick = cfg.getInt("zombie.break_attempts_per_tick", 3);
        this.spawnMinRadius = cfg.getInt("spawn.min_radius", 25);
        this.spawnMaxRadius = cfg.getInt("spawn.max_radius", 45);
        this.loggingEnabled = cfg.getBoolean("logging.enabled", true);
        this.loggingBroadcast = cfg.getBoolean("logging.broadcast", true);
        this.loggingMessage = cfg.getString("logging.message", "La horda ha aparecido, escondete o prueba suerte...");
        this.perChunkCap = cfg.getInt("spawn.per_chunk_cap", 4);
        // Defaults to whichever is larger, 8 or perChunkCap: with perChunkCap 4 the center chunk
        // allows 8.
        this.centerChunkCap = cfg.getInt("spawn.center_chunk_cap", Math.max(8, perChunkCap));
        this.chunkRadius = cfg.getInt("spawn.chunk_radius", 1);
        this.undergroundEnabled = cfg.getBoolean("spawn.underground.enabled", true);
        this.undergroundMaxDepth = cfg.getInt("spawn.underground.max_depth", 16);
        this.undergroundPerChunk = cfg.getInt("spawn.underground.per_chunk", 2);
    }

    private void scheduleHordeTask() {
        if (hordeTask != null) {
            hordeTask.cancel();
        }
        // The period is fixed when scheduled: 60 seconds gives 1200 ticks, with the first run 20
        // ticks after scheduling.
        hordeTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!enabled) return;
            World world = Bukkit.getWorld(targetWorld);
            if (world == null) return;

            // During the day nothing spawns and the announcement flag is reset.
            if (nightOnly && !isNight(world)) {
                nightAnnounced.put(world.getName(), false);
                return;
            }

            // The flag is set even when broadcasting is off, so the message is not attempted again
            // later that night.
            if (nightOnly && isNight(world)) {
                boolean announced = nightAnnounced.getOrDefault(world.getName(), false);
                if (!announced) {
                    if (loggingBroadcast) {
                        for (Player worldPlayer : world.getPlayers()) {
                            worldPlayer.sendMessage(ChatColor.RED + loggingMessage);
                        }
                    }
                    nightAnnounced.put(world.getName(), true);
                }
            }

            // Checked after the announcement, so the night flag still updates while the world is
            // empty.
            if (world.getPlayers().isEmpty()) {
                if (loggingEnabled) {
                    getLogger().info("Sin jugadores en " + targetWorld + ", no se generan hordas.");
                }
                return;
            }

            // Por cada jugador, generar una horda cerca
            for (Player p : world.getPlayers()) {
                spawnHordeAroundPlayer(world, p, hordeSize);
            }
        }, 20L, hordeIntervalSeconds * 20L);
    }

    private boolean isNight(World w) {
        // Time is reduced to one day cycle: 37000 becomes 13000, which falls in the inclusive
        // night window 13000 to 23000.
        long time = w.getTime() % 24000L;
        return time >= 13000L && time <= 23000L;
    }

    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        Player p = event.getPlayer();
        p.sendMessage(ChatColor.YELLOW + "Recarga con R (Soltar objeto)");
    }

    /**
     * Scans a square of chunks row by row from the corner, placing surface zombies first and then
     * underground ones in each chunk, until the player's live count reaches count or the square
     * ends.
     */
    private void spawnHordeAroundPlayer(World world, Player player, int count) {
        int priorActive = activeByPlayer.getOrDefault(player.getUniqueId(), 0);
        // Only the shortfall is spawned: count 50 with 42 still alive gives 8; 60 alive gives 0,
        // and the loops do not run.
        int remaining = Math.max(0, count - priorActive);

        // With followRange 80 this is ceil(80 / 16) = 5, so an 11 by 11 square of 121 chunks is
        // visited; getChunkAt loads any chunk that is not loaded.
        int dynamicRadius = Math.max(chunkRadius, (int) Math.ceil(followRange / 16.0D));
        // Shifting by 4 turns a block coordinate into a chunk coordinate and floors negatives:
        // block -1 is in chunk -1.
        int baseChunkX = player.getLocation().getBlockX() >> 4;
        int baseChunkZ = player.getLocation().getBlockZ() >> 4;

        for (int dx = -dynamicRadius; dx <= dynamicRadius && remaining > 0; dx++) {
            for (int dz = -dynamicRadius; dz <= dynamicRadius && remaining > 0; dz++) {
                Chunk chunk = world.getChunkAt(baseChunkX + dx, baseChunkZ + dz);
                // Contar zombies actuales en el chunk
                int existing = 0;
                for (org.bukkit.entity.Entity e : chunk.getEntities()) {
                    if (e instanceof Zombie) existing++;
                }
                int localCap = (dx == 0 && dz == 0) ? centerChunkCap : perChunkCap;
                // Room left under the cap, limited by what is still owed: cap 4 with 1 zombie
                // present and 8 remaining gives 3.
                int canSpawn = Math.min(Math.max(0, localCap - existing), remaining);
                // At most four surface zombies per chunk per pass, even when the center cap is
                // higher.
                int batch = Math.min(4, canSpawn);
                for (int i = 0; i < batch && remaining > 0; i++) {
                    int blockX = (chunk.getX() << 4) + rng.nextInt(16);
                    int blockZ = (chunk.getZ() << 4) + rng.nextInt(16);
                    // One above the highest block, so the zombie stands on top of the surface.
                    int y = world.getHighestBlockYAt(blockX, blockZ) + 1;
                    Location loc = new Location(world, blockX + 0.5D, y, blockZ + 0.5D);
                    // A failed check uses up an attempt without spawning, so a chunk may receive
                    // fewer than batch.
                    if (isSafeSpawn(loc)) {
                        Zombie z = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);
                        // The owner tag is what the death handler and targeting timer read to
                        // decrement the right player's count.
                        z.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
                        tuneZombie(z);
                        if (canBreakBlocks) {
                            enableBasicBlockBreakingAI(z);
                        }
                        enableAggroTargeting(z);
                        remaining--;
                        activeByPlayer.put(player.getUniqueId(), activeByPlayer.getOrDefault(player.getUniqueId(), 0) + 1);
                    }
                }

                // Spawns subterráneos opcionales bajo la superficie del chunk
                if (undergroundEnabled && remaining > 0) {
                    // Recalcular existentes tras spawns
                    int currentInChunk = 0;
                    for (org.bukkit.entity.Entity e : chunk.getEntities()) {
                        if (e instanceof Zombie) currentInChunk++;
                    }
                    int room = Math.max(0, localCap - currentInChunk);
                    int uBatch = Math.min(undergroundPerChunk, Math.min(room, remaining));
                    for (int i = 0; i < uBatch && remaining > 0; i++) {
                        Location uloc = pickUndergroundSpawnInChunk(world, chunk);
                        // No free spot in this column; the chunk's underground spawning ends
                        // rather than retrying.
                        if (uloc == null) break;
                        Zombie z = (Zombie) world.spawnEntity(uloc, EntityType.ZOMBIE);
                        z.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
                        tuneZombie(z);
                        if (canBreakBlocks) {
                            enableBasicBlockBreakingAI(z);
                        }
                        enableAggroTargeting(z);
                        remaining--;
                        activeByPlayer.put(player.getUniqueId(), activeByPlayer.getOrDefault(player.getUniqueId(), 0) + 1);
                    }
                }
            }
        }

        // Difference from the count at entry, which is the number added by this call.
        int spawned = activeByPlayer.getOrDefault(player.getUniqueId(), 0) - priorActive;
        if (spawned > 0 && loggingEnabled) {
            getLogger().info("Horda generada: " + spawned + " cerca de " + player.getName() + " en " + world.getName());
        }
    }

    /**
     * Picks a random column and walks down from its surface, at most undergroundMaxDepth blocks: a
     * surface at 70 with depth 16 checks 70 down to 54. The floor of 2 keeps the block below at y
     * 1 or higher. Returns null when no spot is found.
     */
    private Location pickUndergroundSpawnInChunk(World world, Chunk chunk) {
        int blockX = (chunk.getX() << 4) + rng.nextInt(16);
        int blockZ = (chunk.getZ() << 4) + rng.nextInt(16);
        int startY = world.getHighestBlockYAt(blockX, blockZ);
        int minY = Math.max(2, startY - undergroundMaxDepth);
        // Buscar dos bloques libres (pies y cabeza) con suelo sólido abajo
        for (int y = startY; y >= minY; y--) {
            org.bukkit.block.Block b = world.getBlockAt(blockX, y, blockZ);
            org.bukkit.block.Block bUp = world.getBlockAt(blockX, y + 1, blockZ);
            org.bukkit.block.Block bDown = world.getBlockAt(blockX, y - 1, blockZ);
            // Feet and head must be non-solid with a solid block underneath.
            if (!b.getType().isSolid() && !bUp.getType().isSolid() && bDown.getType().isSolid()) {
                Location loc = new Location(world, blockX + 0.5D, y, blockZ + 0.5D);
                if (isSafeSpawn(loc)) return loc;
            }
        }
        return null;
    }

    @EventHandler
    public void onEntityDeath(org.bukkit.event.entity.EntityDeathEvent event) {
        // Untagged zombies, such as natural ones, are ignored.
        if (!(event.getEntity() instanceof Zombie)) return;
        String owner = event.getEntity().getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (owner == null) return;
        // Tags are written only as UUID strings by the spawn code; a malformed value would throw
        // here.
        UUID uid = UUID.fromString(owner);
        int current = activeByPlayer.getOrDefault(uid, 0);
        if (current > 0) {
            activeByPlayer.put(uid, current - 1);
        }
        // Untagged, so the targeting timer does not count this zombie off again.
        event.getEntity().getPersistentDataContainer().remove(ownerKey);
    }

    private Location pickSpawnLocation(World world, Player player) {
        Vector facing = player.getLocation().getDirection().normalize();
        double angle = Math.toRadians(120 + rng.nextInt(120)); // 120-239 grados respecto a la vista
        Vector dir = rotateAroundY(facing.clone(), angle);
        int radius = spawnMinRadius + rng.nextInt(Math.max(1, spawnMaxRadius - spawnMinRadius));
        Location base = player.getLocation().add(dir.multiply(radius));
        int y = world.getHighestBlockYAt(base) + 1;
        Location spawn = new Location(world, base.getX(), y, base.getZ());
        if (!isSafeSpawn(spawn)) return null;
        return spawn;
    }

    /**
     * Checks only that the feet and head blocks are not solid; the floor is not examined.
     */
    private boolean isSafeSpawn(Location loc) {
        org.bukkit.block.Block b = loc.getBlock();
        org.bukkit.block.Block bAbove = b.getRelative(0, 1, 0);
        return !b.getType().isSolid() && !bAbove.getType().isSolid();
    }

    private boolean canPlayerSee(Player p, Location target) {
        Vector toTarget = target.clone().add(0, 1.6D, 0).toVector().subtract(p.getEyeLocation().toVector()).normalize();
        double dot = p.getEyeLocation().getDirection().normalize().dot(toTarget);
        if (dot < 0.2D) return false; // fuera de FOV aproximado
        // Verificación barata de línea de visión
        org.bukkit.util.RayTraceResult r = p.getWorld().rayTraceBlocks(p.getEyeLocation(), toTarget, p.getEyeLocation().distance(target));
        return r == null; // sin bloques en medio
    }

    /**
     * Rotation in the XZ plane keeping Y: rotating (1, 0, 0) by 90 degrees gives cos 0 and sin 1,
     * so x becomes 0 and z becomes 1.
     */
    private Vector rotateAroundY(Vector v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = v.getX() * cos - v.getZ() * sin;
        double z = v.getX() * sin + v.getZ() * cos;
        return new Vector(x, v.getY(), z);
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (event.getEntityType() != EntityType.ZOMBIE) return;
        World world = event.getLocation().getWorld();
        // The world name is matched here ignoring case.
        if (world == null || !world.getName().equalsIgnoreCase(targetWorld)) return;
        if (nightOnly && !isNight(world)) return;
        if (event.getEntity() instanceof Zombie zombie) {
            tuneZombie(zombie);
        }
    }

    private void tuneZombie(Zombie zombie) {
        // Mejoras básicas vía efectos de poción
        int speedAmp = Math.max(0, (int) Math.round((speedMultiplier - 1.0D) * 2.0D));
        if (speedAmp > 0) {
            zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SPEED, 20 * 60 * 10, speedAmp, true, false, false));
        }
        // Same rule for health: the default 1.5 gives round(1.0) = 1.
        int hbAmp = Math.max(0, (int) Math.round((healthMultiplier - 1.0D) * 2.0D));
        if (hbAmp > 0) {
            zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.HEALTH_BOOST, 20 * 60 * 10, hbAmp, true, false, false));
        }
    }

    /**
     * Runs every 20 ticks per zombie, retargeting the nearest player within followRange. Once the
     * death handler has removed the tag, the dead check finds no owner and does not count the
     * zombie again.
     */
    private void enableAggroTargeting(Zombie zombie) {
        // Buscar al jugador más cercano y apuntarlo en ticks de IA
        org.bukkit.Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (zombie.isDead()) {
                task.cancel();
                // Still tagged: it left the world without dying (despawned, unloaded or converted),
                // so no death event counted it off.
                String owner = zombie.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                if (owner != null) {
                    // computeIfPresent leaves an absent owner absent, and the max keeps the count
                    // at zero or above.
                    activeByPlayer.computeIfPresent(UUID.fromString(owner), (uid, n) -> Math.max(0, n - 1));
                }
                return;
            }
            Player target = findNearestPlayer(zombie.getWorld(), zombie.getLocation(), followRange);
            if (target != null && target.isOnline()) {
                zombie.setTarget(target);
            }
        }, 10L, 20L);
    }

    /**
     * Every 10 ticks, casts a ray up to 4 blocks from 1.4 above the zombie's feet toward the
     * target's feet and breaks the first breakable block hit.
     */
    private void enableBasicBlockBreakingAI(Zombie zombie) {
        org.bukkit.Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (zombie.isDead()) {
                task.cancel();
                return;
            }
            Player target = findNearestPlayer(zombie.getWorld(), zombie.getLocation(), followRange);
            if (target == null) return;

            // Raycast hacia el jugador para encontrar bloque objetivo
            Location eye = zombie.getLocation().add(0, 1.4D, 0);
            Vector dir = target.getLocation().toVector().subtract(eye.toVector()).normalize();
            org.bukkit.util.RayTraceResult rr = zombie.getWorld().rayTraceBlocks(eye, dir, 4.0D);
            if (rr != null && rr.getHitBlock() != null) {
                org.bukkit.block.Block block = rr.getHitBlock();
                if (isBreakable(block)) {
                    for (int i = 0; i < breakAttemptsPerTick; i++) {
                        block.breakNaturally();
                    }
                }
            }
        }, 10L, 10L);
    }

    /**
     * A negative hardness marks unbreakable blocks; bedrock and obsidian are excluded by name as
     * well.
     */
    private boolean isBreakable(org.bukkit.block.Block block) {
        org.bukkit.Material m = block.getType();
        if (m == org.bukkit.Material.BEDROCK) return false;
        if (m == org.bukkit.Material.OBSIDIAN) return false;
        return m.isBlock() && m.getHardness() >= 0f;
    }

    /**
     * Compares squared distances, so range 80 becomes 6400; a player exactly at range is excluded,
     * and null means nobody was in range. Only players of the given world are compared.
     */
    private Player findNearestPlayer(World world, Location loc, double range) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player p : world.getPlayers()) {
            double d = p.getLocation().distanceSquared(loc);
            if (d < range * range && d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any command other than zombieland returns false to Bukkit; every other path returns
        // true.
        if (!command.getName().equalsIgnoreCase("zombieland")) return false;
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("zombieland.admin")) {
                sender.sendMessage("No tienes permiso.");
                return true;
            }
            // Order matters: reread the file, copy it into fields, then reschedule so a new
            // interval takes effect.
            reloadConfig();
            reloadLocalConfig();
            scheduleHordeTask();
            sender.sendMessage("ZombieLand configuración recargada.");
            return true;
        }
        // Any arguments other than a single reload get the usage message.
        sender.sendMessage("Uso: /zombieland reload");
        return true;
    }
}
