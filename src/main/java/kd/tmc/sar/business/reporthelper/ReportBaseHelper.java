/*
 * Builds report data from import-template columns and receivable/payable account rows. The
 * queryDataCollection overloads build a select list from a template's checked fields, query the
 * form with a filter from getQueryQFilter, and pass rows flagged isomorphism and isrecalculate to
 * setNewValue for recalculation. For receivable/payable accounts, a filter is built from booked
 * date, status, write-off logs and end-of-period init state. Matching rows are then loaded,
 * amounts written off after the report date are added back, and rows sharing a hash merge into one
 * line. Static helpers read exchange rates, optionally through a local in-memory cache keyed by
 * currencies, rate type and day, and the query methods log failures and return an empty
 * collection.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.sar.business.entityhelper.EntityFactory;
import kd.tmc.sar.business.entityhelper.ParamSettingEntity;
import kd.tmc.sar.business.entityhelper.SubmitOrgSettingEntity;
import kd.tmc.sar.common.builder.GroupMaxStrFunction;
import kd.tmc.sar.common.builder.GroupSumStrFunction;

/**
 * Instance methods form the overridable query flow: getQueryQFilter, getMergeDataCollection and
 * setNewValue are hooks whose base bodies return null or do nothing.
 */
public class ReportBaseHelper {

    /**
     * Receives the exceptions swallowed by the query methods, which then return an empty
     * collection instead of rethrowing.
     */
    private static final Log log = LogFactory.getLog(ReportBaseHelper.class);

    /**
     * 按日期查询报表数据
     * */
    public DynamicObjectCollection queryDataCollection(Date dateParam, String formId, String templateNumber, String algoKey) {

        // Any exception from column building, the query or recalculation is caught below, so a
        // missing export template yields an empty collection rather than the KDBizException thrown
        // by getColumns.
        try {
            // 列头
            String selectFields = getColumns(dateParam, formId, templateNumber);
            // 业务过滤
            QFilter qFilternew = this.getQueryQFilter(dateParam);

            // The filter array holds whatever getQueryQFilter returns; the select list built by
            // getColumns always ends with id, which getNeedSelectEntryIds reads from every row.
            DynamicObjectCollection collection = QueryServiceHelper.query(algoKey, formId, selectFields, new QFilter[]{qFilternew}, null);

            // Ids are checked in slices of at most 999, so each id in-filter built in
            // getNeedSelectEntryIdsByIds holds no more than that.
            int pageSize = 999;
            int size = collection.size();
            // Ceiling division: size 2500 gives page 3, with slices 0-999, 999-1998 and 1998-2500;
            // size 0 gives page 0 and skips the loop entirely.
            int page = (size + pageSize - 1) / pageSize;
            Set<Long> needSelectIds = new HashSet<>();
            for (int i = 0; i < page; i++) {
                int startIndex = i * pageSize;
                int endIndex;
                // The last slice ends at size so a partial final page does not run past the end of
                // the collection.
                if (i == page - 1) {
                    endIndex = size;
                } else {
                    endIndex = (i + 1) * pageSize;
                }
                DynamicObjectCollection subCollection = new DynamicObjectCollection();
                List<DynamicObject> dynamicObjectList = collection.subList(startIndex, endIndex);
                subCollection.addAll(dynamicObjectList);
                Set<Long> needSelectSubIds = getNeedSelectEntryIds(subCollection, formId);
                if (needSelectSubIds.size() > 0) {
                    needSelectIds.addAll(needSelectSubIds);
                }
            }
            // setNewValue runs once over the whole collection with the ids gathered from every
            // slice, and only when at least one row needs recalculation.
            if (CollectionUtils.isNotEmpty(needSelectIds)) {
                setNewValue(collection, dateParam, needSelectIds);
            }
            return collection;
        } catch (Exception exception) {
            // 出错时记录日志并返回空集合
            log.error(exception);
            return new DynamicObjectCollection();
        }
    }

