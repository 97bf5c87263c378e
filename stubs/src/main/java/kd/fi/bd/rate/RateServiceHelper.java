// Stand-in for the sibling module's kd.fi.bd.rate.RateServiceHelper.
package kd.fi.bd.rate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rates of the stand-in's rate entity bd_exrate: one row per (currency, tocurrency, effectdate) with the
 * rate, its quotation type ("1" indirect, otherwise direct) and its precision. The row in force on a
 * date is the latest one effective on or before it.
 */
public class RateServiceHelper {

    /** Quotation type of the pair on the date; direct when no rate is kept for the pair. */
    public static RateType getRateType(long currencyId, long baseCurrencyId, Date date) {
        DynamicObject rate = rateInForce(currencyId, baseCurrencyId, date);
        return rate != null && "1".equals(rate.getString("quotetype")) ? RateType.INDIRECT : RateType.DIRECT;
    }

    /**
     * Precision of the pair's rate on the date (6 when no rate or no precision is kept). The stand-in keeps
     * one rate list, so the exchange-rate table argument does not narrow it.
     */
    public static int getRatePrecision(long currencyId, long baseCurrencyId, long exrateTableId, Date date) {
        DynamicObject rate = rateInForce(currencyId, baseCurrencyId, date);
        return rate == null || rate.getInt("precision") <= 0 ? 6 : rate.getInt("precision");
    }

    private static DynamicObject rateInForce(long currencyId, long toCurrencyId, Date date) {
        QFilter filter = new QFilter("currency", "=", currencyId).and(new QFilter("tocurrency", "=", toCurrencyId));
        if (date != null) {
            filter.and(new QFilter("effectdate", "<=", date));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "quotetype,precision", filter.toArray(), "effectdate desc");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
