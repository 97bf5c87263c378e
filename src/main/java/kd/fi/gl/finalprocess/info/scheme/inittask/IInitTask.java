package kd.fi.gl.finalprocess.info.scheme.inittask;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.QtyInitTask;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.RateInitTask;

/**
 * Works out the value of one property of a scheme row from what the generation has computed so
 * far (the init context).
 */
public interface IInitTask {

    /**
     * The value of the property for the row; the context may be empty.
     */
    Object init(DynamicObject row, Map<String, Object> initContext);

    /**
     * The task of a property, or null when the property is read as stored.
     */
    static IInitTask of(PropertyKey prop) {
        // Matching compares entity, entry path and key exactly, so a null or differently built key
        // gets no task. Both tasks are stateless shared instances.
        if (AutoTransConstant.Entry_QTY.equals(prop)) {
            return QtyInitTask.INSTANCE;
        }
        if (AutoTransConstant.Entry_Rate.equals(prop)) {
            return RateInitTask.INSTANCE;
        }
        return null;
    }
}
