// Stand-in for the Spigot server API (see README): only the members this plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
