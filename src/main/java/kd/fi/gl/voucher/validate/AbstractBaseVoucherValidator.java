/*
 * Voucher-specific base for the big-entry validator: it supplies a VoucherContext, wraps each data
 * entity as a VchExtDataEntityWrapper and each entry row as a VchEntryWrapper. While entries are
 * looped, it copies the header's org and period ids onto every entry. Subclasses can rely on the
 * casts in onLoopEntries and getContext because the factory methods here create exactly those
 * types.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.validate.bigdata.AbstractBigEntryValidator;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.ValidateArg;
import kd.fi.gl.wrap.EntryWrapper;

public abstract class AbstractBaseVoucherValidator extends AbstractBigEntryValidator {

    @Override
    public Context buildContext() {
        return new VoucherContext();
    }

    @Override
    public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        VchExtDataEntityWrapper vchExtDataEntityWrapper = new VchExtDataEntityWrapper(extendedDataEntity);
        // Entries are attached only when the entity type declares an "entries" property, so
        // header-only entity types still wrap without failing on a missing collection.
        if (vchExtDataEntityWrapper.getVchDynWrapper().getDynamicObjectType().getProperty("entries")!=null) {
            vchExtDataEntityWrapper.setEntries(vchExtDataEntityWrapper.getVchDynWrapper().getDynamicObjectCollection("entries"));
        }
        return vchExtDataEntityWrapper;
    }

    @Override
    public EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        return new VchEntryWrapper(entryDyn);
    }

    @Override
    protected void onLoopEntries(ExtDataEntityWrapper extDataEntityWrapper, EntryWrapper entryWrapper) {
        super.onLoopEntries(extDataEntityWrapper, entryWrapper);
        // These casts hold because wrapDataEntity and wrapEntryDyn create these types; a subclass
        // that overrides either with another wrapper type would fail here.
        VchExtDataEntityWrapper  vchExtDataWrapper = (VchExtDataEntityWrapper)extDataEntityWrapper;
        VchEntryWrapper vchEntryWrapper = (VchEntryWrapper)entryWrapper;
        //单据分录和单据头的组织和期间信息相同
        setEntryOrgPeriodId(vchExtDataWrapper, vchEntryWrapper);
    }

    @Override
    protected void beforeValidateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
        super.beforeValidateDataEntities(dataEntitesValidateArg, dataEntities);
    }

    @Override
    protected void afterValidateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
        super.afterValidateDataEntities(dataEntitesValidateArg, dataEntities);
    }

    @Override
    protected void afterValidateAllDataEntities(ValidateArg validateArg) {
        super.afterValidateAllDataEntities(validateArg);
    }

    private void setEntryOrgPeriodId(VchExtDataEntityWrapper vchExtDataWrapper, VchEntryWrapper vchEntryWrapper) {
        // Each entry's eorg and eperiod are overwritten with the header values, so anything set on
        // them before is replaced.
        vchEntryWrapper.set("eorg", vchExtDataWrapper.getOrgId());
        vchEntryWrapper.set("eperiod", vchExtDataWrapper.getPeriodId());
    }


    @Override
    protected VoucherContext getContext() {
        // The cast matches the VoucherContext that buildContext creates; a subclass overriding
        // buildContext with another Context type would fail here.
        return (VoucherContext) super.getContext();
    }


}
