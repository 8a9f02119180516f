/*
 * Supports large-fund checks. getRate converts between currencies through the organisation's
 * accounting-system rate table, getFundThresholdInfo reads a fund organisation's threshold row,
 * and getBankRoll lists the names of internal institutions.
 */
package kd.tmc.sar.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 大额资金查询：汇率、资金组织门槛设置、内部金融机构名录
 */
public class LargeFundQueryHelper {

    /**
     * 原币折算为目标币的汇率：币种相同为 1，否则取组织核算体系的汇率表在今天有效的汇率。
     * 没有汇率时为 0（与报表取汇率一致），折算金额为 0，达不到门槛。
     */
    public static BigDecimal getRate(Long srcCurrency, Long targetCurrency, Long orgId) {
        // A null source currency skips this shortcut even when the target is also null, and falls
        // through to the rate lookup.
        if (srcCurrency != null && srcCurrency.equals(targetCurrency)) {
            return BigDecimal.ONE;
        }
        DynamicObjectCollection acctSys = QueryServiceHelper.query("bd_accountingsys_base", "exratetable",
                new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
        // With no accounting-system row, a null table id is passed on to the lookup.
        Long exRateTable = acctSys.isEmpty() ? null : acctSys.get(0).getLong("exratetable");
        BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurrency, targetCurrency, exRateTable,
                DateUtils.getCurrentDate(), false);
        return rate == null ? BigDecimal.ZERO : rate;
    }

    /**
     * 资金组织的门槛设置（currency 为门槛币种 id），未设置时为 null
     */
    public static DynamicObject getFundThresholdInfo(DynamicObject fundOrg) {
        // fundOrg must be non-null and carry an id; only the first matching setting is used.
        DynamicObjectCollection settings = QueryServiceHelper.query("sar_fundthreshold", "id, fundorg, currency",
                new QFilter[]{new QFilter("fundorg", "=", fundOrg.getLong("id"))});
        return settings.isEmpty() ? null : settings.get(0);
    }

    /**
     * 内部金融机构名录：作为内部借款债权人剔除的名称
     */
    public static List<String> getBankRoll() {
        // A null filter reads every row; the names come back in query order and may repeat.
        return QueryServiceHelper.query("sar_bankroll", "name", null).stream()
                .map(row -> row.getString("name")).collect(Collectors.toList());
    }
}
