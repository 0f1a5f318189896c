// Stand-in for Bukkit's Player: a named player with an op flag, whose messages print on the console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final UUID uuid;
    private boolean op;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
        // Made from the name alone; offline Bukkit servers hash "OfflinePlayer:" plus the name.
        uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    // Online while joined to its world.
    public boolean isOnline() {
        return getWorld().getPlayers().contains(this);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // Ops hold every permission, other players none.
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    // Shown as [name] text, without the colour codes.
    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }
}
