/*
 * Hands the serial numbers held by a set of objects back to the coding rule service so they can be
 * reused.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Collects each object's serial into an int array and recycles them under one sort item value.
 * Only the last object's sortitemvalue is used, so every serial is recycled under that value. An
 * empty array leaves the value null, and nothing is recycled.
 */
class SaveIntermitNoThread implements Callable<Boolean> {
    private DynamicObject[] dyos;
    private CodeRuleInfo coderule;

    public SaveIntermitNoThread(DynamicObjectType dt, DynamicObject[] dyos, CodeRuleInfo coderule) {
        this.dyos = dyos;
        this.coderule = coderule;

    }

    @Override
    public Boolean call() throws Exception {
        List<Integer> interimits = new ArrayList<>(dyos.length);
        String sortitemvalue = null;
        for (DynamicObject dyo : dyos) {
            sortitemvalue = dyo.getString("sortitemvalue");
            interimits.add(dyo.getInt("serial"));
        }
        int[] imts = new int[interimits.size()];

        for (int i = 0; i < interimits.size(); i++) {
            imts[i] = interimits.get(i);
        }

        if (sortitemvalue != null) {
            CodeRuleServiceHelper.recycleNumber(coderule, sortitemvalue, imts);
        }

        // Returns true whenever no exception was thrown, including when nothing was recycled.
        return true;
    }
}
