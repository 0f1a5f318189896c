// Stand-in for Bukkit's ChatColor: Minecraft's colour codes, put in front of chat text.
package org.bukkit;

public enum ChatColor {
    RED('c'), YELLOW('e'), GREEN('a'), GOLD('6'), DARK_RED('4');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    // The text without its colour codes, as the console shows it.
    public static String stripColor(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
