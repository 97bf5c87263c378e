// Stand-in for the host platform's kd.bos.entity.operate.result.OperateInfo.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private String title;
    private ErrorLevel level = ErrorLevel.Error;
    private String errorCode;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setErrorLevel(String level) {
        this.level = ErrorLevel.valueOf(level);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return level + " " + (pkValue == null ? "" : pkValue + " ") + (title == null ? "" : title + ": ") + message;
    }
}
