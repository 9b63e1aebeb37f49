// Stand-in of the host platform's API: a log that writes to standard output.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.out.println("[INFO] " + name + " - " + message);
    }
}
