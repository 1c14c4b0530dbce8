// Stand-in for the Spigot server API (see README): only the members this plug-in calls.
package org.bukkit;

public enum ChatColor {
    RED('c'), YELLOW('e'), GOLD('6'), GREEN('a'), DARK_RED('4');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
