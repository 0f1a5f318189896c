// Stand-in for Bukkit's static entry point: hands out the parts of the running stand-in server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {

    private static StandInServer server;

    private Bukkit() {
    }

    public static void setServer(StandInServer running) {
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    // The server has one world; any other name gives null.
    public static World getWorld(String name) {
        // Case matters here; Bukkit matches world names ignoring case.
        return server.world.getName().equals(name) ? server.world : null;
    }
}
