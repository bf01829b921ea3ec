// Stand-in for the Synapse server, a host program that this project does not hold. It only lets
// the launcher's own code run: it prints what it was started with, confirms a trial version the
// way the server does, and ends with 0.
package de.dn.synapse.server;

import de.dn.synapse.launcher.InstallLayout;
import java.nio.file.Path;
import java.util.List;

public final class OsServer {

    public static void main(String[] args) throws Exception {
        System.out.println("Server (Platzhalter) gestartet mit: " + String.join(" ", args));
        for (String name : List.of("SYNAPSE_VERSION", "SYNAPSE_UPDATE_TRIAL", "SYNAPSE_INSTALL",
                                   "SYNAPSE_HOME", "SYNAPSE_RESTART")) {
            System.out.println("  " + name + "=" + System.getenv(name));
        }
        String trial = System.getenv("SYNAPSE_UPDATE_TRIAL");
        if (trial != null && !trial.isBlank()) {
            boolean confirmed = new InstallLayout(Path.of(System.getenv("SYNAPSE_INSTALL"))).confirm(trial);
            System.out.println("Version " + trial + (confirmed ? " bestätigt" : " nicht auf Probe"));
        }
    }
}
