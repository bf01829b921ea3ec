/*
 * Tests InstallLayout against a real temporary folder. Each test builds an installation with
 * installed(), then drives the state in versions/state.properties through setPending, confirm,
 * giveUp, rollBack and prune, and reads it back through state() and active(). A version goes on
 * trial with setPending; after that, confirm makes it current or giveUp records it as failed. The
 * tests also cover backing up and restoring the data folder, and reject version names that would
 * leave versions/.
 */
package de.dn.synapse.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallLayoutTest {

    /**
     * JUnit creates a fresh empty folder for each test, so no state file carries over from one
     * test to the next.
     */
    @TempDir Path root;

    /** Eine Installation mit Grundinstallation und den angegebenen Versionen (je mit server/). */
    static InstallLayout installed(Path root, String... versions) throws IOException {
        InstallLayout layout = new InstallLayout(root);
        // This is the base installation's own server folder at the root, which is used when no
        // version is current.
        Files.createDirectories(root.resolve("server"));
        for (String version : versions) {
            // Each version gets a server subfolder. A folder without one is not listed by
            // installed(), as the last test shows. LauncherTest reuses this helper too.
            Files.createDirectories(layout.dir(version).resolve("server"));
        }
        return layout;
    }

    @Test
    void stagingBacksUpTopLevelDataAndPutsOnlyInstalledVersionsOnTrial() throws IOException {
        InstallLayout layout = installed(root, "1.3");
        Path home = Files.createDirectories(root.resolve("daten"));
        Files.writeString(home.resolve("config.json"), "{}");
        Files.writeString(home.resolve("server.lock"), "x");
        Files.writeString(home.resolve("viewer.json"), "{}");
        Files.writeString(home.resolve("big.db"), "0123456789");
        Files.createDirectories(home.resolve("cache")).resolve("tile").toFile().createNewFile();

        // Of the lock file, both JSON files, big.db and the cache folder, only config.json ends up
        // in the backup. So backup copies a chosen set of files, not the whole folder.
        Path backup = InstallLayout.backup(home, "vor-1.3", 5);
        try (var files = Files.list(backup)) {
            assertEquals(List.of("config.json"), files.map(f -> f.getFileName().toString()).toList());
        }

        // 1.4 has no folder, so setPending refuses it with an IOException and writes no state file
        // at all.
        assertThrows(IOException.class, () -> layout.setPending("1.4", backup));
        assertFalse(Files.exists(root.resolve("versions/state.properties")));
        layout.setPending("1.3", backup);
        InstallLayout.State state = layout.state();
        assertEquals(Optional.of("1.3"), state.pendingVersion());
        // A new trial starts with zero tries. active() already reports the trial version rather
        // than the current one.
        assertEquals(0, state.tries());
        assertEquals(backup.toString(), state.backup());
        assertEquals(Optional.of("1.3"), layout.active());
    }

    @Test
    void confirmSwitchesOnlyThePendingVersion() throws IOException {
        InstallLayout layout = installed(root, "1.2", "1.3");
        layout.setCurrent("1.2");
        layout.setPending("1.3", null);
        // Giving up the first trial records 1.3 as failed. After the second trial is confirmed,
        // that failed entry is gone.
        layout.giveUp("erster Versuch");
        layout.setPending("1.3", null);

        // confirm succeeds only for the version on trial. 1.2 is current, not pending, so this
        // gives false and changes nothing.
        assertFalse(layout.confirm("1.2"));
        assertTrue(layout.confirm("1.3"));
        InstallLayout.State state = layout.state();
        assertEquals("1.3", state.current());
        assertEquals("1.2", state.previous());
        assertEquals(Optional.empty(), state.pendingVersion());
        assertEquals(Optional.empty(), state.failedVersion());
        // Nothing is pending any more, so a repeated confirm gives false.
        assertFalse(layout.confirm("1.3"));
    }

    @Test
    void giveUpKeepsTheCurrentVersionAndRestoreBringsTheDataBack() throws IOException {
        InstallLayout layout = installed(root, "1.2", "1.3");
        layout.setCurrent("1.2");
        // With nothing on trial, giveUp returns empty instead of failing.
        assertEquals(Optional.empty(), layout.giveUp("nichts auf Probe"));

        Path home = Files.createDirectories(root.resolve("daten"));
        Files.writeString(home.resolve("config.json"), "alt");
        Path backup = InstallLayout.backup(home, "vor-1.3", 1000);
        layout.setPending("1.3", backup);
        Files.writeString(home.resolve("config.json"), "neu");
        Files.writeString(home.resolve("neu.txt"), "bleibt");

        // giveUp returns the backup path stored by setPending but does not restore it. The caller
        // does that with restoreBackup.
        assertEquals(Optional.of(backup), layout.giveUp("startet nicht"));
        // restoreBackup returns how many files it put back, one here. It overwrites config.json
        // and leaves files the backup lacks, such as neu.txt, in place.
        assertEquals(1, InstallLayout.restoreBackup(backup, home));
        assertEquals("alt", Files.readString(home.resolve("config.json")));
        assertTrue(Files.exists(home.resolve("neu.txt")));
        InstallLayout.State state = layout.state();
        assertEquals(Optional.of("1.2"), layout.active());
        assertEquals("1.3", state.failed());
        assertEquals("startet nicht", state.failedReason());
        // A missing backup folder restores nothing and gives 0 instead of an exception.
        assertEquals(0, InstallLayout.restoreBackup(root.resolve("fehlt"), home));
    }

    @Test
    void rollBackGoesToThePreviousVersionThenToTheBaseInstallation() throws IOException {
        InstallLayout layout = installed(root, "1.2", "1.3");
        // No version has been made current yet, so there is nothing to roll back.
        assertFalse(layout.rollBack());
        layout.setCurrent("1.2");
        layout.setPending("1.3", null);
        layout.confirm("1.3");

        // Rolling back from 1.3 makes the previous version, 1.2, current again and marks 1.3 as
        // failed.
        assertTrue(layout.rollBack());
        assertEquals("1.2", layout.state().current());
        assertEquals("1.3", layout.state().failed());
        // With no previous version left, this rollback falls back to the base installation (an
        // empty current version) and marks 1.2 as failed. A third rollback has nothing left and
        // returns false.
        assertTrue(layout.rollBack());
        assertEquals(Optional.empty(), layout.state().currentVersion());
        assertEquals("1.2", layout.state().failed());
        assertFalse(layout.rollBack());
    }

    @Test
    void pruneKeepsProtectedVersionsAndTheNewestSpares() throws IOException {
        InstallLayout layout = installed(root, "1.9", "1.10", "2.0", "2.1", "3.0");
        layout.setCurrent("2.0");
        // The current 2.0 and the pending 1.9 are protected. The spares, newest first by
        // Versions.ORDER, are 3.0, 2.1 and 1.10.
        layout.setPending("1.9", null);

        // 3.0 is the newest spare and stays; 2.1 and 1.10 go.
        assertEquals(List.of("2.1", "1.10"), layout.prune(1));
        assertEquals(List.of("1.9", "2.0", "3.0"), layout.installed());
        // prune(0) keeps no spares, so 3.0 goes as well. The returned list names the versions that
        // were deleted.
        assertEquals(List.of("3.0"), layout.prune(0));
    }

    @Test
    void anUnreadableStateFileIsNeitherOverwrittenNorPruned() throws IOException {
        InstallLayout layout = installed(root, "1.2", "1.3");
        layout.setCurrent("1.2");
        Path file = root.resolve("versions/state.properties");
        // A reason written in Latin-1 is no valid UTF-8, so the file cannot be read.
        Files.write(file, "failedReason=zur\u00fcck\n".getBytes(StandardCharsets.ISO_8859_1),
            StandardOpenOption.APPEND);
        byte[] before = Files.readAllBytes(file);

        // When the state file cannot be decoded, active() reports nothing instead of throwing. The
        // writing calls throw, and prune deletes nothing, as the unchanged bytes and folder
        // listing confirm.
        assertEquals(Optional.empty(), layout.active());
        assertThrows(IOException.class, () -> layout.setCurrent("1.3"));
        assertThrows(IOException.class, layout::countTry);
        assertEquals(List.of(), layout.prune(0));
        assertArrayEquals(before, Files.readAllBytes(file));
        assertEquals(List.of("1.2", "1.3"), layout.installed());
    }

    @Test
    void versionNamesStayInsideTheVersionsFolder() throws IOException {
        InstallLayout layout = installed(root, "2.0", "1.10", "1.9");
        // 1.11 has only a viewer folder and "neu" is not a valid name, so neither is listed. The
        // remaining versions come back in version order, not folder order.
        Files.createDirectories(root.resolve("versions/1.11/viewer"));
        Files.createDirectories(root.resolve("versions/neu/server"));

        assertEquals(List.of("1.9", "1.10", "2.0"), layout.installed());
        // dir does not require the version to exist. It only checks the name and resolves it under
        // versions/.
        assertEquals(root.resolve("versions/1.2"), layout.dir("1.2"));
        // Null, empty, blank, dot segments and path-like names all make dir throw. The message
        // argument names the input when an assertion fails.
        for (String bad : new String[] {null, "", " ", ".", "..", "../1.2", "1.2/..", "1..2", "1.2."}) {
            assertThrows(IllegalArgumentException.class, () -> layout.dir(bad), String.valueOf(bad));
        }
    }
}
