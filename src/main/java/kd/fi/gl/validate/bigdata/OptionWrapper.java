/*
 * Wraps an OperateOption to read variables, logging a warning whenever a named variable is present
 * or its value differs from the given default.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OptionWrapper {

    private static final Log LOG = LogFactory.getLog(OptionWrapper.class);

    private final OperateOption option;

    public OptionWrapper(OperateOption option) {
        this.option = option;
    }

    protected boolean containsVariable(String name) {
        if (option.containsVariable(name)) {
            LOG.warn("detect custom variable, name:{}", name);
            return true;
        }
        return false;
    }

    protected String getVariableValue(String name, String defaultVal) {
        String result = option.getVariableValue(name, defaultVal);
        // defaultVal must not be null, since equals is called on it; a null result counts as
        // different and is logged.
        if (!defaultVal.equals(result)) {
            LOG.warn("detect custom variable, name:{}, value:{}", name, result);
        }
        return result;
    }
}