    /**
     * 按日期区间查询报表数据
     * */
    public DynamicObjectCollection queryDataCollection(Date startDate, Date endDate, String formId, String templateNumber, String algoKey) {

        try {
            // 列头
            String selectFields = getColumns(endDate, formId, templateNumber);
            // 业务过滤
            QFilter qFilternew = this.getQueryQFilter(startDate, endDate);
            // Columns take endDate, so dayidx in every row shows the end of the range; unlike the
            // single-date overload, all ids go into one filter without slicing.
            DynamicObjectCollection collection = QueryServiceHelper.query(algoKey, formId, selectFields, new QFilter[]{qFilternew}, null);
            // Eligible ids are looked up on the sar_reptpl_creditletter form, whatever formId was
            // passed.
            Set<Long> needSelectIds = getNeedSelectEntryIds(collection, "sar_reptpl_creditletter");
            if (CollectionUtils.isNotEmpty(needSelectIds)) {
                // endDate is the date handed to setNewValue for the recalculation.
                setNewValue(collection, endDate, needSelectIds);
            }
            return collection;
        } catch (Exception exception) {
            // 出错时记录日志并返回空集合
            log.error(exception);
            return new DynamicObjectCollection();
        }
    }

    /**
     * 查询融合数据
     */
    public DynamicObjectCollection queryMergeDataCollection(Date dateParam, String formId, String templateNumber, String algoKey) {
        try {
            // A null date or any blank argument returns an empty collection without querying.
            if (dateParam == null || StringUtils.isEmpty(formId) || StringUtils.isEmpty(templateNumber) || StringUtils.isEmpty(algoKey)) {
                return new DynamicObjectCollection();
            }
            QFilter queryQFilter = this.getQueryQFilter(dateParam);
            // Only KDException is caught here; other runtime exceptions from the filter or merge
            // hooks reach the caller.
            return this.getMergeDataCollection(algoKey, formId, queryQFilter, dateParam);
        } catch (KDException exception) {
            // 出错时记录日志并返回空集合
            log.error(exception);
            return new DynamicObjectCollection();
        }
    }

    /**
     * 获取业务过滤条件
     */
    public QFilter getQueryQFilter(Date dateParam) {
        // Base filter is null; an overriding class supplies the business filter used by the
        // single-date queryDataCollection and by queryMergeDataCollection.
        return null;
    }

    /**
     * Range variant used by the start/end queryDataCollection overload; the base also returns
     * null.
     */
    public QFilter getQueryQFilter(Date startDate, Date endDate) {
        return null;
    }

    /**
     * Hook for queryMergeDataCollection, whose result is returned unchanged;
     * getMergedDataCollection below takes the same parameters.
     */
    public DynamicObjectCollection getMergeDataCollection(String algoKey, String entityName, QFilter qFilter, Date dateParam) {
        return null;
    }

    /**
     * 根据导出模版勾选的列组装查询字段
     */
    public static String getColumns(Date dateParam, String formId, String templateNumber) {
        // 通过模映射获取到需要导出动态属性的标识(根据从模板获取要导出动态属性的number)
        List<KeyValue> templateColumns = getExportTemplateColumns(formId, templateNumber);
        // Without any template column the select list cannot be built, so a business exception is
        // thrown; both queryDataCollection overloads catch it and return empty.
        if (CollectionUtils.isEmpty(templateColumns)) {
            throw new KDBizException(ResManager.loadKDString("请预置导出模版。", "SAR-E-381282", "tmc-sar-business"));
        }

        // 维护单位
        Map<String, String> orgInfo = EntityFactory.getService(SubmitOrgSettingEntity.class).getOrgInfo();
        // Both default to empty strings so the length checks below still work when no org info is
        // configured.
        String comcode = "";//统一社会信用代码
        String comname = "";//企业名称
        if (orgInfo != null && orgInfo.size() > 0) {
            // 统一社会信用代码
            comcode = orgInfo.get("uniformsocialcreditcode");
            // 企业名称
            comname = orgInfo.get("ffirmname");
        }
        //长度控制
        if (comcode.length() > 18) {
            // Codes longer than 18 and names longer than 100 characters are cut before they go
            // into the select list as literals.
            comcode = comcode.substring(0, 18);
        }
        if (comname.length() > 100) {
            comname = comname.substring(0, 100);
        }
        // A null date leaves dayidx as an empty string literal.
        String dateStr = dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd");
        // 统一处理统一社会信用代码、企业名称、日期
        List<String> ignoreList = new ArrayList<>(4);
        ignoreList.add("comcode");
        ignoreList.add("comname");
        ignoreList.add("dayidx");
        // The builder emits these three columns itself as constants, so they are removed from the
        // template list to avoid selecting them twice.
        templateColumns.removeIf(p -> ignoreList.contains(p.key));
        String keyStr = templateColumns.stream().map(p -> p.key).collect(Collectors.joining(","));
        // 组装查询Sql
        StringBuilder stringBuilder = new StringBuilder();
        // Example: template keys comcode, amount, dayidx, name give '<code>' as comcode,'<name>'
        // as comname,amount,name,'<yyyy-MM-dd>' as dayidx,isomorphism,isrecalculate,id.
        stringBuilder.append("'").append(comcode).append("' as comcode")
                .append(",'").append(comname).append("' as comname")
                .append(",").append(keyStr)
                .append(",'").append(dateStr).append("' as dayidx")
                .append(",isomorphism").append(",isrecalculate").append(",id");

        return stringBuilder.toString();
    }

