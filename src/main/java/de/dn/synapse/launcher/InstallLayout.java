package de.dn.synapse.launcher;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Versionslayout einer Installation – die gemeinsame Oberfläche von
 * Launcher und Updater.
 *
 * <pre>
 * &lt;Installation&gt;/
 *   server/        mitgelieferte Grundinstallation
 *   viewer/
 *   versions/
 *     &lt;Version&gt;/
 *       server/
 *       viewer/
 *     state.properties   welche Version gilt, welche galt, was auf Probe steht
 * </pre>
 *
 * Ein Wechsel der geltenden Version geschieht in einem einzigen Schreibvorgang
 * in {@value #STATE_FILE}: erst wird eine neue Datei geschrieben, dann wird sie
 * über die alte verschoben.
 *
 * <p>Die Klasse ist zustandslos bis auf den Wurzelpfad; die Historie steht in
 * der Eigenschaftendatei. Alle Zugriffe auf sie sind synchronisiert.</p>
 */
public final class InstallLayout {

    public static final String VERSIONS   = "versions";
    public static final String STATE_FILE = "state.properties";

    /** Ab so vielen Startversuchen ohne Bestätigung gilt eine wartende Version als gescheitert. */
    public static final int MAX_TRIES = 2;

    private final Path root;

    public InstallLayout(Path root) {
        // Normalised once, so root(), versionsDir() and the SYNAPSE_INSTALL value given to the
        // server all show the same absolute path, whatever form the caller passed.
        this.root = root.toAbsolutePath().normalize();
    }

    /** Wurzelpfad der Installation. */
    public Path root() {
        return root;
    }

    /** Übergeordneter Ordner aller Versionen. */
    public Path versionsDir() {
        return root.resolve(VERSIONS);
    }

    /**
     * Ordner einer bestimmten Version.
     *
     * @throws IllegalArgumentException wenn der Name keine gültige Version ist
     */
    public Path dir(String version) {
        // The check runs before resolve, so a name that Versions rejects never becomes a path
        // under versions/. Callers get IllegalArgumentException here, not false or an empty
        // result.
        if (!Versions.valid(version)) {
            throw new IllegalArgumentException("Keine gültige Version: " + version);
        }
        return versionsDir().resolve(version);
    }

    /**
     * Die Versionsdaten einer Installation.
     *
     * @param current      installierte und bestätigte Version (leer bei der
     *                     mitgelieferten Grundinstallation)
     * @param previous     Version, die vor der aktuellen galt – leer nach einer
     *                     Zurücknahme
     * @param pending      Version, deren Bestätigung noch aussteht
     * @param tries        bisherige Versuche der wartenden Version
     * @param failed       zuletzt gescheiterte Version
     * @param failedReason Grund des Scheiterns
     * @param backup       Ordner mit den Daten von vor diesem Update
     * @param changed      Zeitpunkt der letzten Änderung (ISO 8601)
     */
    public record State(String current, String previous, String pending, int tries, String failed,
                        String failedReason, String backup, String changed) {

        /** Installierte Version, falls eine vorliegt. */
        public Optional<String> currentVersion() { return Optional.of(current).filter(v -> !v.isBlank()); }

        /** Wartende Version, falls eine vorliegt. */
        public Optional<String> pendingVersion() { return Optional.of(pending).filter(v -> !v.isBlank()); }

        /** Vorige Version, falls eine vorliegt. */
        public Optional<String> previousVersion() { return Optional.of(previous).filter(v -> !v.isBlank()); }

        /** Gescheiterte Version, falls eine vorliegt. */
        public Optional<String> failedVersion() { return Optional.of(failed).filter(v -> !v.isBlank()); }
    }

    /** Liest den aktuellen Zustand der Installation. */
    public synchronized State state() {
        Properties p;
        try {
            p = load();
        } catch (IOException e) {
            // Lässt sich die Statusdatei nicht lesen, muss das Programm
            // trotzdem starten
            p = new Properties();
        }
        int tries;
        try {
            // A missing, blank or non-numeric pendingTries counts as 0, so a damaged counter
            // starts the trial count again instead of making state() fail.
            tries = Integer.parseInt(p.getProperty("pendingTries", "0").strip());
        } catch (NumberFormatException e) {
            tries = 0;
        }
        // Every key defaults to "", so no field is null and the Optional.of calls in State cannot
        // throw. A State built anywhere else must keep to this.
        return new State(
            p.getProperty("current", ""),
            p.getProperty("previous", ""),
            p.getProperty("pending", ""),
            tries,
            p.getProperty("failed", ""),
            p.getProperty("failedReason", ""),
            p.getProperty("backup", ""),
            p.getProperty("changed", ""));
    }

    /** Die Version, mit der gestartet wird: wartende, sonst installierte. */
    public Optional<String> active() {
        State state = state();
        // The pending version comes before the confirmed one, so a trial version is started before
        // it is confirmed.
        return state.pendingVersion().or(state::currentVersion);
    }

    /**
     * Pfad eines Teils innerhalb der angegebenen Version – oder der mitgelieferten
     * Grundinstallation, wenn keine Version angegeben ist.
     */
    public Path part(Optional<String> version, String part) {
        return version.map(v -> dir(v).resolve(part)).orElse(root.resolve(part));
    }

    /** Alle installierten Versionen, sortiert nach {@link Versions#ORDER}. */
    public List<String> installed() {
        List<String> found = new ArrayList<>();
        // Without a versions folder nothing is installed. The result is an empty list, not an
        // error.
        if (!Files.isDirectory(versionsDir())) {
            return found;
        }
        try (DirectoryStream<Path> dirs =
                 Files.newDirectoryStream(versionsDir(), Files::isDirectory)) {
            for (Path dir : dirs) {
                String name = dir.getFileName().toString();
                // A folder counts only if it has a server subfolder. Half-unpacked or viewer-only
                // folders are neither listed nor pruned.
                if (Versions.valid(name) && Files.isDirectory(dir.resolve("server"))) {
                    found.add(name);
                }
            }
        } catch (IOException e) {
            // On a listing error, the names gathered so far are returned without sorting.
            return found;
        }
        found.sort(Versions.ORDER);
        return found;
    }

    /** Setzt eine Version als gültige Installation. */
    public synchronized void setCurrent(String version) throws IOException {
        Properties p = load();
        // Only current changes; previous, pending and failed keep their values.
        p.setProperty("current", version);
        stamp(p);
        store(p);
    }

    /**
     * Setzt eine Version auf Probe – ohne zu wechseln.
     *
     * <p>Der eigentliche Wechsel erfolgt erst mit {@link #confirm(String)}.
     * Der Versuchszähler beginnt bei null.</p>
     */
    public synchronized void setPending(String version, Path backup) throws IOException {
        // Checked before loading, so nothing is written for a version that is not on disk.
        if (!Files.isDirectory(dir(version).resolve("server"))) {
            throw new IOException("Version " + version + " ist nicht installiert");
        }
        Properties p = load();
        p.setProperty("pending", version);
        p.setProperty("pendingTries", "0");
        // A null backup is stored as "", which giveUp reads as "nothing to restore".
        p.setProperty("backup", backup == null ? "" : backup.toString());
        stamp(p);
        store(p);
    }

    /**
     * Zählt einen Startversuch der wartenden Version.
     *
     * @return bisherige Versuche, einschließlich dieses
     */
    public synchronized int countTry() throws IOException {
        Properties p = load();
        // The count is read through state(), so an unparsable stored value starts again at 1. The
        // lock is re-entrant, so the nested synchronized call does not block.
        int tries = state().tries() + 1;
        p.setProperty("pendingTries", Integer.toString(tries));
        store(p);
        return tries;
    }

    /**
     * Bestätigt eine wartende Version als gelungen: der Wechsel erfolgt
     * jetzt, in einem Schreibvorgang.
     *
     * @return {@code false}, wenn diese Version nicht auf Probe steht
     */
    public synchronized boolean confirm(String version) throws IOException {
        Properties p = load();
        if (!version.equals(p.getProperty("pending", ""))) {
            return false;
        }
        // Example: current 1.2 with pending 1.3 becomes current 1.3 and previous 1.2, and the
        // pending, tries and backup keys are removed. If current was "" (the base installation),
        // previous becomes "", which rollBack reads as "return to the base installation".
        String old = p.getProperty("current", "");
        p.setProperty("previous", old);
        p.setProperty("current", version);
        p.remove("pending");
        p.remove("pendingTries");
        p.remove("backup");
        // A failure mark stays unless it names this same version, so an older failure is still
        // shown in the status.
        if (version.equals(p.getProperty("failed", ""))) {
            p.remove("failed");
            p.remove("failedReason");
        }
        stamp(p);
        store(p);
        return true;
    }

    /**
     * Gibt eine wartende Version auf und vermerkt sie mit dem Grund als
     * gescheitert; die bisher geltende Version bleibt.
     *
     * @return der Datenstand von vor dem Update, falls einer hinterlegt ist
     * @throws IOException wenn der Zustand nicht geschrieben werden kann
     */
    public synchronized Optional<Path> giveUp(String reason) throws IOException {
        Properties p = load();
        String pending = p.getProperty("pending", "");
        if (pending.isBlank()) {
            return Optional.empty();
        }
        String backup = p.getProperty("backup", "");
        // current and previous stay as they are, so the version that ran before the trial starts
        // next.
        p.setProperty("failed", pending);
        p.setProperty("failedReason", reason == null ? "" : reason);
        p.remove("pending");
        p.remove("pendingTries");
        p.remove("backup");
        stamp(p);
        store(p);
        return backup.isBlank() ? Optional.empty() : Optional.of(Path.of(backup));
    }

    /**
     * Nimmt die aktuelle Version von Hand zurück und setzt die vorige wieder
     * ein – oder die Grundinstallation, wenn keine vorige vermerkt ist.
     *
     * @return {@code true}, wenn eine Version zurückgenommen wurde
     */
    public synchronized boolean rollBack() throws IOException {
        Properties p = load();
        String previous = p.getProperty("previous", "");
        String current  = p.getProperty("current", "");
        // && binds tighter than ||. This refuses when nothing is installed, or when a named
        // previous version has no server folder. A previous name that Versions rejects makes dir()
        // throw instead of returning false.
        if (current.isBlank()
                || !previous.isBlank() && !Files.isDirectory(dir(previous).resolve("server"))) {
            return false;
        }
        // Going back to the base installation needs the shipped server folder under the root.
        if (previous.isBlank() && !Files.isDirectory(root.resolve("server"))) {
            return false;
        }
        p.setProperty("current", previous);
        // previous is cleared, so a second rollBack goes to the base installation. Example:
        // current 1.3 with previous 1.2 gives current 1.2, previous "", failed 1.3. Run again, it
        // gives current "" and failed 1.2.
        p.setProperty("previous", "");
        p.setProperty("failed", current);
        p.setProperty("failedReason", "von Hand zurückgenommen");
        p.remove("pending");
        p.remove("pendingTries");
        stamp(p);
        store(p);
        return true;
    }

    /**
     * Entfernt Versionen, die weder gelten noch als vorige gelten noch auf
     * Probe stehen – bis auf die {@code keep} neuesten davon. Fehlschläge
     * beim Löschen werden übergangen.
     *
     * @return die entfernten Versionen
     */
    public synchronized List<String> prune(int keep) {
        Properties p;
        try {
            p = load();
        } catch (IOException e) {
            // Without a readable state, current, previous and pending are unknown, so nothing is
            // deleted.
            return new ArrayList<>();
        }
        List<String> installed = installed();
        List<String> removed = new ArrayList<>();
        int spare = 0;
        // This walks from the end of the ORDER-sorted list. current, previous and pending are
        // skipped without using up keep. Example: installed a,b,c,d,e, current e, keep 1: d stays,
        // c, b and a are deleted. A keep of 0 or less deletes every unprotected version.
        for (int i = installed.size() - 1; i >= 0; i--) {
            String version = installed.get(i);
            if (version.equals(p.getProperty("current")) || version.equals(p.getProperty("previous"))
                    || version.equals(p.getProperty("pending"))) {
                continue;
            }
            if (spare++ < keep) {
                continue;
            }
            try {
                // deleteTree stops at the first failure, so a folder may be left partly deleted;
                // it is then not reported as removed.
                deleteTree(dir(version));
                removed.add(version);
            } catch (IOException ignored) {
                // nicht löschbare Versionen bleiben liegen
            }
        }
        return removed;
    }

    /**
     * Sichert die Dateien direkt im Datenordner nach {@code backups/<label>} –
     * ohne Sperrdateien, ohne {@code viewer.json} und ohne Dateien, die größer
     * sind als {@code maxBytes}. Unterordner werden nicht mitgesichert.
     *
     * @return der Sicherungsordner
     */
    public static Path backup(Path home, String label, long maxBytes) throws IOException {
        Path target = home.resolve("backups").resolve(label);
        Files.createDirectories(target);
        // Only regular files at the top level are copied. The backups folder is a directory, so a
        // backup never copies into itself.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(home, Files::isRegularFile)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (name.endsWith(".lock") || name.equals("viewer.json")
                        || Files.size(file) > maxBytes) {
                    continue;
                }
                // REPLACE_EXISTING lets a repeated label overwrite files of the same name. Files
                // from an earlier run that are skipped this time stay in the target.
                Files.copy(file, target.resolve(name),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return target;
    }

    /**
     * Holt eine Sicherung in den Datenordner zurück – das Gegenstück zu
     * {@link #backup}. Kopiert nur und überschreibt vorhandene Dateien;
     * anderes im Datenordner bleibt unberührt.
     *
     * @return die Zahl der zurückgeholten Dateien
     * @throws IOException nur bei harten Fehlern; eine fehlende Sicherung
     *         ist kein Fehler
     */
    public static int restoreBackup(Path backup, Path home) throws IOException {
        // With no backup folder, 0 files are restored, so callers may pass a recorded path that
        // has since vanished.
        if (!Files.isDirectory(backup)) {
            return 0;
        }
        int count = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(backup, Files::isRegularFile)) {
            for (Path file : files) {
                // Attributes are not copied back. Files in home that are missing from the backup
                // are neither deleted nor changed.
                Files.copy(file, home.resolve(file.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    /** Löscht einen Ordner samt Inhalt; fehlt er, gilt das als erledigt. */
    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path d, IOException e)
                    throws IOException {
                // Directories are deleted after their contents, in postVisitDirectory.
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private Path stateFile() {
        return versionsDir().resolve(STATE_FILE);
    }

    /**
     * synchronized serialises calls on this instance only; the file itself carries no lock.
     */
    private Properties load() throws IOException {
        Properties p = new Properties();
        Path file = stateFile();
        if (Files.isRegularFile(file)) {
            // A read error is passed on, so no call writes back a state it could not read. If the
            // file holds malformed escapes (IllegalArgumentException), the result is an empty
            // Properties. The state then reads as the base installation with no trial, and the
            // next store writes only the keys set in that call.
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IllegalArgumentException ignored) {
                // Eine beschädigte Statusdatei gilt als leer
            }
        }
        return p;
    }

    private static void stamp(Properties p) {
        // Instant.toString gives ISO 8601 in UTC, ending in Z.
        p.setProperty("changed", Instant.now().toString());
    }

    /** Schreibt atomar: neue Datei neben der alten, dann Verschieben. */
    private void store(Properties p) throws IOException {
        // createDirectories lets the first store work before any version is installed.
        Files.createDirectories(versionsDir());
        Path temp = versionsDir().resolve(STATE_FILE + ".tmp");
        // If writing the temp file fails, the existing state file is untouched. A leftover .tmp is
        // overwritten on the next store.
        try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            p.store(out, "Synapse: installierte Versionen (vom Launcher und vom Updater geschrieben)");
        }
        try {
            Files.move(temp, stateFile(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // On file systems without an atomic move, the replace happens in a non-atomic step.
            Files.move(temp, stateFile(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
