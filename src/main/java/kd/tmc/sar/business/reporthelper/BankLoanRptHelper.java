/*
 * Builds the bank-loan report as of one cut-off date and exports it to CSV. The filter selects
 * approved bank loans and confirmed entrusted loans that had started by the date and were still
 * open, or were closed on or after it. setNewValue enriches the queried rows in batches of up to
 * 999 ids: organisation and base-rate id, then a balance from drawdown minus repayment records up
 * to the date. It then looks up the latest base rates and hands everything to fillAmount.
 * fillAmount writes the balance, the converted balance and the rate, and flags rows whose rate or
 * exchange rate cannot be found.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/**
 * @Description 银行借款生成辅助类
 */
public class BankLoanRptHelper extends ReportBaseHelper implements IReportBaseHelper {

    /**
     * 数据执行导出并返回下载地址
     *
     * @param dateParam 统计参数
     * @param isTask    是否定时任务
     * @return
     */
    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        // Single-date entry point: the queried rows go through getQueryQFilter and setNewValue
        // before they are written out under the same entity and export-scheme keys.
        DynamicObjectCollection collection = super.queryDataCollection(dateParam, "sar_banklending", "sar_banklending_EXPT_S", "QueryBankLoanDataSet");

        // A null date is sent as an empty end-date string rather than skipped, so the export
        // always receives both keys.
        HashMap<String, String> params = new HashMap<>(2);
        //截止日期参数
        params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.BANKLOAN.getValue());

        return RptExportCsvHelper.export(collection, "sar_banklending", "sar_banklending_EXPT_S", params, isTask);
    }

    /**
     * This report is cut at a single date, so the date-range overload produces no export and
     * returns null.
     */
    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        return null;
    }

    /**
     * All four conditions are ANDed. Inside the type check, bank loans (loan, sl) pass whatever
     * their confirm status, while entrusted loans (entrust, ec) must also be confirmed.
     */
    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        //单据已审核
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, BillStatus.C.name());

        //最小借款日期小于等于参数日期
        QFilter bizdateFilter = new QFilter("minbizdate", QCP.less_equals, dateParam);

        //合同即时性：借款未结清 或者（单据已结清 并且 结清日期大于等于参数日期）
        QFilter bizNotClose = new QFilter("contractstatus", QCP.in, Arrays.asList("A", "B", "C", "E"));
        // For a contract in state D, the closing date must be on or after the cut-off, so a loan
        // closed later still counts as open on that date.
        QFilter bizCloseout = new QFilter("contractstatus", QCP.equals, "D").and(new QFilter("closeoffdate", QCP.large_equals, dateParam));

        QFilter bizFilter = bizNotClose.or(bizCloseout);

        //已确认
        QFilter confirmFilter = new QFilter("confirmstatus", QCP.equals, "yetconfirm");
        //银行借款
        QFilter banktypeFilter = new QFilter("srcloantype", QCP.in, Arrays.asList("loan", "sl"));
        //委托贷款
        QFilter enttypeFilter = new QFilter("srcloantype", QCP.in, Arrays.asList("entrust", "ec"));

        /*
         * 银行借款，或者已确认的委托贷款
         */
        QFilter confirmStatusFilter = banktypeFilter.or(enttypeFilter.and(confirmFilter));

        return billstatusFilter.and(confirmStatusFilter).and(bizdateFilter).and(bizFilter);
    }

    /*
     * 填充动态属性
     * */
    @Override
    public void setNewValue(List<DynamicObject> dataCollection, Date endDate, Set<Long> needSelectIds) {
        // The initial capacity is capped at 999 because the set is cleared each time it reaches
        // 999 ids, so it never holds more.
        Set<Long> ids = new HashSet<>(dataCollection.size() > 999 ? 999 : dataCollection.size());
        Map<Long, Long> id2Org = new HashMap<>(dataCollection.size());
        // Filled only when at least one floating-rate loan exists; it holds the distinct base-rate
        // ids to look up.
        Set<Long> queryReferencerate;
        //取不到借款单主表余额的数据
        Set<Long> notQueryIds = new HashSet<>(16);
        //借款单余额，是流水金额合计
        Map<Long, BigDecimal> id2Amount = new HashMap<>(16);
        // Maps a base-rate id to the latest price on or before the end date, filled by queryRate.
        Map<Long, BigDecimal> rateId2rate = new HashMap<>(16);
        // Maps a loan id to its base-rate id, for floating-rate loans only; fillAmount later uses
        // this map to decide whether a loan is floating.
        Map<Long, Long> id2referencerate = new HashMap<>(16);

        //比较属性
        boolean first = true;
        // All rows share one entity type, so the first row alone decides whether org, rate type
        // and base rate must be fetched from the database instead of being read from the row.
        boolean needQueryOrgAndSource = false;

        for (DynamicObject dyn : dataCollection) {
            if (first) {
                //如果导出属性中不包含org、interestratetype或referencerate，则额外加载,兼容
                if (dyn.getDataEntityType().getProperties().get("org") == null || dyn.getDataEntityType().getProperties().get("interestratetype") == null || dyn.getDataEntityType().getProperties().get("referencerate") == null) {
                    needQueryOrgAndSource = true;
                }
                //只做一次
                first = false;
            }

            // Ids outside needSelectIds go to notQueryIds, and fillAmount leaves those rows
            // untouched: no balance, conversion or rounding.
            Long id = dyn.getLong("id");

            //过滤满足这些条件的才查询流水
            if (needSelectIds.contains(id)) {
                //组成id集合
                ids.add(id);
                //导出属性齐全时，直接取组织和基准利率
                if (!needQueryOrgAndSource) {
                    // Only selected ids get an organisation, and fillAmount needs that
                    // organisation to find an exchange-rate table.
                    id2Org.put(dyn.getLong("id"), dyn.getLong("org_id"));

                    //获取需要查询基准利率的数据,只有浮动利率才有
                    if ("float".equals(dyn.getString("interestratetype"))) {
                        id2referencerate.put(dyn.getLong("id"), dyn.getLong("referencerate"));
                    }
                }
            } else {
                notQueryIds.add(id);
            }

            //如果查的太多，直接分批查询
            if (ids.size() >= 999) {
                //批量查询组织和利率类型
                if (needQueryOrgAndSource) {
                    // Both queries must run before the set is cleared, because the set is passed
                    // as the IN list. For example, 2500 selected ids run as batches of 999, 999
                    // and a final 502 after the loop.
                    queryNotExportProperty(ids, id2Org, id2referencerate);
                }

                //查询流水
                queryRepaymentBill(id2Amount, ids, endDate);
                ids.clear();
            }
        }
        // Flushes the final partial batch, or the only batch when there were fewer than 999
        // selected ids.
        if (ids.size() > 0) {
            //批量查询组织和利率类型
            if (needQueryOrgAndSource) {
                queryNotExportProperty(ids, id2Org, id2referencerate);
            }

            //查询流水
            queryRepaymentBill(id2Amount, ids, endDate);
        }

        //因为没有分批查询利率，所以可能存在大于999的情况，但是人员设置的浮动利率基准很少的概率极小
        if (id2referencerate.size() > 0) {
            // Several loans can share one base rate, so the values are de-duplicated before the IN
            // query; this query is not split into batches.
            queryReferencerate = new HashSet<>(id2referencerate.values());
            queryRate(queryReferencerate, endDate, rateId2rate);
        }

        //填充本币金额和币种汇率
        fillAmount(id2Org, dataCollection, notQueryIds, id2Amount, endDate, rateId2rate, id2referencerate);
    }

    /**
     * 查询未导出的属性值
     *
     * @param ids
     * @param id2Org
     */
    public static void queryNotExportProperty(Set<Long> ids, Map<Long, Long> id2Org, Map<Long, Long> id2referencerate) {
        // 查询借款单组织
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.BankLendingListPlugin",
                "sar_banklending", "id,org,interestratetype,referencerate", new QFilter[]{new QFilter("id", QCP.in, ids)}, "")) {
            // Only rows whose rate type is float get a base-rate entry; fixed-rate loans keep
            // their stored interest rate.
            for (Row row : dataSet) {
                // Loads the organisation, rate type and base rate from the loan entity for one
                // batch of ids.
                id2Org.put(row.getLong("id"), row.getLong("org"));

                //获取需要查询基准利率的数据,只有浮动利率才有
                if ("float".equals(row.getString("interestratetype"))) {
                    id2referencerate.put(row.getLong("id"), row.getLong("referencerate"));
                }
            }
        }
    }

    /**
     * 查询还款单
     *
     * @param id2Amount
     * @param ids
     * @param bizDate
     */
    public static void queryRepaymentBill(Map<Long, BigDecimal> id2Amount, Set<Long> ids, Date bizDate) {
        //查询流水，并按借款id汇总
        //单据已审核
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, BillStatus.C.name());
        //已确认
        QFilter confirmFilter = new QFilter("confirmstatus", QCP.equals, "yetconfirm");
        //流水日期小于等于参数日期
        QFilter startFilter = new QFilter("bizdate", QCP.less_equals, bizDate);
        //借款id
        QFilter contractIdFilter = new QFilter("loancontractbill", QCP.in, ids);

        //查询放款流水
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.BankLendingListPlugin",
                "cfm_loanbill", "loancontractbill,drawamount", new QFilter[]{contractIdFilter, statusFilter, confirmFilter, startFilter}, "loancontractbill")) {
            // Drawdowns are summed per loan. For example, two approved, confirmed drawdowns of 100
            // and 50 dated on or before the cut-off give 150.
            for (Row row : ds) {
                // Adds the drawdown amounts to any value already in the map; the draw and
                // repayment queries share the same four filters.
                id2Amount.compute(row.getLong("loancontractbill"), (k, v) -> v == null ? row.getBigDecimal("drawamount") : v.add(row.getBigDecimal("drawamount")));
            }
        }

        //查询还款流水
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.BankLendingListPlugin",
                "cfm_repaymentbill", "loancontractbill,loans.e_repayamount", new QFilter[]{contractIdFilter, statusFilter, confirmFilter, startFilter}, "loancontractbill")) {
            // Repayments are subtracted from the same running total. With draws of 150 and a
            // repayment of 30, the balance is 120. A loan with repayments but no drawdowns ends up
            // negative.
            for (Row row : ds) {
                // Each row carries one repayment-entry amount, so a repayment bill with several
                // entries for the loan subtracts each entry.
                id2Amount.compute(row.getLong("loancontractbill"), (k, v) -> v == null ? row.getBigDecimal("loans.e_repayamount").negate() : v.subtract(row.getBigDecimal("loans.e_repayamount")));
            }
        }
    }

    /**
     * 查询基准利率
     *
     * @param queryReferencerate
     * @param bizDate
     * @param rateId2rate
     */
    public static void queryRate(Set<Long> queryReferencerate, Date bizDate, Map<Long, BigDecimal> rateId2rate) {
        //查询基准利率
        if (queryReferencerate.size() > 0) {
            // The sort by rate id, then business date descending, puts the newest enabled price on
            // or before the date first for each base rate.
            try (DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.BankLendingListPlugin",
                    "md_datarate", "referrate,endprice,bizdate", new QFilter[]
                            {new QFilter("referrate", QCP.in, queryReferencerate), new QFilter("enable", QCP.equals, "1"), new QFilter("bizdate", QCP.less_equals, bizDate)}, "referrate,bizdate desc")) {
                //取第一个就行，按业务日期降序。
                for (Row row : ds) {
                    // computeIfAbsent keeps only the first row per rate id, which is the latest
                    // price; older rows are ignored. An empty input set skips the query, leaving
                    // the map empty.
                    rateId2rate.computeIfAbsent(row.getLong("referrate"), k -> row.getBigDecimal("endprice"));
                }
            }
        }
    }

    /**
     * 填充本币金额和币种汇率
     *
     * @param id2Org
     * @param dataCollection
     * @param notQueryIds
     * @param id2Amount
     * @param endDate
     * @param rateId2rate
     * @param id2referencerate
     */
    public static void fillAmount(Map<Long, Long> id2Org,
                                  List<DynamicObject> dataCollection,
                                  Set<Long> notQueryIds,
                                  Map<Long, BigDecimal> id2Amount,
                                  Date endDate,
                                  Map<Long, BigDecimal> rateId2rate,
                                  Map<Long, Long> id2referencerate) {
        //查理财基础数据中汇率表
        Set<Long> orgIds = new HashSet<>(id2Org.values());
        // Organisations with no row in this query get no exchange-rate table, which later sends
        // their foreign-currency loans down the failed-check path.
        Map<Long, Long> org2exratetable = new HashMap<>(id2Org.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.BankLendingListPlugin",
                "sar_cashmgtinit", "org,exratetable", new QFilter[]{new QFilter("org", QCP.in, orgIds)}, "org")) {
            for (Row row : ds) {
                org2exratetable.put(row.getLong("org"), row.getLong("exratetable"));
            }
        }

        //比较属性
        boolean first = true;
        // Check results are written only when the export type has both the datacheck and errormsg
        // properties; otherwise a failure leaves those fields unchanged.
        boolean hasCheckProp = false;

        //填充本币字段 和 币种汇率
        for (DynamicObject dyn : dataCollection) {
            if (first) {
                //导出属性中包含校验字段时，才设置校验结果
                if (dyn.getDataEntityType().getProperties().get("datacheck") != null && dyn.getDataEntityType().getProperties().get("errormsg") != null) {
                    hasCheckProp = true;
                }
                //只做一次
                first = false;
            }

            //不需要查询的数据，不填充
            if (notQueryIds.contains(dyn.getLong("id"))) {
                continue;
            }

            //借款余额 = 放款流水求和 - 还款流水求和
            BigDecimal balance = id2Amount.get(dyn.getLong("id"));
            if (balance == null) {
                // A selected loan with no matching draw or repayment record in the period gets a
                // balance of 0.00 rather than an empty field.
                balance = BigDecimal.ZERO;
            }
            balance = balance.setScale(2, RoundingMode.HALF_UP);

            //借款余额
            dyn.set("loanbalance", balance);

            //币种是否人民币
            Long currencyId = dyn.getLong("currency.id");
            // Currency id 1 is also the target currency passed to the exchange-rate lookup below,
            // so the balance is copied unconverted.
            if (currencyId == 1L) {
                //本币相同
                dyn.set("loanbalancecny", balance);
            } else {
                // Org lookup chain: loan id to organisation from id2Org, then organisation to rate
                // table. A missing link or table id 0 skips conversion.
                Long exratetable = org2exratetable.get(id2Org.get(dyn.getLong("id")));
                if (exratetable != null && exratetable != 0L) {
                    // Converts from the loan currency to currency 1 using the organisation's table
                    // as of the end date.
                    BigDecimal exchangeRate = ReportBaseHelper.getExchangeRateFromCache(currencyId, 1L, exratetable, endDate);
                    if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        //设置批次数据校验正常还是失败
                        if (hasCheckProp) {
                            dyn.set("datacheck", "notpass");
                            dyn.set("errormsg", "B");
                        }

                        // A missing or zero rate is replaced by zero, so the converted balance
                        // becomes 0.00 and the row is marked with code B.
                        exchangeRate = BigDecimal.ZERO;
                    }
                    dyn.set("loanbalancecny", balance.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP));
                } else if (hasCheckProp) {
                    //设置批次数据校验正常还是失败
                    dyn.set("datacheck", "notpass");
                    // Without a usable rate table, loanbalancecny is not set at all; the row is
                    // only marked with code B when the check fields exist.
                    dyn.set("errormsg", "B");
                }
            }

            //本金金额
            if (dyn.getBigDecimal("amount") != null) {
                // The principal is rounded to two places for display; a null principal stays null.
                dyn.set("amount", dyn.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP));
            }

            //利率,因为存的是百分数，必须按百分数计算
            //固定利率，则直接取放款利率，即原始值
            //浮动利率  基准利率+基差
            Long rateId = id2referencerate.get(dyn.getLong("id"));
            // A floating rate is stored as a spread in percent and becomes spread plus base rate.
            // For example, 0.50 plus a base of 3.45 gives 3.95.
            if (rateId != null) {
                BigDecimal rate = rateId2rate.get(rateId);

                if (rate == null) {
                    //设置批次数据校验正常还是失败
                    if (hasCheckProp) {
                        // A floating-rate loan with no base price on or before the date is marked
                        // with code A. Its rate is set to zero only when the check fields exist.
                        dyn.set("datacheck", "notpass");
                        dyn.set("errormsg", "A");
                        dyn.set("interestrate", BigDecimal.ZERO);
                    }

                    // Skips the remaining rate handling for this row; the balance fields set above
                    // are kept.
                    continue;
                }

                dyn.set("interestrate", dyn.getBigDecimal("interestrate").add(rate).setScale(2, RoundingMode.HALF_UP));
            } else if (dyn.getBigDecimal("interestrate") != null) {
                // Fixed-rate loans, and rows whose rate-type information was never loaded because
                // they were not selected, keep their stored rate, rounded to two places.
                dyn.set("interestrate", dyn.getBigDecimal("interestrate").setScale(2, RoundingMode.HALF_UP));
            }
        }
    }
}
