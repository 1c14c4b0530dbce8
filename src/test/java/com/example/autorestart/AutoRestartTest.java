/*
 * Runs the AutoRestart plug-in inside StandInServer and checks its config loading, commands,
 * timers and scheduled restarts. The checks read the captured console text and the player Alex's
 * messages, kick reason and the server's restarted flag. Each test first calls start, which may
 * write config.yml, clears the captured output, builds a new server over the JUnit temp folder,
 * loads the plug-in and joins Alex. Console and tick calls need that server to exist. Tests that
 * wait on real time use run, which ticks once per 50 ms, since the remaining times the plug-in
 * reports follow the wall clock rather than the tick count.
 */
package com.example.autorestart;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.standin.StandInServer;

/** Drives the plug-in through the stand-in server: console lines, the player Alex and ticks. */
class AutoRestartTest {
    private static final String RESTARTING = "§c[AutoRestart] §4Restarting server now!";

    @TempDir
    File folder;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private StandInServer server;
    private StandInServer.StandInPlayer alex;

    private void start(String config) throws IOException {
        File file = new File(folder, "plugins/AutoRestart/config.yml");
        // With null nothing is written, so in the fresh temp folder the plug-in finds no
        // config.yml and saves its default one.
        if (config != null) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), config);
        }
        console.reset();
        server = new StandInServer(folder, new PrintStream(console, true, UTF_8));
        // Loads from the build output folder, so the plug-in's classes, plugin.yml and default
        // config.yml must be compiled there first.
        server.load(new File("target/classes"));
        server.console("join Alex");
        alex = server.players.get("Alex");
    }

    private String out() {
        return console.toString(UTF_8);
    }

    /** Ticks 20 times a second at a fixed rate, as the server does. */
    private void run(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Runs millis / 50 ticks, for example 100 ticks for 5000 ms. Tick n waits until start + n
        // × 50 ms instead of sleeping 50 ms each time, so time spent inside server.tick does not
        // add up into drift.
        for (int tick = 1; tick <= millis / 50; tick++) {
            // Math.max keeps the sleep at zero when a tick is already late, since Thread.sleep
            // throws on a negative time.
            Thread.sleep(Math.max(0, start + tick * 50 - System.currentTimeMillis()));
            server.tick();
        }
    }

    private static String warning(String time) {
        return "§c[AutoRestart] §eServer restart in " + time + "!";
    }

    @Test
    void enableWritesDefaultConfigAndSkipsInvalidTimes() throws IOException {
        start(null);
        assertTrue(new File(folder, "plugins/AutoRestart/config.yml").isFile());
        // The two times, 04:00 and 16:00, come from the default config.yml, as the times test
        // shows.
        assertTrue(out().contains("[AutoRestart] Loaded 2 restart times"), out());
        start("restart-times: [\"04:00\", \"4pm\"]\n");
        // The bad entry is logged at WARNING level and skipped, so only 04:00 is counted.
        assertTrue(out().contains("[AutoRestart] WARNING: Invalid time format: 4pm\n[AutoRestart] Loaded 1 restart times"), out());
    }

    @Test
    void helpListsTheCommands() throws IOException {
        start(null);
        server.console("autorestart");
        assertTrue(out().contains("=== AutoRestart Commands ===\n§e/autorestart reload"), out());
    }

    @Test
    void reloadReadsEditedConfig() throws IOException {
        start(null);
        Files.writeString(new File(folder, "plugins/AutoRestart/config.yml").toPath(), "restart-times: []\n");
        server.console("autorestart reload");
        server.console("autorestart times");
        assertTrue(out().contains("Configuration reloaded!\n§6=== Scheduled Restart Times ===\n§eNo restart times configured."), out());
    }

    @Test
    void timesListsConfiguredTimesAndTimer() throws Exception {
        start(null);
        server.console("autorestart 1h30m");
        // The 10 ms pause puts the remaining time just under 1h 30m, so it shows as 1h 29m 59s.
        // StandInServer.console strips the leading slash on the next line.
        Thread.sleep(10);
        server.console("/autorestart times");
        assertTrue(out().contains("§e- 04:00\n§e- 16:00\n§6Timer restart: §a1h 29m 59s remaining"), out());
    }

    @Test
    void nowKicksPlayersAndRestartsAfter40Ticks() throws IOException {
        start(null);
        server.console("autorestart now");
        // The search starts right after "Alex joined the game\n" (16 is the length of "joined the
        // game\n"), so the confirmation and the restart broadcast must be the very next console
        // lines.
        assertTrue(out().startsWith("§cInitiating immediate restart...\n" + RESTARTING, out().indexOf("joined the game\n") + 16));
        assertEquals("§cServer is restarting!\n§ePlease reconnect in a moment.", alex.kickReason);
        for (int tick = 0; tick < 39; tick++) {
            server.tick();
        }
        assertFalse(server.restarted);
        server.tick();
        assertTrue(server.restarted);
    }

    @Test
    void timerParsesTimeWarnsAndRestarts() throws Exception {
        start(null);
        server.console("autorestart 0");
        server.console("autorestart never");
        server.console("autorestart 30m1h");
        server.console("autorestart times");
        // The three rejected arguments 0, never and 30m1h each give their own error, in that
        // order, and none of them sets a timer, as the next check shows.
        assertTrue(out().contains("§cPlease specify a valid time!\n"
                + "§cInvalid time format! Use: 12h, 30m, 1h30m, or just 12 for hours\n"
                + "§cInvalid time format! Examples: 12h, 30m, 1h30m, 90s\n"), out());
        assertFalse(out().contains("Timer restart:"), out());
        for (String time : List.of("1h30m", "90s", "12")) {
            server.console("autorestart " + time);
        }
        // substring(18) drops an 18-character color and tag prefix, as long as "§c[AutoRestart]
        // §e" in warning, leaving the text of each announcement.
        assertEquals(List.of("Server will restart in 1 hour 30 minutes!", "Server will restart in 90 seconds!",
                "Server will restart in 12 hours!"), alex.messages.stream().map(m -> m.substring(18)).toList());
        // The checker runs on ticks 1, 21, 41...: set the timer half a second before one.
        run(500);
        server.console("autorestart 3s");
        run(5000);
        // Messages 0 to 3 are the four timer announcements, the last one for 3s, so indexes 4 to 6
        // hold only what was sent after it.
        assertEquals(List.of(warning("2 seconds"), warning("1 second"), RESTARTING), alex.messages.subList(4, 7));
        assertTrue(server.restarted);
    }

    @Test
    void cancelStopsTheTimer() throws Exception {
        start(null);
        server.console("autorestart 1s");
        server.console("autorestart cancel");
        run(1500);
        assertTrue(out().contains("Timer-based restart has been cancelled!\n"), out());
        assertNull(alex.kickReason);
    }

    @Test
    void playerWithoutAdminIsRefused() throws IOException {
        start(null);
        server.console("Alex: /autorestart now");
        for (int tick = 0; tick < 40; tick++) {
            server.tick();
        }
        assertEquals(List.of("§cYou don't have permission to use this command!"), alex.messages);
        assertFalse(server.restarted);
    }

    @Test
    void scheduledTimeWarnsAndRestartsOnce() throws Exception {
        // Starts 7.5 seconds before a minute, with that minute in restart-times twice.
        Thread.sleep(60_000 - (System.currentTimeMillis() + 7_500) % 60_000);
        String at = LocalTime.now().plusSeconds(8).toString().substring(0, 5);
        start("restart-times: [\"" + at + "\", \"" + at + "\"]\nwarning-seconds: 8\n");
        run(10_500);
        assertEquals(warning("8 seconds"), alex.messages.get(0));
        // Exactly one restart broadcast appears, even though the time is listed twice in
        // restart-times.
        assertEquals(1, out().lines().filter(RESTARTING::equals).count(), out());
        assertTrue(server.restarted, out());
    }

    @Test
    void stopCancelsTheTasks() throws Exception {
        start(null);
        server.console("autorestart 1s");
        // stop runs onDisable, but StandInServer keeps running scheduled tasks on later ticks, so
        // the absence of a kick shows that the plug-in cancelled its own timer when it was
        // disabled.
        server.console("stop");
        run(1500);
        assertTrue(out().contains("[AutoRestart] AutoRestart plugin has been disabled!"), out());
        assertNull(alex.kickReason);
    }
}
