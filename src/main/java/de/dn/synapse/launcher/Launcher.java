package de.dn.synapse.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Dienst-Start mit Versionsauswahl und Rückweg.
 *
 * <p>Starten:</p>
 * <pre>
 *   synapse-launcher                  Server (Vorgabe)
 *   synapse-launcher server [args]
 *   synapse-launcher viewer [args]    Viewer der aktiven Version
 *   synapse-launcher session [args]   Anmeldesitzung: wartet auf den Dienst und zeigt
 *                                     Vollbild, Browser oder gar nichts;
 *                                     Argumente nur fürs Vollbild
 *   synapse-launcher status           was installiert ist und was gilt
 * </pre>
 * Beendet sich der Server mit Code {@value #RESTART}, startet der Launcher ihn
 * neu – mit der dann geltenden Version.
 *
 * <p>Eine Version auf Probe muss sich binnen {@value #CONFIRM_MINUTES} Minuten
 * bestätigen. Tut sie das nicht, beendet sie sich vorher oder scheitert sie
 * {@link InstallLayout#MAX_TRIES} Mal beim Start, wird sie aufgegeben, und die
 * Daten von vor dem Update werden zurückgeholt.</p>
 */
public final class Launcher {

    /** Exit-Code des Servers für einen Neustart. */
    public static final int RESTART = 75;

    /** Bestätigungsfrist einer wartenden Version, in Minuten. */
    public static final long CONFIRM_MINUTES = 10;

    private final InstallLayout layout;
    private final Path          home;
    private final Path          java;
    private final PrintWriter   log;

    /** Ergebnis, wenn eine Version auf Probe sich nicht rechtzeitig bestätigt hat. */
    static final int TIMED_OUT = -75;

    Launcher(InstallLayout layout, Path home, Path javaBin, PrintWriter log) {
        this.layout = layout;
        this.home   = home;
        this.java   = javaBin;
        this.log    = log;
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the mode is server. rest holds everything after the mode word and is
        // passed on unchanged.
        String   mode = args.length == 0 ? "server" : args[0];
        String[] rest = args.length == 0 ? new String[0] : Arrays.copyOfRange(args, 1, args.length);

        InstallLayout layout = new InstallLayout(installRoot());
        Path home = dataHome(layout.root());
        Path javaBin = Path.of(System.getProperty("java.home"), "bin",
            windows() ? "java.exe" : "java");

        // Die Anmeldesitzung protokolliert im eigenen Benutzerordner.
        if (mode.equals("session")) {
            Path own = userHome();
            Files.createDirectories(own.resolve("logs"));
            // The writer flushes on every println. This matters because System.exit ends the JVM
            // without running the close of this try block.
            try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(
                     own.resolve("logs").resolve("session.log"),
                     StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                     true)) {
                System.exit(new Launcher(layout, home, javaBin, log).runSession(own, rest));
            }
        }

        // logs must exist before launcher.log is opened and before the viewer redirects its output
        // there.
        Files.createDirectories(home.resolve("logs"));
        try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(
                 home.resolve("logs").resolve("launcher.log"),
                 StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                 true)) {
            Launcher launcher = new Launcher(layout, home, javaBin, log);
            switch (mode) {
                case "server" -> System.exit(launcher.runServer(rest));
                case "viewer" -> System.exit(launcher.runViewer(rest));
                // status falls through, and main returns normally with exit code 0.
                case "status" -> launcher.printStatus();
                default -> {
                    System.err.println("Aufruf: synapse-launcher server|viewer|session|status [Argumente]");
                    System.exit(2);
                }
            }
        }
    }

    // ---------------------------------------------------------------------- Server

    /** Startet den Server, bis er nicht mehr nach einem Neustart verlangt. */
    int runServer(String[] args) throws IOException, InterruptedException {
        while (true) {
            InstallLayout.State state = layout.state();
            Optional<String> trial = state.pendingVersion();

            // Zu oft ohne Bestätigung gestartet: die Version ist gescheitert.
            if (trial.isPresent() && state.tries() >= InstallLayout.MAX_TRIES) {
                fail(trial.get(), "startet nicht (" + state.tries() + " Versuche)");
                // continue re-reads the state. After giveUp, pending is gone, so the loop starts
                // the previously current version.
                continue;
            }
            if (trial.isPresent() && !Files.isDirectory(layout.dir(trial.get()).resolve("server"))) {
                fail(trial.get(), "Ordner fehlt");
                continue;
            }
            if (trial.isPresent()) {
                // The try is counted and stored before the start, so it is on record even if the
                // launcher is killed during the trial.
                layout.countTry();
            }

            Optional<String> version = trial.or(state::currentVersion);

            // Fehlt der Ordner der gewählten Version, startet die Grundinstallation.
            if (version.isPresent() && !Files.isDirectory(layout.dir(version.get()).resolve("server"))) {
                say("Version " + version.get() + " fehlt – die mitgelieferte startet");
                version = Optional.empty();
            }

            say("Server startet: " + version.map(v -> "Version " + v).orElse("Grundinstallation")
                + (trial.isPresent() ? " (auf Probe)" : ""));
            Process server = start(serverCommand(version, args), environment(version, trial));
            int exit = await(server, trial);

            // Noch immer auf Probe: der Server hat sich vor der Bestätigung beendet.
            if (trial.isPresent() && trial.get().equals(layout.state().pending())) {
                if (exit == RESTART) {
                    say("Version " + trial.get() + " startet vor der Bestätigung neu");
                    // A restart before confirmation is allowed, but it costs another try on the
                    // next pass.
                    continue;
                }
                fail(trial.get(), exit == TIMED_OUT ? "bestätigt sich nicht" : "beendet mit Code " + exit);
                continue;
            }

            // After confirmation, RESTART loops and takes the version from freshly read state,
            // which may be a newly pending one.
            if (exit != RESTART) {
                say("Server beendet (Code " + exit + ")");
                return exit;
            }

            say("Neustart");
        }
    }

    /**
     * Wartet auf das Ende des Servers. Eine Version auf Probe wird beendet,
     * wenn sie sich nicht binnen {@link #CONFIRM_MINUTES} bestätigt.
     *
     * @return der Exit-Code oder {@link #TIMED_OUT}
     */
    private int await(Process server, Optional<String> trial) throws InterruptedException {
        if (trial.isEmpty()) {
            return server.waitFor();
        }
        // nanoTime is monotonic, so changing the wall clock does not shorten or lengthen the
        // window.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(CONFIRM_MINUTES);
        while (!server.waitFor(2, TimeUnit.SECONDS)) {
            // Bestätigt: ab jetzt nur noch auf das Ende warten.
            if (!trial.get().equals(layout.state().pending())) {
                return server.waitFor();
            }
            if (System.nanoTime() > deadline) {
                say("Version " + trial.get() + " bestätigt sich nicht – wird beendet");
                // destroy asks for normal termination. If the process has not exited after 20 s,
                // it is killed.
                server.destroy();
                if (!server.waitFor(20, TimeUnit.SECONDS)) {
                    server.destroyForcibly().waitFor();
                }
                return TIMED_OUT;
            }
        }
        // Reached when the process ended during a poll.
        return server.exitValue();
    }

    /** Gibt eine wartende Version auf und holt die Daten von vor dem Update zurück. */
    private void fail(String version, String reason) throws IOException {
        say("Version " + version + " aufgegeben: " + reason + " – zurück zur vorherigen");

        // giveUp runs first, so the state no longer points at the trial even if restoring the
        // files fails.
        Optional<Path> backup = layout.giveUp(reason);
        if (backup.isPresent()) {
            int files = InstallLayout.restoreBackup(backup.get(), home);
            say("Daten von vor dem Update zurückgeholt (" + files + " Dateien aus " + backup.get() + ")");
        }
    }

    /**
     * Befehl zum Start des Servers der gewählten Version – oder der
     * Grundinstallation ohne Version.
     *
     * <p>Zusätzliche JVM-Optionen kommen aus {@code SYNAPSE_JAVA_OPTIONS},
     * durch Leerraum getrennt.</p>
     */
    List<String> serverCommand(Optional<String> version, String[] args) {
        Path server = layout.part(version, "server");

        List<String> command = new ArrayList<>();
        command.add(java.toString());
        command.add("-Dfile.encoding=UTF-8");

        String extra = System.getenv("SYNAPSE_JAVA_OPTIONS");
        if (extra != null && !extra.isBlank()) {
            // Split on whitespace with no quoting, so a single option cannot contain a space. The
            // options go before -cp because the JVM reads options only ahead of the main class.
            command.addAll(Arrays.asList(extra.strip().split("\\s+")));
        }

        command.add("-cp");
        command.add(server.resolve("synapse-server.jar") + File.pathSeparator
            + server.resolve("lib") + File.separator + "*");
        command.add("de.dn.synapse.server.OsServer");
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** Umgebung, die die Wahl des Servers trägt. */
    private Map<String, String> environment(Optional<String> version, Optional<String> trial) {
        // Map.of rejects null values. Every entry here is a string, empty when no version or no
        // trial applies.
        return Map.of(
            "SYNAPSE_RESTART",      "exit",
            "SYNAPSE_INSTALL",      layout.root().toString(),
            "SYNAPSE_VERSION",      version.orElse(""),
            "SYNAPSE_UPDATE_TRIAL", trial.orElse(""),
            "SYNAPSE_HOME",         home.toString());
    }

    // ---------------------------------------------------------------------- Viewer

    /** Startet den Viewer der aktiven Version. */
    int runViewer(String[] args) throws IOException, InterruptedException {
        return runViewer(args, home, Map.of());
    }

    private int runViewer(String[] args, Path files, Map<String, String> environment)
            throws IOException, InterruptedException {
        Optional<String> version = layout.active();
        // A version without a viewer folder falls back to the shipped viewer, whatever the server
        // uses.
        if (version.isPresent() && !Files.isDirectory(layout.dir(version.get()).resolve("viewer"))) {
            version = Optional.empty();
        }
        Path viewer = layout.part(version, "viewer");

        // Unter Windows ohne Konsolenfenster über javaw, sofern vorhanden.
        Path javaw = java.resolveSibling("javaw.exe");
        // resolveSibling turns the java.exe path into javaw.exe in the same bin folder.
        String program = windows() && Files.isRegularFile(javaw)
            ? javaw.toString() : java.toString();

        List<String> command = new ArrayList<>(List.of(
            program,
            "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
            "--add-exports=java.desktop/sun.java2d=ALL-UNNAMED",
            "-cp", viewer.resolve("synapse-viewer.jar") + File.pathSeparator
                   + viewer.resolve("lib") + File.separator + "*",
            "de.dn.synapse.viewer.ViewerMain"));
        command.addAll(Arrays.asList(args));

        // appendTo needs files/logs to exist. main creates it both for the data folder and for the
        // session folder.
        ProcessBuilder builder = new ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(
                files.resolve("logs").resolve("viewer.out.log").toFile()))
            .redirectError(ProcessBuilder.Redirect.appendTo(
                files.resolve("logs").resolve("viewer.log").toFile()));
        builder.environment().put("SYNAPSE_HOME", files.toString());
        // Applied after SYNAPSE_HOME, so a caller's entries take precedence.
        builder.environment().putAll(environment);
        // Blocks until the viewer exits. Its exit code becomes the launcher's exit code.
        return builder.start().waitFor();
    }

    // --------------------------------------------------------------------- Sitzung

    /**
     * Anmeldesitzung: wartet auf die Startdatei des Dienstes und zeigt, was
     * dort als Modus steht – Vollbild, Browser oder gar nichts.
     *
     * @return Exit-Code der Sitzung
     */
    int runSession(Path own, String[] args) throws IOException, InterruptedException {
        // One deadline covers the whole session: first the wait for start.properties, then the
        // wait for viewer.json or the address. Example: if the file appears after 170 s, only 10 s
        // remain for the second wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SESSION_WAIT_SECONDS);
        Map<String, String> start = startProperties(home);
        // An empty start.properties reads the same as a missing one, so the wait continues.
        while (start.isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(1000);
            start = startProperties(home);
        }
        if (start.isEmpty()) {
            say("Sitzung: kein Synapse-Dienst gefunden (" + home.resolve("start.properties") + ")");
            return 1;
        }

        String mode = start.getOrDefault("mode", "");
        String url  = start.getOrDefault("url", "");
        List<String> rest = new ArrayList<>(Arrays.asList(args));

        // Mit --open wird der Browser geöffnet, außer im Vollbild-Modus.
        if (rest.remove("--open") && !mode.equals("fullscreen")) {
            mode = "browser";
        }

        // An empty or unknown mode takes the browser branch.
        switch (mode) {
            case "service" -> {
                say("Sitzung: Synapse läuft nur als Hintergrunddienst");
                return 0;
            }
            case "fullscreen" -> {
                // Auf viewer.json des Dienstes warten, längstens bis zur Frist.
                while (!Files.isRegularFile(home.resolve("viewer.json"))
                        && System.nanoTime() < deadline) {
                    Thread.sleep(1000);
                }
                // After the deadline the viewer starts even without viewer.json.
                say("Sitzung: Vollbild");
                List<String> viewerArgs = new ArrayList<>(List.of("--kiosk"));
                viewerArgs.addAll(rest);
                // The viewer writes its logs to the session folder, and SYNAPSE_RENDEZVOUS points
                // it at the service data folder.
                return runViewer(viewerArgs.toArray(String[]::new),
                    own, Map.of("SYNAPSE_RENDEZVOUS", home.toString()));
            }
            default -> {
                if (url.isBlank()) {
                    say("Sitzung: Adresse des Desktops unbekannt");
                    return 1;
                }
                // Warten, bis die Adresse erreichbar ist, längstens bis zur Frist.
                while (!reachable(url) && System.nanoTime() < deadline) {
                    Thread.sleep(1000);
                }
                // After the deadline the browser is opened even if the address is still
                // unreachable.
                say("Sitzung: Browser " + url);
                return openBrowser(url) ? 0 : 1;
            }
        }
    }

    /** Wie lange die Sitzung auf den Dienst wartet, in Sekunden. */
    static final long SESSION_WAIT_SECONDS = 180;

    /** Einträge der Startdatei des Dienstes; leer, wenn sie fehlt. */
    static Map<String, String> startProperties(Path home) {
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(
                home.resolve("start.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            return Map.of();
        }
        Map<String, String> result = new LinkedHashMap<>();
        properties.stringPropertyNames()
            .forEach(key -> result.put(key, properties.getProperty(key).trim()));
        return result;
    }

    /** Nimmt der Desktop unter der Adresse schon Verbindungen an? */
    static boolean reachable(String url) {
        try {
            URI uri = URI.create(url);
            // Without an explicit port, https means 443 and any other scheme means 80.
            int port = uri.getPort() > 0 ? uri.getPort()
                : "https".equals(uri.getScheme()) ? 443 : 80;
            try (Socket socket = new Socket()) {
                // An address with no host makes InetSocketAddress throw IllegalArgumentException,
                // which counts as unreachable. With the 1 s timeout plus the caller's 1 s sleep,
                // each round takes up to about 2 s.
                socket.connect(new InetSocketAddress(uri.getHost(), port), 1000);
                return true;
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Öffnet die Adresse im Standardbrowser des Systems. */
    private boolean openBrowser(String url) throws InterruptedException {
        String os = System.getProperty("os.name", "").toLowerCase();
        List<String> command = os.startsWith("windows")
            ? List.of("rundll32", "url.dll,FileProtocolHandler", url)
            : os.contains("mac") ? List.of("open", url) : List.of("xdg-open", url);
        try {
            // Output is discarded so the helper cannot block on a full pipe.
            Process process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            process.waitFor(30, TimeUnit.SECONDS);
            // Success means the helper process started. Its exit code, and whether it ended within
            // 30 s, are not checked.
            return true;
        } catch (IOException e) {
            say("Sitzung: Browser startet nicht (" + e.getMessage() + ")");
            return false;
        }
    }

    // --------------------------------------------------------------------- Allgemein

    /** Gibt aus, was installiert ist und was gilt. */
    void printStatus() {
        InstallLayout.State state = layout.state();
        System.out.println("Installation: " + layout.root());
        System.out.println("Daten:        " + home);
        System.out.println("Aktuell:      " + state.currentVersion().orElse("Grundinstallation"));
        state.previousVersion().ifPresent(v -> System.out.println("Vorherige:    " + v));
        state.pendingVersion().ifPresent(v ->
            System.out.println("Auf Probe:    " + v + " (" + state.tries() + " Versuche)"));
        state.failedVersion().ifPresent(v ->
            System.out.println("Gescheitert:  " + v + " – " + state.failedReason()));
        System.out.println("Installiert:  " + String.join(", ", layout.installed()));
    }

    private Process start(List<String> command, Map<String, String> environment) throws IOException {
        // inheritIO sends server output to the launcher's console, not to launcher.log. The given
        // entries are added to the inherited environment.
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().putAll(environment);
        return builder.start();
    }

    private void say(String line) {
        String stamped = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            + "  " + line;
        // The console gets plain text without a timestamp. The log keeps the original text with
        // umlauts, in UTF-8, plus the time.
        System.out.println("  [Launcher] " + plain(line));
        log.println(stamped);
    }

    /**
     * Ersetzt Umlaute, ß und Halbgeviertstrich für Konsolen, die sie nicht
     * darstellen können.
     */
    static String plain(String text) {
        return text
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
            .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue")
            .replace("ß", "ss").replace("–", "-");
    }

    // ----------------------------------------------------------------------- Orte

    /** Die Installation, in der der Launcher selbst liegt. */
    static Path installRoot() throws URISyntaxException {
        // synapse.install overrides the location detection. InstallLayout normalises whatever is
        // returned.
        String set = System.getProperty("synapse.install");
        if (set != null && !set.isBlank()) {
            return Path.of(set);
        }
        Path jar = Path.of(Launcher.class.getProtectionDomain()
            .getCodeSource().getLocation().toURI());
        Path dir = Files.isDirectory(jar) ? jar : jar.getParent();
        return dir.getParent() == null ? dir : dir.getParent();
    }

    /**
     * Der Datenordner: aus {@code SYNAPSE_HOME}, sonst aus der Eigenschaft
     * {@code synapse.home}, sonst {@code daten} in der Installation.
     */
    static Path dataHome(Path root) {
        // The environment variable wins over the property. A set value is made absolute against
        // the working directory.
        String set = System.getenv("SYNAPSE_HOME");
        if (set == null || set.isBlank()) {
            set = System.getProperty("synapse.home");
        }
        return set != null && !set.isBlank()
            ? Path.of(set).toAbsolutePath() : root.resolve("daten");
    }

    /**
     * Der Ordner der Anmeldesitzung: aus {@code SYNAPSE_USER_HOME}, sonst
     * {@code .synapse} im Benutzerverzeichnis.
     */
    static Path userHome() {
        String set = System.getenv("SYNAPSE_USER_HOME");
        return set != null && !set.isBlank()
            ? Path.of(set).toAbsolutePath()
            : Path.of(System.getProperty("user.home"), ".synapse");
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
