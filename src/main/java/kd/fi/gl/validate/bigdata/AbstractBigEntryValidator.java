/*
 * Runs a staged validation over the data entities of one operation, reading stored data for
 * existing bills through a streamed DataSet instead of loading it whole. validate first wraps
 * every entity and its entries, sorting bills into a by-id map of ones loaded from the database
 * and a list of new ones, all held in a Context rebuilt on each call. The database pass queries
 * rows for those ids ordered by id and feeds them bill by bill to the row hooks. Bills that return
 * no rows join the new list, and the new-entity pass then walks each bill's entry wrappers.
 * Subclasses supply the wrappers, the select list and the checks through hooks, and each stage can
 * stop the rest by cancelling its ValidateArg.
 */
package kd.fi.gl.validate.bigdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 数据量比较大时，为防止OOM，一律使用DataSet来读取数据
 *
 */
public abstract class AbstractBigEntryValidator extends AbstractValidator {

    /**
     * Rebuilt at the start of each validate call, so state from an earlier call is replaced, not
     * merged.
     */
    private Context context;

    protected Context getContext() {
        return context;
    }

    @Override
    public void validate() {
        // initContext must run before the loop, since onLoopDataEntities adds to the collections
        // it creates.
        context = initContext(dataEntities);
        // Top-level argument. Only its own cancel flag is checked after the loop and between
        // stages, because each child ValidateArg keeps a separate flag.
        ValidateArg validateArg = new ValidateArg(ValidateScope.ALL);
        loopAllDataEntities(validateArg);
        if (validateArg.isCancel()) {//取消后面的流程
            return;
        }
        doValidate(validateArg);
    }

