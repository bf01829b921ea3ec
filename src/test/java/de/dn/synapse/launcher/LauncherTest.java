package de.dn.synapse.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir Path root;

    /** Startet den Launcher wie ein Benutzer: eigene JVM, Installation über -Dsynapse.install. */
    private String launch(int expectedExit, String... args) throws Exception {
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dsynapse.install=" + root, "-cp", classes.toString(), Launcher.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove("SYNAPSE_HOME");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, process.waitFor(), output);
        return output;
    }

    @Test
    void statusShowsWhatIsInstalledAndWhatHolds() throws Exception {
        InstallLayout layout = new InstallLayout(root);
        for (String version : List.of("2.0", "1.10", "1.9")) {
            Files.createDirectories(layout.dir(version).resolve("server"));
        }
        layout.setCurrent("1.9");
        layout.setPending("1.10", null);
        layout.confirm("1.10");
        layout.setPending("2.0", null);
        layout.countTry();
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
        assertTrue(Files.isRegularFile(root.resolve("daten/logs/launcher.log")));
    }

    @Test
    void unknownModePrintsTheUsageAndEndsWith2() throws Exception {
        assertTrue(launch(2, "start").contains("Aufruf: synapse-launcher server|viewer|session|status"));
    }
}
