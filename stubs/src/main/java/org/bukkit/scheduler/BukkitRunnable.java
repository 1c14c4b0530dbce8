// Stand-in for the Spigot server API (see README): only the members this plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        // Ignores plugin, whereas Bukkit rejects a disabled plugin or a second scheduling.
        task = Bukkit.getServer().schedule(this, delay, period);
        return task;
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return runTaskTimer(plugin, delay, -1);
    }

    public void cancel() {
        task.cancel();
    }
}
