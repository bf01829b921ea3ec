// Stand-in for the Synapse viewer, a host program that this project does not hold. It only lets
// the launcher's own code run: it prints what it was started with and ends with 0.
package de.dn.synapse.viewer;

public final class ViewerMain {

    public static void main(String[] args) {
        System.out.println("Viewer (Platzhalter) gestartet mit: " + String.join(" ", args));
        System.out.println("  SYNAPSE_HOME=" + System.getenv("SYNAPSE_HOME"));
        System.out.println("  SYNAPSE_RENDEZVOUS=" + System.getenv("SYNAPSE_RENDEZVOUS"));
    }
}
