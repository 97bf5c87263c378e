// Stand-in for the host platform's kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the close-period check items configured for an application. The stand-in has no check-item
 * configuration (nothing in the module registers one), so a run has no item results and is approved.
 */
public class ClosePeriodCheckExecutor {
    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        List<CheckExecutionResult.CheckResultWrapper> results = new ArrayList<>();
        return new CheckExecutionResult(results);
    }
}