    /**
     * 获取导出模板配置的列
     * */
    public static List<KeyValue> getExportTemplateColumns(String entityNumber, String templateNumber) {
        List<KeyValue> keyValueList = new ArrayList<>();
        // 获取模版配置的所有导出字段信息
        String idByNumber = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = metadata.getItems();

        // 构造导出模板配置Query条件
        QFilter qFilter = new QFilter("number", "=", templateNumber).and("treeentryentity.isimport", "=", true).and("enable", "=", true).and("treeentryentity.isfield", "=", true);
        String selectFields = "treeentryentity.seq as seq, treeentryentity.entitynumber as fieldnumber";
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_importtemplate", selectFields, new QFilter[]{qFilter});
        List<DynamicObject> list = new ArrayList<>(collection);
        // Sorting by seq makes the column order follow the template rather than the query's return
        // order.
        list.sort(Comparator.comparingInt(p -> p.getInt("seq")));

        for (DynamicObject dynamicObject : list) {
            // 获得当前列(需要被导出的属性number)
            String fieldnumber = dynamicObject.getString("fieldnumber");
            // A field with no matching control key is left out; each matching control adds one
            // entry whose value is the control's localized name.
            for (ControlAp<?> item : items) {
                if (item.getKey().equals(fieldnumber)) {
                    String localeValue = item.getName().getLocaleValue();
                    KeyValue keyValue = new KeyValue(fieldnumber, localeValue);
                    keyValueList.add(keyValue);
                }
            }
        }
        return keyValueList;
    }

    /**
     * 根据数据Id查询动态参与计算的分录ids
     */
    public static Set<Long> getNeedSelectEntryIds(List<DynamicObject> dataCollection, String formId) {
        // Ids are deduplicated into a set first; an empty input still issues the query with an
        // empty in-list.
        Set<Long> ids = dataCollection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        return getNeedSelectEntryIdsByIds(ids, formId);
    }

    public static Set<Long> getNeedSelectEntryIdsByIds(Set<Long> dataIds, String formId) {
        QFilter idFilter = new QFilter("id", "in", dataIds);
        // 需要同构的才去动态加载
        idFilter.and(new QFilter("isomorphism", "=", true));
        // 需要重新计算的才去动态加载
        idFilter.and(new QFilter("isrecalculate", "=", true));
        DynamicObjectCollection dys = QueryServiceHelper.query(formId, "id", idFilter.toArray());
        if (CollectionUtils.isEmpty(dys)) {
            // The empty result is the immutable empty set, so callers may only read it;
            // queryDataCollection copies results with addAll.
            return Collections.emptySet();
        }
        return dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 重置动态数据
     */
    public void setNewValue(List<DynamicObject> dataCollection, Date endDate, Set<Long> needSelectIds) {
        // 供子类重写
    }

    /**
     * The rate is looked up into target currency id 1; quoteType true means the stored rate is
     * inverted, e.g. stored 8 gives 1/8 = 0.1250000000, while with false 8 becomes 8.0000000000.
     */
    public static BigDecimal getExchangeRateNew(long sourceCurrencyID, long exchangeTableID, Date bizDate) {
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyID, 1L, exchangeTableID, bizDate);
        if (EmptyUtil.isEmpty(exchangeRateMap) || EmptyUtil.isEmpty(exchangeRateMap.get("exchangeRate"))) {
            // Null here, not zero, tells the caller that no rate was found.
            return null;
        }
        // A missing quoteType counts as false, so the stored rate is used directly.
        boolean quoteType = false;
        if (exchangeRateMap.get("quoteType") != null) {
            quoteType = (boolean) exchangeRateMap.get("quoteType");
        }
        BigDecimal exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
        if (quoteType) {
            exchangeRate = BigDecimal.ONE.divide(exchangeRate, 10, RoundingMode.HALF_UP).setScale(10, RoundingMode.HALF_UP);
        } else {
            exchangeRate = exchangeRate.setScale(10, RoundingMode.HALF_UP);
        }
        return exchangeRate;
    }

