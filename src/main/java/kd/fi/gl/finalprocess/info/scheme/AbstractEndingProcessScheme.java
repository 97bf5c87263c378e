package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * A period-end scheme object (auto transfer, exchange-rate adjustment, amortisation) with the
 * lookups every scheme type needs. A scheme made without data only answers
 * {@link #getEndingProcessType()}.
 */
public abstract class AbstractEndingProcessScheme {

    /**
     * Null for a scheme made without data; every method but getEndingProcessType then throws
     * NullPointerException.
     */
    private final DynamicObject dataEntity;

    protected AbstractEndingProcessScheme(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getPkValue() {
        return dataEntity.getPkValue();
    }

    public long getOrgId() {
        return dataEntity.getLong("org_id");
    }

    public long getBookTypeId() {
        // E.g. "bookstype" reads the field bookstype_id.
        return dataEntity.getLong(getBookTypeKey() + "_id");
    }

    /**
     * The book of the scheme's org and book type; a scheme whose book does not exist is an error.
     */
    public AccountBookInfo getAccountBookInfo() {
        // Looked up again on every call; the result is not cached.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(getOrgId(), getBookTypeId());
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("找不到该方案的账簿信息，请查看是否已被删除",
                    "AbstractEndingProcessScheme_0", "fi-gl-opplugin"));
        }
        return book;
    }

    /**
     * Key of the scheme's book-type reference.
     */
    protected abstract String getBookTypeKey();

    /**
     * Entity number of the scheme type.
     */
    public abstract String getEndingProcessType();
}
