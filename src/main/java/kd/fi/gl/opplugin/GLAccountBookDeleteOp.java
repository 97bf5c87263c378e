/*
 * Handles account book deletion. It loads the org, book type and status fields, adds
 * GLAccountBookDeleteValidator, and inside the transaction removes the opened-period rows for each
 * book's org and book type and drops that book's cached id.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.QFBuilder;

public class GLAccountBookDeleteOp extends AbstractOperationServicePlugIn {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the fields listed here are loaded on the data entities. beginOperationTransaction
        // reads org and bookstype, with their numbers.
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("bookstype");
        keys.add("isendinitcashflow");
        keys.add("isendinit");
        keys.add("isbizunit");
    }
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new GLAccountBookDeleteValidator());
	}
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] accountBooks = e.getDataEntities();
        QFBuilder qfBuilder = new QFBuilder();
        for(DynamicObject accountBook : accountBooks) {
        	long orgId = accountBook.getLong(GLField.id_("org"));
        	long bookTypeId = accountBook.getLong(GLField.id_("bookstype"));
        	// The builder is reused across books, so it is cleared first to keep the previous
        	// book's filters out of this delete.
        	qfBuilder.clear();
        	qfBuilder.add("org", "=", orgId);
        	qfBuilder.add("booktype", "=", bookTypeId);
        	DeleteServiceHelper.delete("gl_openedperiod", qfBuilder.toArray());
        	String orgNumber = accountBook.getString("org.number");
        	String booksType = accountBook.getString("bookstype.number");
        	AccSysUtil.disabledBookIDCache(orgId, bookTypeId, orgNumber, booksType);
        }
    }
}