    /**
     * 获取缓存
     * */
    private static LocalMemoryCache getLocalCache() {
        // getOrCreate returns the same cache on later calls under this region and name; entries
        // use a timeout of 300 and at most 10000 items are kept.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(300);
        info.setMaxItemSize(10000);//一共一万条数据
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("sar-yq_report", ReportBaseHelper.class.getSimpleName(), info);
    }

    /**
     * 从缓存中获取值
     * */
    public static Object getCacheData(String key) {
        LocalMemoryCache localCache = getLocalCache();
        // Keys are lowercased on both get and put, so lookups ignore case.
        return localCache.get(key.toLowerCase());
    }

    /**
     * 存入缓存
     * */
    public static void cache(String key, Object value) {
        LocalMemoryCache localCache = getLocalCache();
        localCache.put(key.toLowerCase(), value);
    }

    /**
     * 从缓存中获取汇率
     * */
    public static BigDecimal getExchangeRateFromCache(Long originalCurrency, Long targetCurrency, Long exchangeRateType, Date conversionDate) {
        // Key example: currencies 1 and 2 with type 3 give yq_rate_1_2_3_<yyyy-MM-dd>; a null date
        // leaves the last part empty and a null id appears as the text null.
        String resKey = String.format("yq_rate_%s_%s_%s_%s", originalCurrency, targetCurrency, exchangeRateType, conversionDate == null ? "" : DateUtils.formatString(conversionDate, "yyyy-MM-dd"));
        Object cacheData = getCacheData(resKey);
        BigDecimal exchangeRate;
        if (cacheData == null) {
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(originalCurrency, targetCurrency, exchangeRateType, conversionDate, false);
            // A missing rate is cached as zero, so until the entry expires later calls return zero
            // without asking again, and callers cannot tell a missing rate from a zero one.
            if (exchangeRate == null) {
                exchangeRate = BigDecimal.ZERO;
            }
            cache(resKey, exchangeRate);
        } else {
            exchangeRate = (BigDecimal) cacheData;
        }
        return exchangeRate;
    }

    /**
     * 构造应收或应付科目的查询Query
     * */
    public static QFilter getRecePayAccountQueryQFilter(Date dateParam, String accountdc) {
        // 获取账簿类型、是否内部单位参与
        Map<String, String> paramInfo = EntityFactory.getService(ParamSettingEntity.class).getParamInfo();
        // Book type and inner-unit flag come from the parameter setting; bookTypeId must be a
        // numeric string because it is parsed with Long.valueOf below.
        String bookTypeId = "";
        String isinnerUnit = "";
        if (paramInfo != null && paramInfo.size() > 0) {
            // 账簿类型 核算账簿类型(财务组织)
            bookTypeId = paramInfo.get("accountbooktype");
            isinnerUnit = paramInfo.get("isinnerunit");
        }
        QFilter qFilter = new QFilter("account.dc", "=", accountdc);
        QFilter qFilter0 = new QFilter("booktype", "=", Long.valueOf(bookTypeId));
        // Unless isinnerunit is exactly the string "true", rows are limited to subcompany T00.
        if (!"true".equals(isinnerUnit)) {
            QFilter qFilter1 = new QFilter("subcompany", "=", "T00");
            qFilter0 = qFilter0.and(qFilter1);
        }
        // Rows must be booked on or before the report date and have a positive foreign amount,
        // or a zero foreign amount with a positive local amount.
        QFilter qFilter2 = new QFilter("bookeddate", "<=", dateParam);
        QFilter qFilter6 = new QFilter("amountfor", ">", BigDecimal.ZERO).or(new QFilter("amountfor", "=", BigDecimal.ZERO).and(new QFilter("amount", ">", BigDecimal.ZERO)));
        // Status 0 or 1 rows count while amountbal is non-negative; status 2 rows are handled
        // through the write-off log below.
        QFilter qFilter3 = new QFilter("status", "in", new String[]{"0", "1"}).and("amountbal", ">=", BigDecimal.ZERO);
        QFilter qFilter4 = new QFilter("status", "=", "2");
        // queryCheckLog returns ids of matching status-2 rows written off by entries booked after
        // dateParam; qFilter4 keeps only those rows, so an empty list lets no status-2 row through.
        List<Long> buyerentryList = queryCheckLog(qFilter, qFilter0, qFilter2, qFilter6, qFilter4, dateParam);
        QFilter qFilter5 = new QFilter("id", "in", buyerentryList);
        qFilter4.and(qFilter5);

        // The condition is the shared filters plus status 0/1 or the status-2 branch, and
        // queryAccountInit then keeps rows whose org, book type and account have an end-init
        // state.
        List<Long> idList = queryAccountInit(qFilter.and(qFilter0).and(qFilter2).and(qFilter6).and(qFilter3.or(qFilter4)));
        // The returned filter matches rows whose id and masterid are both in that list; an empty
        // list gives an empty in-list.
        return new QFilter("id", "in", idList).and("masterid", "in", idList);
    }

