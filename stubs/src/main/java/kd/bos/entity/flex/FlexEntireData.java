// Stand-in for the host platform's kd.bos.entity.flex.FlexEntireData.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

/** One assist-group value set: a value per flex field, saved as one assist-group row (its id). */
public class FlexEntireData {
    private long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** The value set as JSON with its keys sorted, so equal sets give equal text whatever their order. */
    public String concatFlexData() {
        Map<String, Object> values = new TreeMap<>();
        for (FlexData d : flexDatas) {
            Object v = d.getValue();
            if (v == null) {
                continue;
            }
            boolean asLong = d.getDbType() == FlexFieldDataType.LONG || d.getDbType() == null && v instanceof Number;
            values.put(d.getPropId(), asLong ? (v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim())) : v.toString());
        }
        return JSON.toJSONString(values);
    }

    /** Storage type of a flex value. */
    public enum FlexFieldDataType {
        LONG, STRING
    }

    /** One flex value: the flex field key and its value (a base-data id or a text). */
    public class FlexData {
        private final String propId;
        private final Object value;
        private FlexFieldDataType dbType;

        public FlexData(String propId, Object value) {
            this.propId = propId;
            this.value = value;
        }

        public FlexData(FlexProperty property, Object value) {
            this(property.getFlexField(), value);
        }

        public String getPropId() {
            return propId;
        }

        public Object getValue() {
            return value;
        }

        public FlexFieldDataType getDbType() {
            return dbType;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }
}
