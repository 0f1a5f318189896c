/*
 * Runs zombie hordes in one configured world. A repeating timer checks for night, runs a nightfall
 * countdown with chat announcements, then spawns tagged, buffed zombies in the chunks around each
 * player in that world. Each spawned zombie stores its owning player's UUID in persistent data and
 * gets its own timers, which retarget the nearest player and, if enabled, break blocks toward that
 * player. A per-player count of live tagged zombies caps spawning; it goes up on spawn and comes
 * down in the death listener or in the targeting timer. reloadLocalConfig must fill the fields
 * before scheduleHordeTask reads them, and the reload command repeats that pair.
 */
package net.talnevel.zombieland;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class ZombieLandPlugin extends JavaPlugin implements Listener {

    /**
     * Main repeating timer; scheduleHordeTask cancels and replaces it, and onDisable cancels it.
     */
    private BukkitTask hordeTask;
    /**
     * One-second timer that exists only while a nightfall countdown runs; set back to null when it
     * reaches zero, at daybreak, or on disable.
     */
    private BukkitTask countdownTask;

    // Config fields
    private final Random rng = new Random();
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
     * Keyed by world name; true once the horde start has been announced for the current night, so
     * the countdown runs at most once per night; every daytime tick sets it back to false.
     */
    private final Map<String, Boolean> nightAnnounced = new HashMap<>();

    // Track zombies spawned per player
    private final Map<UUID, Integer> activeByPlayer = new HashMap<>();
    /**
     * Key under which each plugin-spawned zombie stores its owner's UUID as a string; it is the
     * only way a zombie is linked back to activeByPlayer.
     */
    private NamespacedKey ownerKey;

    // Chunk spawn settings
    private int chunkRadius;
    private boolean undergroundEnabled;
    private int undergroundMaxDepth;
    private int undergroundPerChunk;

    // Night announce/countdown
    private boolean announceEnabled;
    private int startDelaySeconds;
    private String announceInitial;
    private String announceWarn30;
    private String announceWarn10;
    private String announceStart;
    private String announceEnd;

    /**
     * True from the first night tick until the countdown reaches zero; while it is true the horde
     * tick skips spawning.
     */
    private boolean countdownActive;
    /**
     * Seconds left in the countdown, lowered by one on each countdown tick that runs at night.
     */
    private int countdownRemaining;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, then loads it into fields before the
        // timer is scheduled, since the timer period comes from hordeIntervalSeconds.
        saveDefaultConfig();
        reloadLocalConfig();
        Bukkit.getPluginManager().registerEvents(this, this);
        ownerKey = new NamespacedKey(this, "zombieland_owner");
        scheduleHordeTask();
        getLogger().info("TheHorde habilitado en mundo " + targetWorld + " (hordas de " + hordeSize + ").");
    }

    @Override
    public void onDisable() {
        if (hordeTask != null) {
            hordeTask.cancel();
            hordeTask = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    private void reloadLocalConfig() {
        FileConfiguration cfg = getConfig();
        enabled = cfg.getBoolean("enabled", true);
        targetWorld = cfg.getString("world", "survival");
        hordeSize = cfg.getInt("horde.size", 50);
        hordeIntervalSeconds = cfg.getInt("horde.interval_seconds", 60);
        nightOnly = cfg.getBoolean("night_only", true);
        speedMultiplier = cfg.getDouble("zombie.speed_multiplier", 1.25);
        healthMultiplier = cfg.getDouble("zombie.health_multiplier", 1.5);
        followRange = cfg.getDouble("zombie.follow_range", 80.0);
        canBreakBlocks = cfg.getBoolean("zombie.can_break_blocks", true);
        breakAttemptsPerTick = cfg.getInt("zombie.break_attempts_per_tick", 3);
        spawnMinRadius = cfg.getInt("spawn.min_radius", 25);
        spawnMaxRadius = cfg.getInt("spawn.max_radius", 45);
        loggingEnabled = cfg.getBoolean("logging.enabled", true);
        loggingBroadcast = cfg.getBoolean("logging.broadcast", true);
        loggingMessage = cfg.getString("logging.message", "La horda ha aparecido, escondete o prueba suerte...");

        perChunkCap = cfg.getInt("spawn.per_chunk_cap", 4);
        // The center chunk's default is at least 8: a per_chunk_cap of 4 gives 8, and a
        // per_chunk_cap of 12 gives 12.
        centerChunkCap = cfg.getInt("spawn.center_chunk_cap", Math.max(8, perChunkCap));
        chunkRadius = cfg.getInt("spawn.chunk_radius", 1);
        undergroundEnabled = cfg.getBoolean("spawn.underground.enabled", true);
        undergroundMaxDepth = cfg.getInt("spawn.underground.max_depth", 16);
        undergroundPerChunk = cfg.getInt("spawn.underground.per_chunk", 2);

        // Announce config
        announceEnabled = cfg.getBoolean("announce.enabled", true);
        startDelaySeconds = cfg.getInt("announce.start_delay_seconds", 60);
        announceInitial = cfg.getString("announce.initial_message", "La horda se activará en %seconds%s.");
        announceWarn30 = cfg.getString("announce.warn30_message", "Quedan 30 segundos para la horda... corre....");
        announceWarn10 = cfg.getString("announce.warn10_message", "Quedan 10 segundos para la horda... corre....");
        announceStart = cfg.getString("announce.start_message", "Ya están aquí, huelen tu miedo.. nos vemos al amanecer.. si sobrevives");
        announceEnd = cfg.getString("announce.end_message", "La noche termina, la horda se desvanece... puedes salir.");

        // Clears the countdown flags so the next night tick starts a fresh countdown; any
        // countdown task still running is cancelled when that new one is created.
        countdownActive = false;
        countdownRemaining = 0;
    }

    private void scheduleHordeTask() {
        if (hordeTask != null) hordeTask.cancel();
        // First run comes after 20 ticks, then every hordeIntervalSeconds times 20 ticks, for
        // example 60 seconds becomes 1200 ticks; the lambda reads the fields on each run, so later
        // config changes apply without rescheduling.
        hordeTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!enabled) return;
            World world = Bukkit.getWorld(targetWorld);
            if (world == null) return;
            // Daytime branch: it ends the night's state and never spawns.
            if (nightOnly && !isNight(world)) {
                // Reset night announcement state when it's day
                if (announceEnabled && nightAnnounced.getOrDefault(world.getName(), false) && loggingBroadcast) {
                    // Day again
                    for (Player player : world.getPlayers()) {
                        // Sent only when nightAnnounced was true, meaning the horde actually
                        // started during the night just ended.
                        player.sendMessage(ChatColor.GREEN + announceEnd);
                    }
                }
                nightAnnounced.put(world.getName(), false);
                // Cancel countdown if any
                if (countdownTask != null) {
                    countdownTask.cancel();
                    countdownTask = null;
                }
                countdownActive = false;
                return;
            }

            // Countdown/announce at nightfall
            if (nightOnly && isNight(world) && !nightAnnounced.getOrDefault(world.getName(), false)) {
                if (announceEnabled && !countdownActive) {
                    countdownActive = true;
                    // A negative delay is clamped to 0; the first countdown tick then computes
                    // max(0, -1) = 0 and sends the start message one second later.
                    countdownRemaining = Math.max(0, startDelaySeconds);
                    String initMsg = announceInitial.replace("%seconds%", String.valueOf(countdownRemaining));
                    if (loggingBroadcast) {
                        for (Player player : world.getPlayers()) {
                            player.sendMessage(ChatColor.YELLOW + initMsg);
                        }
                    }
                    if (countdownTask != null) countdownTask.cancel();
                    countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
                        // Outside night the tick returns before decrementing, so the countdown
                        // pauses until the horde tick cancels it at daybreak.
                        if (!isNight(world)) { return; }
                        countdownRemaining = Math.max(0, countdownRemaining - 1);
                        // Checked after the decrement, so with a 60-second delay the 30-second
                        // warning appears 30 seconds after the initial message.
                        if (countdownRemaining == 30 && startDelaySeconds >= 30 && loggingBroadcast) {
                            for (Player player : world.getPlayers()) player.sendMessage(ChatColor.GOLD + announceWarn30);
                        }
                        if (countdownRemaining == 10 && startDelaySeconds >= 10 && loggingBroadcast) {
                            for (Player player : world.getPlayers()) player.sendMessage(ChatColor.RED + announceWarn10);
                        }
                        // Marks the night as announced and cancels this task; spawning then starts
                        // on the next horde tick, not at this moment.
                        if (countdownRemaining == 0) {
                            if (loggingBroadcast) {
                                for (Player player : world.getPlayers()) player.sendMessage(ChatColor.DARK_RED + announceStart);
                            }
                            nightAnnounced.put(world.getName(), true);
                            countdownActive = false;
                            if (countdownTask != null) { countdownTask.cancel(); countdownTask = null; }
                        }
                    }, 20L, 20L);
                } else if (!announceEnabled) {
                    // Simple broadcast when announcements are disabled
                    if (loggingBroadcast) {
                        for (Player player : world.getPlayers()) {
                            player.sendMessage(ChatColor.RED + loggingMessage);
                        }
                    }
                    // Without announcements the night is marked at once, and spawning goes ahead
                    // in this same tick.
                    nightAnnounced.put(world.getName(), true);
                }
            }

            // Checked after the announcement logic, so an empty world still tracks nightfall and
            // daybreak.
            if (world.getPlayers().isEmpty()) {
                if (loggingEnabled) getLogger().info("Sin jugadores en " + targetWorld + ", no se generan hordas.");
                return;
            }

            // If countdown is active, pause spawns until start message happens
            if (countdownActive) return;

            // For each player online in the world, spawn horde around them
            for (Player player : world.getPlayers()) {
                // Each player gets their own allowance of hordeSize tagged zombies, so the world
                // total grows with the player count.
                spawnHordeAroundPlayer(world, player, hordeSize);
            }
        }, 20L, hordeIntervalSeconds * 20L);
    }

    private boolean isNight(World w) {
        // The modulo keeps the value within one day of 0 to 23999 ticks; both bounds count as
        // night, so 13000 is night and 23001 is day.
        long time = w.getTime() % 24000L;
        // Vanilla night roughly 13000..23000
        return time >= 13000 && time <= 23000;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Sent to every joining player, in any world, whatever the config says.
        p.sendMessage(ChatColor.YELLOW + "Recarga con R (Soltar objeto)");
    }

    /**
     * Spawns up to count minus the player's live tagged zombies. It walks a square of chunks
     * centered on the player, row by row from the most negative corner, and stops as soon as
     * nothing is left to spawn.
     */
    private void spawnHordeAroundPlayer(World world, Player player, int count) {
        // Respect global cap per player
        int prior = activeByPlayer.getOrDefault(player.getUniqueId(), 0);
        // For example, count 50 with 42 still alive leaves 8; with 60 alive it leaves 0 and the
        // loops never run.
        int remaining = Math.max(0, count - prior);

        // Expand chunk search dynamically with follow range
        int dynamicRadius = Math.max(chunkRadius, (int)Math.ceil(followRange / 16.0));

        // Shifting right by 4 gives the chunk coordinate and rounds down for negatives, so block
        // -1 lands in chunk -1. The search radius grows with followRange: 80 blocks gives
        // ceil(5.0) = 5, so an 11 by 11 square of 121 chunks.
        int baseChunkX = player.getLocation().getBlockX() >> 4;
        int baseChunkZ = player.getLocation().getBlockZ() >> 4;

        for (int dx = -dynamicRadius; dx <= dynamicRadius && remaining > 0; dx++) {
            for (int dz = -dynamicRadius; dz <= dynamicRadius && remaining > 0; dz++) {
                Chunk chunk = world.getChunkAt(baseChunkX + dx, baseChunkZ + dz);

                // Count existing zombies in chunk to avoid overfilling
                int existing = 0;
                // Counts every zombie in the chunk, tagged or not, so natural zombies also use up
                // the chunk's cap.
                for (Entity e : chunk.getEntities()) {
                    if (e instanceof Zombie) existing++;
                }
                // For example, perChunkCap 4 with 1 zombie already present and 20 remaining allows
                // 3 in this chunk.
                int localCap = (dx == 0 && dz == 0) ? centerChunkCap : perChunkCap;
                int canSpawn = Math.min(Math.max(0, localCap - existing), remaining);

                // Spawn on surface a few per chunk
                int batch = Math.min(4, canSpawn);
                // At most 4 surface attempts per chunk; an attempt that fails the spawn check is
                // not retried, so fewer may appear.
                for (int i = 0; i < batch && remaining > 0; i++) {
                    int blockX = (chunk.getX() << 4) + rng.nextInt(16);
                    int blockZ = (chunk.getZ() << 4) + rng.nextInt(16);
                    // One above the highest block is the first air block over the surface column.
                    int y = world.getHighestBlockYAt(blockX, blockZ) + 1;
                    Location loc = new Location(world, blockX + 0.5, y, blockZ + 0.5);
                    if (!isSafeSpawn(loc)) continue;

                    Zombie z = (Zombie) world.spawnEntity(loc, EntityType.ZOMBIE);
                    // This tag is what both onEntityDeath and the targeting timer read to lower
                    // the owner's count.
                    z.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
                    tuneZombie(z);
                    if (canBreakBlocks) enableBasicBlockBreakingAI(z);
                    enableAggroTargeting(z);
                    remaining--;
                    // This counter goes back down when a zombie tagged with ownerKey dies, in
                    // onEntityDeath, or leaves the world without dying, in its targeting timer.
                    activeByPlayer.put(player.getUniqueId(), activeByPlayer.getOrDefault(player.getUniqueId(), 0) + 1);
                }

                // Underground spawns in same chunk respecting localCap
                if (undergroundEnabled && remaining > 0) {
                    // Recounted because the surface spawns above have just added zombies to this
                    // chunk; for example, cap 4 with 1 existing and 3 just spawned leaves no room.
                    int currentInChunk = 0;
                    for (Entity e : chunk.getEntities()) if (e instanceof Zombie) currentInChunk++;
                    int room = Math.max(0, localCap - currentInChunk);
                    int uBatch = Math.min(undergroundPerChunk, Math.min(room, remaining));
                    for (int i = 0; i < uBatch && remaining > 0; i++) {
                        // Null means the one random column tried had no pocket, which ends
                        // underground attempts for this chunk.
                        Location uloc = pickUndergroundSpawnInChunk(world, chunk);
                        if (uloc == null) break;
                        Zombie z = (Zombie) world.spawnEntity(uloc, EntityType.ZOMBIE);
                        z.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, player.getUniqueId().toString());
                        tuneZombie(z);
                        if (canBreakBlocks) enableBasicBlockBreakingAI(z);
                        enableAggroTargeting(z);
                        remaining--;
                        activeByPlayer.put(player.getUniqueId(), activeByPlayer.getOrDefault(player.getUniqueId(), 0) + 1);
                    }
                }
            }
        }

        // The counter only changes on the server thread, and nothing lowers it during this call,
        // so the difference equals the zombies spawned here.
        int spawned = activeByPlayer.getOrDefault(player.getUniqueId(), 0) - prior;
        if (spawned > 0 && loggingEnabled) getLogger().info("Horda generada: " + spawned + " cerca de " + player.getName() + " en " + world.getName());
    }

    /**
     * Tries one random column in the chunk, scanning down from the surface block itself, and
     * returns the first spot with two non-solid blocks over a solid floor. For example, surface 70
     * and depth 16 scan y 70 down to 54; minY is at least 2, so y - 1 never drops below 1.
     */
    private Location pickUndergroundSpawnInChunk(World world, Chunk chunk) {
        int blockX = (chunk.getX() << 4) + rng.nextInt(16);
        int blockZ = (chunk.getZ() << 4) + rng.nextInt(16);
        int startY = world.getHighestBlockYAt(blockX, blockZ);
        int minY = Math.max(2, startY - undergroundMaxDepth);
        for (int y = startY; y >= minY; y--) {
            Block b = world.getBlockAt(blockX, y, blockZ);
            Block bUp = world.getBlockAt(blockX, y + 1, blockZ);
            Block bDown = world.getBlockAt(blockX, y - 1, blockZ);
            if (!b.getType().isSolid() && !bUp.getType().isSolid() && bDown.getType().isSolid()) {
                Location loc = new Location(world, blockX + 0.5, y, blockZ + 0.5);
                if (isSafeSpawn(loc)) return loc;
            }
        }
        return null;
    }

    /**
     * Lowers the owner's count when a tagged zombie dies; untagged zombies are ignored.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Zombie)) return;
        String owner = event.getEntity().getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        if (owner == null) return;
        // Tags are written only as UUID strings by the spawn code, so this parse matches what was
        // stored.
        UUID uid = UUID.fromString(owner);
        int current = activeByPlayer.getOrDefault(uid, 0);
        // The count never drops below zero, even if it was reset by a reload of the map state.
        if (current > 0) activeByPlayer.put(uid, current - 1);
        // Untagged, so the targeting timer does not count this zombie off again.
        event.getEntity().getPersistentDataContainer().remove(ownerKey);
    }

    private Location pickSpawnLocation(World world, Player player) {
        // Spawn opposite direction the player is facing, with some randomness
        Vector facing = player.getLocation().getDirection().normalize();
        double angle = Math.toRadians(120 + rng.nextInt(120)); // 120-240 deg arc
        Vector dir = rotateAroundY(facing.clone(), angle);

        int radius = spawnMinRadius + rng.nextInt(Math.max(1, spawnMaxRadius - spawnMinRadius));
        Location base = player.getLocation().add(dir.multiply(radius));
        int y = world.getHighestBlockYAt(base) + 1;
        Location spawn = new Location(world, base.getX(), y, base.getZ());
        if (!isSafeSpawn(spawn)) return null;
        return spawn;
    }

    /**
     * Only checks that the feet and head blocks are not solid; non-solid blocks such as water
     * pass.
     */
    private boolean isSafeSpawn(Location loc) {
        // Not hidden in a block and has headroom
        Block b = loc.getBlock();
        Block bAbove = b.getRelative(0, 1, 0);
        if (b.getType().isSolid() || bAbove.getType().isSolid()) return false;
        return true;
    }

    private boolean canPlayerSee(Player p, Location target) {
        // Very naive line-of-sight: target roughly in view and no block between the eye and target
        Vector toTarget = target.clone().add(0, 1.6, 0).toVector().subtract(p.getEyeLocation().toVector()).normalize();
        double dot = p.getEyeLocation().getDirection().normalize().dot(toTarget);
        if (dot < 0.2) return false; // out of view roughly
        RayTraceResult r = p.getWorld().rayTraceBlocks(p.getEyeLocation(), toTarget, p.getEyeLocation().distance(target));
        return r == null; // if ray hit nothing blocking, assume visible
    }

    private Vector rotateAroundY(Vector v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = v.getX() * cos - v.getZ() * sin;
        double z = v.getX() * sin + v.getZ() * cos;
        return new Vector(x, v.getY(), z);
    }

    /**
     * Buffs every zombie spawning in the target world at night, or at any time when nightOnly is
     * off, including the plugin's own spawns.
     */
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (event.getEntityType() != EntityType.ZOMBIE) return;
        World world = event.getLocation().getWorld();
        // The name is matched ignoring case here, while the horde tick looks the world up with
        // Bukkit.getWorld.
        if (world == null || !world.getName().equalsIgnoreCase(targetWorld)) return;
        if (nightOnly && !isNight(world)) return;

        if (!(event.getEntity() instanceof Zombie zombie)) return;

        // Buff zombies that spawn in the target world
        tuneZombie(zombie);
    }

    /**
     * Turns each multiplier into a potion amplifier as round((m - 1) * 2). Speed 1.25 gives
     * round(0.5) = 1, health 1.5 gives 1, and 1.2 gives round(0.4) = 0, so that effect is skipped.
     * Effects last 12000 ticks, which is ten minutes at 20 ticks per second, with particles and
     * icons hidden.
     */
    private void tuneZombie(Zombie zombie) {
        // Map multipliers to Minecraft potion amplifiers (roughly)
        int speedAmp = Math.max(0, (int)Math.round((speedMultiplier - 1.0) * 2.0));
        if (speedAmp > 0) zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 12 * 1000, speedAmp, true, false, false));
        int hbAmp = Math.max(0, (int)Math.round((healthMultiplier - 1.0) * 2.0));
        if (hbAmp > 0) zombie.addPotionEffect(new PotionEffect(PotionEffectType.HEALTH_BOOST, 12 * 1000, hbAmp, true, false, false));
    }

    // Continuously target nearest player
    private void enableAggroTargeting(Zombie zombie) {
        // Runs every 20 ticks after a 10-tick delay; when no player is within followRange, the
        // zombie keeps whatever target it had.
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (zombie.isDead()) {
                task.cancel();
                // Still tagged: it left the world without dying (despawned, unloaded or converted),
                // so no death event counted it off.
                String owner = zombie.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                // computeIfPresent leaves absent owners absent, and the max keeps the count from
                // going negative.
                if (owner != null) activeByPlayer.computeIfPresent(UUID.fromString(owner), (uid, n) -> Math.max(0, n - 1));
                return;
            }
            Player target = findNearestPlayer(zombie.getWorld(), zombie.getLocation(), followRange);
            if (target != null && target.isOnline()) {
                zombie.setTarget(target);
            }
        }, 10L, 20L);
    }

    // Very basic block breaking AI: scans toward the nearest player and breaks the block in the way
    private void enableBasicBlockBreakingAI(Zombie zombie) {
        // Runs every 10 ticks. It casts a 4-block ray from 1.4 blocks above the zombie's feet
        // toward the target's feet and acts only on the first block hit.
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            if (zombie.isDead()) {
                task.cancel();
                return;
            }
            Player target = findNearestPlayer(zombie.getWorld(), zombie.getLocation(), followRange);
            if (target == null) return;

            Location eye = zombie.getLocation().add(0, 1.4, 0);
            Vector dir = target.getLocation().toVector().subtract(eye.toVector()).normalize();
            RayTraceResult rr = zombie.getWorld().rayTraceBlocks(eye, dir, 4.0);
            if (rr == null || rr.getHitBlock() == null) return;
            Block block = rr.getHitBlock();
            if (!isBreakable(block)) return;
            for (int i = 0; i < breakAttemptsPerTick; i++) {
                block.breakNaturally();
            }
        }, 10L, 10L);
    }

    private boolean isBreakable(Block block) {
        Material m = block.getType();
        if (m == Material.BEDROCK || m == Material.OBSIDIAN) return false;
        // Negative hardness marks blocks the game treats as unbreakable, and materials that are
        // not blocks are excluded.
        return m.isBlock() && m.getHardness() >= 0;
    }

    /**
     * Compares squared distances to avoid square roots. The strict comparison leaves out a player
     * exactly at range, for example range 80 means a squared distance below 6400. Returns null
     * when the world has no player in range.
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
        // Returning false for other command names lets Bukkit handle them as unmatched.
        if (!command.getName().equalsIgnoreCase("zombieland")) return false;
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("zombieland.admin")) {
                sender.sendMessage("No tienes permiso.");
                return true;
            }
            // Re-reads the file from disk, copies it into fields, and reschedules so a new
            // interval takes effect; per-zombie timers already running read the updated fields on
            // their next tick.
            reloadConfig();
            reloadLocalConfig();
            scheduleHordeTask();
            sender.sendMessage("ZombieLand configuración recargada.");
            return true;
        }
        // Any other arguments get this usage text; returning true stops Bukkit from printing its
        // own usage message.
        sender.sendMessage("Uso: /zombieland reload");
        return true;
    }
}