    /**
     * 合并数据
     */
    public DynamicObjectCollection getMergedDataCollection(String algoKey, String entityName, QFilter qFilter, Date dateParam) {
        // A null date returns an empty collection without querying.
        if (dateParam != null) {
            String selectFields = "id, hash";
            // Only id and hash are read here, ordered by acntmcode then bookeddate; the full
            // fields are loaded by id in getCurrentPageDataCollection.
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryAllData", "sar_reptpl_recepayaccount", selectFields, new QFilter[]{qFilter}, "acntmcode asc, bookeddate asc");
            // count runs on a copy over every row, and that number becomes the limit of the slice
            // taken from offset 0, so rows sharing a hash are all loaded.
            int totalCount = dataSet.copy().count("hash", false);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("sar_reptpl_recepayaccount");
            return this.getCurrentPageDataCollection(dataEntityType, dataSet, 0, totalCount, dateParam);
        }
        return new DynamicObjectCollection();
    }

    private static List<Long> queryCheckLog(QFilter qFilter, QFilter qFilter0, QFilter qFilter2, QFilter qFilter6, QFilter qFilter4, Date date) {
        List<Long> buyerentryList = new ArrayList<>(16);
        // First step: ids of status-2 rows passing the same account, book type, date and amount
        // filters as the main query.
        DynamicObjectCollection checkedIdCollection = QueryServiceHelper.query("sar_reptpl_recepayaccount", "id", new QFilter[]{qFilter, qFilter0, qFilter2, qFilter6, qFilter4});
        if (checkedIdCollection != null && checkedIdCollection.size() > 0) {
            List<Long> checkedIdList = checkedIdCollection.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            // 查询核销记录
            QFilter buyerQFilter = new QFilter("buyerentry", "in", checkedIdList);
            // Second step: log rows whose buyerentry is one of those ids give their writeoffentry
            // ids.
            DynamicObjectCollection writeoffentryCollection = QueryServiceHelper.query("sar_recepayaccount_log", "buyerentry, writeoffentry", new QFilter[]{buyerQFilter});
            if (writeoffentryCollection != null && writeoffentryCollection.size() > 0) {
                List<Long> writeoffentryList = writeoffentryCollection.stream().map(p -> p.getLong("writeoffentry")).collect(Collectors.toList());
                // 查询在指定日期后入账的核销分录
                QFilter writeoffQFilter = new QFilter("id", "in", writeoffentryList);
                // Third step: only write-off entries booked strictly after the date are kept, and
                // the ids of the rows they wrote off are returned; any empty step leaves the list
                // empty.
                QFilter dateQFilter = new QFilter("bookeddate", ">", date);
                DynamicObjectCollection accountCollection = QueryServiceHelper.query("sar_reptpl_recepayaccount", "id", new QFilter[]{writeoffQFilter, dateQFilter});
                if (accountCollection != null && accountCollection.size() > 0) {
                    List<Long> laterIdList = accountCollection.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    buyerentryList = writeoffentryCollection.stream().filter(p -> laterIdList.contains(p.getLong("writeoffentry"))).map(p -> p.getLong("buyerentry")).collect(Collectors.toList());
                }
            }
        }
        return buyerentryList;
    }

