// Stand-in for the host platform's kd.bos.db.tx.TXHandle: one transaction scope of the current thread.
package kd.bos.db.tx;

import stubs.host.Database;

public class TXHandle implements AutoCloseable {

    private final Database.Scope scope;

    TXHandle(Database.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        scope.close();
    }
}
