/*
 * Base for the setup tests, loading base.json and setup.json before each test. Its static helpers
 * are shared with the period tests. op runs any operation on stored pks with option variables, and
 * save runs save on in-memory objects. refused asserts a failed run and returns its first message,
 * while ids, stored and refs read stored data back.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.JobTestBase;

/** The setup jobs of examples/setup.txt run on base.json and setup.json. */
abstract class SetupJobTest extends JobTestBase {
    @BeforeEach
    void loadSetup() {
        data("base.json");
        data("setup.json");
    }

    /** Runs an operation on stored pks; "name=value" words become option variables. */
    static OperationResult op(String opKey, String entity, Object... pksAndVars) {
        OperateOption option = OperateOption.create();
        List<Object> pks = new ArrayList<>();
        // Strings become option variables and any other argument becomes a pk, so the two may be
        // mixed in any order. For example, (310L, "manual=true") runs on pk 310 with manual set to
        // "true". A string without = fails at v[1].
        for (Object o : pksAndVars) {
            if (o instanceof String) {
                String[] v = ((String) o).split("=");
                option.setVariableValue(v[0], v[1]);
            } else {
                pks.add(o);
            }
        }
        return OperationServiceHelper.executeOperate(opKey, entity, pks.toArray(), option);
    }

    /** Saves the objects of an example file. */
    static OperationResult save(String entity, DynamicObject... objects) {
        return OperationServiceHelper.executeOperate("save", entity, objects, OperateOption.create());
    }

    /** The one message of a refused run. */
    static String refused(OperationResult r) {
        // Fails the test if the run succeeded. Only the first message is returned, so a run with
        // several errors is judged by its first one.
        assertFalse(r.isSuccess());
        return r.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        // Ids come back in ascending order, so lists compare regardless of insertion order.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", null, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The ids of a multi-select field. */
    static List<Long> refs(DynamicObject o, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : o.getDynamicObjectCollection(field)) {
            // Each entry of the multi-select collection holds the referenced id in fbasedataid_id.
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }
}
