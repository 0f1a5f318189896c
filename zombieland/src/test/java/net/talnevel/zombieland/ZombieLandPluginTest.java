/*
 * Tests load the compiled ZombieLand plug-in into a StandInServer rooted in a temporary folder,
 * drive it with console commands such as join, time set, summon, kill and tick sprint, and then
 * check console text, world entities and pending scheduler tasks. Every test calls start first,
 * which rewrites or deletes config.yml and clears the captured output, so output and count see
 * only text written since the latest start. System.out is swapped for a buffer around each test,
 * so plug-in and server messages land in one place. Helpers such as loneZombie, hordeAt and
 * summonedAt bundle a restart with a fixed setup.
 */
package net.talnevel.zombieland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Drives the built plug-in (target/classes, with its plugin.yml and config.yml) through the stand-in server.
class ZombieLandPluginTest {

    /**
     * With this line the tests expect the horde on the first horde tick, with one "ha aparecido"
     * message and no countdown text.
     */
    private static final String NO_COUNTDOWN = "announce: {enabled: false}";

    /**
     * JUnit gives each test a fresh folder, so each test's config.yml and world start out empty.
     */
    @TempDir
    File dir;
    /**
     * Survives server restarts within one test; only start clears it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private StandInServer server;
    private JavaPlugin plugin;

    @BeforeEach
    void captureConsole() {
        // The real stream is kept so restoreConsole can put it back even when a test fails.
        console = System.out;
        // Auto-flush pushes each println into the buffer at once, so output sees text right after
        // a command runs.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(console);
    }

    // A new server with the plug-in; config lines, if any, are written to its config.yml first.
    private void start(String... config) throws Exception {
        File file = new File(dir, "plugins/ZombieLand/config.yml");
        // Deleting the old file matters for a second start in one test: with no config lines
        // given, the plug-in must write its defaults again instead of reading the earlier test
        // config.
        file.delete();
        if (config.length > 0) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), String.join("\n", config));
        }
        // Clears the text of any earlier server in this test, so counts start at zero.
        out.reset();
        server = new StandInServer(dir);
        // Loads from the build folder, so the classes and resources must be built before the tests
        // run.
        plugin = server.load(new File("target/classes"));
    }

    private void run(String... lines) {
        for (String line : lines) server.execute(line);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private int count(String text) {
        // Counts occurrences as pieces minus one; the -1 limit keeps trailing empty pieces, so
        // "aXbX" split on "X" gives three pieces and a count of 2. Pattern.quote makes brackets
        // and dots in messages match literally.
        return output().split(Pattern.quote(text), -1).length - 1;
    }

    private List<Zombie> zombies() {
        // Every entity is cast to Zombie, so a test fails with ClassCastException if anything else
        // is in the world.
        return server.world.getEntities().stream().map(Zombie.class::cast).collect(Collectors.toList());
    }

    private static Map<PotionEffectType, Integer> effects(Zombie zombie) {
        // Collectors.toMap throws on a duplicate key, so two effects of one type on a zombie fail
        // the test.
        return zombie.getActivePotionEffects().stream().collect(Collectors.toMap(PotionEffect::type, PotionEffect::amplifier));
    }

    // Zombies per chunk, keyed "x,z".
    private Map<String, Long> perChunk() {
        return zombies().stream().collect(Collectors.groupingBy(
                z -> (z.getLocation().getBlockX() >> 4) + "," + (z.getLocation().getBlockZ() >> 4), Collectors.counting()));
    }

    // The text is on the console after exactly that many more ticks.
    private void appearsAfter(int ticks, String text) {
        // The text must not already be in the buffer, so consecutive calls need different texts;
        // this step proves it did not appear one tick early.
        run("tick sprint " + (ticks - 1));
        assertFalse(output().contains(text));
        run("tick sprint 1");
        assertTrue(output().contains(text));
    }

    // --- One test a job ---

    @Test
    void enableSavesDefaultConfigAndLogs() throws Exception {
        start();
        // The saved default must match the packaged config.yml byte for byte.
        assertEquals(Files.readString(new File("target/classes/config.yml").toPath()),
                Files.readString(new File(dir, "plugins/ZombieLand/config.yml").toPath()));
        assertTrue(output().contains("[ZombieLand] TheHorde habilitado en mundo survival (hordas de 50)."));
        // Only the repeating horde timer is pending after enable.
        assertEquals(1, server.scheduler.getPendingTasks().size());
    }

    @Test
    void nightfallCountsDownBeforeSpawning() throws Exception {
        start();
        run("join Alex 0 0", "time set 13000");
        // At 20 ticks a second, 600 ticks take the 60s countdown down to 30s, 400 ticks to 10s and
        // 200 ticks to zero.
        appearsAfter(20, "[Alex] La horda se activará en 60s.");
        appearsAfter(600, "[Alex] Quedan 30 segundos para la horda... corre....");
        appearsAfter(400, "[Alex] Quedan 10 segundos para la horda... corre....");
        appearsAfter(200, "[Alex] Ya están aquí, huelen tu miedo.. nos vemos al amanecer.. si sobrevives");
        // The arrival message comes before any zombie; a later horde tick within the next 1200
        // ticks spawns all 50.
        assertTrue(zombies().isEmpty());
        run("tick sprint 1200");
        assertEquals(50, zombies().size());
    }

    @Test
    void nightfallWithoutCountdownSpawnsAtOnceAndTellsOnce() throws Exception {
        start(NO_COUNTDOWN);
        run("join Alex 0 0", "time set 13000", "tick sprint 20");
        assertEquals(50, zombies().size());
        run("tick sprint 1200");
        // Only once, although the extra 1200 ticks bring another horde tick while it is still
        // night.
        assertEquals(1, count("[Alex] La horda ha aparecido, escondete o prueba suerte..."));
        assertFalse(output().contains("La horda se activará"));
    }

    @Test
    void hordeSpawnsTaggedTunedZombiesAndOnlyTopsUp() throws Exception {
        start(NO_COUNTDOWN);
        run("join Alex 0 0", "time set 13000", "tick sprint 20");
        Player alex = server.player("Alex");
        // The key is built with the plug-in as namespace, so it matches the tag the plug-in
        // writes.
        NamespacedKey owner = new NamespacedKey(plugin, "zombieland_owner");
        assertEquals(50, zombies().size());
        for (Zombie zombie : zombies()) {
            assertEquals(alex.getUniqueId().toString(), zombie.getPersistentDataContainer().get(owner, PersistentDataType.STRING));
            // On the grass, whose top block is at y 63.
            assertEquals(64, zombie.getLocation().getBlockY());
            assertEquals(Map.of(PotionEffectType.SPEED, 1, PotionEffectType.HEALTH_BOOST, 1), effects(zombie));
            // follow_range 80 reaches out 5 chunks.
            assertTrue(Math.abs(zombie.getLocation().getBlockX() >> 4) <= 5 && Math.abs(zombie.getLocation().getBlockZ() >> 4) <= 5);
        }
        // A targeting and a block-breaking timer for each zombie, beside the horde timer.
        assertEquals(101, server.scheduler.getPendingTasks().size());
        assertTrue(output().contains("[ZombieLand] Horda generada: 50 cerca de Alex en survival"));
        // The next horde tick finds Alex already owning 50 zombies, so it adds none and logs no
        // second "Horda generada".
        run("tick sprint 1200");
        assertEquals(50, zombies().size());
        assertEquals(1, count("Horda generada"));
    }

    @Test
    void daybreakEndsAnnouncedNightAndNextNightStartsOver() throws Exception {
        start();
        // 2420 ticks run past the full 1220-tick countdown, after the first 20-tick check, and
        // into the spawn; time 23500 is then treated as daybreak.
        run("join Alex 0 0", "time set 13000", "tick sprint 2420", "time set 23500", "tick sprint 1200");
        assertEquals(1, count("[Alex] La noche termina, la horda se desvanece... puedes salir."));
        // A new night restarts the countdown, so the 60s announcement appears a second time.
        run("time set 13000", "tick sprint 1200");
        assertEquals(2, count("[Alex] La horda se activará en 60s."));
    }

    @Test
    void noPlayersNoHorde() throws Exception {
        start(NO_COUNTDOWN);
        run("time set 13000", "tick sprint 20");
        assertTrue(output().contains("[ZombieLand] Sin jugadores en survival, no se generan hordas."));
    }

    @Test
    void zombieSpawningAtNightInTargetWorldIsTuned() throws Exception {
        start();
        // No player is present: tuning applies to any zombie spawning at night in the target
        // world, not only horde zombies.
        run("time set 13000", "summon zombie 5 64 5");
        assertEquals(Map.of(PotionEffectType.SPEED, 1, PotionEffectType.HEALTH_BOOST, 1), effects(zombies().get(0)));
    }

    // One horde zombie, out of Alex's reach (Alex at 8 8, zombie in chunk -5 -5); returns it.
    private Zombie loneZombie(String... config) throws Exception {
        start(String.join("\n", config) + "\n" + NO_COUNTDOWN + "\nhorde: {size: 1}");
        // Alex at 8 8 stands in chunk 0,0.
        run("join Alex 8 8", "time set 13000", "tick sprint 20");
        return zombies().get(0);
    }

    @Test
    void hordeZombieTargetsNearestPlayerInRangeUntilItDies() throws Exception {
        Zombie zombie = loneZombie();
        run("tick sprint 10");
        // No player is within follow range yet.
        assertNull(zombie.getTarget());
        beaJoinsEastOf(zombie, 3);
        run("tick sprint 20");
        assertSame(server.player("Bea"), zombie.getTarget());
        // When the zombie is gone its two timers are cancelled, leaving just the horde timer.
        run("kill", "tick sprint 20");
        assertEquals(1, server.scheduler.getPendingTasks().size());
    }

    private void beaJoinsEastOf(Zombie zombie, int blocks) {
        Location at = zombie.getLocation();
        run("join Bea " + (at.getBlockX() + blocks) + " " + at.getBlockZ());
    }

    // Sets a block 2 east of the zombie, on its line to Bea 4 east; its type after one break check.
    private Material wallAfterCheck(Zombie zombie, Material type) {
        Location at = zombie.getLocation();
        // Height 64 is the zombie's own level, one above the grass at 63.
        Block wall = server.world.getBlockAt(at.getBlockX() + 2, 64, at.getBlockZ());
        wall.setType(type);
        run("tick sprint 10");
        return wall.getType();
    }

    @Test
    void hordeZombieBreaksBlockTowardPlayer() throws Exception {
        Zombie zombie = loneZombie();
        beaJoinsEastOf(zombie, 4);
        assertEquals(Material.AIR, wallAfterCheck(zombie, Material.OAK_PLANKS));
    }

    @Test
    void deathOrDespawnLowersOwnersCountSoNextWaveTopsUp() throws Exception {
        start(NO_COUNTDOWN);
        // After kill, the next horde tick tops Alex back up to 50 and logs a second generation.
        run("join Alex 0 0", "time set 13000", "tick sprint 20", "kill", "tick sprint 1200");
        assertEquals(50, zombies().size());
        assertEquals(2, count("Horda generada: 50 cerca de Alex"));
        // Gone without dying, as on despawn or chunk unload: no death event.
        zombies().forEach(Zombie::remove);
        run("tick sprint 1200");
        assertEquals(50, zombies().size());
        // A third generation shows the owner's count dropped even without a death event.
        assertEquals(3, count("Horda generada: 50 cerca de Alex"));
    }

    @Test
    void joiningPlayerIsToldHowToReload() throws Exception {
        start();
        run("join Alex 0 0");
        assertTrue(output().contains("[Alex] Recarga con R (Soltar objeto)"));
    }

    @Test
    void reloadCommandAnswers() throws Exception {
        start();
        run("zombieland reload");
        assertTrue(output().contains("ZombieLand configuración recargada."));
    }

    @Test
    void disableStopsHordeAndCountdownTimers() throws Exception {
        start();
        run("join Alex 0 0", "time set 13000", "tick sprint 20");
        // The horde timer plus the countdown timer started at nightfall.
        assertEquals(2, server.scheduler.getPendingTasks().size());
        server.stop();
        // Stopping the server disables the plug-in, which leaves no timers behind.
        assertTrue(server.scheduler.getPendingTasks().isEmpty());
    }

    // --- The rules the jobs rest on ---

    @Test
    void editedConfigIsKept() throws Exception {
        start("horde: {size: 7}");
        // A config given by the user is not overwritten with defaults, yet its size is read.
        assertEquals("horde: {size: 7}", Files.readString(new File(dir, "plugins/ZombieLand/config.yml").toPath()));
        assertTrue(output().contains("(hordas de 7)."));
    }

    @Test
    void chunkCapsCountEveryZombieAndCentreGetsItsOwn() throws Exception {
        // follow_range 16 keeps the horde to the 3x3 chunks around Alex.
        start(NO_COUNTDOWN, "zombie: {follow_range: 16}", "spawn: {underground: {enabled: false}}");
        // The summoned zombies at -3, -4 and -5 all lie in chunk -1,-1, so that chunk already
        // holds 3 before the horde; finding 4 there means only 1 was added. Nine chunks at 4 each
        // come to 36, below the horde size of 50.
        run("join Alex 8 8", "summon zombie -3 64 -3", "summon zombie -4 64 -4", "summon zombie -5 64 -5",
                "time set 13000", "tick sprint 20");
        // 4 a chunk, the summoned ones counted, and at most 4 surface spawns in the centre too.
        Map<String, Long> chunks = perChunk();
        assertEquals(9, chunks.size());
        chunks.values().forEach(n -> assertEquals(4, n));

        // A restart with underground spawning on and a cap of 10 underground per chunk.
        start(NO_COUNTDOWN, "zombie: {follow_range: 16}", "spawn: {underground: {per_chunk: 10}}");
        // A cave at y 50-51 under the 3x3 chunks, for the underground spawns.
        for (int x = -16; x < 32; x++) {
            for (int z = -16; z < 32; z++) {
                server.world.setType(x, 50, z, Material.AIR);
                server.world.setType(x, 51, z, Material.AIR);
            }
        }
        run("join Alex 8 8", "time set 13000", "tick sprint 20");
        chunks = perChunk();
        // Only the centre chunk exceeds 4, holding 8; removing it leaves the other eight chunks to
        // be checked against 4.
        assertEquals(8, chunks.remove("0,0"));
        chunks.values().forEach(n -> assertEquals(4, n));
    }

    @Test
    void shortCountdownSkipsThirtySecondWarning() throws Exception {
        // A 20s countdown starts below 30 seconds, so the 30s warning never falls due.
        start("announce: {start_delay_seconds: 20}");
        run("join Alex 0 0", "time set 13000", "tick sprint 20");
        appearsAfter(200, "Quedan 10 segundos");
        appearsAfter(200, "Ya están aquí");
        assertFalse(output().contains("Quedan 30 segundos"));
    }

    @Test
    void daybreakAfterUnfinishedCountdownSaysNothingAndStopsIt() throws Exception {
        start();
        // Time 0 arrives before the countdown has ended: no end message, and the countdown timer
        // is cancelled, leaving one pending task.
        run("join Alex 0 0", "time set 13000", "tick sprint 20", "time set 0", "tick sprint 1200");
        assertFalse(output().contains("La noche termina"));
        assertEquals(1, server.scheduler.getPendingTasks().size());
        // The next night announces afresh, since the unfinished countdown was dropped.
        run("time set 13000", "tick sprint 1200");
        assertEquals(2, count("La horda se activará en 60s."));
    }

    // Zombies in the world after one horde tick at the given time, with Alex there.
    private int hordeAt(int time, String... config) throws Exception {
        // With no config lines, the join gives an empty first line ahead of NO_COUNTDOWN.
        start(String.join("\n", config) + "\n" + NO_COUNTDOWN);
        run("join Alex 0 0", "time set " + time, "tick sprint 20");
        return zombies().size();
    }

    @Test
    void hordeComesOnlyWhenEnabledAtNightInAnExistingWorld() throws Exception {
        // Time 1000 is day; night_only false allows a horde then; enabled false stops it; a world
        // named otro does not exist on this server.
        assertEquals(0, hordeAt(1000));
        assertEquals(50, hordeAt(1000, "night_only: false"));
        assertEquals(0, hordeAt(13000, "enabled: false"));
        assertEquals(0, hordeAt(13000, "world: otro"));
    }

    // Effects of a zombie summoned at the given time.
    private Map<PotionEffectType, Integer> summonedAt(int time) {
        run("time set " + time, "summon zombie 0 64 0");
        // The newest summon is taken as the last entity in the world's list.
        return effects(zombies().get(zombies().size() - 1));
    }

    @Test
    void tuningOnlyAtNightInTargetWorldWithAmplifiersFromMultipliers() throws Exception {
        start();
        // Tuning holds from 13000 through 23000 inclusive and not one tick outside.
        assertTrue(summonedAt(12999).isEmpty());
        assertFalse(summonedAt(13000).isEmpty());
        assertFalse(summonedAt(23000).isEmpty());
        assertTrue(summonedAt(23001).isEmpty());

        // The world name matches regardless of case.
        start("world: SURVIVAL");
        assertFalse(summonedAt(13000).isEmpty());
        start("world: otro");
        assertTrue(summonedAt(13000).isEmpty());

        start("zombie: {speed_multiplier: 2.0, health_multiplier: 1.0}");
        // A health multiplier of 1.0 gives no health boost and a speed multiplier of 2.0 gives a
        // speed amplifier of 2, so the amplifiers follow the multipliers.
        assertEquals(Map.of(PotionEffectType.SPEED, 2), summonedAt(13000));
    }

    @Test
    void unbreakableBlocksStayAndNothingBreaksWhenTurnedOff() throws Exception {
        Zombie zombie = loneZombie();
        beaJoinsEastOf(zombie, 4);
        // Each of these three types survives a break check.
        for (Material type : List.of(Material.BEDROCK, Material.OBSIDIAN, Material.BARRIER)) {
            assertEquals(type, wallAfterCheck(zombie, type));
        }

        // loneZombie restarts the server, so this zombie comes from a fresh world.
        zombie = loneZombie("zombie: {can_break_blocks: false}");
        beaJoinsEastOf(zombie, 4);
        assertEquals(Material.OAK_PLANKS, wallAfterCheck(zombie, Material.OAK_PLANKS));
    }

    @Test
    void reloadNeedsPermissionTakesOnlyReloadAndAppliesNewInterval() throws Exception {
        start(NO_COUNTDOWN);
        // Alex lacks permission, and "now" is not a subcommand, so it gets the usage text.
        run("join Alex 0 0", "execute as Alex run zombieland reload", "zombieland now");
        assertTrue(output().contains("[Alex] No tienes permiso."));
        assertTrue(output().contains("Uso: /zombieland reload"));
        assertFalse(output().contains("recargada"));

        start(NO_COUNTDOWN);
        // Written after start, so only the reload picks up the 5-second interval.
        Files.writeString(new File(dir, "plugins/ZombieLand/config.yml").toPath(), NO_COUNTDOWN + "\nhorde: {interval_seconds: 5}");
        run("time set 13000", "zombieland reload", "tick sprint 220");
        // A 100-tick period fits three horde checks into 220 ticks; the interval seen in the other
        // tests (at least 1200 ticks) would fit only one.
        assertEquals(3, count("Sin jugadores en survival"));
    }
}
