package net.galnora.app.testing;

/**
 * Commands on the test JVM's own network namespace (src/test/sandbox/bin/java makes it; the JVM is
 * root there), and a phone's LAN: 192.168.50.10/24 on link d0.
 */
public final class Netns {
    private Netns() {}

    /** Runs an ip or tc command; its exit code. */
    public static int sh(String cmd) throws Exception {
        return new ProcessBuilder(cmd.split(" ")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** Runs a command that must succeed: a missing kernel feature fails the test, never skips it. */
    public static void must(String cmd) throws Exception {
        if (sh(cmd) != 0) throw new IllegalStateException("failed in the test's namespace: " + cmd);
    }

    /** d0 is a bridge, or a dummy link where the kernel has no bridges. */
    public static void lanUp() throws Exception {
        sh("ip link del d0");
        if (sh("ip link add d0 type bridge") != 0 && sh("ip link add d0 type dummy") != 0) throw new IllegalStateException("no link d0");
        must("ip addr add 192.168.50.10/24 dev d0");
        must("ip link set d0 up");
    }
}
