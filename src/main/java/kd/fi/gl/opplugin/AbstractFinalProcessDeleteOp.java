/*
 * Base for delete operations on final-processing records. It registers a validator that warns,
 * rather than errors, when a record being deleted already has a voucher generated from it.
 * Subclasses supply the entity key that the validator binds to through getFinalProcessEntityKey.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractFinalProcessDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void initializeConfiguration() {
                super.initializeConfiguration();
                // The validator applies to the subclass's entity, so getFinalProcessEntityKey must
                // return the key of the form being deleted.
                setEntityKey(getFinalProcessEntityKey());
            }

            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    QFilter fsrcentity = new QFilter("srcentity", "=", dataEntity.getBillPkId());

                    // A gl_voucherrelation row whose srcentity equals this record's primary key
                    // means a voucher was generated from it. That case produces a warning, not an
                    // error.
                    boolean isExistsVoucher = QueryServiceHelper.exists("gl_voucherrelation", new QFilter[]{fsrcentity});
                    if (isExistsVoucher) {
                        addWarningMessage(dataEntity, ResManager.loadKDString("已生成了凭证", "AbstractFinalProcessDeleteOp_0", "fi-gl-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    protected abstract String getFinalProcessEntityKey();

}
