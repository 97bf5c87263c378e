// Stand-in for the host platform's kd.bos.entity.validate.ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private String entityKey;
    private int dataEntityIndex;
    private int rowIndex;
    private int subRowIndex;

    public ValidationErrorInfo(String key, ExtendedDataEntity entity, String errorCode, String title, String message,
            ErrorLevel level) {
        this(key, entity.getBillPkId(), entity.getDataEntityIndex(), entity.getRowIndex(), errorCode, title, message, level);
        this.subRowIndex = entity.getSubRowIndex();
    }

    public ValidationErrorInfo(String key, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.entityKey = key;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }
}
