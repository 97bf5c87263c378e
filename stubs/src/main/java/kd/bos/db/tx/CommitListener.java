// Stand-in for the host platform's kd.bos.db.tx.CommitListener.
package kd.bos.db.tx;

public interface CommitListener {

    /** Called once when the outermost transaction ends; rollbacked is true when its work was undone. */
    default void onEnded(boolean rollbacked) {
    }
}
