/*
 * Selects audited capital loan bills whose draw amount, once converted, reaches a large-amount
 * threshold and that are still not fully repaid by the report period end, then turns them into
 * report data. billF7Evt uses this test to narrow a picker by appending an id filter. queryBizData
 * runs the same test, reloads the surviving bills and maps each one through dynamicObjectToBean.
 * billCloseCallBack writes one chosen bill into a data model. The last two derive their values the
 * same way: the amount is converted by an exchange rate, expiry prefers the renewal date, the due
 * amount is summed over repayment plan rows inside the period, and the year rate comes from
 * getLatestRate.
 */
package kd.tmc.sar.business.service.debt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.business.opservice.debt.DebtDetailBillBean;
import kd.tmc.sar.common.builder.DebtBillQueryFieldBuilder;
import kd.tmc.sar.common.enums.BillTypeEnum;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;
import kd.tmc.sar.common.helper.LargeFundUseMatchHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 资金借款单
 *
 */
public class CfmLoanBillService implements IDebtBillService {
    private static final Log LOGGER = LogFactory.getLog(CfmLoanBillService.class);

    /**
     * 查询字段
     */
    private static final String QUERY_SET = "id"
            + ", billno"
            + ", org"
            + ", bizdate"
            + ", accountbank"
            + ", currency"
            + ", drawamount"
            + ", latestrate"
            + ", sourcebillid"
            + ", description"
            + ", bitbackinfo"
            + ", textcreditor";

