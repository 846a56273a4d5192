package unnamed;

import org.microemu.app.Headless;

/** Starts a MIDlet of the suite in MicroEmulator's headless host, with the attributes of its JAD. */
public class MidletHarness {

    public static void start(String midletClass, String jad) {
        // The system class loader gives the MIDlet and the tests one copy of each class, so the
        // tests read the same static fields the MIDlet's thread writes.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, midletClass});
    }

    /**
     * Waits up to ms milliseconds for cond to hold; answers whether it did. A condition read while
     * the MIDlet's thread changes what it reads (a level loading) may throw: it does not hold yet.
     */
    public static boolean waitFor(Condition cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so it runs at least once even when ms is
        // 0. A result can arrive up to one 20 ms sleep late.
        while (!holds(cond)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static boolean holds(Condition cond) {
        try {
            return cond.holds();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public interface Condition {
        boolean holds();
    }
}
