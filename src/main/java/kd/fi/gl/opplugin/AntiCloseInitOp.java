/*
 * Template for anti-initialization operations: a subclass supplies the validator and the per-book
 * step that clears the initialization flag. Inside the operation transaction, after the base
 * class's handling, each selected book is passed to that step in array order.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public abstract class AntiCloseInitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A null validator is simply not registered, so that operation runs without this
        // validation.
        final AbstractValidator validator = getAntiInitValidator();
        if (validator != null) {
            e.getValidators()
                    .add(validator);
        }
    }

    protected abstract AbstractValidator getAntiInitValidator();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (final DynamicObject book : e.getDataEntities()) {
            this.antiCloseInit(book);
        }
    }

    private void antiCloseInit(final DynamicObject book) {
        this.antiCloseInitFlag(book);
    }

    protected abstract void antiCloseInitFlag(DynamicObject book);

}
