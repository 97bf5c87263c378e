// Stand-in for the host platform's kd.bos.ext.fi.fcm.CheckExecutionResult.
package kd.bos.ext.fi.fcm;

import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;

/** The results of the close-period check items; approved when every item passed. */
public class CheckExecutionResult {
    private final List<CheckResultWrapper> itemCheckResultList;

    public CheckExecutionResult(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    public boolean isFinalApproval() {
        return itemCheckResultList.stream().allMatch(r -> r.getExecuteStatus() == ExecuteStatus.PASS);
    }

    /** The result of one check item: status, optional message and filters of the bills it found. */
    public static class CheckResultWrapper {
        private final CheckItemDetail checkItem;
        private final ExecuteStatus executeStatus;
        private final String errMsg;
        private final QFilter[] billFilters;

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String errMsg, QFilter[] billFilters) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
            this.errMsg = errMsg;
            this.billFilters = billFilters;
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public QFilter[] getBillFilters() {
            return billFilters;
        }
    }
}
