/*
 * Evaluates the scheme's budget formulas in one remote call during construction. It collects
 * amount formulas from rows with data source 12 or 13 and quantity formulas from rows whose
 * quantity source is formula. Each formula is keyed by a UUID from QtyInitTask.getUUID. The
 * formulas go to the cm CalculateMsService together with fiscal year, period and org, and the
 * per-UUID results are parsed into BigDecimals. parse only reports what the constructor produced:
 * it throws a GLException listing each failed row's seq and message, or returns the value map.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans.QtyInitTask;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.IParser;

public class AutoTransBcmFormulaParser implements IParser<Map<String, BigDecimal>> {

	private  static final Log logger = LogFactory.getLog(AutoTransBcmFormulaParser.class);

	/**
	 * Holds the UUID to value map built in the constructor, excluding failed formulas.
	 */
	private Map<String, BigDecimal> calculateInfoMap;

	private final AutoTransGenVchInfo schemeInfo;
	private final DynamicObject schemeDyo;
	/**计算失败分录的seq值与错误信息*/
	private final HashMap<String, String> errorInfoMap;
	/**公式UUID与分录seq*/
	private final HashMap<String, String> seq2RowIDMap;
	private static final String Key_DataType = "datasourcetype";
	private static final String KEY_SEQ = "seq";
	// 预算取数公式
	private static final String Key_BCM_FORMULA = "bcmformulajson";
	private static final String KEY_Entry = "autotransentry";

	public AutoTransBcmFormulaParser(AutoTransGenVchInfo schemeInfo) {
		this.schemeInfo = schemeInfo;
		this.schemeDyo = schemeInfo.getDataEntity();
		// Both maps must exist before doParse runs, because doParse and doBcmResParse fill them.
		errorInfoMap = new HashMap<>(4);
		seq2RowIDMap = new HashMap<>(4);
		// doParse already assigns this field and returns the same map, so this assignment is
		// redundant but harmless.
		calculateInfoMap = doParse();
	}

	@Override
	public Map<String, BigDecimal> parse() {
		// Failures are recorded once, at construction, and never cleared, so every parse call
		// throws again.
		if(!errorInfoMap.isEmpty()){
			StringBuilder stringBuilder = new StringBuilder();
			errorInfoMap.forEach((key, value) -> stringBuilder.append(
					String.format(ResManager.loadKDString("第%1$s行的公式计算失败：%2$s ","AutoTransBcmFormulaParser_0","fi-gl-opplugin"),key, value)));
			throw new GLException(new ErrorCode("AutoTrans-bcm-formula-calculate-error",stringBuilder.toString()));
		}
		return calculateInfoMap;
	}

	private Map<String, BigDecimal> doParse() {
		Map<String, String> bcmFormulaCalculateInfo = new HashMap<>(12);
		//通用参数：年度、期间、组织
		Map<String, String> bcmCommonCalculateInfo = getCommonCalculateInfo();

		// Amount pass: the true flag in getUUID is used for amount formulas and false for quantity
		// formulas. A repeated UUID would overwrite both the formula and the seq recorded for it.
		schemeDyo.getDynamicObjectCollection(KEY_Entry).stream()
				.filter(entryRow -> "13".equals(entryRow.getString(Key_DataType))
						|| "12".equals(entryRow.getString(Key_DataType)))
				.filter(entryRow -> !StringUtils.isEmpty(entryRow.getString(Key_BCM_FORMULA)))
				.forEach(entryRow -> {
					String amountUUID = QtyInitTask.getUUID(entryRow, true);
					bcmFormulaCalculateInfo.put(amountUUID, entryRow.getString(Key_BCM_FORMULA));
					seq2RowIDMap.put(amountUUID, entryRow.getString(KEY_SEQ));
						});

		schemeDyo.getDynamicObjectCollection(KEY_Entry).stream()
				.filter(entryRow -> AutoTransQtyTypeEnum.formula.valueEquals(
						AutoTransQtyTypeEnum.valueOfHash(entryRow.getString(AutoTransConstant.Entry_QTY_FROM.toString()))))
				.filter(entryRow -> !StringUtils.isEmpty(entryRow.getString(AutoTransConstant.Entry_QTY_FORMULA.toString())))
				.forEach(entryRow -> {
					String amountUUID = QtyInitTask.getUUID(entryRow, false);
					bcmFormulaCalculateInfo.put(amountUUID, entryRow.getString(AutoTransConstant.Entry_QTY_FORMULA.toString()));
					seq2RowIDMap.put(amountUUID, entryRow.getString(KEY_SEQ));
				});

		//预算接口执行
		Map<String, BigDecimal> calculateInfoMap = parse2BcmCalculateInfo(bcmFormulaCalculateInfo,
				bcmCommonCalculateInfo);
		this.calculateInfoMap = calculateInfoMap;
		return this.calculateInfoMap;
	}

	private Map<String, String> getCommonCalculateInfo() {
		Map<String, String> res = new HashMap<>(12);
		// The year gets an "FY" prefix. The period becomes "M_M" plus the period number, so period
		// number 3 gives "M_M3".
		res.put("fy", "FY" + schemeInfo.getPeriodDyn().getString("periodyear"));
		res.put("period", "M"+"_M" + schemeInfo.getPeriodDyn().getString("periodnumber"));
		res.put("org", schemeDyo.getDynamicObject("org").getString("number") );

		return res;
	}

	// 调用预算公式计算接口
	private Map<String, BigDecimal> parse2BcmCalculateInfo(Map<String, String> bcmFormulaCalculateInfo,
			Map<String, String> bcmCommonCalculateInfo) {
		// All formulas go out in a single call, even when the map is empty. The reply is read as a
		// JSON object keyed by UUID, where each value holds "failed" and "v".
		String calculateResult = (String) DispatchServiceHelper.invokeBizService("fi", "cm",
				"CalculateMsService", "calculateFormulas",
				new Object[] { SerializationUtils.toJsonString(bcmFormulaCalculateInfo),
						SerializationUtils.toJsonString(bcmCommonCalculateInfo) });

		Map<String, BigDecimal> res = doBcmResParse(calculateResult);
		
		// Logs the formulas, the common info and the parsed values at info level for tracing.
		logger.info(String.format(
				"formula calculate for input:\nwith formula : %s \n with common info : %s \n and the result is : %s",
				SerializationUtils.toJsonString(bcmFormulaCalculateInfo),
				SerializationUtils.toJsonString(bcmCommonCalculateInfo),
				SerializationUtils.toJsonString(res)));

		return res;
	}

	/**
	 * For each UUID: if failed is Boolean true, the message in "v" is stored under the row's seq.
	 * Otherwise an empty "v" becomes zero and any other "v" is parsed, so "12.5" yields 12.5 and a
	 * non-numeric text throws NumberFormatException. A missing or non-boolean "failed" counts as
	 * success.
	 */
	private Map<String, BigDecimal> doBcmResParse(String calculateResult) {
		Map<String, BigDecimal> res = new HashMap<>(4);
		((Map<String, Map>) SerializationUtils.fromJsonString(calculateResult, Map.class))
				.forEach((key, value) -> {
					if(Boolean.TRUE.equals(value.get("failed"))){
						errorInfoMap.put(seq2RowIDMap.get(key),value.get("v").toString());
					}else{
						res.put(key, StringUtils.isEmpty(value.get("v").toString())? BigDecimal.ZERO : new BigDecimal(value.get("v").toString()));
					}
				});
		return res;
	}
}
