/*
 * The cash-flow variant of the anti-close-init operation. It asks for the book fields it needs,
 * gives AntiCloseInitCashFlowValidator to the parent, and undoes cash-flow initialisation by
 * saving the book directly.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/*****
 * @Description 现金流量反初始化插件
 */
public class AntiCloseInitCashFlowOp extends AntiCloseInitOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cashinitperiod");
        fieldKeys.add("curperiod");
        fieldKeys.add("enable");
        fieldKeys.add("isendinitcashflow");
        fieldKeys.add("org");
        fieldKeys.add("bookstype");
    }

    @Override
    protected AbstractValidator getAntiInitValidator() {
        return new AntiCloseInitCashFlowValidator();
    }

    @Override
    protected void antiCloseInitFlag(DynamicObject book) {
        // Zeroing cashinitperiod also affects balance anti-initialisation:
        // AntiCloseInitBalanceValidator requires period 1 only while cashinitperiod is non-zero.
        book.set("cashinitperiod", 0);
        book.set("isendinitcashflow", false);
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }

}