    private void loopAllDataEntities(ValidateArg validateArg) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // wrapDataEntity fixes the fromDb flag and the entries, which onLoopDataEntities uses
            // to route the wrapper.
            ExtDataEntityWrapper extDataEntityWrapper = wrapDataEntity(dataEntity);
            onLoopDataEntities(validateArg, extDataEntityWrapper);
        }
    }

    /**
     * 验证所有的ExtendDataEntity
     * 1.先验证数据库中的数据；
     * 2.再验证新数据；
     * 3.最后处理错误数据
     * @param validateArg
     */
    private void doValidate(ValidateArg validateArg) {
        beforeValidateAllDataEntities(validateArg);
        if (validateArg.isCancel()) {
            return;
        }
        //1.数据库中的单据处理
        ValidateArg dbValidateArg = new ValidateArg(ValidateScope.DATAENTITIES, validateArg);
        // The database pass must run first: afterValidateDataEntitiesFormDb appends bills that
        // returned no rows to the new list that doValidateDataEntities reads next.
        doValidateDbDataEntities(dbValidateArg);
        if (validateArg.isCancel()) {//取消后面的流程
            return;
        }
        //2.新单处理
        ValidateArg dataEntitesValidateArg = new ValidateArg(ValidateScope.DATAENTITIES, validateArg);
        doValidateDataEntities(dataEntitesValidateArg);
        if (validateArg.isCancel()) {//取消后面的流程
            return;
        }
        //3.处理错误单据
        afterValidateAllDataEntities(validateArg);
    }


    private void doValidateDbDataEntities(ValidateArg dbValidateArg) {
        Map<Long, ExtDataEntityWrapper> idDataEntityMap = context.getIdDataEntityMap();
        // With no stored bills no query is issued, tempIdDataEntityMap stays unset and
        // afterValidateDataEntitiesFormDb is not reached.
        if (idDataEntityMap.isEmpty()) {
            return;
        }
        beforeValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);
        if (dbValidateArg.isCancel()) {//取消后面的流程
            return;
        }
        validateDataEntitiesFromDb(dbValidateArg, idDataEntityMap);
        if (dbValidateArg.isCancel()) {//取消后面的流程
            return;
        }
        afterValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);
    }

    private void doValidateDataEntities(ValidateArg dataEntitesValidateArg) {
        List<ExtDataEntityWrapper> newDataEntities = context.getNewDataEntities();
        // This emptiness test runs after the database pass, so stored bills moved over from it
        // count here.
        if (newDataEntities.isEmpty()) {
            return;
        }
        beforeValidateDataEntities(dataEntitesValidateArg, newDataEntities);
        if (dataEntitesValidateArg.isCancel()) {//取消后面的流程
            return;
        }
        validateDataEntities(dataEntitesValidateArg, newDataEntities);
        if (dataEntitesValidateArg.isCancel()) {//取消后面的流程
            return;
        }
        afterValidateDataEntities(dataEntitesValidateArg, newDataEntities);
    }


    /**
     * Collections are pre-sized to the entity count, and the LinkedHashMap keeps stored bills in
     * input order.
     */
    protected Context initContext(ExtendedDataEntity[] dataEntities) {
        Context context = buildContext();
        context.setOperateOption(getOption());
        context.setAllDataEntityWrapper(new ArrayList<>(dataEntities.length));
        context.setIdDataEntityMap(new LinkedHashMap<>(dataEntities.length));
        context.setNewDataEntities(new ArrayList<>(dataEntities.length));
        return context;
    }


    /**
     * 子类wrap成自己的ExtDataEntityWrapper并重写，同理需要重写onLoopEntries
     * @param validateArg
     * @param extDataEntityWrapper
     */
    protected void onLoopDataEntities(ValidateArg validateArg, ExtDataEntityWrapper extDataEntityWrapper) {
        context.getAllDataEntityWrapper().add(extDataEntityWrapper);
        // Each wrapper goes into the full list and into exactly one of the id map or the new list.
        // Two stored entities with the same id leave only the later one in the map, though both
        // stay in the full list.
        if (extDataEntityWrapper.isFromDb()) {
            context.getIdDataEntityMap().put(extDataEntityWrapper.getId(), extDataEntityWrapper);
        } else {
            context.getNewDataEntities().add(extDataEntityWrapper);
        }
        DynamicObjectCollection entries = extDataEntityWrapper.getEntries();
        // Entries must already be set on the wrapper by wrapDataEntity; a null or empty collection
        // makes the bill entry-less.
        if (entries != null && !entries.isEmpty()) {
            extDataEntityWrapper.setEntryWrappers(new ArrayList<>(entries.size()));
            extDataEntityWrapper.setEntryWrapperMap(new LinkedHashMap<>(entries.size()));
            extDataEntityWrapper.setNewEntryWrappers(new ArrayList<>(entries.size()));
            for (DynamicObject entryDyn : entries) {
                EntryWrapper entryWrapper = wrapEntryDyn(entryDyn);
                onLoopEntries(extDataEntityWrapper, entryWrapper);
            }
        } else {
            // These are immutable empty collections, so a hook that adds to them for an entry-less
            // bill throws UnsupportedOperationException.
            extDataEntityWrapper.setEntryWrappers(Collections.emptyList());
            extDataEntityWrapper.setEntryWrapperMap(Collections.emptyMap());
            extDataEntityWrapper.setNewEntryWrappers(Collections.emptyList());
        }

    }

    /**
     * 子类自行wrap并重写
     * @param extDataEntityWrapper
     * @param entryWrapper
     */
    protected void onLoopEntries(ExtDataEntityWrapper extDataEntityWrapper, EntryWrapper entryWrapper) {
        extDataEntityWrapper.getEntryWrappers().add(entryWrapper);
        long entryId = entryWrapper.getEntryId();
        // An id above zero marks a stored entry, keyed by id; zero or a negative id puts it in the
        // new-entry list. Every entry stays in entryWrappers either way.
        if (entryId > 0) {
            extDataEntityWrapper.getEntryWrapperMap().put(entryId, entryWrapper);
        } else {
            extDataEntityWrapper.getNewEntryWrappers().add(entryWrapper);
        }

    }


    protected void beforeValidateAllDataEntities(ValidateArg validateAllArg) {
    }


    protected void beforeValidateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
    }

    /**
     * Each bill gets its own DATAENTITY argument, so a cancel inside one bill skips only that
     * bill's entries and after-hook, and the loop goes on.
     */
    protected void validateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
        for (ExtDataEntityWrapper dataEntityWrapper : dataEntities) {
            ValidateArg dataValidateArg = new ValidateArg(ValidateScope.DATAENTITY, dataEntitesValidateArg);
            validateDataEntity(dataValidateArg, dataEntityWrapper);
        }
    }

    protected void beforeValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
    }

    protected void validateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        beforeValidateDataEntity(dataValidateArg, dataEntityWrapper);
        if (dataValidateArg.isCancel()) {
            return;
        }
        List<EntryWrapper> entryWrappers = dataEntityWrapper.getEntryWrappers();
        // For a bill with no entries only the before and after hooks run.
        if (entryWrappers != null && !entryWrappers.isEmpty()) {
            for (EntryWrapper entryWrapper : entryWrappers) {
                validateEntry(dataValidateArg, dataEntityWrapper, entryWrapper);
            }
        }
        afterValidateDataEntity(dataValidateArg, dataEntityWrapper);
    }


    protected void afterValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
    }

    protected void validateEntry(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper, EntryWrapper entryWrapper) {
    }

    protected void afterValidateDataEntities(ValidateArg dataEntitesValidateArg, List<ExtDataEntityWrapper> dataEntities) {
    }


    protected void beforeValidateDataEntitiesFormDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
    }

    protected void validateDataEntitiesFromDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        // Works on a copy so that removing ids while streaming leaves idDataEntityMap intact for
        // the after-hook.
        Map<Long, ExtDataEntityWrapper> tempIdDataEntityMap = new HashMap<>(idDataEntityMap);
        context.setTempIdDataEntityMap(tempIdDataEntityMap);
        if (tempIdDataEntityMap.isEmpty()) {
            return;
        }
        Set<Long> idSet = tempIdDataEntityMap.keySet();
        // try-with-resources closes the DataSet even if a hook throws.
        try (DataSet dataSet = queryDataSetByIdSet(idSet)) {
            // -1 means no bill has started yet, so the first row opens a bill without finishing a
            // previous one.
            long validateId = -1;
            ExtDataEntityWrapper validateDataEntityWrapper = null;
            ValidateArg dataValidateArg = null;
            for (Row row : dataSet) {
                RowWrapper rowWrapper = wrapRow(row);//子类wrap成自己的的RowWrapper
                long id = rowWrapper.getId();
                // Rows arrive sorted by id, so a change of id means the previous bill's rows are
                // done. Example: ids 5, 5, 7 give before(5), row, row, after(5), before(7), row,
                // and after(7) below the loop.
                if (id != validateId) {
                    if (validateId >= 0 && validateDataEntityWrapper != null && dataValidateArg != null && !dataValidateArg.isCancel()) {
                        afterOneBillDataSetRowValidated(dataValidateArg, validateDataEntityWrapper);
                    }
                    validateId = id;
                    // Removing each bill as its rows start leaves only bills with no rows in the
                    // copy once the loop ends.
                    validateDataEntityWrapper = tempIdDataEntityMap.remove(validateId);
                    dataValidateArg = new ValidateArg(ValidateScope.DATAENTITY, dbValidateArg);
                    beforeValidateOneBillDataSetRow(dataValidateArg, validateDataEntityWrapper);
                }
                // After a cancel in beforeValidateOneBillDataSetRow or a row hook, the bill's
                // remaining rows are skipped until the id changes.
                if (dataValidateArg != null && !dataValidateArg.isCancel()) {
                    validateDataSetRow(dataValidateArg, validateDataEntityWrapper, validateId, rowWrapper);
                }
            }
            // The last bill has no following row to trigger it, so it is finished here. This call
            // passes the per-bill argument, as above.
            if (dataValidateArg != null && !dataValidateArg.isCancel()) {
                afterOneBillDataSetRowValidated(dataValidateArg, validateDataEntityWrapper);
            }
        }
    }


    protected DataSet queryDataSetByIdSet(Set<Long> idSet) {
        // Sorting by id gives the contiguous per-bill rows the loop relies on. The algo key is the
        // class name, and the entity comes from getEntityKey.
        QFilter idFilter = new QFilter("id", "in", idSet);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), getEntityKey(), getDataSetSelect(),
                idFilter.toArray(), "id");
    }

    /**
     * 遍历到下一单的第一行DataSet时触发，即beforeValidateOneBillDataSetRow->validateDataSetRow->afterOneBillDataSetRowValidated->beforeValidateOneBillDataSetRow->...
     * @param dbValidateArg
     * @param extDataEntityWrapper
     */
    protected void beforeValidateOneBillDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper extDataEntityWrapper) {
    }

    protected void validateDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper extDataEntityWrapper, long validateId, RowWrapper rowWrapper) {
    }

    /**
     * 验证完一单的dataset后触发，默认对新增的分录执行validateEntry
     * @param dbValidateArg
     * @param extDataEntityWrapper
     */
    protected void afterOneBillDataSetRowValidated(ValidateArg dbValidateArg, ExtDataEntityWrapper extDataEntityWrapper) {
        // Only the new-entry list is checked here, not entryWrappers, so entries with a positive
        // id get no validateEntry call in the database pass.
        List<EntryWrapper> newEntryWrappers = extDataEntityWrapper.getNewEntryWrappers();
        if (newEntryWrappers != null && !newEntryWrappers.isEmpty()) {
            for (EntryWrapper entryWrapper : newEntryWrappers) {
                validateEntry(dbValidateArg, extDataEntityWrapper, entryWrapper);
                // The check reads the argument passed in, which is the per-bill argument, so a
                // cancel there stops only this bill.
                if (dbValidateArg.isCancel()) {
                    return;
                }
            }
        }
    }

    protected void afterValidateDataEntitiesFormDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        // Bills still in the copy had no rows in the DataSet, and appending them sends them
        // through the new-entity pass with all their entries. They are appended in HashMap order,
        // not input order.
        if (!context.getTempIdDataEntityMap().isEmpty()) {
            context.getNewDataEntities().addAll(context.getTempIdDataEntityMap().values());
        }
    }

    protected void afterValidateAllDataEntities(ValidateArg validateArg) {
    }

    /**
     * 子类创建新的
     * @return
     */
    protected abstract Context buildContext();


    /**
     * Must include a column named id, which RowWrapper.getId reads and the query filters and sorts
     * on.
     */
    protected abstract String getDataSetSelect();

    /**
     * 需子类重写
     * @param row
     * @return
     */
    protected abstract RowWrapper wrapRow(Row row);


    /**
     * 包装成子类自己的
     * @param dataEntity
     * @return
     */
    protected abstract ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity dataEntity);

    /**
     * 包装成子类自己的
     * @param entryDyn
     * @return
     */
    protected abstract EntryWrapper wrapEntryDyn(DynamicObject entryDyn);



}
