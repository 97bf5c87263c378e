// Stand-in for the host platform's kd.bos.entity.flex.FlexEntityMetaUtils.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Flex metadata: assist groups live in gl_assist (T_GL_ASSIST), dimensions in bd_asstacttype. */
public class FlexEntityMetaUtils {

    /** The assist-group type behind a base-data property's flex field. */
    public static FlexEntityType getBasedataPropFlexEntityType(String entity, String property, int type, List<Long> flexIds) {
        FlexEntityType flexType = new FlexEntityType("gl_assist");
        flexType.setAlias("T_GL_ASSIST");
        flexType.setDBRouteKey("gl");
        return flexType;
    }

    /** The dimension whose flex field key is the given one, or null. */
    public static FlexProperty getFlexProperty(String flexField) {
        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType("bd_asstacttype").getProperties();
        boolean hasAssistantType = props.containsKey("assistanttype");
        boolean hasOrgFunc = props.containsKey("orgfunc");
        String select = "flexfield,name,valuetype,valuesource" + (hasAssistantType ? ",assistanttype" : "") + (hasOrgFunc ? ",orgfunc" : "");
        DynamicObject row = QueryServiceHelper.queryOne("bd_asstacttype", select, new QFilter("flexfield", "=", flexField).toArray());
        if (row == null) {
            return null;
        }
        return new FlexProperty(row.getString("flexfield"), row.getString("name"), row.getString("valuetype"),
                row.getString("valuesource"), hasAssistantType ? row.getString("assistanttype") : null,
                hasOrgFunc ? row.getInt("orgfunc") : 0);
    }
}
