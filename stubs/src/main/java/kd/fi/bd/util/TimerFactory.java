// Stand-in for the sibling module's kd.fi.bd.util.TimerFactory.
package kd.fi.bd.util;

import java.util.logging.Logger;

public class TimerFactory {

    public static Timer getTimer(Class<?> owner) {
        return new Timer(owner);
    }

    /** Logs each checkpoint with the milliseconds since the previous one. */
    public static class Timer {
        private final Logger log;
        private long last = System.currentTimeMillis();

        Timer(Class<?> owner) {
            this.log = Logger.getLogger(owner.getName());
        }

        public void time(String checkpoint) {
            long now = System.currentTimeMillis();
            log.fine(checkpoint + ": " + (now - last) + " ms");
            last = now;
        }
    }
}
