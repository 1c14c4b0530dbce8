// Stand-in for the Spigot server API (see README): only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public interface Server {
    int broadcastMessage(String message);

    Collection<? extends Player> getOnlinePlayers();

    Spigot spigot();

    /** The stand-in's scheduler: runs task after delay ticks, then every period ticks, or once if period is negative. */
    BukkitTask schedule(Runnable task, long delay, long period);

    public static class Spigot {
        public void restart() {
            throw new UnsupportedOperationException("This server cannot restart");
        }
    }
}
