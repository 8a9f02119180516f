/*
 * Exports the report for sar_findebtsbill on a scan date and recalculates amount and balance for
 * selected rows. executeReportExport queries through queryDataCollection and writes CSV via
 * RptExportCsvHelper.export. setNewValue subtracts repayments up to the end date from each amount
 * to get the balance. When the currency id is not 1, it converts amount and balance with the
 * organisation's exchange rate table, and flags and zeroes rows whose rate cannot be found. Its
 * two lookups, repayments grouped per bill and a one-entry currency-to-table map per bill, are
 * built before the loop runs.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.CheckDataEnum;
import kd.tmc.sar.common.enums.ReportTypeEnum;

public class SupplyFinanceRptHelper extends ReportBaseHelper implements IReportBaseHelper {

    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {

        // 业务表单
        String entityNumber="sar_findebtsbill";
        // 模板
        String templateNumber ="sar_findebtsbill_EXPT_S";
        // getDataSet
        String algoKey = "QuerySupplyFinanceBillDataSet";
        DynamicObjectCollection collection =super.queryDataCollection(dateParam,entityNumber,templateNumber,algoKey);


        // 参数
        HashMap<String, String> params = new HashMap<>(2);
        // yyyy-MM-dd matches the pattern RptExportCsvHelper.export uses to parse enddate back into
        // a Date.
        params.put("enddate",dateParam==null? "":DateUtils.formatString(dateParam,"yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.SUPPLYFINANCE.getValue());

        // 导出
        return RptExportCsvHelper.export(collection,entityNumber,templateNumber,params,isTask);
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        // The start/end overload returns null, so no file is produced for a date range.
        return null;
    }

    /**
     * 构造查询条件
     *
     * @param dateParam 扫描日期
     * @return QFilter
     */
    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        // Selects bills with billstatus C that started on or before D and are either not yetrepay,
        // or yetrepay with repaydate on or after D. A bill repaid exactly on D is still included
        // by the >=.
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        QFilter startDateFilter = new QFilter("startdate", "<=", dateParam);
        QFilter businessStatus = new QFilter("bizstatus", "!=", "yetrepay");
        businessStatus.or(new QFilter("bizstatus", "=", "yetrepay")
                .and(new QFilter("repaydate", ">=", dateParam)));
        qFilter = qFilter.and(startDateFilter).and(businessStatus);
        return qFilter;
    }

    /**
     * 重写特殊字段的值
     *
     * @param dataCollection 过滤的数据
     * @param endDate        过滤日期
     * @param needSelectIds  需要重写值的数据条件
     */
    @Override
    public void setNewValue(List<DynamicObject> dataCollection, Date endDate, Set<Long> needSelectIds) {
        // 查询scf_finrepaybill的关联融资未表单数据，按融资单分组
        Map<Long, List<DynamicObject>> map = queryEntityData(needSelectIds, endDate);
        // 查询汇率表数据
        Map<Long, Map<Long, Long>> exchangeRateTable = queryExchangeRateTable(dataCollection);

        // Rows whose id is not in needSelectIds are skipped by returning from the lambda, so they
        // keep their queried amount and balance.
        dataCollection.forEach(v -> {
            long id = v.getLong("id");
            // 查询的数据如何不可以进行修改，则不能赋值
            if (!needSelectIds.contains(id)) {
                return;
            }
            // 融资金额
            BigDecimal amount = v.getBigDecimal("amount");
            // sums为累计还款金额，当entity为空时，累计还款金额为0
            BigDecimal balance = amount.subtract(sumAmount(id, map));

            // balance is the amount minus summed repayments; for example, amount 1000 with
            // repayments 300 and 200 gives 500. A row with no rate-map entry keeps its queried
            // values, and no balance is written for it.
            Map<Long, Long> currMap = exchangeRateTable.get(id);
            if (currMap != null) {
                // 获取到该条数据币别id和汇率表id
                Iterator<Map.Entry<Long, Long>> iterator = currMap.entrySet().iterator();
                // Each inner map holds exactly one currency-to-table entry built in
                // queryExchangeRateTable, so only the first entry is read.
                if (iterator.hasNext()) {
                    Map.Entry<Long, Long> next = iterator.next();
                    Long currencyId = next.getKey();
                    Long rateTableId = next.getValue();
                    // 币别不是人民币才进行汇率的换算
                    if (currencyId != 1) {
                        // Currencies other than 1 are converted to currency 1L. A missing rate
                        // table and a rate equal to BigDecimal.ZERO both count as an unavailable
                        // rate.
                        boolean rateIsExist = true;
                        // 汇率表id不为空才可以进行汇率的查询
                        if (rateTableId != null) {
                            BigDecimal exchangeRate = ReportBaseHelper.getExchangeRateFromCache(currencyId, 1L, rateTableId, endDate);
                            if (exchangeRate.equals(BigDecimal.ZERO)) {
                                rateIsExist = false;
                            }else {
                                // 换算金额
                                v.set("amount", amount.multiply(exchangeRate));
                                v.set("balance", balance.multiply(exchangeRate));
                            }
                        } else {
                            rateIsExist = false;
                        }
                        // 查询不到汇率表或者汇率，则设置数据状态为红叉，错误原因为汇率未维护，金额为0
                        if (rateIsExist == false) {
                            // The check flag and error code B are set only if the row has those
                            // properties. Amount and balance are zeroed in every case, so an
                            // unconverted amount never reaches the export.
                            if (v.containsProperty("datacheck")) {
                                v.set("datacheck", CheckDataEnum.NOT_PASS.getCode());
                            }
                            if (v.containsProperty("errormsg")) {
                                v.set("errormsg", "B");
                            }
                            v.set("amount", BigDecimal.ZERO);
                            v.set("balance", BigDecimal.ZERO);
                        }
                    } else {
                        // Currency 1 needs no conversion: amount stays as queried, and only
                        // balance is written.
                        v.set("balance", balance);
                    }
                }
            }
        });
    }

    /**
     * 查询实体数据，筛选审核成功且入账日期小于等于传入日期的数据
     *
     * @param ids 融资单号
     * @param endDate 传入日期
     * @return 按融资单分组的数据，以map形式返回
     */
    private Map<Long, List<DynamicObject>> queryEntityData(Set<Long> ids, Date endDate) {
        // 条件：关联融资未表的数据 审核成功 入账日期小于等于传入日期
        QFilter qFilter = new QFilter("findebtsbillf7", "in", ids);
        // Only repayments with billstatus C and a bizdate on or before endDate count. Rows with a
        // null bizdate are dropped before grouping by findebtsbillf7.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter dateFilter = new QFilter("bizdate", "<=", endDate);

        // 进行筛选，按关联融资未表单据分组
        return QueryServiceHelper.query("scf_finrepaybill",
                "findebtsbillf7,amount,bizdate", new QFilter[]{qFilter, statusFilter, dateFilter})
                .stream()
                .filter(v -> v.get("bizdate") != null)
                .collect(Collectors.groupingBy(p -> p.getLong("findebtsbillf7")));
    }

    /**
     * 累加还款金额
     *
     * @param id 融资表单id
     * @param map 融资未分组的数据
     * @return 还款金额
     */
    private BigDecimal sumAmount(Long id, Map<Long, List<DynamicObject>> map) {
        // An id of null or 0, or an id with no repayment group, sums to zero, so the balance
        // equals the full amount.
        if (id == null || id == 0) {
            return BigDecimal.ZERO;
        }
        List<DynamicObject> dys = map.get(id);
        if (dys == null || dys.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        // The sum is not rounded, so the balance keeps the scale of the input amounts.
        for (DynamicObject dy : dys) {
            total = total.add(dy.getBigDecimal("amount"));
        }
        return total;
    }

    /**
     * 查询融资未表汇率表数据
     *
     * @param dataCollection 融资未表数据
     * @return 汇率表数据
     */
    private Map<Long, Map<Long, Long>> queryExchangeRateTable(List<DynamicObject> dataCollection) {

        // 结果集：{融资未表单id：{币别id：汇率表id}}
        Map<Long, Map<Long, Long>> result = new HashMap<>();

        // 收集融资未id和币别
        List<Long> idList = dataCollection.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        // org_id and currency_id are looked up for every row of the collection by id.
        QFilter qFilter = new QFilter("id", "in", idList);
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("sar_findebtsbill", "id, org_id, currency_id", new QFilter[]{qFilter});

        // 汇率表
        List<Long> orgIdList = orgCollection.stream()
                .filter(p -> p.get("org_id") != null && p.get("currency_id") != null && p.getLong("currency_id") != 1)
                .map(p -> p.getLong("org_id")).distinct().collect(Collectors.toList());

        // 组织对应汇率表的缓存，使用map缓存
        Map<Long, Long> tableMap = new HashMap<>(8);

        // sar_cashmgtinit is queried only for organisations that own a bill in a currency other
        // than 1. When there are none, no query is made and tableMap stays empty.
        if (orgIdList.size() > 0) {
            QFilter orgQFilter = new QFilter("org.id", "in", orgIdList);
            DynamicObjectCollection exratetableCollection = QueryServiceHelper.query("sar_cashmgtinit"
                    , "org.id, exratetable.id", new QFilter[]{orgQFilter});

            // 每个组织只取第一条汇率表
            for (DynamicObject obj : exratetableCollection) {
                // putIfAbsent keeps the first exratetable returned for each organisation and
                // ignores later ones.
                tableMap.putIfAbsent(obj.getLong("org.id"), obj.getLong("exratetable.id"));
            }
        }

        // 融资未表数据处理
        for (DynamicObject org : orgCollection) {
            Map<Long, Long> map = new HashMap<>(1);
            if (org.getLong("currency_id") != 1) {
                // tableMap.get yields null for an organisation without a sar_cashmgtinit record,
                // and setNewValue treats that as a missing rate.
                map.put(org.getLong("currency_id"), tableMap.get(org.getLong("org_id")));
            } else {
                // 币别==1的时候，不取查询不进行设置，这时候赋值为0
                map.put(1L, 0L);
            }
            // Every queried bill gets a one-entry map. Currency 1 maps to table 0, which
            // setNewValue never reads because it skips conversion for currency 1.
            result.put(org.getLong("id"), map);
        }

        return result;
    }
}
