// Stand-in for the host platform's kd.bos.orm.ORM.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.host.Metadata;
import stubs.host.Query;

public interface ORM {
    static ORM create() {
        return new ORM() {
        };
    }

    default int count(String algoKey, String entity, QFilter[] filters) {
        return Query.objects(entity, filters, null).size();
    }

    default DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }
}
