/*
 * Stand-in for the platform: exchange rates from the stand-in rate form bd_exrate (rate table, from currency orgcur,
 * to currency cur, rate excval, quotetype true for an indirect quotation, valid from effectdate to expirydate).
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rate row in force on the date: exchangeRate (as stored) and quoteType; empty when there is none. */
    public static Map<String, Object> getExchangeRateMap(long sourceCurrency, long targetCurrency, long exchangeTable, Date date) {
        Map<String, Object> result = new HashMap<>(2);
        if (sourceCurrency == targetCurrency) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject rate = findRate(sourceCurrency, targetCurrency, exchangeTable, date);
        if (rate != null) {
            result.put("exchangeRate", rate.getBigDecimal("excval"));
            result.put("quoteType", rate.getBoolean("quotetype"));
        }
        return result;
    }

    /**
     * The rate that turns an amount of the source currency into the target currency on the date (indirect
     * quotations inverted), or its inverse when {@code indirect}; null when the table has no rate in force.
     */
    public static BigDecimal getExchangeRateByQuoteType(Long sourceCurrency, Long targetCurrency, Long exchangeTable, Date date, boolean indirect) {
        if (sourceCurrency != null && sourceCurrency.equals(targetCurrency)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = findRate(sourceCurrency, targetCurrency, exchangeTable, date);
        if (rate == null || rate.getBigDecimal("excval").signum() == 0) {
            return null;
        }
        BigDecimal value = rate.getBigDecimal("excval");
        return rate.getBoolean("quotetype") != indirect ? BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP) : value;
    }

    private static DynamicObject findRate(Long sourceCurrency, Long targetCurrency, Long exchangeTable, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exchangeTable).and("orgcur", "=", sourceCurrency).and("cur", "=", targetCurrency);
        if (date != null) {
            filter.and("effectdate", "<=", date).and(new QFilter("expirydate", ">=", date).or("expirydate", "=", null));
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("QueryExchangeRate", "bd_exrate", "excval, quotetype, effectdate", new QFilter[]{filter}, "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0);
    }
}