    /**
     * Returns nothing. It runs the threshold and repayment test over the matching bills and
     * appends one "id in" filter to qFilters, so the caller's list is the real output. When
     * offInternalLoan is set, unitTextSet also grows.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg
            , boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {

        // The false flag marks the period-end boundary; billCloseCallBack passes true for the
        // period start.
        Date reportEndTime = DateUtils.getDataFormat(reportEndDate, false);

        Set<Long> filterIds = new HashSet<>();

        // The entry under key 999L supplies the starting report currency and threshold, so
        // amtByOrg must contain it before this method is called.
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);

        Long upCurrency = pair.getKey();
        // The configured threshold is scaled by Constants.TEN_THOUSAND before it is compared with
        // converted draw amounts.
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // Candidates are limited to audited bills of the given orgs, excluding loan type bond and
        // bill numbers listed in statusTs.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "!=", "bond");
        if (offInternalLoan) {
            List<String> bankRoll = LargeFundQueryHelper.getBankRoll();
            // The bank list is added into the caller's own set, so the caller sees the added
            // entries after this method returns.
            unitTextSet.addAll(bankRoll);
            qFilter.and("textcreditor", "not in", unitTextSet);
        }
        //在途的单据，不查询
        qFilter.and("billno", "not in", statusTs);
        //针对当前产品的资金信用借款单据
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", QUERY_SET, qFilter.toArray());
        // Matching runs once for the whole batch. The map is keyed by bill id and holds the
        // matched debt type, with no entry when nothing matched.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill", loanBills);
        for (DynamicObject loanBill : loanBills) {
            //此处创建的类型一定是唯一的，因此不会有多个，因此只需要判断那个有数据即可
            DynamicObject debtType = matchResult.get(loanBill.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;
            if (debtType != null) {
                // A matched debt type that has its own amtByOrg entry replaces this bill's
                // currency and threshold for the conversion below.
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    billCurrency = decimalPair.getKey();
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            //单据币种
            Long currency = loanBill.getLong("currency");
            // The rate converts from the bill currency into billCurrency and is looked up with the
            // bill's org.
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, billCurrency, loanBill.getLong("org"));
            BigDecimal srcAmt = loanBill.getBigDecimal("drawamount");
            // Example: a drawamount of 1,000,000 at rate 7.1 gives 7,100,000, and against a
            // 5,000,000 threshold the bill goes on to the repayment check. A drawamount of 400,000
            // at the same rate gives 2,840,000 and is skipped. Scale 20 bounds the product's
            // decimals before the comparison.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }
            //还款单
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill", "id, loans.e_loanbill, loans.e_repayamount", new QFilter[]{
                    new QFilter("loans.e_loanbill", "=", loanBill.getLong("id")),
                    new QFilter("bizdate", "<=", reportEndTime)
            });
            // Each returned row adds its loans.e_repayamount, and only repayment bills with a
            // bizdate on or before the period end are included.
            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                //合计还款金额
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }
            //借款金额
            BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
            // Only bills still owing at period end are kept. A drawamount of 100 with repayments
            // of 60 and 40 totals 100 and is dropped, while a single repayment of 60 keeps the
            // bill.
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.add(loanBill.getLong("id"));
            }
        }
        //只查询符合条件的借款单
        qFilters.add(new QFilter("id", "in", filterIds));
    }

    /**
     * Fills the form model from one selected bill. billType picks the field names through
     * DebtBillQueryFieldBuilder, so the same code reads whichever field layout that bill type
     * uses.
     */
    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        //报表时间
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        // The start uses true and the end false, and both bounds are inclusive in the repayment
        // plan loop below.
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        //资金组织
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");
        //返回结果
        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // Stays 0 when the single-bill match finds no debt type.
        long debtType = 0L;
        // The match helper takes a collection, so the one result is wrapped in a new collection of
        // size one.
        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        //封装结果
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        if (billResult != null) {
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()));
        //查询设置门槛
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        //借款金额
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        // Here the rate converts into the currency of the fund organization's threshold settings,
        // not into an amtByOrg currency, and is looked up with the bill org's id.
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"), resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        // The capital amount is stored converted and unrounded, while src_amount below receives
        // the original amount unchanged.
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));
        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));
        //最新版本利率
        model.setValue("debtinterestrate", this.getLatestRate(resultData));
        //业务日期
        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));
        //到期日
        Date expireDate = Optional.ofNullable(resultData.getDate(debtBillQueryFieldObj.getRenewalexpiredate())).orElseGet(() -> resultData.getDate(debtBillQueryFieldObj.getExpireDate()));
        // The renewal expiry wins when present, otherwise the plain expiry is used, and the same
        // value feeds src_enddate.
        model.setValue("expiredate", expireDate);
        //应还金额
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        //最近应还日期
        Date minRepaymentDate = null;
        //分录
        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        // Only plan rows whose expected repayment date falls within the period, both ends
        // included, are counted. Their unpaid amounts are summed and the earliest such date is
        // kept. Example: rows on the 5th and the 20th with 100 and 200 unpaid at rate 7 give 2100
        // and the 5th.
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            if (reportStartTime.compareTo(exRepaymentDate) <= 0 && reportEndTime.compareTo(exRepaymentDate) >= 0) {
                notRepayAmtSum = notRepayAmtSum.add(repayPlan.getBigDecimal("enotrepayamount"));
                // The first qualifying row seeds the minimum, and later rows replace it only when
                // strictly earlier.
                if (minRepaymentDate == null) {
                    minRepaymentDate = exRepaymentDate;
                } else {
                    if (exRepaymentDate.before(minRepaymentDate)) {
                        minRepaymentDate = exRepaymentDate;
                    }
                }
            }

        }
        // The rate is applied once to the sum, the same rate used for the capital amount. If no
        // row qualifies, the amount stays zero and the date stays null.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);
        //来源单据
        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0);
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"), 0);
        model.setValue("src_currency", srcCurrency, 0);
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        model.setValue("src_creditor", resultData.getString(debtBillQueryFieldObj.getCreditor()), 0);
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        model.setValue("src_enddate", expireDate, 0);
    }

    /**
     * Builds beans from full bill data. Candidate selection repeats billF7Evt's criteria, then
     * each surviving id is reloaded and converted by dynamicObjectToBean.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet
            , Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);
        // dateMap must carry reportperiod_enddate here, and dynamicObjectToBean also reads
        // reportperiod_startdate and bizdate from it.
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"),false);

        Set<Long> filterIds = new HashSet<>();

        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);

        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "!=", "bond");
        if (offInternalLoan) {
            List<String> bankRoll = LargeFundQueryHelper.getBankRoll();
            unitTextSet.addAll(bankRoll);
            qFilter.and("textcreditor", "not in", unitTextSet);
        }
        //在途的单据，不查询
        qFilter.and("billno", "not in", statusTs);
        //针对当前产品的资金信用借款单据
        LOGGER.info("DebtDetail.cfm_loanbill.filter: {}", qFilter.toString());
        // Extends the shared field list for a load rather than a query, so reference fields are
        // later read through paths such as currency.id.
        String selectFields = QUERY_SET
                + ", org.number"
                + ", org.name"
                + ", accountbank.number"
                + ", accountbank.name"
                + ", repaymentway"
                + ", drawtype"
                + ", interesttype"
                + ", currency.number"
                + ", currency.name"
                + ", amount"
                + ", startintdate"
                + ", term"
                + ", expiredate"
                + ", region"
                + ", creditortype"
                + ", drawway"
                + ", billstatus"
                + ", creator.name"
                + ", createtime"
                + ", modifier.name"
                + ", auditor.name";
        // Appends the fields the match helper names for cfm_loanbill, so the batch match below can
        // read them.
        selectFields = selectFields + ", " + LargeFundUseMatchHelper.getBizBillSelectFields("cfm_loanbill");
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadByFilter("cfm_loanbill", selectFields, qFilter.toArray());
        // Wraps the loaded array in a collection typed with the cfm_loanbill entity, the form
        // getDebtMatchResult accepts.
        DynamicObjectCollection loanBills = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("cfm_loanbill") ,null, Arrays.asList(dynamicObjects));
        LOGGER.info("DebtDetail.cfm_loanbill.loanBillSize: {}", loanBills.size());
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill", loanBills);
        for (DynamicObject loanBill : loanBills) {
            //此处创建的类型一定是唯一的，因此不会有多个，因此只需要判断那个有数据即可
            DynamicObject debtType = matchResult.get(loanBill.getLong("id"));
            // Applies the same per-bill currency and threshold override, conversion and cut-off as
            // billF7Evt.
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;
            if (debtType != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    billCurrency = decimalPair.getKey();
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            //单据币种
            Long currency = loanBill.getLong("currency.id");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, billCurrency, loanBill.getLong("org.id"));
            BigDecimal srcAmt = loanBill.getBigDecimal("drawamount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }
            //还款单
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill", "id, loans.e_loanbill, loans.e_repayamount", new QFilter[]{
                    new QFilter("loans.e_loanbill", "=", loanBill.getLong("id")),
                    new QFilter("bizdate", "<=", reportEndTime)
            });
            // Sums the repayments the same way as billF7Evt, up to the period end.
            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                //合计还款金额
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }
            //借款金额
            BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.add(loanBill.getLong("id"));
            }
        }
        LOGGER.info("DebtDetail.cfm_loanbill.filterIds: {}", filterIds.toString());
        // Reloads the surviving ids with the full entity type, so the repayment plan and every
        // field-builder field are available to dynamicObjectToBean.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.toArray(), MetadataServiceHelper.getDataEntityType("cfm_loanbill"));
        LOGGER.info("DebtDetail.cfm_loanbill.bizDataListSize: {}", bizDataList.length);
        for (DynamicObject bizData : bizDataList) {
            //此处创建的类型一定是唯一的，因此不会有多个，因此只需要判断那个有数据即可
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            // matchResult from the filtering pass is reused, so no second match runs, and a bill
            // with no match passes null. Each bean takes its debt type's currency or the default.
            Pair<Long, BigDecimal> decimalPair = debtType == null ? null : amtByOrg.get(debtType.getLong("id"));
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, decimalPair == null ? upCurrency : decimalPair.getKey(), dateMap));
        }
        // Serializes the whole bean list into the log at info level.
        LOGGER.info("DebtDetail.cfm_loanbill.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }


    /**
     * Bean counterpart of billCloseCallBack with the same derivations. The conversion target is
     * the passed upCurrency rather than the threshold settings currency, and the period comes from
     * dateMap.
     */
    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap) {
        // The bill type is taken from the entity's own name, so the field names follow the entity
        // that was actually loaded.
        String billType = resultData.getDataEntityType().getName();
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        DebtDetailBillBean bean = new DebtDetailBillBean();
        //单据类型
        bean.setBillType(billType);
        //大额报告币种
        bean.setUpCurrency(upCurrency);
        //资金组织
        bean.setFundOrg(reportOrgSet.getLong("id"));
        //业务日期
        bean.setBizDate(dateMap.get("bizdate"));
        //报表时间
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        // Stores the raw period dates. The normalized reportStartTime and reportEndTime only
        // filter plan rows.
        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));
        //返回结果
        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        //未匹配到债务类型时置为0
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));
        bean.setDebtOrg(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        //借款金额
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // Converts into upCurrency, and the same rate is reused for the due amount below.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency, resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        //最新版本利率
        bean.setDebtInterestRate(this.getLatestRate(resultData));
        //业务日期
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        //到期日
        Date expireDate = Optional.ofNullable(resultData.getDate(debtBillQueryFieldObj.getRenewalexpiredate())).orElseGet(() -> resultData.getDate(debtBillQueryFieldObj.getExpireDate()));
        bean.setExpireDate(expireDate);
        //应还金额
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        //最近应还日期
        Date minRepaymentDate = null;
        //分录
        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        // Same inclusive-period sum and earliest-date search as billCloseCallBack.
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            if (reportStartTime.compareTo(exRepaymentDate) <= 0 && reportEndTime.compareTo(exRepaymentDate) >= 0) {
                notRepayAmtSum = notRepayAmtSum.add(repayPlan.getBigDecimal("enotrepayamount"));
                if (minRepaymentDate == null) {
                    minRepaymentDate = exRepaymentDate;
                } else {
                    if (exRepaymentDate.before(minRepaymentDate)) {
                        minRepaymentDate = exRepaymentDate;
                    }
                }
            }

        }
        // Converted once after summing; stays zero with a null date when no plan row falls in the
        // period.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);
        //来源单据
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"));
        entryEntity.setSrcCurrency(srcCurrency);
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        entryEntity.setSrcCreditor(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        entryEntity.setSrcEndDate(expireDate);
        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);
        bean.setSrcEntryEntity(entryEntities);
        return bean;
    }

    /**
     * Returns the year rate from the rate adjustment row with the latest effective date not after
     * the current date. Bills with drawtype closeout, or with no effective adjustment yet, yield
     * zero.
     */
    private BigDecimal getLatestRate(DynamicObject resultData) {
        Long id = resultData.getLong("id");
        // The date condition applies to adjustment rows, so the query returns one row per
        // qualifying adjustment of this bill.
        QFilter qfilter = new QFilter("id", "=", id)
                .and("drawtype", "!=", "closeout")
                //利率调整的生效日期小于等于当前日期
                .and("rateadjust_entry.ra_effectdate", "<=", DateUtils.getCurrentDate());
        //查询最新版本利率
        DynamicObjectCollection queryDatas = QueryServiceHelper.query(
                "cfm_loanbill",
                "id,rateadjust_entry.ra_effectdate,rateadjust_entry.ra_yearrate",
                qfilter.toArray());

        //根据借款单id，获取利率调整生效日期最近的那一行利率调整分录
        Map<Long, DynamicObject> idObjMap = queryDatas.stream().collect(
                Collectors.toMap(o -> o.getLong("id"),
                        Function.identity(),
                        (a, b) -> a.getDate("rateadjust_entry.ra_effectdate").compareTo(b.getDate("rateadjust_entry.ra_effectdate")) >= 0 ? a : b)
        );

        // With several rows for this id, the merge keeps the later effective date, and on equal
        // dates the row met first. Adjustments at 3.5 and then a later 3.2 give 3.2.
        DynamicObject rateObj = idObjMap.get(id);
        // An empty query leaves no map entry, so the method returns zero rather than null.
        if (EmptyUtil.isNoEmpty(rateObj)) {
            return rateObj.getBigDecimal("rateadjust_entry.ra_yearrate");
        }
        return BigDecimal.ZERO;
    }
}
