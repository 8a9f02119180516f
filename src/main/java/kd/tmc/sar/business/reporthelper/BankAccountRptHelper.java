/*
 * Builds and exports the bank-account supervision report. The export entry point gets rows
 * filtered by getQueryQFilter through the base helper and hands them to the CSV exporter.
 * setNewValue then fills derived columns on the selected records in batches of 1000. For each
 * batch it reads each record's currency and source account id, then runs three lookups: balances
 * valid at the end date, the earliest actual open date and status of each source account, and each
 * opening organisation's exchange-rate table. The three lookups are joined through the
 * "sourceAccountId_currencyId" key. It uses those results to set balances, account status and
 * direct-connection fields.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.DirectTypeEnum;
import kd.tmc.sar.common.enums.ReportTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 银行账户数据监管报送
 */
public class BankAccountRptHelper  extends ReportBaseHelper implements IReportBaseHelper{
    private static final Log LOGGER = LogFactory.getLog(BankAccountRptHelper.class);
    /**
     * Joins the source account id and currency id into the shared balance key, for example 101 and
     * 7 give "101_7"; setNewValue later splits on it to recover the account id.
     */
    private static final String SPLIT_PROP_MARK = "_";
    /**
     * Separator for the select-field lists passed to the query service.
     */
    private static final String SPLIT_PROP_QUERY = ",";
    //未销户账户的结束日期
    private static final Date maxDate = DateUtils.stringToDate("9999-12-31","yyyy-MM-dd");

    @Override
    public String executeReportExport(Date dateParam, boolean isTask) {
        //银行账户
        DynamicObjectCollection collection = super.queryDataCollection(dateParam,"sar_bankaccountbill", "sar_bankaccountbill_EXPT_S", "QueryBankAccountDataSet");
        HashMap<String, String> params = new HashMap<>(2);
        // A null date exports an empty "enddate" parameter instead of failing on formatting.
        params.put("enddate", dateParam == null ? ""  :DateUtils.formatString(dateParam, "yyyy-MM-dd"));
        params.put("reporttype", ReportTypeEnum.BANKACCOUNT.getValue());
        return RptExportCsvHelper.export(collection, "sar_bankaccountbill", "sar_bankaccountbill_EXPT_S", params, isTask);
    }

