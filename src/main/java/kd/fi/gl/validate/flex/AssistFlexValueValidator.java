/*
 * Narrows the base-data checks to assistant data. The property's assistant type both keys the
 * cached ID set and limits the query to details of that group in bos_assistantdata_detail.
 */
package kd.fi.gl.validate.flex;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.QFBuilder;

/**
 * 辅助资料核算维度校验器
 *
 */
public class AssistFlexValueValidator extends BaseDataFlexValueValidator {
    private final static String GROUP = "group";
    private final static String ISLEAF = "isleaf";
    private final static String ENABLE = "enable";

    @Override
    Set<Long> getDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, String type) {
        String assistType = getAssistType(flexProperty);
        // Only value type "2" yields an assistant type; any other property gets an empty set and
        // passes this validator.
        if (StringUtils.isBlank(assistType)) {
            return Collections.emptySet();
        }
        QFBuilder qfBuilder = new QFBuilder(type, "=", Boolean.FALSE);
        // The assistant type is parsed as a long here, so a non-numeric type throws. No metadata
        // check for an isleaf or enable field is made. Example: with type "enable" the filter is
        // enable = false and group = that type, so the set holds the disabled details of that
        // group.
        qfBuilder.add(GROUP, "=",Long.valueOf(assistType));
        switch (type) {
            case ISLEAF:
                return flexValueDataGetter.getParentDataSet(assistType, qfBuilder, "bos_assistantdata_detail", "id");
            case ENABLE:
                return flexValueDataGetter.getDisableDataSet(assistType, qfBuilder, "bos_assistantdata_detail", "id");
            default:
                break;
        }
        return Collections.emptySet();
    }

    /**
     * 获得辅助资料类型
     *
     * @param flexProperty 核算维度对象
     * @return java.lang.String 辅助资料类型
     */
    private String getAssistType(FlexProperty flexProperty) {
        //辅助资料
        if ("2".equals(flexProperty.getValueType())) {
            return flexProperty.getAssistantType();
        }
        return null;
    }
}
