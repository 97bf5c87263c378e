/*
 * Maps each scheme row id to a FinalProcessAssgrp built from the assist-group expression records
 * of the scheme's org. Row ids are collected from every entry row. Rows whose assist type is
 * transfer-in, excluding data source types 2, 3 and 4, get their dimension ids resolved during
 * parsing.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;

public class AutoTransAssgrpExpParser extends AbstractAutoTransExpParser<Map<String, FinalProcessAssgrp>> {

	private static final String Key_Entry = "entryentity";
	private static final String Key_AssgrpType = "assisttranstype";
	private static final String Key_AssgrpRowId = "assgrprow";
	private static final String Entity_Assgrp = "gl_finalprocess_assgrp";

	public AutoTransAssgrpExpParser(AutoTransGenVchInfo schemeInfo) {
		super(schemeInfo);
	}

	@Override
	public Map<String, FinalProcessAssgrp> parse() {
		Map<String, FinalProcessAssgrp> result = new HashMap<>(entries.size());

		List<String> rowIds = new ArrayList<>(entries.size());

		List<String> transInRowIds = new ArrayList<>(entries.size());

		// Every row's id is queried, but rows with data source type 2, 3 or 4 are never marked as
		// transfer-in.
		for (DynamicObject row : entries) {
			String rowId = row.getString(Key_Rowid);
			rowIds.add(rowId);
			// 这些数据来源类型不处理转入项
			String dataType = row.getString(Key_DataType);
			if ("4".equals(dataType)
					|| "3".equals(dataType)
					|| "2".equals(dataType)) {
				continue;
			}

			// 核算项类型为转入时记录行id
			String assgrpType = row.getString(Key_AssgrpType);
			// Assist type "2" marks a transfer-in row.
			if ("2".equals(assgrpType)) {
				transInRowIds.add(rowId);
			}
		}
		
		// Records are limited to the collected row ids and to the scheme's own org.
		QFilter filter = new QFilter(Key_AssgrpRowId, "in", rowIds);
		Long orgId = scheme.getLong(Key_OrgId);
		filter = filter.and(new QFilter(Key_Org, "=", orgId));

		Map<Object, DynamicObject> allAssgrpExps = BusinessDataServiceHelper.loadFromCache(Entity_Assgrp,
				filter.toArray());
		// The result is keyed by the record's row field. If two records share a row id, the later
		// one overwrites the earlier.
		for (DynamicObject assgrpExp : allAssgrpExps.values()) {
			String key = assgrpExp.getString(Key_AssgrpRowId);
			FinalProcessAssgrp value = FinalProcessAssgrp.create(assgrpExp.getDynamicObjectCollection(Key_Entry));
			// The return value of getHgIds is discarded; only its effect on value matters here.
			if (transInRowIds.contains(key)) {
				// 转入项预先取核算维度id
				value.getHgIds();
			}
			result.put(key, value);
		}

		return result;
	}
}