    @Override
    public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
        // The date-range overload always returns null for this report.
        return null;
    }

    /**
     * 按开户起始日期和金融机构类别过滤
     * @param dateParam 日期
     */
    @Override
    public QFilter getQueryQFilter(Date dateParam) {
        // Using "less than the next day" keeps accounts opened at any time on the report day
        // itself; a plain "<= dateParam" could miss those opened later that day if the value
        // carries a time.
        Date endDate = DateUtils.getNextDay(dateParam, 1);
        QFilter dateFilter = new QFilter("accountstartdt", "<", endDate);
        // Only financial-institution types "0" and "3" are reported.
        List<String> filterFinorgTypes = Arrays.asList("0","3");
        QFilter inOrgType = new QFilter("finorgtype", "in", filterFinorgTypes);
        return dateFilter.and(inOrgType);
    }

    @Override
    public void setNewValue(List<DynamicObject> dataCollection,  Date endDate, Set<Long> needSelectIds) {
        // Only records whose id is in needSelectIds are recalculated; the others in dataCollection
        // are left unchanged.
        List<DynamicObject> handleList = dataCollection.stream().filter(data -> needSelectIds.contains(data.getLong("id"))).collect(Collectors.toList());
        // Batches of 1000 keep each "in" filter below a bounded size.
        List<List<DynamicObject>> partition = Lists.partition(new ArrayList<>(handleList), 1000);
        for (List<DynamicObject> dynamicObjects : partition) {
            List<Long> ids = dynamicObjects.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
            //查询币别，来源单据id
            List<String> props = Arrays.asList("id", "currency", "sourcebillid");
            DynamicObjectCollection entries = QueryServiceHelper.query("sar_bankaccountbill", String.join(SPLIT_PROP_QUERY, props), new QFilter[]{new QFilter("id", "in", ids)});

            //组装父单据id,currencyId map
            Map<Long, Long> tarIdcurrencyIdMap = entries.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getLong("currency"), (o1, o2) -> o2));

            //获取来源单据id和币别id 用下划线链接的key和父单据id map
            Set<Long> sourcebillids = entries.stream().map(data -> data.getLong("sourcebillid")).collect(Collectors.toSet());
            // A record gets a key only when both source bill id and currency are non-zero; records
            // without one are skipped below and none of their derived fields are written.
            Map<Long, String>  tarIdMarkMap = entries.stream().filter(dy ->dy.getLong("sourcebillid") != 0L && dy.getLong("currency") != 0L).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("sourcebillid") + "_" + dy.getLong("currency"), (o1, o2) -> o2));

            //银行账户余额处理
            Map<String, Pair<Date, BigDecimal>> balanceBillMap = getAccountBalance(sourcebillids, tarIdcurrencyIdMap.values(), endDate);

            //查询账户银行的开户组织
            Map<Long, Row> accountBillMap = getAccountIdMap(sourcebillids);
            // Collects the opening organisations of the source accounts so each one's
            // exchange-rate table can be looked up once.
            Set<Long> openIdSet = accountBillMap.values().stream().map(data -> data.getLong("openorg.id")).collect(Collectors.toSet());
            Map<Long, Long> orgIdTableIdMap = getOpenIdExchangeTableIdMap(openIdSet);

            for (DynamicObject dynamicObject : handleList) {
                long tarbillid = dynamicObject.getLong("id");

                Long currencyId = tarIdcurrencyIdMap.get(tarbillid);
                String mark = tarIdMarkMap.get(tarbillid);
                // No key means there is no balance or account to match, so all derived fields keep
                // their earlier values.
                if (StringUtils.isEmpty(mark)) {
                    continue;
                }
                Pair<Date,BigDecimal> balanceDy = balanceBillMap.get(mark);
                // The account id is taken back out of the key rather than re-read, so the balance
                // and the account row always come from the same source id.
                String sourceBillIdStr = mark.split(SPLIT_PROP_MARK)[0];
                long sourceBillId = Long.parseLong(sourceBillIdStr);
                Row accountRow = accountBillMap.get(sourceBillId);

                // These start as null, so an account with no balance row gets null written to the
                // three balance fields.
                BigDecimal balancereceivable = null;
                Date bankbalancedate = null;
                BigDecimal standardcurrencybalance = null;
                Date closedate = null;
                String acctstatus = null;

                //存在余额才计算
                if (balanceDy != null) {
                    BigDecimal amount = balanceDy.getRight();
                    if (amount != null) {
                        //币别id为1时，直接等于查询到的余额
                        if (currencyId.equals(1L)) {
                            standardcurrencybalance = amount.setScale(2, RoundingMode.HALF_UP);
                        } else {  //其他币别，按汇率折算
                            long openOrgId = accountRow.getLong("openorg.id");
                            if (!orgIdTableIdMap.containsKey(openOrgId)) {
                                // When the opening organisation has no rate table, the error
                                // marker "B" is set only if the record type has an errormsg
                                // property, and standardcurrencybalance stays null.
                                if (dynamicObject.getDynamicObjectType().getProperties().containsKey("errormsg")) {
                                    dynamicObject.set("errormsg", "B");
                                }
                            } else {
                                Long exchangeTableID = orgIdTableIdMap.get(openOrgId);
                                BigDecimal exchangeRate = ReportBaseHelper.getExchangeRateFromCache(currencyId, 1L, exchangeTableID, endDate);
                                // A missing or zero rate leaves standardcurrencybalance null, but
                                // balancereceivable is still filled below. Example: 1234.565 × 7.1
                                // = 8765.4115, which rounds to 8765.41.
                                if (exchangeRate != null && exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
                                    standardcurrencybalance = amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
                                }
                            }
                        }
                        // Example: 100.005 rounds half-up to 100.01.
                        balancereceivable = amount.setScale(2, RoundingMode.HALF_UP);
                        bankbalancedate = balanceDy.getLeft();
                    }
                }

                dynamicObject.set("balancereceivable", balancereceivable);
                dynamicObject.set("bankbalancedate", bankbalancedate);
                dynamicObject.set("standardcurrencybalance",standardcurrencybalance);

                //处理账户状态
                if (accountRow != null) {
                    closedate = accountRow.getDate("closedate");
                    acctstatus = accountRow.getString("acctstatus");
                    // An account counts as closed (T01) only if its status is "closed" and the
                    // close date is missing or before endDate. A close date on or after endDate is
                    // reported as open.
                    if ("closed".equals(acctstatus) && (closedate == null || closedate.before(endDate))) {
                        dynamicObject.set("accountsta", DirectTypeEnum.T01.getCode());
                    } else {
                        // Open accounts get the far-future end date. Closed ones keep whatever
                        // accountenddt they already had.
                        dynamicObject.set("accountsta", DirectTypeEnum.T00.getCode());
                        //未销户账户结束日期取最大日期
                        dynamicObject.set("accountenddt",maxDate);
                    }
                }

                //直连方式看银行接口是否勾选，直连时间取实际开户日期
                if (accountRow != null) {
                    Date opendate = accountRow.getDate("entry.e_actualopendate");
                    // Direct connection needs the bank-interface flag and an earliest actual open
                    // date strictly before endDate; otherwise the type is T00 and directtime is
                    // left unchanged.
                    if (accountRow.getBoolean("issetbankinterface") && opendate != null && opendate.before(endDate)) {
                        dynamicObject.set("directtype", DirectTypeEnum.T01.getCode());
                        dynamicObject.set("directtime", opendate);
                    } else {
                        dynamicObject.set("directtype", DirectTypeEnum.T00.getCode());
                    }
                }
            }
        }
    }

    /**
     * 查询银行账户余额
     */
    private Map<String, Pair<Date, BigDecimal>> getAccountBalance(Set<Long> accountIds, Collection<Long> currencyIds, Date endDate) {
        long startTime = new Date().getTime();
        Set<Long> currencyIdSet = new HashSet<>(currencyIds);
        // bizdate <= endDate and enddate > endDate keep only balance records whose validity covers
        // the report end date.
        QFilter balanceFilter = new QFilter("accountbank.id", "in", accountIds)
                .and(new QFilter("currency.id","in",currencyIdSet))
                .and(new QFilter("bizdate", "<=", endDate))
                .and(new QFilter("enddate",">",endDate));

        List<String> props = Arrays.asList("accountbank.id", "currency.id", "amount", "bizdate");
        DataSet dataSet = QueryServiceHelper.queryDataSet("bei_bankbalance", "bei_bankbalance", String.join(SPLIT_PROP_QUERY, props), balanceFilter.toArray(), null);
        // The grouping includes amount, so an account and currency can yield several rows with
        // different amounts, each with its latest bizdate.
        DataSet dataSet2 = dataSet.groupBy(new String[]{"accountbank.id", "currency.id", "amount"}).max("bizdate").finish();

        Map<String, Pair<Date, BigDecimal>> balanceBillMap = new HashMap<>();

        // When several rows share the same key, the one iterated last overwrites the others in the
        // map.
        for (Row row : dataSet2) {
            Long accountId = row.getLong("accountbank.id");
            Long currencyId = row.getLong("currency.id");
            BigDecimal amount = row.getBigDecimal("amount");
            Date bizdate = row.getDate("bizdate");
            Date longDate = DateUtils.getDataFormat(bizdate, false);
            // Same key format as tarIdMarkMap in setNewValue, so the lookups match.
            String key = accountId + SPLIT_PROP_MARK + currencyId;
            Pair<Date, BigDecimal> dateBigDecimalPair = Pair.of(longDate, amount);
            balanceBillMap.put(key, dateBigDecimalPair);
        }
        dataSet2.close();
        dataSet.close();
        long endTime = new Date().getTime();
        // Elapsed milliseconds become seconds with two decimals, for example 1234 ms gives 1.23.
        BigDecimal time = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP);
        LOGGER.info("银行账户--"+" 处理动态计算列其中：balancereceivable，amount，耗时：{}s", time);

        return balanceBillMap;
    }
    
    /**
     * Returns one row per account, keyed by account id, for the status and direct-connection
     * fields.
     */
    public Map<Long,Row> getAccountIdMap(Set<Long> accountIds) {
        long startTime = new Date().getTime();

        QFilter accountFilter = new QFilter("id", "in", accountIds);
        List<String> props = Arrays.asList("id", "openorg.id", "acctstatus", "closedate", "issetbankinterface", "entry.e_actualopendate");
        DataSet dataSet = QueryServiceHelper.queryDataSet("am_accountbank", "am_accountbank", String.join(SPLIT_PROP_QUERY, props), accountFilter.toArray(), null);
        // Grouping by every field except the entry date and taking its minimum collapses an
        // account's entry rows into one row holding its earliest actual open date.
        DataSet dataSet2 = dataSet.groupBy(new String[]{"id", "openorg.id", "acctstatus", "closedate", "issetbankinterface"}).min("entry.e_actualopendate").finish();
        Map<Long, Row> rowMap = new HashMap<>(accountIds.size());
        while (dataSet2.hasNext()) {
            Row row = dataSet2.next();
            // An id that still has several rows after grouping keeps the last one read.
            rowMap.put(row.getLong("id"), row);
        }
        dataSet2.close();
        dataSet.close();
        long endTime = new Date().getTime();
        BigDecimal time = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP);
        LOGGER.info("银行账户--"+" 处理动态计算列其中：accountsta，accountenddt，directtype，directtime，耗时：{}s", time);
        return rowMap;
    }

    //组装组织和汇率表的map
    private Map<Long, Long> getOpenIdExchangeTableIdMap(Set<Long> openIdSet) {
        // Organisations with no accounting-system record are left out of the result, which sends
        // them to the "B" error branch in setNewValue.
        QFilter qFilter = new QFilter("baseacctorg.id", "in", openIdSet);
        List<String> props = Arrays.asList("baseacctorg.id", "exratetable.id");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_accountingsys_base", String.join(SPLIT_PROP_QUERY, props), new QFilter[]{qFilter});
        // If an organisation appears more than once, the last rate-table id read is kept.
        return dynamicObjectCollection.stream().collect(Collectors.toMap(data -> data.getLong("baseacctorg.id"), data -> data.getLong("exratetable.id"), (o1, o2) -> o2));
    }

}
