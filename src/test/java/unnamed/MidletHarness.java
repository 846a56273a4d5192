package unnamed;

import org.microemu.app.Headless;

/** Starts a MIDlet of the suite in MicroEmulator's headless host, with the attributes of its JAD. */
public class MidletHarness {

    public static void start(String midletClass, String jad) {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, midletClass});
    }

    /** Waits up to ms milliseconds for cond to hold; answers whether it did. */
    public static boolean waitFor(Condition cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public interface Condition {
        boolean holds();
    }
}
