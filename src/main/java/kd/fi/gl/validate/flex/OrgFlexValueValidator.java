/*
 * Checks organization dimension values. Parent IDs are the non-leaf org structure rows of one
 * view. Disabled IDs come either from bos_org rows with enable false or from structure rows marked
 * frozen. Both sets are read through the data getter's cache.
 */
package kd.fi.gl.validate.flex;

import java.util.Collections;
import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.QFBuilder;

/**
 * 组织核算维度校验器
 *
 */
public class OrgFlexValueValidator extends AbstractFlexValueValidator {
    private final static String ENABLE = "enable";
    private final static String ISFREEZE = "isfreeze";
    private final static String BOS_ORG_STRUCTURE = "bos_org_structure";
    private final static String VIEW = "view";
    private final static String ISLEAF = "isleaf";

    public OrgFlexValueValidator() {
    }

    @Override
    public Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        long orgFuncId = getOrgFuncId(flexProperty);
        if (orgFuncId == 0) {
            return Collections.emptySet();
        }

        // Example: a bos_org property with org function 0 maps to 15, which gives key "bos_org-15"
        // and the filter view = 15, isleaf = false.
        String parentDataCacheKey = String.join("-", "bos_org", String.valueOf(orgFuncId));

        QFBuilder parentFilter = new QFBuilder();
        parentFilter.add(VIEW, "=", orgFuncId);
        parentFilter.add(ISLEAF, "=", Boolean.FALSE);

        return flexValueDataGetter.getParentDataSet(parentDataCacheKey, parentFilter, BOS_ORG_STRUCTURE, "org.id");
    }

    @Override
    public Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        if ("bos_org".equalsIgnoreCase(flexProperty.getValueSource())) {
            // Only a bos_org source uses the enable flag. Any other source uses frozen structure
            // rows cached under "bos_org_structure" and read through org.id.
            return flexValueDataGetter.getDisableDataSet("bos_org", new QFBuilder(ENABLE, "=", Boolean.FALSE),
                    "bos_org", "id");
        }
        return flexValueDataGetter.getDisableDataSet(BOS_ORG_STRUCTURE, new QFBuilder(ISFREEZE, "=", Boolean.TRUE),
                BOS_ORG_STRUCTURE, "org.id");
    }

    private long getOrgFuncId(FlexProperty flexProperty) {
        if ("bos_org".equals(flexProperty.getValueSource())) {
            // Sources other than these two give 0, which getParentDataSet turns into an empty set.
            return (flexProperty.getOrgFunc() > 0) ? flexProperty.getOrgFunc() : 15;
        }
        if ("bos_adminorg".equals(flexProperty.getValueSource())) {
            return 1;
        }
        return 0;
    }
}
