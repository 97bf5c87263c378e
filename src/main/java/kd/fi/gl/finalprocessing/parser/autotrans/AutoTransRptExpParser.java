/*
 * Gathers the rows that take their amount from a financial report formula and sends them in one
 * request to the "bcm" service "ReportToVoucherMsService". The request carries the org number, the
 * period year, the period number and one parameter map per row. The service reply is deserialized
 * into the result map. When no row qualifies, or the reply is blank, an empty map is returned and,
 * in the first case, no remote call is made.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;

/**
 * 财务报表类型公式解析类
 */
public class AutoTransRptExpParser extends AbstractAutoTransExpParser<Map<String, Object>> {

	private static final Log logger = LogFactory.getLog(AutoTransBcmFormulaParser.class);

    public AutoTransRptExpParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, Object> parse() {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object > parammap = new HashMap<>();

        DynamicObject curPeroid = schemeInfo.getCurPeroid();
        parammap.put("orgnumber", scheme.getDynamicObject("org").getString("number"));
        parammap.put("yearnumber", curPeroid.getString("periodyear"));
        // The first four characters of the period number are dropped and any "T" is removed.
        // Example: "202403" gives "03".
        parammap.put("periodnumber", curPeroid.getString("number").substring(4).replace("T", ""));

        List<Map<String, Object>> entryparams = new ArrayList<>(entries.size());
        // The list goes into parammap before it is filled; later additions show through the same
        // reference.
        parammap.put("entryparams", entryparams);

        for (DynamicObject row : entries) {
			int datasourcetype = row.getInt("datasourcetype");
			switch (datasourcetype) {
				// Only data source types 8 and 9 carry a report formula; every other type is
				// skipped by the switch.
				case 8:
				case 9:
                    Map<String, Object> entryparam = new HashMap<>();
                    String rptexp = row.getString("rptexp");
                    // A row with an empty rptexp adds no entry param, so the service never sees
                    // that row.
                    if (!StringUtils.isEmpty(rptexp)) {
                        entryparam.put("rownumber", row.getString("autorowid"));
                        entryparam.put("currencynumber", row.getDynamicObject("currencyid").getString("number"));
                        // rptexp holds a base64-serialized object; it is decoded here and then
                        // re-encoded with the whole parammap in the call below.
                        entryparam.put("param", SerializationUtils.deSerializeFromBase64(rptexp));
                        entryparams.add(entryparam);
                    }
					break;
			}
        }

        // The remote call runs only when at least one row produced an entry param.
        if(parammap.get("entryparams") != null && !((List<?>)parammap.get("entryparams")).isEmpty()) {
	        String rptResult = (String) DispatchServiceHelper.invokeBizService("fi", "bcm",
                    "ReportToVoucherMsService", "execute",
	                new Object[] {SerializationUtils.serializeToBase64(parammap)});
			// A blank reply leaves result as the empty map made at the start.
			if(StringUtils.isNotBlank(rptResult)) {
				result = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(rptResult);
            }
            // Both the request and the parsed reply are logged as JSON.
            logger.info(String.format(
                "financial report data fetch for input:\nwith parameter: %s \n and the result: %s",
                    SerializationUtils.toJsonString(parammap), SerializationUtils.toJsonString(result)));
	    }
        return result;
        }
}
