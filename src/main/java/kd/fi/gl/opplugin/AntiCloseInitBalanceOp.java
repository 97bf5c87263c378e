/*
 * The balance variant of the anti-close-init operation. It asks for the book fields its validator
 * reads, gives AntiCloseInitBalanceValidator to the parent, and undoes balance initialisation by
 * clearing isendinit and saving the book.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/*****
 * @Description 余额反初始化插件
 */
public class AntiCloseInitBalanceOp extends AntiCloseInitOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载反初始化需要的字段
        List<String> fieldKeys = e.getFieldKeys();
        // Every key in this list is read by AntiCloseInitBalanceValidator, so keep the list in
        // step with that validator.
        fieldKeys.add("curperiod");
        fieldKeys.add("startperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("cashinitperiod");
        fieldKeys.add("enable");
        fieldKeys.add("org");
        fieldKeys.add("bookstype");
    }

    @Override
    protected AbstractValidator getAntiInitValidator() {
        return new AntiCloseInitBalanceValidator();
    }

    @Override
    protected void antiCloseInitFlag(DynamicObject book) {
        // Stores the flag as the string "0" and writes the book straight back with
        // BusinessDataWriter.
        book.set("isendinit", "0");
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }
}
