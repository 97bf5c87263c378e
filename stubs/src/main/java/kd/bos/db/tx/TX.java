// Stand-in for the host platform's kd.bos.db.tx.TX: per-thread transaction scopes (inner ones are savepoints).
package kd.bos.db.tx;

import stubs.host.Database;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin());
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /**
     * Opens a new scope like requiresNew; the platform joins an active transaction.
     */
    public static TXHandle required() {
        return requiresNew();
    }

    public static TXHandle required(String name) {
        return requiresNew();
    }

    public static void addCommitListener(CommitListener listener) {
        Database.addCommitListener(listener);
    }

    public static boolean isActive() {
        return Database.inScope();
    }
}
