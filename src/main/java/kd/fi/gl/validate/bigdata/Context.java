/*
 * Holds the per-call state that AbstractBigEntryValidator builds and its hooks share: the
 * operation option, every wrapper in input order, stored bills by id, new bills, and a working
 * copy of the id map. Getters return the live collections, so a hook that changes them changes
 * what later stages see.
 */
package kd.fi.gl.validate.bigdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class Context {

    private OperateOption operateOption;

    /************************************************
     * ExtendedDataEntity转换后的包装类，根据需要使用子类
     */
    private List<ExtDataEntityWrapper> allDataEntityWrapper;
    /**
     * Starts with unsaved bills and later gains stored bills that returned no DataSet rows.
     */
    private List<ExtDataEntityWrapper> newDataEntities;
    private Map<Long, ExtDataEntityWrapper> idDataEntityMap;
    /**
     * Set during the database pass. Once the row loop ends it holds only stored bills that had no
     * rows.
     */
    private Map<Long, ExtDataEntityWrapper> tempIdDataEntityMap;

    public OperateOption getOperateOption() {
        return operateOption;
    }

    public void setOperateOption(OperateOption operateOption) {
        this.operateOption = operateOption;
    }

    public List<ExtDataEntityWrapper> getAllDataEntityWrapper() {
        return allDataEntityWrapper;
    }

    public void setAllDataEntityWrapper(List<ExtDataEntityWrapper> allDataEntityWrapper) {
        this.allDataEntityWrapper = allDataEntityWrapper;
    }

    public List<ExtDataEntityWrapper> getNewDataEntities() {
        return newDataEntities;
    }

    public void setNewDataEntities(List<ExtDataEntityWrapper> newDataEntities) {
        this.newDataEntities = newDataEntities;
    }

    public Map<Long, ExtDataEntityWrapper> getIdDataEntityMap() {
        return idDataEntityMap;
    }

    public void setIdDataEntityMap(Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        this.idDataEntityMap = idDataEntityMap;
    }

    public Map<Long, ExtDataEntityWrapper> getTempIdDataEntityMap() {
        return tempIdDataEntityMap;
    }

    public void setTempIdDataEntityMap(Map<Long, ExtDataEntityWrapper> tempIdDataEntityMap) {
        this.tempIdDataEntityMap = tempIdDataEntityMap;
    }
}
