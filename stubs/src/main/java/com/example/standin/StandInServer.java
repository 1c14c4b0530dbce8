// Stand-in for a Spigot server (see README): it loads plug-in jars, runs their tasks on 20 ticks a
// second and takes console lines from standard input. It does the host's part for this plug-in only.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final Map<Plugin, Map<String, Object>> plugins = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long ticks;
    public final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    public boolean stopped;
    public boolean restarted;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Usage: java -jar server-standin-1.0.jar PLUGIN.jar; runs in the current folder. */
    public static void main(String[] args) {
        StandInServer server = new StandInServer(new File("."), System.out);
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        thread.execute(() -> server.runOn(thread, () -> server.load(new File(args[0]))));
        thread.scheduleAtFixedRate(() -> server.runOn(thread, server::tick), 50, 50, TimeUnit.MILLISECONDS);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines()
                .forEach(line -> thread.execute(() -> server.runOn(thread, () -> server.console(line)))));
        reader.setDaemon(true);
        reader.start();
    }

    private void runOn(ScheduledExecutorService thread, Runnable job) {
        try {
            job.run();
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
        if (stopped) {
            thread.shutdown();
        }
    }

    /** Loads a plug-in from a jar or class folder that holds its plugin.yml, and enables it. */
    public void load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                    out.println("[" + name + "] " + level + record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            plugin.init(loader, new File(folder, "plugins/" + name), logger);
            plugins.put(plugin, description);
            plugin.onEnable();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load " + jar, e);
        }
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        ticks++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > ticks) {
                continue;
            }
            task.due += task.period;
            task.cancelled = task.period < 0;
            try {
                task.job.run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /** One console line: a command, "join NAME", "NAME: /COMMAND ARGS..." or "stop". */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        int colon = line.indexOf(": /");
        if (colon > 0) {
            String name = line.substring(0, colon).trim();
            StandInPlayer player = players.get(name);
            if (player == null) {
                out.println("No player " + name + " is online");
            } else {
                dispatch(player, line.substring(colon + 3));
            }
        } else if (words[0].equals("join")) {
            players.put(words[1], new StandInPlayer(words[1]));
            out.println(words[1] + " joined the game");
        } else if (words[0].equals("stop")) {
            stop();
        } else if (!line.isBlank()) {
            dispatch(console, line.trim().replaceFirst("^/", ""));
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(CommandSender sender, String text) {
        String[] words = text.trim().split("\\s+");
        String name = words[0].toLowerCase();
        for (Map.Entry<Plugin, Map<String, Object>> plugin : plugins.entrySet()) {
            Map<String, Map<String, Object>> commands =
                    (Map<String, Map<String, Object>>) plugin.getValue().getOrDefault("commands", Map.of());
            if (commands.containsKey(name)) {
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                // onCommand is called without checking the command's permission from plugin.yml,
                // which Bukkit checks first, so the plug-in's own hasPermission check is the only
                // one.
                if (!plugin.getKey().onCommand(sender, new Command(name), words[0], args)) {
                    sender.sendMessage(String.valueOf(commands.get(name).get("usage")).replace("<command>", words[0]));
                }
                return;
            }
        }
        // Spigot's default reply here is "Unknown command. Type "/help" for help." instead.
        sender.sendMessage("Unknown command: " + words[0]);
    }

    public void stop() {
        out.println("Stopping the server");
        // Only calls onDisable and sets stopped, so the tasks stay in the list and later tick
        // calls still run them, whereas Bukkit cancels a plug-in's scheduled tasks when it
        // disables it.
        plugins.keySet().forEach(Plugin::onDisable);
        stopped = true;
    }

    @Override
    public int broadcastMessage(String message) {
        out.println(message);
        Collection<StandInPlayer> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        return online.size();
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void restart() {
                // Only prints, sets restarted and calls stop, whereas Spigot runs the restart
                // script set in spigot.yml and shuts the server down.
                out.println("Restarting the server");
                restarted = true;
                stop();
            }
        };
    }

    @Override
    public BukkitTask schedule(Runnable job, long delay, long period) {
        Task task = new Task(job, ticks + Math.max(delay, 1), period);
        tasks.add(task);
        return task;
    }

    private static class Task implements BukkitTask {
        final Runnable job;
        long due;
        final long period;
        boolean cancelled;

        Task(Runnable job, long due, long period) {
            this.job = job;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A player who is no operator: what it is sent is kept in messages, and kickReason is set when kicked. */
    public class StandInPlayer implements Player {
        private final String name;
        public final List<String> messages = new ArrayList<>();
        public String kickReason;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            out.println(name + " <- " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always false here, so a player is refused every permission, whereas on a Spigot
            // server the result follows the player's permissions and operator status.
            return false;
        }

        @Override
        public void kickPlayer(String message) {
            kickReason = message;
            players.remove(name);
            out.println(name + " was kicked: " + message);
        }
    }
}
