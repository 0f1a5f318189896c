// Stand-in for a Minecraft server: one flat world, "survival", running plug-in jars from a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    public final World world = new World("survival");
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();

    private final File directory;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    // Each command from a plugin.yml, with the plug-in that runs it.
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    // The console holds every permission.
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }
    };

    static {
        // Each log record prints on one line as [logger] text.
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // Plug-in data folders go under plugins/ in the given directory.
    public StandInServer(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
    }

    // Loads a plug-in jar as a server does: plugin.yml names the main class; then onEnable.
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(directory, "plugins/" + name));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) commands.put(command.toString(), plugin);
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    // One tick: the clock moves on, wrapping at a day, and then the due tasks run.
    public void tick() {
        world.setTime((world.getTime() + 1) % 24000);
        scheduler.tick();
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    public Player player(String name) {
        return world.getPlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    // Runs one console line; false when it is stop.
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                int x = Integer.parseInt(words[2]);
                int z = Integer.parseInt(words[3]);
                Player player = new Player(words[1], new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5));
                world.addPlayer(player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "op" -> player(words[1]).setOp(true);
            // The second word is skipped, so time add 100 sets the clock to 100 instead of adding
            // 100 as vanilla does.
            case "time" -> world.setTime(Long.parseLong(words[2]));
            case "tick" -> {
                for (int i = Integer.parseInt(words[2]); i > 0; i--) tick();
            }
            // The entity word is ignored and a zombie always spawns, unlike vanilla summon, which
            // spawns the named type.
            case "summon" -> world.spawnEntity(new Location(world, Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])), EntityType.ZOMBIE);
            case "setblock" -> world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3])).setType(Material.valueOf(words[4].toUpperCase()));
            // Every word after kill is ignored and only the world's entities are removed, so
            // players never die, while vanilla kill needs a target and @e includes players.
            case "kill" -> {
                for (Entity entity : new ArrayList<>(world.getEntities())) {
                    entity.remove();
                    pluginManager.callEvent(new EntityDeathEvent((LivingEntity) entity));
                }
            }
            // Unlike vanilla list, which names the online players, this prints every player's and
            // zombie's block position, with each zombie's tags, effects and target.
            case "list" -> list();
            // Only the form execute as name run command is read: the second and fourth words are
            // skipped unchecked, and the name must be an exact player name, not a selector.
            case "execute" -> dispatch(player(words[2]), Arrays.copyOfRange(words, 4, words.length));
            case "stop" -> {
                return false;
            }
            default -> dispatch(console, words);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] words) {
        String name = words[0].toLowerCase();
        JavaPlugin plugin = commands.get(name);
        if (plugin == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void list() {
        for (Player player : world.getPlayers()) {
            System.out.println("player " + player.getName() + " at " + position(player.getLocation()));
        }
        for (Entity entity : world.getEntities()) {
            Zombie zombie = (Zombie) entity;
            String effects = zombie.getActivePotionEffects().stream()
                    .map(e -> e.type() + " " + e.amplifier()).collect(Collectors.joining(", "));
            String target = zombie.getTarget() instanceof Player player ? player.getName() : "none";
            System.out.println("zombie at " + position(zombie.getLocation()) + " tags " + zombie.getPersistentDataContainer()
                    + " effects [" + effects + "] target " + target);
        }
    }

    private static String position(Location loc) {
        return loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
    }

    // Loads the jars given, then runs 20 ticks a second, reading console lines between ticks.
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(new File("."));
        for (String jar : args) server.load(new File(jar));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println(e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            for (String line; running && (line = lines.poll()) != null; ) {
                try {
                    running = server.execute(line);
                } catch (RuntimeException e) {
                    System.out.println("Error in '" + line + "': " + e);
                }
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        server.stop();
    }
}
