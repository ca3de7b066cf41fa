// Stand-in for the host platform: a transaction scope; marking it for rollback restores the store as it was
// when the outermost scope began.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.Scope scope;
    private boolean closed;

    TXHandle(TX.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.close(scope);
        }
    }
}
