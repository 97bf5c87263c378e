/*
 * Gives each scheme entry row, keyed by row id, the rate from its currency to the account book's
 * base currency. The rate comes from the book's exchange rate table on the end date of the
 * scheme's current period. If the table has no rate, the fallback rules in the loop decide between
 * the row's own rate and 1, or reject the scheme.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.util.GLUtil;

public class AutoTransCurrencyParser extends AbstractAutoTransExpParser<Map<String, BigDecimal>> {
	
	private static final String Key_CurrencyId = "currencyid_id";

	public AutoTransCurrencyParser(AutoTransGenVchInfo schemeInfo) {
		super(schemeInfo);
	}
	
	/**
	 * 返回每个分录对应的汇率信息
	 * @return key:分录上的唯一id,value:汇率值
	 * */
	@Override
	public Map<String, BigDecimal> parse() {
        long curPeriodId = schemeInfo.getCurPeriodId();

        // If the period is not found, endDate stays null and is still passed to the rate lookup.
        DynamicObject endDateDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate",
            new QFilter("id", "=", curPeriodId).toArray());

        Date endDate = endDateDyn == null ? null : endDateDyn.getDate("enddate");

		Map<String, BigDecimal> row2rate = new HashMap<>(this.entries.size());

		for (DynamicObject row : entries) {
			long targetCurrencyId = row.getLong(Key_CurrencyId);
			
			BigDecimal rate = GLUtil.getExchangeRate(accountBookInfo.getExrateTableId(),
					targetCurrencyId, accountBookInfo.getBaseCurrencyId(), endDate);
			
			// When no rate is found, the rate on the row is used; else 1, for the base currency and
			// for rows that take both amounts from the balance. Any other row fails its scheme.
			if (rate == null) {
				BigDecimal rowRate = row.getBigDecimal("rate");
				String dataType = row.getString(Key_DataType);
				// Only a strictly positive row rate is used; a zero or negative rate falls through
				// to the next checks.
				if (rowRate != null && rowRate.signum() > 0) {
					rate = rowRate;
				} else if (targetCurrencyId == 0L || targetCurrencyId == accountBookInfo.getBaseCurrencyId()
						|| "2".equals(dataType) || "3".equals(dataType) || "4".equals(dataType)) {
					rate = BigDecimal.ONE;
				} else {
					// The reported row number is one-based, so the third entry row reports 3.
					throw new KDBizException(String.format(ResManager.loadKDString("自动转账方案第%1$s行的币别在期末没有汇率。",
							"AutoTransCurrencyParser_0", "fi-gl-opplugin"), entries.indexOf(row) + 1));
				}
			}
			
			// Rows sharing a row id overwrite each other, and the last row wins.
			row2rate.put(row.getString(Key_Rowid), rate);
		}
		
		return row2rate;
	}

}
