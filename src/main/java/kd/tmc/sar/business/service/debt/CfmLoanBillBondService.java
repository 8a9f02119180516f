/*
 * Picks audited bond loan bills whose drawn amount, converted into a threshold currency, reaches a
 * large-fund threshold and that are still not fully repaid by the report end date, then exposes
 * them as debt-detail data. billF7Evt and queryBizData run the same screening loop: a default
 * (currency, threshold) pair is read from amtByOrg under key 999, and a bill matched to a debt
 * type with its own entry in amtByOrg uses that pair instead. billF7Evt only narrows a selection
 * list by appending an id filter, while queryBizData reloads the surviving bills and maps each one
 * through dynamicObjectToBean. billCloseCallBack writes the same derived values into a form model
 * instead of a bean, and both paths take the interest rate from getLatestRate.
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
import kd.bos.entity.EntityMetadataCache;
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

public class CfmLoanBillBondService implements IDebtBillService {

    private static final Log LOGGER = LogFactory.getLog(CfmLoanBillBondService.class);

    /**
     * Fields read by billF7Evt; in this plain query, org and currency come back as raw ids, so
     * they are read with getLong("org") and getLong("currency") rather than through ".id" paths.
     */
    private static final String QUERY_SET =
            "id, billno, org, bizdate, accountbank, currency," +
                    " drawamount, latestrate, sourcebillid, description, bitbackinfo, textcreditor";

    /**
     * Appends to qFilters one filter "id in filterIds" that keeps only qualifying bonds; fundOrg,
     * offInternalLoan and unitTextSet are not read here.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet,
                          Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg,
                          boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {
        reportEndDate = DateUtils.getDataFormat(reportEndDate, false);
        Set<Long> filterIds = new HashSet<>();

        // The 999 entry must be present, because a missing pair fails at getKey; its key is the
        // target currency id and its value is the threshold, which is scaled by
        // Constants.TEN_THOUSAND before comparison.
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // Candidates are audited, bond-type loan bills of the given orgs whose bill number is not
        // in statusTs.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "=", "bond");
        qFilter.and("billno", "not in", statusTs);

        DynamicObjectCollection bonds =
                QueryServiceHelper.query("cfm_loanbill_bond", QUERY_SET, qFilter.toArray());
        // Maps bill id to the matched debt-type object; bills without a match use the default
        // currency and threshold.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper
                .getDebtMatchResult("cfm_loanbill_bond", bonds);
        for (DynamicObject bond : bonds) {
            DynamicObject debtType = matchResult.get(bond.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;
            if (debtType != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    billCurrency = decimalPair.getKey();
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            Long currency = bond.getLong("currency");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, billCurrency, bond.getLong("org"));
            BigDecimal srcAmt = bond.getBigDecimal("drawamount");
            // Comparison happens in the target currency, e.g. a drawamount of 700000 at rate 7
            // gives 4900000, which is below a threshold of 5000000, so the bill is skipped.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }
            // Only repayments dated on or before the report end date count, so repayments made
            // after the period leave the bond in the result.
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill",
                    "id, loans.e_loanbill, loans.e_repayamount", new QFilter[]{
                            new QFilter("loans.e_loanbill", "=", bond.getLong("id")),
                            new QFilter("bizdate", "<=", reportEndDate)
                    });

            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }
            BigDecimal drawAmount = bond.getBigDecimal("drawamount");
            // Repaid total is compared with drawamount in the bill's own currency; drawn 1000000
            // with repayments 400000 and 600000 sums to 1000000, which is not less, so the bond is
            // dropped as fully repaid.
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.add(bond.getLong("id"));
            }
        }
        qFilters.add(new QFilter("id", "in", filterIds));
    }

    /**
     * Fills the open form model from the selected bill resultData, converting amounts into the
     * currency configured in the fund threshold info of the form's fund org.
     */
    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {
        // Field names differ per bill type, so every value from resultData is read through this
        // builder rather than by literal names.
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        // Start bound uses the true flag and end bound the false flag of DateUtils.getDataFormat;
        // both bounds are inclusive in the repay-plan check below.
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");
        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // Stays 0 when the bill matches no debt type.
        long debtType = 0L;

        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        if (billResult != null) {
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()));

        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // Same rate converts both the capital amount and the in-period unpaid amount below.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"),
                resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));

        // This value is overwritten at the later creditortext write by the largest investor's
        // name, so that later value is what the form keeps.
        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));
        model.setValue("debtinterestrate", getLatestRate(resultData));

        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));
        // Renewal expiry date takes priority; the plain expiry date is used only when the renewal
        // date is null.
        Date expireDate = Optional.ofNullable(resultData.getDate(debtBillQueryFieldObj.getRenewalexpiredate()))
                .orElseGet(() -> resultData.getDate(debtBillQueryFieldObj.getExpireDate()));
        model.setValue("expiredate", expireDate);

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;

        DynamicObjectCollection investorEntry = resultData.getDynamicObjectCollection("investor_entry");
        BigDecimal maxInvestAmount = BigDecimal.ZERO;
        String investorName = "";
        // Keeps the investor with the strictly largest e_investamount, so on a tie the first row
        // wins; with no rows or only non-positive amounts the name stays empty.
        for (DynamicObject investor : investorEntry) {
            BigDecimal eInvestAmount = investor.getBigDecimal("e_investamount");
            if (eInvestAmount.compareTo(maxInvestAmount) > 0) {
                maxInvestAmount = eInvestAmount;
                investorName = investor.getString("e_investorname");
            }
        }
        model.setValue("creditortext", investorName);

        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        // Sums unpaid amounts of plan rows whose expected date falls within the report period and
        // records the earliest such date; with no row in range the amount stays zero and the date
        // null.
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            if (reportStartTime.compareTo(exRepaymentDate) <= 0 &&
                    reportEndTime.compareTo(exRepaymentDate) >= 0) {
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
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);

        // The src_* values go to row 0 of the form's entry grid, describing the single source
        // bill.
        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0);
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"), 0);
        model.setValue("src_currency", srcCurrency, 0);
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        model.setValue("src_creditor", investorName, 0);
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        model.setValue("src_enddate", expireDate, 0);
    }

    /**
     * Same screening as billF7Evt, but it returns fully built beans instead of a filter;
     * offInternalLoan and unitTextSet are not read.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs,
                                                 Set<Long> orgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg,
                                                 boolean offInternalLoan, Set<String> unitTextSet,
                                                 Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        Set<Long> filterIds = new HashSet<>();
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "in", orgSet);
        qFilter.and("loantype", "=", "bond");
        qFilter.and("billno", "not in", statusTs);
        LOGGER.info("DebtDetail.cfm_loanbill_bond.filter: {}", qFilter.toString());
        // Objects loaded here expose org and currency as references, which is why the loop reads
        // "currency.id" and "org.id".
        String selectFields = "id, billno, org, org.number, org.name, bizdate, "
                + "accountbank, currency, currency.number, currency.name, drawamount,"
                + "bondtype, latestrate, sourcebillid, description, bitbackinfo, textcreditor, "
                + "amount, startintdate, term, expiredate,"
                + "drawway, publishprice, ticketamt, interesttype, "
                + "repaymentway, accountbank.number, accountbank.name, "
                + "guaranteeway, region," +
                "billstatus, creator.name, createtime, modifier.name, auditor.name";
        // Adds whatever extra fields the matching helper needs so that getDebtMatchResult can
        // evaluate these objects.
        selectFields += ", " + LargeFundUseMatchHelper.getBizBillSelectFields("cfm_loanbill_bond");

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadByFilter("cfm_loanbill_bond", selectFields, qFilter.toArray());
        // Wraps the loaded array in a collection typed by the bond entity metadata, the form
        // getDebtMatchResult takes.
        DynamicObjectCollection bonds = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("cfm_loanbill_bond"), null, Arrays.asList(dynamicObjects));
        LOGGER.info("DebtDetail.cfm_loanbill_bond.bondIdsSize: {}", bonds.size());
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cfm_loanbill_bond", bonds);
        for (DynamicObject bond : bonds) {
            DynamicObject debtType = matchResult.get(bond.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;
            if (debtType != null) {
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if (decimalPair != null) {
                    billCurrency = decimalPair.getKey();
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }
            Long currency = bond.getLong("currency.id");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, billCurrency, bond.getLong("org.id"));
            BigDecimal srcAmt = bond.getBigDecimal("drawamount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }
            DynamicObjectCollection repaymentBills = QueryServiceHelper.query("cfm_repaymentbill",
                    "id, loans.e_loanbill, loans.e_repayamount", new QFilter[]{
                            new QFilter("loans.e_loanbill", "=", bond.getLong("id")),
                            new QFilter("bizdate", "<=", reportEndTime)
                    });

            BigDecimal repayAmt = BigDecimal.ZERO;
            for (DynamicObject repaymentBill : repaymentBills) {
                repayAmt = repayAmt.add(repaymentBill.getBigDecimal("loans.e_repayamount"));
            }
            BigDecimal drawAmount = bond.getBigDecimal("drawamount");
            if (repayAmt.compareTo(drawAmount) < 0) {
                filterIds.add(bond.getLong("id"));
            }
        }
        LOGGER.info("DebtDetail.cfm_loanbill_bond.filterIds: {}", filterIds.toString());
        // Reloads the surviving ids with the full entity type; the first load only carries the
        // listed fields, while dynamicObjectToBean reads the investor_entry and repayplan_entry
        // collections.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.toArray(), EntityMetadataCache.getDataEntityType("cfm_loanbill_bond"));
        LOGGER.info("DebtDetail.cfm_loanbill_bond.bizDataListSize: {}", bizDataList.length);
        for (DynamicObject bizData : bizDataList) {
            // Looks up the debt type again from the match map built before the loop; the bean
            // stores 0 when there is no match, and takes its debt type's currency or the default.
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            Pair<Long, BigDecimal> decimalPair = debtType == null ? null : amtByOrg.get(debtType.getLong("id"));
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, decimalPair == null ? upCurrency : decimalPair.getKey(), dateMap));
        }
        // Serialises the whole bean list to JSON for the log, so the cost grows with the number of
        // qualifying bonds.
        LOGGER.info("DebtDetail.cfm_loanbill_bond.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }

    /**
     * Builds one DebtDetailBillBean from a loaded bill, converting capital and in-period unpaid
     * amounts into upCurrency with a single rate.
     */
    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet,
                                                  DynamicObject resultData, DynamicObject debtType,
                                                  Long upCurrency, Map<String, Date> dateMap) {
        // Bill type comes from the object's entity name, so the builder fields fit whatever entity
        // resultData was loaded as.
        String billType = resultData.getDataEntityType().getName();
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        DebtDetailBillBean bean = new DebtDetailBillBean();
        bean.setBillType(billType);
        bean.setUpCurrency(upCurrency);
        bean.setFundOrg(reportOrgSet.getLong("id"));
        bean.setBizDate(dateMap.get("bizdate"));
        // dateMap must hold "reportperiod_startdate" and "reportperiod_enddate"; the bean keeps
        // the raw dates, while the formatted copies serve only for the repay-plan range test.
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);
        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));
        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // 未匹配到债务类型的单据按 0 处理
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));
        bean.setDebtOrg(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency,
                resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));
        // Replaced at the later setCreditorText call by the largest investor's name, so the bill's
        // creditor field never reaches the final bean.
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        bean.setDebtInterestRate(getLatestRate(resultData));

        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        Date expireDate = Optional.ofNullable(resultData.getDate(debtBillQueryFieldObj.getRenewalexpiredate()))
                .orElseGet(() -> resultData.getDate(debtBillQueryFieldObj.getExpireDate()));
        bean.setExpireDate(expireDate);

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;

        DynamicObjectCollection investorEntry = resultData.getDynamicObjectCollection("investor_entry");
        BigDecimal maxInvestAmount = BigDecimal.ZERO;
        String investorName = "";
        // Strictly greater comparison, so equal amounts keep the earlier investor and an empty or
        // zero-amount entry leaves the name empty.
        for (DynamicObject investor : investorEntry) {
            BigDecimal eInvestAmount = investor.getBigDecimal("e_investamount");
            if (eInvestAmount.compareTo(maxInvestAmount) > 0) {
                maxInvestAmount = eInvestAmount;
                investorName = investor.getString("e_investorname");
            }
        }
        bean.setCreditorText(investorName);

        DynamicObjectCollection repayPlanEntry = resultData.getDynamicObjectCollection("repayplan_entry");
        // Plan rows with dates inside the inclusive report range contribute; e.g. unpaid 300 and
        // 200 in range at rate 7 give a current expiring amount of 3500 and the earlier of the two
        // dates.
        for (DynamicObject repayPlan : repayPlanEntry) {
            Date exRepaymentDate = repayPlan.getDate("exrepaymentdate");
            if (reportStartTime.compareTo(exRepaymentDate) <= 0 &&
                    reportEndTime.compareTo(exRepaymentDate) >= 0) {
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
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);

        // The bean always carries exactly one source entry describing the bill itself, holding the
        // unconverted amount and its currency.
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"));
        entryEntity.setSrcCurrency(srcCurrency);
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        entryEntity.setSrcCreditor(investorName);
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        entryEntity.setSrcEndDate(expireDate);

        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);
        bean.setSrcEntryEntity(entryEntities);
        return bean;
    }

    /**
     * Returns the yearly rate of the newest rate adjustment already in effect today for this bill
     * id, or zero when none qualifies.
     */
    private BigDecimal getLatestRate(DynamicObject resultData){
        Long id = resultData.getLong("id");
        // Queries cfm_loanbill by the bond's id, skips closeout draws, and keeps only adjustment
        // rows whose effective date is not after today.
        QFilter qfilter=new QFilter("id", "=",id).and("drawtype","!=","closeout").and("rateadjust_entry.ra_effectdate","<=", DateUtils.getCurrentDate());
        DynamicObjectCollection queryDatas = QueryServiceHelper.query("cfm_loanbill", "id,rateadjust_entry.ra_effectdate,rateadjust_entry.ra_yearrate",qfilter.toArray());
        //同一单据有多条调息记录时取生效日期最新的一条
        Map<Long, DynamicObject> idObjMap = queryDatas.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(),
                (a, b) -> a.getDate("rateadjust_entry.ra_effectdate").compareTo(b.getDate("rateadjust_entry.ra_effectdate")) >= 0 ? a : b));
        // Each adjustment row comes back as its own record with the same id, and the merge keeps
        // the later effective date; rows at 3.5 earlier and 3.2 later yield 3.2, and on equal
        // dates the first row wins.
        DynamicObject rateObj = idObjMap.get(id);
        if(EmptyUtil.isNoEmpty(rateObj)){
            return rateObj.getBigDecimal("rateadjust_entry.ra_yearrate");
        }
        // No qualifying adjustment row gives zero rather than null.
        return BigDecimal.ZERO;
    }
}
