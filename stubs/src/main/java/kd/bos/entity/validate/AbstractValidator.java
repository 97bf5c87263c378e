// Stand-in for the host platform's kd.bos.entity.validate.AbstractValidator.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateResult validateResult = new ValidateResult();
    private OperateOption option;
    private String entityKey;
    private String operateKey;
    private String operationName;
    private ValidateContext validateContext;

    public void initializeConfiguration() {
    }

    public void init() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    protected void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        addMessage(entity, operationName, message, level);
    }

    protected void addMessage(ExtendedDataEntity entity, String title, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", entity, "", title, message, level));
    }

    protected void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }
}
