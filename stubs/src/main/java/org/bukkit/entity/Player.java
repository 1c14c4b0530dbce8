// Stand-in for the Spigot server API (see README): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    void kickPlayer(String message);
}