    /**
     * 按期末初始化状态过滤账户数据
     * */
    private static List<Long> queryAccountInit(QFilter qFilter) {
        List<Long> idList = new ArrayList<>(16);
        // isendinit is compared as the string "1".
        QFilter qFilter1 = new QFilter("isendinit", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAccountInit", "sar_reci_init_state", "org, booktype, account", new QFilter[]{qFilter1}, null);
        DataSet dataSet1 = QueryServiceHelper.queryDataSet("queryRecepayaccount", "sar_reptpl_recepayaccount", "id, orgid, booktype, account", new QFilter[]{qFilter}, null);
        // Inner join on org, book type and account; a row matching several init-state rows appears
        // that many times in idList, and duplicates do not change an in-filter's result.
        DataSet dataSet2 = dataSet1.copy()
                .join(dataSet.copy())
                .on("orgid", "org")
                .on("booktype", "booktype")
                .on("account", "account")
                .select(new String[]{"id"})
                .finish();
        Iterator<Row> iterator = dataSet2.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long id = row.getLong("id");
            idList.add(id);
        }
        return idList;
    }

    /**
     * 加载当页数据并计算余额
     */
    public DynamicObjectCollection getCurrentPageDataCollection(DynamicObjectType dynamicObjectType, DataSet dataSet, int start, int limit, Date dateParam) {
        // The slice is taken on a copy so the caller's DataSet stays readable.
        DataSet dataSet1 = dataSet.copy().limit(start, limit);
        List<Long> idList = new ArrayList<>(16);
        Iterator<Row> iterator = dataSet1.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long id = row.getLong("id");
            idList.add(id);
        }
        // 已核销金额
        DataSet dataSet2 = this.queryCheckedAmount(idList, dateParam);
        String selectFields = "id,datacheck,errormsg,acntmcode,acntmname,vendorname,vendorcode,country,subcompany,vendorsort," +
                "contractcode,contractname,projectcode,projectname,accountname,amountreceivable,standardcurrencyamount,currencycode," +
                "baddebtamountaccrued,baddebtamountaccruedcny,baddebtexpense,baddebtexpensecny,accubaddebtamount,accubaddebtamountcny," +
                "bookeddate,duedate,purpose,amountbalfor,amountbal,currencyid,localcurrencyid,hash, sourcebillno, sourcevoucherno";
        DataSet dataSet3 = QueryServiceHelper.queryDataSet("queryAllData1", "sar_reptpl_recepayaccount", selectFields, new QFilter[]{new QFilter("id", "in", idList)}, null);
        // The left join keeps rows without write-offs, whose balance stays amountbalfor or
        // amountbal; e.g. amountbalfor 300 with 200 written off after the date gives
        // balancereceivable 500.
        DataSet dataSet4 = dataSet3.copy()
                .leftJoin(dataSet2.copy())
                .on("id", "buyerentry")
                .select(new String[]{"id","datacheck","errormsg", "acntmcode","acntmname","vendorname","vendorcode","country","subcompany","vendorsort",
                        "contractcode","contractname","projectcode","projectname","accountname",
                        "amountreceivable","standardcurrencyamount","currencycode","baddebtamountaccrued","baddebtamountaccruedcny",
                        "baddebtexpense","baddebtexpensecny","accubaddebtamount","accubaddebtamountcny",
                        "bookeddate","duedate","purpose","currencyid", "localcurrencyid","hash", "sourcebillno", "sourcevoucherno",
                        "amountbalfor + case when buyerentry is null then 0 else checkedamount end as balancereceivable",
                        "amountbal + case when buyerentry is null then 0 else checkedamountlocal end as standardcurrencybalance"})
                .finish();
        // Rows sharing a hash collapse into one: text fields take GroupMaxStrFunction, source bill
        // and voucher numbers take GroupSumStrFunction, amounts and balances are summed, dates and
        // currency ids take the maximum.
        DataSet dataSet5 = dataSet4.copy()
                .groupBy(new String[]{"hash"})
                .agg(new GroupMaxStrFunction(), "datacheck", "datacheck")
                .agg(new GroupMaxStrFunction(), "errormsg", "errormsg")
                .agg(new GroupMaxStrFunction(), "acntmcode", "acntmcode")
                .agg(new GroupMaxStrFunction(), "acntmname", "acntmname")
                .agg(new GroupMaxStrFunction(), "vendorname", "vendorname")
                .agg(new GroupMaxStrFunction(), "vendorcode", "vendorcode")
                .agg(new GroupMaxStrFunction(), "country", "country")
                .agg(new GroupMaxStrFunction(), "subcompany", "subcompany")
                .agg(new GroupMaxStrFunction(), "vendorsort", "vendorsort")
                .agg(new GroupMaxStrFunction(), "contractcode", "contractcode")
                .agg(new GroupMaxStrFunction(), "contractname", "contractname")
                .agg(new GroupMaxStrFunction(), "projectcode", "projectcode")
                .agg(new GroupMaxStrFunction(), "projectname", "projectname")
                .agg(new GroupMaxStrFunction(), "accountname", "accountname")
                .agg(new GroupSumStrFunction(), "sourcebillno", "sourcebillno")
                .agg(new GroupSumStrFunction(), "sourcevoucherno", "sourcevoucherno")
                .sum("amountreceivable")
                .sum("standardcurrencyamount")
                .agg(new GroupMaxStrFunction(), "currencycode", "currencycode")
                .sum("baddebtamountaccrued")
                .sum("baddebtamountaccruedcny")
                .sum("baddebtexpense")
                .sum("baddebtexpensecny")
                .sum("accubaddebtamount")
                .sum("accubaddebtamountcny")
                .max("bookeddate")
                .max("duedate")
                .agg(new GroupMaxStrFunction(), "purpose", "purpose")
                .max("currencyid")
                .max("localcurrencyid")
                .sum("balancereceivable")
                .sum("standardcurrencybalance")
                .finish();
        // rate uses the summed amounts: 1 when currency equals local currency, 0 when
        // amountreceivable is zero so no division by zero occurs, else local over foreign, e.g.
        // 7000 over 1000 gives 7.
        DataSet dataSet6 = dataSet5.copy()
                .select(new String[]{"hash", "datacheck","errormsg", "acntmcode","acntmname","vendorname","vendorcode","country","subcompany","vendorsort",
                        "contractcode","contractname","projectcode","projectname","accountname",
                        "amountreceivable","standardcurrencyamount","currencycode","baddebtamountaccrued","baddebtamountaccruedcny",
                        "baddebtexpense","baddebtexpensecny","accubaddebtamount","accubaddebtamountcny",
                        "bookeddate","duedate","purpose","balancereceivable","standardcurrencybalance", "sourcebillno", "sourcevoucherno",
                        "case when currencyid = localcurrencyid then 1.0000 when amountreceivable = 0 then 0.0000 else standardcurrencyamount / amountreceivable end as rate"});
        return this.parseCollectionFromDataSet(dynamicObjectType, dataSet6.copy(), dateParam);
    }

    private DataSet queryCheckedAmount(List<Long> idList, Date date) {
        QFilter qFilter0 = new QFilter("buyerentry", "in", idList);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryWriteoffLog", "sar_recepayaccount_log", "buyerentry, writeoffentry", new QFilter[]{qFilter0}, null);
        List<Long> writeoffEntryList = new ArrayList<>(16);
        // A copy is iterated so dataSet itself is still available for the join below.
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long writeoffEntry = row.getLong("writeoffentry");
            writeoffEntryList.add(writeoffEntry);
        }

        QFilter qFilter1 = new QFilter("id", "in", writeoffEntryList);
        // Only write-off entries booked strictly after date are counted.
        QFilter qFilter2 = new QFilter("bookeddate", ">", date);
        // Each write-off entry's used amount is its original minus its remaining balance, in both
        // foreign and local currency.
        DataSet dataSet1 = QueryServiceHelper.queryDataSet("queryWriteoffEntry", "sar_reptpl_recepayaccount", "id, amountfor-amountbalfor as checkedamount, amount-amountbal as checkedamountlocal", new QFilter[]{qFilter1, qFilter2}, null);

        // The inner join drops log rows whose write-off entry was booked on or before date.
        DataSet dataSet2 = dataSet.join(dataSet1)
                .on("writeoffentry", "id")
                .select(new String[]{"buyerentry", "checkedamount", "checkedamountlocal"})
                .finish();

        // Example: two qualifying write-off entries of 120 and 80 for one buyerentry give
        // checkedamount 200.
        return dataSet2.groupBy(new String[]{"buyerentry"})
                .sum("checkedamount")
                .sum("checkedamountlocal")
                .finish()
                .select(new String[]{"buyerentry", "checkedamount", "checkedamountlocal"});
    }

    /**
     * 从DataSet解析
     */
    private DynamicObjectCollection parseCollectionFromDataSet(DynamicObjectType dynamicObjectType, DataSet dataSet, Date date) {
        DynamicObjectCollection collection = DynamicObjectCollectionHelper.createNewCollection(dynamicObjectType);
        // 维护单位
        Map<String, String> orgInfo = EntityFactory.getService(SubmitOrgSettingEntity.class).getOrgInfo();
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            // hash, id and the currency ids are not copied; rate and the rebuilt balances are.
            DynamicObject addNew = collection.addNew();
            addNew.set("datacheck", row.getString("datacheck"));
            addNew.set("errormsg", row.getString("errormsg"));
            addNew.set("acntmcode", row.getString("acntmcode"));
            addNew.set("acntmname", row.getString("acntmname"));
            addNew.set("vendorname", row.getString("vendorname"));
            addNew.set("vendorcode", row.getString("vendorcode"));
            addNew.set("country", row.getString("country"));
            addNew.set("subcompany", row.getString("subcompany"));
            addNew.set("vendorsort", row.getString("vendorsort"));
            addNew.set("contractcode", row.getString("contractcode"));
            addNew.set("contractname", row.getString("contractname"));
            addNew.set("projectcode", row.getString("projectcode"));
            addNew.set("projectname", row.getString("projectname"));
            addNew.set("accountname", row.getString("accountname"));
            addNew.set("amountreceivable", row.getBigDecimal("amountreceivable"));
            addNew.set("standardcurrencyamount", row.getBigDecimal("standardcurrencyamount"));
            addNew.set("currencycode", row.getString("currencycode"));
            addNew.set("rate", row.getBigDecimal("rate"));
            addNew.set("balancereceivable", row.getBigDecimal("balancereceivable"));
            addNew.set("standardcurrencybalance", row.getBigDecimal("standardcurrencybalance"));
            addNew.set("baddebtamountaccrued", row.getBigDecimal("baddebtamountaccrued"));
            addNew.set("baddebtamountaccruedcny", row.getBigDecimal("baddebtamountaccruedcny"));
            addNew.set("baddebtexpense", row.getBigDecimal("baddebtexpense"));
            addNew.set("baddebtexpensecny", row.getBigDecimal("baddebtexpensecny"));
            addNew.set("accubaddebtamount", row.getBigDecimal("accubaddebtamount"));
            addNew.set("accubaddebtamountcny", row.getBigDecimal("accubaddebtamountcny"));
            addNew.set("bookeddate", row.getTimestamp("bookeddate"));
            addNew.set("duedate", row.getTimestamp("duedate"));
            addNew.set("purpose", row.getString("purpose"));
            addNew.set("sourcevoucherno", row.getString("sourcevoucherno"));
            addNew.set("sourcebillno", row.getString("sourcebillno"));

            // dayidx, comcode and comname are registered on the collection's type with the date
            // and org values as defaults rather than set per row; the null checks let only the
            // first row register them, and an empty DataSet registers none.
            DynamicObjectType dynType = collection.getDynamicObjectType();
            if(null == dynType.getProperty("dayidx")){
                dynType.registerSimpleProperty(new DynamicSimpleProperty("dayidx", Date.class, date));
            }
            if(null == dynType.getProperty("comcode")){
                dynType.registerSimpleProperty(new DynamicSimpleProperty("comcode", String.class, orgInfo.get("uniformsocialcreditcode")));
            }
            if(null == dynType.getProperty("comname")){
                dynType.registerSimpleProperty(new DynamicSimpleProperty("comname", String.class, orgInfo.get("ffirmname")));
            }
        }
        return collection;
    }
}
