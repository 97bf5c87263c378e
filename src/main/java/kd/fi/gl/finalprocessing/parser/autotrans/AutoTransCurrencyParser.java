package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
        // Rates are taken as of the end date of the current period.
        long curPeriodId = schemeInfo.getCurPeriodId();

        DynamicObject endDateDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate",
            new QFilter("id", "=", curPeriodId).toArray());

        // When the period record is missing, a null date is passed to the rate lookup.
        Date endDate = endDateDyn == null ? null : endDateDyn.getDate("enddate");

		Map<String, BigDecimal> row2rate = new HashMap<>(this.entries.size());

		for (DynamicObject row : entries) {
			long targetCurrencyId = row.getLong(Key_CurrencyId);
			
			BigDecimal rate = GLUtil.getExchangeRate(accountBookInfo.getExrateTableId(),
					targetCurrencyId, accountBookInfo.getBaseCurrencyId(), endDate);
			
			// When no rate is found, 1 is used, so the amount carries over unconverted rather than
			// failing.
			if (rate == null) {
				rate = BigDecimal.ONE;
			}
			
			row2rate.put(row.getString(Key_Rowid), rate);
		}
		
		return row2rate;
	}

}
