/*
 * Adds TransPLProgramValidator and, inside the operation transaction, fills in the account book's
 * year profit account from each program when the book has none. The book is found by the program's
 * org and book type. Books that already have an account, or programs without one, are left alone.
 * All changed books are written in one update.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransPLProgramOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new TransPLProgramValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> saveData = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject("org");
            // The primary keys are cast to Long, so the org and book must be set and keyed by
            // Long.
            Long orgId = (Long) org.getPkValue();
            DynamicObject bookType = dataEntity.getDynamicObject("book");
            Long bookTypeId = (Long) bookType.getPkValue();
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
            // Loads only the yearprofitacct field of the book matching this org and book type;
            // when no book matches, the program is skipped.
            DynamicObject accountBook = BusinessDataServiceHelper.loadSingle("gl_accountbook",
                    "yearprofitacct", new QFilter[]{orgFilter, bookTypeFilter});
            if (accountBook != null) {
                DynamicObject yearprofitacct = accountBook.getDynamicObject("yearprofitacct");
                // An account already on the book is never overwritten, e.g. a book that has an
                // account keeps it even if the program names a different one.
                if (yearprofitacct == null) {
                    yearprofitacct = dataEntity.getDynamicObject("yearprofitacct");
                    if (yearprofitacct != null) {
                        accountBook.set("yearprofitacct", yearprofitacct.getPkValue());
                        saveData.add(accountBook);
                    }
                }
            }
        }
        // The update runs only when at least one book was changed, and it writes all changed books
        // in one call.
        if (!saveData.isEmpty()) {
            SaveServiceHelper.update(saveData.toArray(new DynamicObject[0]));
        }
    }
}
