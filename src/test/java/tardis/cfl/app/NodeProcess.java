/*
 * Launches a main class from the test class path in a new JVM inside network namespace cfl. A
 * daemon thread copies the merged stdout and stderr into a shared buffer. Tests write command
 * lines to the child's stdin, poll the buffer with regexes under time limits, and wait for exit or
 * kill the process. Every instance is recorded in a static list, so killAll in each test's cleanup
 * ends all of them. Ports come from a static counter.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A program of this project in its own JVM inside the LAN stand-in (namespace cfl), fed on stdin. */
public class NodeProcess {
    /**
     * The address that host() combines with a port to build the host strings the tests expect in
     * the output.
     */
    public static final String LAN = "10.77.0.1";
    /**
     * Shared by every test in the JVM, so successive calls return 21000, 21010, 21020 and so on.
     * The ports are kept apart from each other, not checked to be free.
     */
    private static final AtomicInteger nextPort = new AtomicInteger(21000);
    private static final List<NodeProcess> started = new ArrayList<>();

    /** A base port with room for a node's three consecutive ports. */
    public static int freePorts() {
        return nextPort.getAndAdd(10);
    }

    private final Process process;
    private final PrintStream in;
    /**
     * Written by the reader thread and read by test threads, so every access synchronises on this
     * builder.
     */
    private final StringBuilder output = new StringBuilder();

    public NodeProcess(String mainClass, String... args) throws IOException {
        // The child uses the test JVM's own java binary and class path, so it runs the same
        // classes.
        List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", "cfl",
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, so awaits see log lines and error output alike.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        in = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (InputStream out = process.getInputStream()) {
                byte[] buf = new byte[8192];
                // read returns -1 at end of stream, which ends the loop and closes the stream.
                for (int n; (n = out.read(buf)) > 0; )
                    synchronized (output) {
                        output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        synchronized (started) {
            started.add(this);
        }
    }

    /** Ends every program the tests started. */
    public static void killAll() throws InterruptedException {
        synchronized (started) {
            // Each process is killed and waited for; the list is then cleared, so the next test
            // starts with an empty one.
            for (NodeProcess p : started)
                p.kill();
            started.clear();
        }
    }

    /** A node with babel.conf, at the given base port, with key=value overrides. */
    static NodeProcess node(int port, String... overrides) throws IOException {
        List<String> args = new ArrayList<>(List.of("babel.conf", "babel.port=" + port));
        args.addAll(List.of(overrides));
        return new NodeProcess("tardis.cfl.app.DecentralizedFL", args.toArray(String[]::new));
    }

    public static String host(int port) {
        return LAN + ":" + port;
    }

    public String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    int mark() {
        // The current output length: await with this mark searches only what comes after it. With
        // 500 characters already written, matching starts at index 500.
        return output().length();
    }

    void send(String command) {
        in.println(command);
    }

    /** Waits for the pattern in the output written since mark; returns the match. */
    Matcher await(int mark, String regex, int seconds) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polls every 100 ms until the deadline, rescanning all output since the mark each time,
        // and returns the first match found.
        while (System.currentTimeMillis() < end) {
            Matcher m = p.matcher(output().substring(mark));
            if (m.find())
                return m;
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so nothing is returned here; its generic return type only
        // lets the line compile as a Matcher.
        return fail("No [" + regex + "] within " + seconds + " s; output:\n" + output().substring(mark));
    }

    public Matcher await(String regex, int seconds) throws InterruptedException {
        return await(0, regex, seconds);
    }

    /** Waits for the program to end by itself; returns its exit code. */
    int awaitExit(int seconds) throws InterruptedException {
        // If the process is still running after the timeout, the test fails and shows the full
        // output.
        if (!process.waitFor(seconds, TimeUnit.SECONDS))
            fail("Still running after " + seconds + " s; output:\n" + output());
        return process.exitValue();
    }

    public void kill() throws InterruptedException {
        // Waiting after the forced destroy means the process has ended when kill returns.
        process.destroyForcibly().waitFor();
    }
}
