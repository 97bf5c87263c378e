package kd.fi.gl.finalprocess.info.scheme;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * An auto-transfer scheme (gl_autotrans).
 */
public class AutoTransScheme extends AbstractEndingProcessScheme {

    /**
     * Without data, only getEndingProcessType may be called.
     */
    public AutoTransScheme() {
        super(null);
    }

    public AutoTransScheme(DynamicObject scheme) {
        super(scheme);
    }

    @Override
    protected String getBookTypeKey() {
        return "bookstype";
    }

    @Override
    public String getEndingProcessType() {
        return "gl_autotrans";
    }

    /**
     * The ids among the given ones of the base data the scheme's org may still use; empty when it
     * may use none of them.
     */
    public Collection<?> getSelfBaseDatas(String entity, Long[] ids) {
        // ids must not be null; Arrays.asList would throw.
        QFilter filter = new QFilter("id", "in", Arrays.asList(ids))
                .and(BaseDataServiceHelper.getBaseDataFilter(entity, getOrgId()));
        return QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, -1);
    }
}
