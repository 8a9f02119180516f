/*
 * Supplies audited payable drafts (cdm_payablebill) as debt source bills for a large-fund debt
 * report. It keeps drafts whose amount, converted to the threshold currency, reaches the threshold
 * and that have no audited payoff trade bill on or before the report end. billF7Evt turns that
 * selection into an id filter for a lookup list. queryBizData reloads the surviving drafts and
 * maps each one through dynamicObjectToBean. billCloseCallBack copies one chosen bill into the
 * form model. Field names come from DebtBillQueryFieldBuilder, and amounts are converted with
 * LargeFundQueryHelper.getRate.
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
import java.util.Set;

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

public class CdmPayableBillService implements IDebtBillService {

    private static final Log LOGGER = LogFactory.getLog(CdmPayableBillService.class);

    /**
     * 主表单据类型的f7过滤事件
     * @param fundOrg 资金组织
     * @param reportEndDate 报表截止日期
     * @param orgSet 业务组织
     * @param statusTs 需排除的业务单据编号
     * @param amtByOrg 资金组织门槛金额信息
     * @param offInternalLoan 是否抵消内部借款
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {
        // The end bound is normalized with the false flag; the start bound elsewhere uses true.
        // This value caps the business date of payoff trade bills.
        Date reportEndTime = DateUtils.getDataFormat(reportEndDate, false);

        Set<Long> filterIds = new HashSet<>();

        //初始化门槛金额和币别, 默认为主组织的币别和门槛金额
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);
        // amtByOrg must contain the key 999L; otherwise pair is null and this line throws a
        // NullPointerException.
        Long upCurrency = pair.getKey();
        //万元门槛乘以一万
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        //查询已审核的应付票据
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("drawercompany", "in", orgSet);
        qFilter.and("draftbilltype.settlementtype", "in", Arrays.asList("5","6"));
        if(offInternalLoan){
            //过滤内部借款
            qFilter.and("payeetype", "!=", "bos_org");
            // The receiver is matched by its name text, so an internal unit is excluded only if
            // its name appears in unitTextSet.
            qFilter.and("receivername", "not in", unitTextSet);
        }
        // Bill numbers in statusTs are excluded before any amount check.
        qFilter.and("billno", "not in", statusTs);

        DynamicObjectCollection payableBills = QueryServiceHelper.query("cdm_payablebill", "id, draftbilltype, company, billno, bizdate, currency, amount, drawercompany, receivername, payeetype, acceptdate", qFilter.toArray());
        // Maps bill id to its matched debt type row; bills with no match have no entry.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cdm_payablebill", payableBills);

        // Each bill starts from the 999L default; a bill with no match, or no configured pair,
        // is measured with that default.
        for (DynamicObject payableBill : payableBills) {
            DynamicObject debtType = matchResult.get(payableBill.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;

            //按配置情况匹配到对应的门槛金额和币别
            if (debtType != null){
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if(decimalPair != null){
                    billCurrency = decimalPair.getKey();
                    //设置门槛金额计算后金额
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            Long currency = payableBill.getLong("currency");
            // The rate converts from the bill's currency to billCurrency and is looked up for the
            // bill's company.
            BigDecimal rate = LargeFundQueryHelper.getRate(currency,billCurrency, payableBill.getLong("company"));
            BigDecimal srcAmt = payableBill.getBigDecimal("amount");
            // With a threshold of 50 (ten-thousands), the cut is 500000. An amount of 80000 at
            // rate 7 gives 560000 and is kept; at rate 6 it gives 480000 and is skipped. An amount
            // exactly equal to the threshold passes.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }

            QFilter draftTradeBillFilter = new QFilter("tradetype", "=", "payoff");
            draftTradeBillFilter.and("bizdate", "<=", reportEndTime);
            draftTradeBillFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            draftTradeBillFilter.and("entrys.draftbill.id", "=", payableBill.getLong("id"));

            // This issues one query per bill that passes the threshold, so cost grows with the
            // number of large drafts.
            DynamicObjectCollection draftTradeBillIds = QueryServiceHelper.query("cdm_drafttradebill", "id", draftTradeBillFilter.toArray());
            // A draft is offered only when no audited payoff trade bill references it, so drafts
            // already paid off by the report end drop out.
            if(EmptyUtil.isEmpty(draftTradeBillIds)){
                filterIds.add(payableBill.getLong("id"));
            }

        }
        // The caller's list is mutated. Only the id restriction is added, not the bill filter
        // built above.
        qFilters.add(new QFilter("id", "in", filterIds));
    }

    /**
     *选择债务单据后返回赋值
     * @param billType 单据类型
     * @param resultData 选择的数据
     * @param model 上下文
     */
    @Override
    public void billCloseCallBack(String billType,DynamicObject resultData, IDataModel model){
        //根据单据类型获取对应字段查询的DTO
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);
        // The period bounds come from the model, so both date fields must be set before this
        // callback runs.
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject)model.getValue("fundorg");
        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // Stays 0 when the bill matches no debt type.
        long debtType = 0L;

        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        // The single chosen row is wrapped in a collection so the batch matcher can be reused.
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult(billType, resultDatas);
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        if(billResult != null){
            debtType = billResult.getLong("id");
        }
        model.setValue("debttype", debtType);
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getCompany()));
        //币种默认为资金组织的币种
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // Converts from the bill's currency to the currency of the fund organization's threshold,
        // using the bill's company. The model's capital and current amounts are converted, while
        // the source entry keeps the original.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency,fundThresholdInfo.getLong("currency"), resultData.getDynamicObject(debtBillQueryFieldObj.getCompany()).getLong("id"));
        model.setValue("debtcapitalamt",srcDebtCapitalAmt.multiply(rate));
        model.setValue("creditortext",resultData.getString(debtBillQueryFieldObj.getCreditor()));
        // The interest rate is 0 when the builder names no rate field for this bill type.
        model.setValue("debtinterestrate", EmptyUtil.isEmpty(
                debtBillQueryFieldObj.getDebtInterestRate()) ? 0 :resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));
        model.setValue("debtbizdata",resultData.getDate(debtBillQueryFieldObj.getBizData()));
        model.setValue("expiredate",resultData.getDate(debtBillQueryFieldObj.getExpireDate()));
        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;

        // 当前到期金额
        Date acceptDate = resultData.getDate(debtBillQueryFieldObj.getCurrentExpireDate());

        // acceptDate must be non-null for compareTo. Both bounds are inclusive, as in
        // dynamicObjectToBean, so a date equal to either bound is counted.
        if (reportStartTime.compareTo(acceptDate) <= 0 && reportEndTime.compareTo(acceptDate) >= 0) {
            notRepayAmtSum = resultData.getBigDecimal(debtBillQueryFieldObj.getCurrentExpireAmt());
            minRepaymentDate = acceptDate;
        }
        // Outside the period the sum stays zero, so the multiplication still yields zero and the
        // date stays null.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);



        //来源单据分录
        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0);
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getCompany()).getString("name"), 0);
        model.setValue("src_currency", srcCurrency, 0);
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        model.setValue("src_creditor", resultData.getString(debtBillQueryFieldObj.getCreditor()), 0);
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        model.setValue("src_enddate", resultData.getDate(debtBillQueryFieldObj.getExpireDate()), 0);
    }

    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<DebtDetailBillBean>(16);

        // The period end is read from dateMap under the key reportperiod_enddate.
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);

        Set<Long> filterIds = new HashSet<>();

        //初始化门槛金额和币别, 默认为主组织的币别和门槛金额
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);
        // Same 999L default as in billF7Evt; the key must be present.
        Long upCurrency = pair.getKey();
        //万元门槛乘以一万
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        //查询已审核的应付票据
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("drawercompany", "in", orgSet);
        qFilter.and("draftbilltype.settlementtype", "in", Arrays.asList("5","6"));
        if(offInternalLoan){
            //过滤内部借款
            qFilter.and("payeetype", "!=", "bos_org");
            qFilter.and("receivername", "not in", unitTextSet);
        }
        qFilter.and("billno", "not in", statusTs);

        LOGGER.info("DebtDetail.cdm_payablebill.filter: {}", qFilter.toString());

        // 通过load操作带出所有查询字段
        String selectFields = "id, draftbilltype, company, company.number, company.name, billno, bizdate, currency, currency.number, currency.name, " +
                "amount, drawercompany, drawercompany.number, drawercompany.name, drawerorg, drawerorg.number, drawerorg.name, receivername, payeetype, " +
                "acceptdate, billstatus, creator.name, createtime, modifier.name, auditor.name";
        // Appends the fields the debt-type matcher reads, so matching works on the loaded objects.
        selectFields+= ", " + LargeFundUseMatchHelper.getBizBillSelectFields("cdm_payablebill");
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadByFilter("cdm_payablebill", selectFields, qFilter.toArray());
        // Wraps the loaded array in a collection typed as cdm_payablebill, so the matcher receives
        // the same shape as the query path.
        DynamicObjectCollection payableBills = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("cdm_payablebill"), null, Arrays.asList(dynamicObjects));

        LOGGER.info("DebtDetail.cdm_payablebill.billIdsSize: {}", payableBills.size());
        Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper.getDebtMatchResult("cdm_payablebill", payableBills);

        // As in billF7Evt, each bill starts from the default pair, not the previous bill's.
        for (DynamicObject payableBill : payableBills) {
            DynamicObject debtType = matchResult.get(payableBill.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;

            //按配置情况匹配到对应的门槛金额和币别
            if (debtType != null){
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));
                if(decimalPair != null){
                    billCurrency = decimalPair.getKey();
                    //设置门槛金额计算后金额
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            // Loaded objects hold reference objects, so ".id" paths are read here, unlike the flat
            // query result in billF7Evt.
            Long currency = payableBill.getLong("currency.id");
            BigDecimal rate = LargeFundQueryHelper.getRate(currency,billCurrency, payableBill.getLong("company.id"));
            BigDecimal srcAmt = payableBill.getBigDecimal("amount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }

            QFilter draftTradeBillFilter = new QFilter("tradetype", "=", "payoff");
            draftTradeBillFilter.and("bizdate", "<=", reportEndTime);
            draftTradeBillFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            draftTradeBillFilter.and("entrys.draftbill.id", "=", payableBill.getLong("id"));

            // One payoff lookup per bill that passes the threshold; any audited payoff on or
            // before the period end excludes the draft.
            DynamicObjectCollection draftTradeBillIds = QueryServiceHelper.query("cdm_drafttradebill", "id", draftTradeBillFilter.toArray());
            if(EmptyUtil.isEmpty(draftTradeBillIds)){
                filterIds.add(payableBill.getLong("id"));
            }
        }

        LOGGER.info("DebtDetail.cdm_payablebill.filterIds: {}", filterIds.toString());

        // Reloads only the kept ids with the full entity type, so dynamicObjectToBean can read
        // every field the builder names. The id set is a HashSet, so the load order is not tied to
        // the query order.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));
        LOGGER.info("DebtDetail.cdm_payablebill.bizDataListSize: {}", bizDataList.length);

        for (DynamicObject bizData : bizDataList) {
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            // Each bean takes its own debt type's currency, or the default one.
            Pair<Long, BigDecimal> decimalPair = debtType == null ? null : amtByOrg.get(debtType.getLong("id"));
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, decimalPair == null ? upCurrency : decimalPair.getKey(), dateMap));
        }

        LOGGER.info("DebtDetail.cdm_payablebill.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }

    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap) {
        // The bill type is taken from the entity name, so the builder mapping follows whatever
        // entity the object was loaded as.
        String billType = resultData.getDataEntityType().getName();
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        DebtDetailBillBean bean = new DebtDetailBillBean();
        bean.setBillType(billType);
        bean.setUpCurrency(upCurrency);
        bean.setFundOrg(reportOrgSet.getLong("id"));
        //单据日期
        bean.setBizDate(dateMap.get("bizdate"));

        // Start is normalized with true and end with false, giving the inclusive window used
        // below.
        Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), false);

        //查询周期
        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));

        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        //未匹配到债务类型时为0
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));

        DynamicObject drawCompany = resultData.getDynamicObject(debtBillQueryFieldObj.getCompany());
        DynamicObject drawOrg = resultData.getDynamicObject(debtBillQueryFieldObj.getOrg());

        Long drawId = null;
        String drawName = null;
        // The debtor is the company when present, otherwise the drawer org. If both are empty,
        // drawId and drawName stay null, and that null id is passed to getRate.
        if (EmptyUtil.isNoEmpty(drawCompany)) {
            drawId = drawCompany.getLong("id");
            drawName = drawCompany.getString("name");
        } else if (EmptyUtil.isNoEmpty(drawOrg)) {
            drawId = drawOrg.getLong("id");
            drawName = drawOrg.getString("name");
        }

        bean.setDebtOrg(drawId);

        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // Unlike the filtering step, the rate is taken for the debtor id rather than the company
        // id.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency, drawId);

        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        bean.setDebtInterestRate(EmptyUtil.isEmpty(debtBillQueryFieldObj.getDebtInterestRate()) ? BigDecimal.ZERO :
                resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        bean.setExpireDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;

        // 当前到期金额
        Date acceptDate = resultData.getDate(debtBillQueryFieldObj.getCurrentExpireDate());

        // Both bounds are inclusive: an accept date equal to reportStartTime or reportEndTime
        // counts as due in the period. acceptDate must be non-null for compareTo.
        if (reportStartTime.compareTo(acceptDate) <= 0 && reportEndTime.compareTo(acceptDate) >= 0) {
            notRepayAmtSum = resultData.getBigDecimal(debtBillQueryFieldObj.getCurrentExpireAmt());
            minRepaymentDate = acceptDate;
        }
        // Only the converted amount is stored on the bean; the source entry below keeps the
        // original currency and amount.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);
        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);


        // Builds exactly one source entry row per bean, holding the unconverted amount and its own
        // currency.
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        entryEntity.setSrcDebtor(drawName);
        entryEntity.setSrcCurrency(srcCurrency);
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        entryEntity.setSrcCreditor(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        entryEntity.setSrcEndDate(resultData.getDate(debtBillQueryFieldObj.getExpireDate()));

        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);
        bean.setSrcEntryEntity(entryEntities);

        return bean;
    }
}
