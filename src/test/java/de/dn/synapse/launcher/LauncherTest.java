/*
 * Tests the launcher in two ways. launch() runs it in a separate JVM, as a user would. launcher()
 * builds one in-process whose java command is a shell script that logs each start to bin/calls, so
 * the tests can read back the arguments and environment each child received. While bin/hold exists
 * the script waits, which lets a test change the state mid-run. The script takes its exit codes
 * from bin/exits, so a test can choose how each start ends. The tests cover the server, viewer and
 * session paths, including how trial versions are confirmed, given up and restored.
 */
package de.dn.synapse.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir Path root;

    /** Startet den Launcher wie ein Benutzer: eigene JVM, Installation über -Dsynapse.install. */
    private String launch(int expectedExit, String... args) throws Exception {
        // The classpath is the location Launcher's compiled classes were loaded from, so the child
        // JVM runs this same build.
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dsynapse.install=" + root, "-cp", classes.toString(), Launcher.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Removed so that a value inherited from the environment running the tests cannot reach
        // the child. The status test expects the data folder to be root/daten.
        builder.environment().remove("SYNAPSE_HOME");
        Process process = builder.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe. stderr
        // is merged in, so a failed assertion shows everything the child printed.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, process.waitFor(), output);
        return output;
    }

    @Test
    void statusShowsWhatIsInstalledAndWhatHolds() throws Exception {
        InstallLayout layout = installed("2.0", "1.10", "1.9");
        layout.setCurrent("1.9");
        layout.setPending("1.10", null);
        layout.confirm("1.10");
        layout.setPending("2.0", null);
        layout.countTry();
        // The first trial of 2.0 fails after one counted try. 2.0 then goes on trial again with
        // one new try, so status shows 2.0 both as pending with 1 try and as failed with its
        // reason.
        layout.giveUp("beendet mit Code 1");
        layout.setPending("2.0", null);
        layout.countTry();

        String output = launch(0, "status");
        assertTrue(output.contains("Installation: " + root + "\n"), output);
        assertTrue(output.contains("Daten:        " + root.resolve("daten") + "\n"), output);
        assertTrue(output.contains("Aktuell:      1.10\n"), output);
        assertTrue(output.contains("Vorherige:    1.9\n"), output);
        assertTrue(output.contains("Auf Probe:    2.0 (1 Versuche)\n"), output);
        // The dash is left out: without a UTF-8 locale the console shows it as '?'.
        assertTrue(output.matches("(?s).*Gescheitert:  2.0 . beendet mit Code 1\n.*"), output);
        assertTrue(output.contains("Installiert:  1.9, 1.10, 2.0\n"), output);
        // Even the status command creates the launcher log under the data folder.
        assertTrue(Files.isRegularFile(root.resolve("daten/logs/launcher.log")));
    }

    @Test
    void unknownModePrintsTheUsageAndEndsWith2() throws Exception {
        // "start" is not a mode, so the launcher prints the usage line listing the valid modes and
        // exits with 2.
        assertTrue(launch(2, "start").contains("Aufruf: synapse-launcher server|viewer|session|status"));
    }

    // ------------------------------------------------------------ Server, Viewer und Sitzung

    /**
     * Ein Launcher, der statt java ein Skript startet: es hält jeden Start mit seinen Argumenten
     * und der Umgebung in {@code calls} fest, wartet, solange {@code hold} besteht, und endet mit
     * dem nächsten Code aus {@code exits} (sonst 0).
     */
    private Launcher launcher(String... exits) throws IOException {
        Path bin = Files.createDirectories(root.resolve("bin"));
        // One exit code per line. Each start takes the first line and deletes it, so each start
        // uses the next code, and 0 once the list runs out.
        Files.write(bin.resolve("exits"), List.of(exits));
        Path script = bin.resolve("java");
        // The script appends its arguments and the SYNAPSE_ variables it sees to calls, then
        // prints "gestartet". The viewer test later finds that line in viewer.out.log.
        Files.writeString(script, String.join("\n",
            "#!/bin/sh",
            "d='" + bin + "'",
            "echo \"$* VERSION=$SYNAPSE_VERSION TRIAL=$SYNAPSE_UPDATE_TRIAL HOME=$SYNAPSE_HOME"
                + " RENDEZVOUS=$SYNAPSE_RENDEZVOUS\" >> \"$d/calls\"",
            "echo gestartet",
            "while [ -f \"$d/hold\" ]; do sleep 0.1; done",
            "code=$(head -n 1 \"$d/exits\"); sed -i 1d \"$d/exits\"",
            "exit ${code:-0}", ""));
        // Owner-only execute rights are enough for the launcher to run the script. Setting them
        // this way needs a POSIX file system.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        Files.createDirectories(home().resolve("logs"));
        // Launcher messages go to a discarded StringWriter. The tests judge only what the script
        // recorded and the installation state.
        return new Launcher(new InstallLayout(root), home(), script, new PrintWriter(new StringWriter()));
    }

    private Path home() {
        return root.resolve("daten");
    }

    private List<String> calls() throws IOException {
        Path calls = root.resolve("bin/calls");
        // Before the first start there is no calls file, which counts as no starts.
        return Files.exists(calls) ? Files.readAllLines(calls) : List.of();
    }

    /** Startet den Server im Hintergrund, hält das Skript an und wartet auf seinen ersten Start. */
    private FutureTask<Integer> serverHeld(Launcher launcher) throws Exception {
        // The hold file must exist before the thread starts, so that the first start blocks until
        // release deletes it.
        Files.createFile(root.resolve("bin/hold"));
        FutureTask<Integer> run = new FutureTask<>(() -> launcher.runServer(new String[0]));
        new Thread(run).start();
        // Polls for up to 20 seconds for the first recorded start. On timeout it returns anyway,
        // and the assertions that follow fail instead.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (calls().isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        return run;
    }

    private void release(FutureTask<Integer> run, int expectedExit) throws Exception {
        Files.delete(root.resolve("bin/hold"));
        // get waits at most 30 seconds for runServer to finish and compares its return value with
        // the expected exit code.
        assertEquals(expectedExit, run.get(30, TimeUnit.SECONDS));
    }

    private InstallLayout installed(String... versions) throws IOException {
        return InstallLayoutTest.installed(root, versions);
    }

    @Test
    void serverStartsTheBaseInstallationAndEndsWithItsExitCode() throws Exception {
        installed();
        // No version is current, so the server runs from the base folder. The arguments pass
        // through after the main class, and the child's exit code 3 becomes runServer's result.
        assertEquals(3, launcher("3").runServer(new String[] {"--port", "8080"}));
        Path server = root.resolve("server");
        assertEquals(List.of("-Dfile.encoding=UTF-8 -cp " + server.resolve("synapse-server.jar") + ":"
            + server.resolve("lib") + "/* de.dn.synapse.server.OsServer --port 8080"
            + " VERSION= TRIAL= HOME=" + home() + " RENDEZVOUS="), calls());
    }

    @Test
    void serverEndingWith75StartsAgainWithTheVersionThenInForce() throws Exception {
        InstallLayout layout = installed("1.2");
        // After exit code 75 the launcher starts the server again. 1.2 is made current while the
        // first start is held, so the second start must read the state as it is then, not as it
        // was when runServer began.
        FutureTask<Integer> run = serverHeld(launcher("75", "0"));
        layout.setCurrent("1.2");
        release(run, 0);
        assertEquals(2, calls().size());
        assertTrue(calls().get(0).contains(" VERSION= "), calls().get(0));
        assertTrue(calls().get(1).contains(root.resolve("versions/1.2/server/synapse-server.jar")
            + ":") && calls().get(1).contains(" VERSION=1.2 TRIAL= "), calls().get(1));
    }

    @Test
    void pendingVersionThatConfirmsBecomesCurrent() throws Exception {
        InstallLayout layout = installed("1.3");
        layout.setPending("1.3", null);
        FutureTask<Integer> run = serverHeld(launcher("0"));
        // A pending version is started with both VERSION and TRIAL set to it.
        assertTrue(calls().get(0).contains(" VERSION=1.3 TRIAL=1.3 "), calls().get(0));
        // The test confirms while the child is still running, as the server would. After the
        // confirmed run exits with 0, no second start follows.
        assertTrue(layout.confirm("1.3"));
        release(run, 0);
        assertEquals("1.3", layout.state().current());
        assertEquals(1, calls().size());
    }

    @Test
    void pendingVersionEndingBeforeItConfirmsIsGivenUpAndItsDataRestored() throws Exception {
        InstallLayout layout = installed("1.2", "1.3");
        layout.setCurrent("1.2");
        Files.createDirectories(home());
        Files.writeString(home().resolve("config.json"), "alt");
        layout.setPending("1.3", InstallLayout.backup(home(), "vor-1.3", 1000));
        Files.writeString(home().resolve("config.json"), "neu");

        // Exit code 1 ends the trial before it is confirmed. The launcher gives 1.3 up, restores
        // config.json from the backup, starts the current 1.2 again, and returns that start's exit
        // code 0.
        assertEquals(0, launcher("1", "0").runServer(new String[0]));
        assertEquals("alt", Files.readString(home().resolve("config.json")));
        assertEquals(2, calls().size());
        assertTrue(calls().get(0).contains(" TRIAL=1.3 "), calls().get(0));
        assertTrue(calls().get(1).contains(" VERSION=1.2 TRIAL= "), calls().get(1));
        assertEquals("1.3", layout.state().failed());
        assertEquals("beendet mit Code 1", layout.state().failedReason());
        assertEquals("1.2", layout.state().current());
    }

    @Test
    void trialThatCannotStartIsGivenUpWithoutStartingIt() throws Exception {
        InstallLayout layout = installed("1.2", "1.3", "1.4");
        layout.setCurrent("1.2");
        layout.setPending("1.3", null);
        // Once the tries are used up, the next runServer gives the trial up without starting it.
        // The reason records how many tries were made.
        for (int i = 0; i < InstallLayout.MAX_TRIES; i++) {
            layout.countTry();
        }
        Launcher launcher = launcher("0", "0");
        assertEquals(0, launcher.runServer(new String[0]));
        assertEquals("startet nicht (2 Versuche)", layout.state().failedReason());

        layout.setPending("1.4", null);
        // With its folder deleted, 1.4 is given up as missing and never started. Both runs
        // therefore start only 1.2, making two calls in all.
        InstallLayout.deleteTree(layout.dir("1.4"));
        assertEquals(0, launcher.runServer(new String[0]));
        assertEquals("1.4", layout.state().failed());
        assertEquals("Ordner fehlt", layout.state().failedReason());
        assertEquals(2, calls().size());
        calls().forEach(call -> assertTrue(call.contains(" VERSION=1.2 TRIAL= "), call));
    }

    @Test
    void viewerFallsBackToTheShippedViewerAndLogsItsOutput() throws Exception {
        InstallLayout layout = installed("1.2", "1.3");
        Files.createDirectories(layout.dir("1.2").resolve("viewer"));
        layout.setCurrent("1.2");
        layout.setPending("1.3", null);
        Launcher launcher = launcher("4", "0");

        // 1.3 is on trial but has no viewer folder, so the viewer comes from the base installation
        // and its exit code 4 is returned.
        assertEquals(4, launcher.runViewer(new String[] {"--x"}));
        layout.giveUp("Test");
        assertEquals(0, launcher.runViewer(new String[0]));
        assertTrue(calls().get(0).contains(" -cp " + root.resolve("viewer/synapse-viewer.jar") + ":"),
            calls().get(0));
        assertTrue(calls().get(0).contains(
            "de.dn.synapse.viewer.ViewerMain --x VERSION= TRIAL= HOME=" + home() + " "), calls().get(0));
        assertTrue(calls().get(1).contains(
            " -cp " + root.resolve("versions/1.2/viewer/synapse-viewer.jar")), calls().get(1));
        // Each viewer start's standard output is appended to logs/viewer.out.log in the data
        // folder, so the lines from both starts are there.
        assertEquals("gestartet\ngestartet\n",
            Files.readString(home().resolve("logs/viewer.out.log")));
    }

    @Test
    void sessionFollowsTheModeOfTheStartFile() throws Exception {
        installed();
        Launcher launcher = launcher("5");
        // own is a second data folder, root/benutzer, with a logs subfolder. The session passes it
        // to the viewer as HOME.
        Path own = Files.createDirectories(root.resolve("benutzer/logs")).getParent();
        Path start = home().resolve("start.properties");

        // In service mode the session starts nothing and returns 0. In browser mode with a blank
        // url it returns 1, again without a start.
        Files.writeString(start, "mode=service\nurl=http://localhost:1/\n");
        assertEquals(0, launcher.runSession(own, new String[0]));
        Files.writeString(start, "mode=browser\nurl= \n");
        assertEquals(1, launcher.runSession(own, new String[0]));
        assertEquals(List.of(), calls());

        // In fullscreen mode the viewer gets --kiosk instead of --open while the other arguments
        // stay. HOME is set to own and RENDEZVOUS to the shared data folder, and the viewer's
        // output log is written under own, not the shared folder.
        Files.writeString(start, "mode=fullscreen\nurl=http://localhost:1/\n");
        Files.writeString(home().resolve("viewer.json"), "{}");
        assertEquals(5, launcher.runSession(own, new String[] {"--open", "--x"}));
        assertEquals(1, calls().size());
        assertTrue(calls().get(0).endsWith("de.dn.synapse.viewer.ViewerMain --kiosk --x VERSION= TRIAL="
            + " HOME=" + own + " RENDEZVOUS=" + home()), calls().get(0));
        assertTrue(Files.exists(own.resolve("logs/viewer.out.log")));
        assertFalse(Files.exists(home().resolve("logs/viewer.out.log")));
    }
}
