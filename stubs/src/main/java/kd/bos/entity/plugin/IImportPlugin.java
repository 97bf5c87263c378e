// Stand-in for the host platform's kd.bos.entity.plugin.IImportPlugin.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

/** Import plug-in: sees each row's data before it is imported; false drops the row. */
public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importLogs) {
        return true;
    }
}
