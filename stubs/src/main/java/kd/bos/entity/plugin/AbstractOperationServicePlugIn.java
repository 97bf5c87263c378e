// Stand-in for the host platform's kd.bos.entity.plugin.AbstractOperationServicePlugIn.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    protected MainEntityType billEntityType;
    protected OperateOption operateOption;
    protected DynamicObject[] dataEntities;

    /** Called by the operation before the first hook. */
    public void initialize(MainEntityType billEntityType, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operateOption = option;
        this.operationResult = result;
    }

    /** Called by the operation whenever the entities it acts on change. */
    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
