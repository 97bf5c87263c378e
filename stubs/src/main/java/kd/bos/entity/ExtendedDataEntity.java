// Stand-in for the host platform's kd.bos.entity.ExtendedDataEntity.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final int subRowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this(dataEntity, dataEntityIndex, rowIndex, 0);
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, int subRowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.subRowIndex = subRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        if (dataEntity.containsProperty("billno")) {
            return dataEntity.getString("billno");
        }
        return dataEntity.containsProperty("number") ? dataEntity.getString("number") : null;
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
}
