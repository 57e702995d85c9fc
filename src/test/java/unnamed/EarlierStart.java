package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Test helper for a start that follows an earlier one, as on a phone whose record stores outlive
 * the program: {@link #run} starts the MIDlet in a JVM of its own on MicroEmulator's file record
 * stores (under a temporary user.home), waits for a screen, runs an optional setup there and exits
 * the program with its Exit soft key; {@link #startAgain} then starts a MIDlet in the test JVM on
 * the same stores, as Phone.start does.
 */
public final class EarlierStart {

    private static File home;

    public static void run(String midlet, String jad, String screen, Class<? extends Runnable> setup)
            throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", cp, EarlierStart.class.getName(), midlet, jad, screen,
                setup == null ? "" : setup.getName()).inheritIO().start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the earlier start did not end");
        }
        if (p.exitValue() != 0) {
            throw new AssertionError("the earlier start ended with " + p.exitValue());
        }
    }

    public static void startAgain(String midlet, String jad) throws Exception {
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                midlet, "--propertiesjad", jad });
    }

    /** A copy of the JAD in a temporary file, with one property set to another value. */
    public static String changedJad(String jad, String key, String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(new File(jad).toPath())) {
            out.append(line.startsWith(key + ":") ? key + ": " + value : line).append('\n');
        }
        File f = File.createTempFile("changed", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), out.toString().getBytes("UTF-8"));
        return f.getPath();
    }

    /** The earlier start: args midlet, JAD, screen to wait for, setup class (may be empty). */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // --quit: MicroEmulator ends the JVM when the MIDlet is destroyed
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
                "--quit", args[0], "--propertiesjad", args[1] });
        Phone.waitFor(args[2]);
        if (args.length > 3 && args[3].length() > 0) {
            ((Runnable) Class.forName(args[3]).newInstance()).run();
        }
        Phone.press(-7); // Exit, the right soft key
        Thread.sleep(30000);
        System.exit(3);
    }
}
