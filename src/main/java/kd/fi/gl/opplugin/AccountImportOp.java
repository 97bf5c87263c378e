/*
 * Before an import row is saved, replaces the account type's number with its id. The account table
 * is looked up by its imported number, then the account type with that number inside that table.
 * The type id is then written into the row's accounttype map.
 */
package kd.fi.gl.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountImportOp  implements IImportPlugin{
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		Map<String, String> accounttype = (Map<String, String>) data.get("accounttype");
		Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");

		// The number is removed so that the type is identified by id only.
		String typenumber = accounttype.remove("number");
		String tablenumber = accounttable.get("number");

		DynamicObject table = QueryServiceHelper.queryOne("bd_accounttable",
				"id",
				new QFilter("number","=", tablenumber).toArray());
		QFilter [] qf ={new QFilter("number","=",typenumber),
				new QFilter("accounttableid","=",table.getLong("id"))};
		DynamicObject type = QueryServiceHelper.queryOne("bd_accounttype",
				"id",
				qf);
		accounttype.put("id",type.getString("id"));
		return IImportPlugin.super.beforeImportData(data, option, importlogs);
	}
}
