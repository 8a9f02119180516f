/*
 * Supplies letter-of-credit data to the large-debt report. It picks audited letters of credit
 * whose amount, converted into the standard currency, reaches the configured financing limit, and
 * maps a chosen bill onto debt fields. billF7Evt and queryBizData run the same filter and limit
 * loop. The first narrows a selection list with an extra id filter; the second loads the bills
 * that pass and turns each one into a bean through dynamicObjectToBean. billCloseCallBack writes
 * one selected bill straight into a form model. Every mapping path converts amounts with
 * LargeFundQueryHelper.getRate and reads the lc_arrival bills linked through their lettercredit
 * field to find what falls due within the report period.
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

/**
 * 信用证
 */
public class LcLetterCreditService implements IDebtBillService {

    /**
     * Used only by queryBizData, to log the filter, the bill counts, the passing ids and the final
     * bean list.
     */
    private final static Log LOGGER = LogFactory.getLog(LcLetterCreditService.class);

    /**
     * Narrows a selection list instead of returning data: it appends an "id in" filter holding the
     * ids of letters of credit that pass the status, organisation, date and amount checks, so the
     * caller's qFilters list changes in place. fundOrg is not read.
     */
    @Override
    public void billF7Evt(DynamicObject fundOrg, Date reportEndDate, Set<Long> orgSet, Set<String> statusTs, Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet, List<QFilter> qFilters) {
        // Bills whose modifytime is after this normalised report end are left out.
        final Date reportEndTime = DateUtils.getDataFormat(reportEndDate, Boolean.FALSE);
        Set<Long> filterIds = new HashSet<>();

        // 默认的本位币
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);
        // 根据标准进行取数
        Long upCurrency = pair.getKey();
        // amtByOrg must hold an entry under key 999, or getKey throws NullPointerException. Its
        // value is the default limit, scaled by Constants.TEN_THOUSAND before it is compared with
        // converted amounts.
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // 已审核的单据
        QFilter qFilter = new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue());
        // 归属组织
        qFilter.and("org","in",orgSet);
        // 剔除子公司往来内部借款
        if (offInternalLoan){
            // With offInternalLoan set, two kinds of bill are excluded: those whose beneficiary is
            // an organisation record and those whose free-text beneficiary appears in unitTextSet.
            qFilter.and("benefitertype", "!=", "bos_org");
            // 剔除把其他列为往来内部借款的单据
            qFilter.and("benefiterother", "not in", unitTextSet);
        }
        // 截至报告日期的单据
        qFilter.and("modifytime","<=",reportEndTime)
                // 已撤销、已关闭单据不判断
                .and("creditstatus", "not in", Arrays.asList(new String[]{"done_repeal", "done_close"}));
        // statusTs holds bill numbers to skip; they are excluded by number, whatever their state.
        qFilter.and("billno","not in", statusTs);

        // 找出已审核且符合上面条件的信用证数据
        DynamicObjectCollection lcBills = QueryServiceHelper.query("lc_lettercredit",
                "id, benefitertype, org, creditstatus, bizdate, applydate, creditno, remark, currency, amount",
                qFilter.toArray());

        // 判断所有的信用证单据是否资金占用界面配置了【供应链融资】单据类型
        final Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper
                .getDebtMatchResult("lc_lettercredit", lcBills);

        // 校验金额阈值
        for (DynamicObject lcBill : lcBills) {
            // getDebtMatchResult keys its result by bill id. A missing key means no debt type
            // matched, and the default currency and limit are used.
            DynamicObject debtType = matchResult.get(lcBill.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;

            if (debtType != null) {
                // 存在与资金占用匹配的分类，就获取资金占用设置指定的标准
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));

                // A matched debt type that has no entry in amtByOrg also keeps the default
                // standard.
                if (decimalPair != null) {
                    // 根据标准进行取数
                    billCurrency = decimalPair.getKey();
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);

                }
            }


            // 所用币别
            Long currency = lcBill.getLong("currency");
            // 默认汇率
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, billCurrency, lcBill.getLong("org"));
            // 原币金额
            BigDecimal srcAmt = lcBill.getBigDecimal("amount");
            // Example: an amount of 200,000 at rate 7 gives 1,400,000. With a limit of 1,000,000
            // the bill passes; with 1,500,000 it is skipped. Scale 20 with HALF_UP fixes the
            // rounding before the comparison.
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);

            // 小于设置的重大融资限额的单据不筛选
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }
            // An amount equal to the limit passes, because only strictly smaller values are
            // skipped. The HashSet keeps each id once.
            filterIds.add(lcBill.getLong("id"));
        }

        qFilters.add(new QFilter("id","in",filterIds));
    }

    /**
     * 关联信用证数据单据回调
     **/
    @Override
    public void billCloseCallBack(String billType, DynamicObject resultData, IDataModel model) {
        // The builder maps the bill type to its own field names for bill number, organisation,
        // amount, currency, creditor, dates and interest rate, so the same mapping code can read
        // different bill types.
        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        // Both period bounds are read from the model. The flag passed to DateUtils.getDataFormat
        // is true for the start bound and false for the end bound.
        Date reportStartTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_startdate"), true);
        Date reportEndTime = DateUtils.getDataFormat((Date) model.getValue("reportperiod_enddate"), false);
        DynamicObject fundOrg = (DynamicObject) model.getValue("fundorg");

        // 设置负债单据编号
        model.setValue("debtbillno", resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // 判断所有的信用证单据是否资金占用界面配置了【供应链融资】单据类型
        long debtType = 0L;
        // The single bill is wrapped in a collection because getDebtMatchResult takes a
        // collection.
        DynamicObjectCollection resultDatas = new DynamicObjectCollection();
        resultDatas.add(resultData);
        final Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper
                .getDebtMatchResult(billType, resultDatas);

        // 设置负债分类
        long id = resultData.getLong("id");
        DynamicObject billResult = matchResult.get(id);
        if (billResult != null){
            debtType = billResult.getLong("id");
        }
        // debttype is 0 when no debt type matched the bill.
        model.setValue("debttype", debtType);
        // 设置负债主体
        model.setValue("debtorg", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()));
        // 默认的本位币
        DynamicObject fundThresholdInfo = LargeFundQueryHelper.getFundThresholdInfo(fundOrg);
        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        // The rate targets the currency in the fund organisation's threshold settings. The same
        // rate converts both the capital amount and the amount due below.
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, fundThresholdInfo.getLong("currency"),
                resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));

        // 负债金额(本位币)
        model.setValue("debtcapitalamt", srcDebtCapitalAmt.multiply(rate));
        // 债权人
        model.setValue("creditortext", resultData.getString(debtBillQueryFieldObj.getCreditor()));
        // 负债利率
        model.setValue("debtinterestrate", EmptyUtil
                .isEmpty(debtBillQueryFieldObj.getDebtInterestRate()) ? 0 : resultData
                .getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));
        // 负债日期
        model.setValue("debtbizdata", resultData.getDate(debtBillQueryFieldObj.getBizData()));
        // 到期日
        Date expireDate = Optional.ofNullable(resultData.getDate(debtBillQueryFieldObj.getExpireDate()))
                .orElseGet(() -> resultData.getDate(debtBillQueryFieldObj.getRenewalexpiredate()));
        // The expiry date falls back to the renewal expiry date when the bill's own expiry date is
        // null. The arrival loop may replace it again.
        model.setValue("expiredate", expireDate);

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        // 债权人为空时取受益人
        if (EmptyUtil.isEmpty(resultData.getString(debtBillQueryFieldObj.getCreditor()))) {
            // Replaces the creditor text set above only when the mapped creditor field is empty.
            model.setValue("creditortext", resultData.getString("benefiterother"));
        }

        QFilter arrivalFilter = new QFilter("lettercredit", "=", resultData.getLong("id"));
        // Arrivals still in arrival_register status are left out.
        arrivalFilter.and("arrivalstatus", "!=", "arrival_register");
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival",
                "id, arrivalamount, endpaydate,todoamount", arrivalFilter.toArray());

        for (DynamicObject arrivalBill : arrivalBills) {
            // While the bill's own expiry date is empty, each arrival overwrites expiredate, so
            // the last arrival in query order decides the value.
            if (EmptyUtil.isEmpty(resultData.getDate(debtBillQueryFieldObj.getExpireDate()))) {
                model.setValue("expiredate", arrivalBill.getDate("endpaydate"));
            }

            // 到期日与统计日期范围匹配
            Date endPayDate = arrivalBill.getDate("endpaydate");
            if (EmptyUtil.isNoEmpty(endPayDate) && reportStartTime.compareTo(endPayDate) <= 0 && reportEndTime.compareTo(endPayDate) >= 0) {
                notRepayAmtSum = notRepayAmtSum.add(arrivalBill.getBigDecimal("todoamount"));

                // 取最小的到期日期
                if (minRepaymentDate == null) {
                    minRepaymentDate = endPayDate;
                } else if (endPayDate.before(minRepaymentDate)) {
                    minRepaymentDate = endPayDate;
                }
            }
        }

        // The sum is in the bill currency until this point; the rate moves it into the threshold
        // currency. It stays zero, and the date stays null, when no arrival falls in range.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);

        // 本期应付
        model.setValue("currentexpireamt", notRepayAmtSum);
        model.setValue("currentexpiredate", minRepaymentDate);
        // 单据类型
        model.setValue("src_billtype", BillTypeEnum.getNameByValue(billType), 0 );
        // 来源单据
        model.setValue("src_billno", resultData.getString(debtBillQueryFieldObj.getBillNo()), 0);
        // 借款方
        model.setValue("src_debtor", resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"), 0);
        // 借款币种
        model.setValue("src_currency", srcCurrency, 0);

        // 借款金额
        model.setValue("src_amount", srcDebtCapitalAmt, 0);
        // 债权人
        model.setValue("src_creditor", resultData.getString(debtBillQueryFieldObj.getCreditor()), 0);
        // 起始日
        model.setValue("src_startdate", resultData.getDate(debtBillQueryFieldObj.getBizData()), 0);
        // 到期日
        model.setValue("src_enddate", expireDate, 0);
    }

    /**
     * Applies the same selection and limit loop as billF7Evt, but loads the bills with a full
     * field list and returns one bean per bill that passes instead of a filter.
     */
    @Override
    public List<DebtDetailBillBean> queryBizData(DynamicObject reportOrgSet, Set<String> statusTs, Set<Long> orgSet,
                                                 Map<Long, Pair<Long, BigDecimal>> amtByOrg, boolean offInternalLoan, Set<String> unitTextSet,
                                                 Map<String, Date> dateMap) {
        List<DebtDetailBillBean> debtDetailBillBeanList = new ArrayList<>(16);
        // dateMap must carry reportperiod_enddate. dynamicObjectToBean also reads
        // reportperiod_startdate and bizdate from it.
        final Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), Boolean.FALSE);
        Set<Long> filterIds = new HashSet<>();

        // 默认的本位币
        Pair<Long, BigDecimal> pair = amtByOrg.get(999L);
        // 根据标准进行取数
        Long upCurrency = pair.getKey();
        BigDecimal threshold = pair.getValue().multiply(Constants.TEN_THOUSAND);

        // 已审核的单据
        QFilter qFilter = new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue());
        // 归属组织
        qFilter.and("org","in",orgSet);
        // 剔除子公司往来内部借款
        if (offInternalLoan){
            qFilter.and("benefitertype", "!=", "bos_org");
            // 剔除把其他列为往来内部借款的单据
            qFilter.and("benefiterother", "not in", unitTextSet);
        }
        // 截至报告日期的单据
        qFilter.and("modifytime","<=",reportEndTime)
                // 已撤销、已关闭单据不判断
                .and("creditstatus", "not in", Arrays.asList(new String[]{"done_repeal", "done_close"}));
        qFilter.and("billno","not in", statusTs);

        // 找出已审核且符合上面条件的信用证数据
        LOGGER.info("DebtDetail.lc_lettercredit.filter: {}", qFilter.toString());

        String selectFields = "id, billno, benefitertype, org, org.number, org.name, creditapplyno, bank.number, bank.name, bizcontactor.name, datasources," +
                "creditstatus, bizdate, applydate, creditno, remark, currency, currency.number, currency.name, amount, guarantee," +
                "isnationalcard, isforward, credittype.name, applycountry.name, benefitcountry.name, noticebank, cargodesc," +
                "billstatus, creator.name, negotiatingdate, createtime, modifier.name, auditor.name";

        // Appends the extra fields that LargeFundUseMatchHelper lists for this bill type, for the
        // matching step below.
        selectFields = selectFields + ", " + LargeFundUseMatchHelper.getBizBillSelectFields("lc_lettercredit");

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadByFilter("lc_lettercredit", selectFields,
                qFilter.toArray());

        // Wraps the loaded array in a collection typed by the bill entity with no parent, since
        // getDebtMatchResult takes a collection.
        DynamicObjectCollection lcBills = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("lc_lettercredit"), null, Arrays.asList(dynamicObjects));
        LOGGER.info("DebtDetail.lc_lettercredit.lcBillSize: {}", lcBills.size());

        // 判断所有的信用证单据是否资金占用界面配置了【供应链融资】单据类型
        final Map<Long, DynamicObject> matchResult = LargeFundUseMatchHelper
                .getDebtMatchResult("lc_lettercredit", lcBills);

        // 校验金额阈值
        for (DynamicObject lcBill : lcBills) {
            DynamicObject debtType = matchResult.get(lcBill.getLong("id"));
            Long billCurrency = upCurrency;
            BigDecimal billThreshold = threshold;

            if (debtType != null) {
                // 存在与资金占用匹配的分类，就获取资金占用设置指定的标准
                Pair<Long, BigDecimal> decimalPair = amtByOrg.get(debtType.getLong("id"));

                if (decimalPair != null) {
                    // 根据标准进行取数
                    billCurrency = decimalPair.getKey();
                    billThreshold = decimalPair.getValue().multiply(Constants.TEN_THOUSAND);
                }
            }

            // 所用币别
            Long currency = lcBill.getLong("currency.id");
            // 默认汇率
            BigDecimal rate = LargeFundQueryHelper.getRate(currency, billCurrency, lcBill.getLong("org.id"));
            // 原币金额
            BigDecimal srcAmt = lcBill.getBigDecimal("amount");
            BigDecimal convertAmt = srcAmt.multiply(rate).setScale(20, RoundingMode.HALF_UP);

            // 小于设置的重大融资限额的单据不筛选
            if (convertAmt.compareTo(billThreshold) < 0) {
                continue;
            }
            filterIds.add(lcBill.getLong("id"));
        }

        // 封装为bean 返回
        LOGGER.info("DebtDetail.lc_lettercredit.filterIds: {}", filterIds.toString());
        // Bills that pass are loaded again by id with the full entity type, so dynamicObjectToBean
        // can read every field the builder names. matchResult from the first load is reused to
        // supply each debt type.
        DynamicObject[] bizDataList = TmcDataServiceHelper.load(filterIds.toArray(), EntityMetadataCache.getDataEntityType("lc_lettercredit"));
        LOGGER.info("DebtDetail.lc_lettercredit.bizDataListSize: {}", bizDataList.length);
        for (DynamicObject bizData : bizDataList) {
            DynamicObject debtType = matchResult.get(bizData.getLong("id"));
            Pair<Long, BigDecimal> decimalPair = debtType == null ? null : amtByOrg.get(debtType.getLong("id"));
            debtDetailBillBeanList.add(dynamicObjectToBean(reportOrgSet, bizData, debtType, decimalPair == null ? upCurrency : decimalPair.getKey(), dateMap));
        }

        // Serialises the whole bean list into the log on every call.
        LOGGER.info("DebtDetail.lc_lettercredit.beanList: {}", SerializationUtils.toJsonString(debtDetailBillBeanList));
        return debtDetailBillBeanList;
    }

    /**
     * Converts one bill into a report bean with a single source entry. Amounts are converted into
     * the upCurrency passed by the caller.
     */
    @Override
    public DebtDetailBillBean dynamicObjectToBean(DynamicObject reportOrgSet, DynamicObject resultData, DynamicObject debtType, Long upCurrency, Map<String, Date> dateMap) {
        // The bill type comes from the entity name of the loaded object, and the builder lookup
        // below depends on it.
        String billType = resultData.getDataEntityType().getName();

        DebtBillQueryFieldBuilder debtBillQueryFieldObj = DebtBillQueryFieldBuilder.getDebtBillQueryFieldObj(billType);

        DebtDetailBillBean bean = new DebtDetailBillBean();
        bean.setBillType(billType);
        // 报表币别
        bean.setUpCurrency(upCurrency);
        bean.setFundOrg(reportOrgSet.getLong("id"));
        bean.setBizDate(dateMap.get("bizdate"));
        // 报告期间
        final Date reportStartTime = DateUtils.getDataFormat(dateMap.get("reportperiod_startdate"), Boolean.TRUE);
        // As in billCloseCallBack, the checks below use inclusive bounds, so an endpaydate equal
        // to either bound counts.
        final Date reportEndTime = DateUtils.getDataFormat(dateMap.get("reportperiod_enddate"), Boolean.FALSE);
        bean.setStartDate(dateMap.get("reportperiod_startdate"));
        bean.setEndDate(dateMap.get("reportperiod_enddate"));

        // 设置负债单据编号
        bean.setDebtBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));

        // 设置负债分类
        bean.setDebtType(debtType == null ? 0L : debtType.getLong("id"));

        // 设置负债主体
        bean.setDebtOrg(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));

        BigDecimal srcDebtCapitalAmt = resultData.getBigDecimal(debtBillQueryFieldObj.getDebtCapitalAmt());
        Long srcCurrency = resultData.getDynamicObject(debtBillQueryFieldObj.getCurrency()).getLong("id");
        BigDecimal rate = LargeFundQueryHelper.getRate(srcCurrency, upCurrency,
                resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getLong("id"));
        // 负债金额(本位币)
        bean.setDebtCapitalAmt(srcDebtCapitalAmt.multiply(rate));
        // 债权人
        bean.setCreditorText(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        // 负债利率
        bean.setDebtInterestRate(EmptyUtil.isEmpty(debtBillQueryFieldObj.getDebtInterestRate()) ? BigDecimal.ZERO : resultData.getBigDecimal(debtBillQueryFieldObj.getDebtInterestRate()));
        // 负债日期
        bean.setDebtBizData(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        // 到期日
        Date expireDate = Optional.ofNullable(resultData.getDate(debtBillQueryFieldObj.getExpireDate()))
                .orElseGet(() -> resultData.getDate(debtBillQueryFieldObj.getRenewalexpiredate()));
        // Uses the same renewal-date fallback as billCloseCallBack. The arrival loop below may
        // replace it.
        bean.setExpireDate(expireDate);

        BigDecimal notRepayAmtSum = BigDecimal.ZERO;
        Date minRepaymentDate = null;
        // 债权人为空时取受益人
        if (EmptyUtil.isEmpty(resultData.getString(debtBillQueryFieldObj.getCreditor()))) {
            bean.setCreditorText(resultData.getString("benefiterother"));
        }

        QFilter arrivalFilter = new QFilter("lettercredit", "=", resultData.getLong("id"));
        arrivalFilter.and("arrivalstatus", "!=", "arrival_register");
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival", "id, arrivalamount, endpaydate",
                arrivalFilter.toArray());
        for (DynamicObject arrivalBill : arrivalBills) {
            if (EmptyUtil.isEmpty(resultData.getDate(debtBillQueryFieldObj.getExpireDate()))) {
                // When the bill has no expiry date, each arrival replaces the bean's expiry date
                // with its own endpaydate, so the same-day test below then compares that arrival's
                // date with itself.
                bean.setExpireDate(arrivalBill.getDate("endpaydate"));
            }
            // 到期日与统计日期范围匹配
            Date endPayDate = bean.getExpireDate();
            // Matching arrivals are summed, and the earliest of their dates is kept. Example: with a
            // bill expiry on the 20th and arrivals due on the 20th (800 and 200) and the 25th (300),
            // only the first two match, giving 1000.
            if (DateUtils.isSameDay(endPayDate, arrivalBill.getDate("endpaydate"))
                    && reportStartTime.compareTo(endPayDate) <= 0
                    && reportEndTime.compareTo(endPayDate) >= 0) {
                notRepayAmtSum = notRepayAmtSum.add(arrivalBill.getBigDecimal("arrivalamount"));
                // 取最小的到期日期
                if (minRepaymentDate == null || endPayDate.before(minRepaymentDate)) {
                    minRepaymentDate = endPayDate;
                }
            }
        }

        // Uses the same rate as the capital amount; the result is zero when nothing matched.
        notRepayAmtSum = notRepayAmtSum.multiply(rate);

        bean.setCurrentExpireAmt(notRepayAmtSum);
        bean.setCurrentExpireDate(minRepaymentDate);

        // The entry repeats the source bill's own values in its bill currency, next to the
        // converted header amounts.
        DebtDetailBillBean.EntryEntity entryEntity = new DebtDetailBillBean.EntryEntity();
        // 单据类型
        entryEntity.setSrcBillType(BillTypeEnum.getNameByValue(billType));
        // 来源单据
        entryEntity.setSrcBillNo(resultData.getString(debtBillQueryFieldObj.getBillNo()));
        // 借款方
        entryEntity.setSrcDebtor(resultData.getDynamicObject(debtBillQueryFieldObj.getOrg()).getString("name"));
        // 借款币种
        entryEntity.setSrcCurrency(srcCurrency);
        // 借款金额
        entryEntity.setSrcAmount(srcDebtCapitalAmt);
        // 债权人
        entryEntity.setSrcCreditor(resultData.getString(debtBillQueryFieldObj.getCreditor()));
        // 起始日
        entryEntity.setSrcStartDate(resultData.getDate(debtBillQueryFieldObj.getBizData()));
        // 到期日
        entryEntity.setSrcEndDate(expireDate);

        List<DebtDetailBillBean.EntryEntity> entryEntities = new ArrayList<>();
        entryEntities.add(entryEntity);

        bean.setSrcEntryEntity(entryEntities);

        return bean;
    }

}
