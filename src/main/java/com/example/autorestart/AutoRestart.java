/*
 * Schedules and carries out server restarts, both at fixed daily times read from the config and
 * from a one-off countdown set by command. A repeating task started in onEnable checks the
 * countdown and the daily times once a second. It broadcasts warnings at set lead times and calls
 * initiateRestart when a target is reached. The command handler and that task share the restart
 * list, the countdown deadline and the in-progress flag. onEnable must load the config before the
 * checker starts, so the first tick already sees the times.
 */
package com.example.autorestart;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoRestart extends JavaPlugin {
    
    /**
     * Daily restart times in config order; rebuilt by loadConfiguration, so entries may repeat.
     */
    private List<LocalTime> restartTimes = new ArrayList<>();
    private BukkitRunnable checkTask;
    /**
     * Lead time of the first warning in seconds; 0 or less turns that warning off, leaving the 60,
     * 30, 10 and 5..1 second warnings.
     */
    private int warningSeconds = 300;
    /**
     * Set once a restart begins and never cleared here, so every later checker tick returns at
     * once.
     */
    private boolean restartInProgress = false;
    private BukkitRunnable timerTask;
    /**
     * Countdown deadline in epoch milliseconds; any value of 0 or less means no countdown is set.
     */
    private long timerRestartTime = -1;
    /**
     * Wall-clock time of the previous checker tick; null until the first tick, which then counts
     * as zero lag.
     */
    private LocalTime lastCheck;
    
    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfiguration();
        startRestartChecker();
        getLogger().info("AutoRestart plugin has been enabled!");
    }
    
    @Override
    public void onDisable() {
        if (checkTask != null) {
            checkTask.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        getLogger().info("AutoRestart plugin has been disabled!");
    }
    
    private void loadConfiguration() {
        FileConfiguration config = getConfig();
        List<String> times = config.getStringList("restart-times");
        // Clearing first keeps a reload from adding the new entries to the old ones.
        restartTimes.clear();
        for (String time : times) {
            try {
                // Each entry must match HH:mm, e.g. "04:00"; a bad entry is logged and skipped
                // without stopping the rest.
                restartTimes.add(LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm")));
            } catch (Exception e) {
                getLogger().warning("Invalid time format: " + time);
            }
        }
        warningSeconds = config.getInt("warning-seconds", 300);
        getLogger().info("Loaded " + restartTimes.size() + " restart times");
    }
    
    private void startRestartChecker() {
        checkTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops further warnings and any second restart while the kick-and-restart
                // sequence is running.
                if (restartInProgress) return;
                
                // Check timer-based restart
                if (timerRestartTime > 0) {
                    // Integer division truncates, so 299.4 s left reads as 299; each warning fires
                    // only on the tick whose value hits the threshold exactly.
                    long secondsRemaining = (timerRestartTime - System.currentTimeMillis()) / 1000;
                    if (secondsRemaining == warningSeconds && warningSeconds > 0) {
                        broadcastWarning((int)secondsRemaining);
                    } else if (secondsRemaining == 60) {
                        broadcastWarning(60);
                    } else if (secondsRemaining == 30) {
                        broadcastWarning(30);
                    } else if (secondsRemaining == 10) {
                        broadcastWarning(10);
                    } else if (secondsRemaining <= 5 && secondsRemaining > 0) {
                        broadcastWarning((int)secondsRemaining);
                    } else if (secondsRemaining <= 0) {
                        timerRestartTime = -1;
                        initiateRestart();
                        return;
                    }
                }
                
                // Uses the system default time zone, so configured times are local server times.
                LocalTime now = LocalTime.now();
                // Seconds since the last check. A tick late from server lag can pass the target
                // second, so a target after the last check restarts too. Half a day or more is the
                // clock set back, not lag.
                int lag = lastCheck == null ? 0 : getSecondsUntil(lastCheck, now);
                lastCheck = now;
                for (LocalTime restartTime : restartTimes) {
                    // A restart at 04:00 with now 03:55:00 gives 300, which matches the default
                    // first warning.
                    int secondsUntilRestart = getSecondsUntil(now, restartTime);
                    
                    if (secondsUntilRestart == warningSeconds && warningSeconds > 0) {
                        broadcastWarning(warningSeconds);
                    } else if (secondsUntilRestart == 60) {
                        broadcastWarning(60);
                    } else if (secondsUntilRestart == 30) {
                        broadcastWarning(30);
                    } else if (secondsUntilRestart == 10) {
                        broadcastWarning(10);
                    } else if (secondsUntilRestart <= 5 && secondsUntilRestart > 0) {
                        broadcastWarning(secondsUntilRestart);
                    } else if (secondsUntilRestart == 0 || lag < 12 * 3600 && getSecondsUntil(restartTime, now) < lag) {
                        // The return keeps another entry with the same time from restarting again
                        // on this tick; restartInProgress only stops later ticks.
                        initiateRestart();
                        return;
                    }
                }
            }
        };
        // Runs once per second (20 ticks)
        checkTask.runTaskTimer(this, 0L, 20L);
    }
    
    /**
     * Seconds forward from now to target, wrapping past midnight; equal times give 0, so the
     * result always lies between 0 and 86399. Example: now 23:59:50 (86390) and target 00:00:10
     * (10) give 10 + 86400 - 86390 = 20.
     */
    private int getSecondsUntil(LocalTime now, LocalTime target) {
        int nowSeconds = now.toSecondOfDay();
        int targetSeconds = target.toSecondOfDay();
        // A target earlier in the day is taken as tomorrow's.
        if (targetSeconds < nowSeconds) {
            targetSeconds += 24 * 3600;
        }
        return targetSeconds - nowSeconds;
    }
    
    /**
     * Turns a lead time into text, dropping leftover seconds: 3900 gives "1 hour 5 minutes", 300
     * gives "5 minutes", 90 gives "1 minute".
     */
    private void broadcastWarning(int seconds) {
        String timeStr;
        if (seconds >= 3600) {
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            timeStr = hours + " hour" + (hours > 1 ? "s" : "");
            if (minutes > 0) {
                timeStr += " " + minutes + " minute" + (minutes > 1 ? "s" : "");
            }
        } else if (seconds >= 60) {
            int minutes = seconds / 60;
            timeStr = minutes + " minute" + (minutes > 1 ? "s" : "");
        } else {
            timeStr = seconds + " second" + (seconds > 1 ? "s" : "");
        }
        
        String message = ChatColor.RED + "[AutoRestart] " + ChatColor.YELLOW + 
                         "Server restart in " + timeStr + "!";
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Entered from the countdown, a daily time or the "now" command; the flag is set first so
     * checker ticks during the delay return early.
     */
    private void initiateRestart() {
        restartInProgress = true;
        Bukkit.broadcastMessage(ChatColor.RED + "[AutoRestart] " + ChatColor.DARK_RED + "Restarting server now!");
        
        // Players are kicked with a reconnect message before the server goes down.
        Bukkit.getOnlinePlayers().forEach(player -> 
            player.kickPlayer(ChatColor.RED + "Server is restarting!\n" + 
                            ChatColor.YELLOW + "Please reconnect in a moment.")
        );
        
        // Waits 40 ticks, about two seconds at 20 ticks per second, so the broadcast and kicks go
        // out before the Spigot restart call.
        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.spigot().restart();
            }
        }.runTaskLater(this, 40L);
    }
    
    /**
     * Replaces any existing countdown. Example: 1 h 30 m gives 5400 s, a deadline 5,400,000 ms
     * from now, and the message "1 hour 30 minutes"; 90 s stays "90 seconds".
     */
    private void setTimerRestart(int hours, int minutes, int seconds) {
        long totalSeconds = hours * 3600L + minutes * 60L + seconds;
        timerRestartTime = System.currentTimeMillis() + (totalSeconds * 1000L);
        
        String timeStr = "";
        if (hours > 0) timeStr += hours + " hour" + (hours > 1 ? "s" : "") + " ";
        if (minutes > 0) timeStr += minutes + " minute" + (minutes > 1 ? "s" : "") + " ";
        if (seconds > 0) timeStr += seconds + " second" + (seconds > 1 ? "s" : "");
        
        Bukkit.broadcastMessage(ChatColor.GOLD + "[AutoRestart] " + ChatColor.GREEN + 
                              "Server will restart in " + timeStr.trim() + "!");
    }
    
    /**
     * Broadcasts only when a countdown was active; with none set it does nothing.
     */
    private void cancelTimerRestart() {
        if (timerRestartTime > 0) {
            timerRestartTime = -1;
            Bukkit.broadcastMessage(ChatColor.GOLD + "[AutoRestart] " + ChatColor.GREEN + 
                                  "Timer-based restart has been cancelled!");
        }
    }
    
    /**
     * Handles only the autorestart command and returns true for every subcommand, even on bad
     * input, so the server shows no usage text; false is only returned for other command names.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("autorestart")) {
            // One permission guards every subcommand, including an immediate restart.
            if (!sender.hasPermission("autorestart.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            
            if (args.length == 0) {
                sender.sendMessage(ChatColor.GOLD + "=== AutoRestart Commands ===");
                sender.sendMessage(ChatColor.YELLOW + "/autorestart reload - Reload configuration");
                sender.sendMessage(ChatColor.YELLOW + "/autorestart times - Show scheduled restart times");
                sender.sendMessage(ChatColor.YELLOW + "/autorestart now - Restart server immediately");
                sender.sendMessage(ChatColor.YELLOW + "/autorestart <time> - Set timer restart (e.g., 12h, 30m, 1h30m)");
                sender.sendMessage(ChatColor.YELLOW + "/autorestart cancel - Cancel timer-based restart");
                return true;
            }
            
            if (args[0].equalsIgnoreCase("reload")) {
                // Re-reads the file from disk first, otherwise loadConfiguration would see the
                // cached values.
                reloadConfig();
                loadConfiguration();
                sender.sendMessage(ChatColor.GREEN + "Configuration reloaded!");
                return true;
            }
            
            if (args[0].equalsIgnoreCase("times")) {
                sender.sendMessage(ChatColor.GOLD + "=== Scheduled Restart Times ===");
                if (restartTimes.isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW + "No restart times configured.");
                } else {
                    for (LocalTime time : restartTimes) {
                        sender.sendMessage(ChatColor.YELLOW + "- " + time.format(DateTimeFormatter.ofPattern("HH:mm")));
                    }
                }
                if (timerRestartTime > 0) {
                    // Breaks the remaining time into parts; about 5400 s left shows "1h 30m".
                    long secondsRemaining = (timerRestartTime - System.currentTimeMillis()) / 1000;
                    int hours = (int)(secondsRemaining / 3600);
                    int minutes = (int)((secondsRemaining % 3600) / 60);
                    int secs = (int)(secondsRemaining % 60);
                    String timeStr = "";
                    if (hours > 0) timeStr += hours + "h ";
                    if (minutes > 0) timeStr += minutes + "m ";
                    if (secs > 0) timeStr += secs + "s";
                    sender.sendMessage(ChatColor.GOLD + "Timer restart: " + ChatColor.GREEN + 
                                     timeStr.trim() + " remaining");
                }
                return true;
            }
            
            if (args[0].equalsIgnoreCase("now")) {
                sender.sendMessage(ChatColor.RED + "Initiating immediate restart...");
                // Goes straight to initiateRestart, bypassing the warnings.
                initiateRestart();
                return true;
            }
            
            if (args[0].equalsIgnoreCase("cancel")) {
                cancelTimerRestart();
                sender.sendMessage(ChatColor.GREEN + "Timer-based restart cancelled!");
                return true;
            }
            
            // Reads hours, minutes and seconds in that fixed order. "1h30m" gives hours 1, rest
            // "30m", then minutes 30. "30m1h" fails, because the text before "h" is "30m1", and
            // the outer catch replies.
            try {
                String timeInput = args[0].toLowerCase();
                int hours = 0, minutes = 0, seconds = 0;
                
                if (timeInput.contains("h")) {
                    int hIndex = timeInput.indexOf("h");
                    hours = Integer.parseInt(timeInput.substring(0, hIndex));
                    timeInput = timeInput.substring(hIndex + 1);
                }
                
                if (timeInput.contains("m")) {
                    int mIndex = timeInput.indexOf("m");
                    minutes = Integer.parseInt(timeInput.substring(0, mIndex));
                    timeInput = timeInput.substring(mIndex + 1);
                }
                
                if (timeInput.contains("s")) {
                    int sIndex = timeInput.indexOf("s");
                    seconds = Integer.parseInt(timeInput.substring(0, sIndex));
                }
                
                // Input with no unit, like "12", has every part still zero, so its digits are
                // taken as hours. "abc" leaves an empty string, whose parse throws and gets the
                // inner error.
                if (hours == 0 && minutes == 0 && seconds == 0) {
                    try {
                        hours = Integer.parseInt(args[0].replaceAll("[^0-9]", ""));
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ChatColor.RED + "Invalid time format! Use: 12h, 30m, 1h30m, or just 12 for hours");
                        return true;
                    }
                }
                
                // Catches inputs that parse to zero, such as "0h", which the digit fallback also
                // reads as 0.
                if (hours == 0 && minutes == 0 && seconds == 0) {
                    sender.sendMessage(ChatColor.RED + "Please specify a valid time!");
                    return true;
                }
                
                // Seconds and minutes are not capped, so "90s" is passed through as 90 seconds.
                setTimerRestart(hours, minutes, seconds);
                sender.sendMessage(ChatColor.GREEN + "Timer restart set successfully!");
                return true;
                
            } catch (Exception e) {
                // Any parse failure in the unit branches ends here, and no countdown is set.
                sender.sendMessage(ChatColor.RED + "Invalid time format! Examples: 12h, 30m, 1h30m, 90s");
                return true;
            }
        }
        return false;
    }
}
