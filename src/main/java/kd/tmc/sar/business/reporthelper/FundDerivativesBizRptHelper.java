/*
 * Builds the fund-derivatives business CSV by merging rows that share a hash into one row per
 * group. getMergeDataCollection queries rows ordered by orgname and groups them by hash, keeping
 * the first-seen order. handleCollection sums each group's recalculated amounts into currency id
 * 1, using each org's exchange-rate table from getOrg2ExchangeTable. It writes the totals onto the
 * group's first row and copies that row into the output through buildDynamicObject. Groups with a
 * missing rate are flagged datacheck notpass and errormsg B, and their amounts are exported blank.
 * registerSimpleProperty then adds dayidx, comcode and comname to the merged row type.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.business.entityhelper.EntityFactory;
import kd.tmc.sar.business.entityhelper.SubmitOrgSettingEntity;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/***
 * 报送信息：资金衍生品业务(FunDerivativesBiz.csv)
 */
public class FundDerivativesBizRptHelper extends ReportBaseHelper implements IReportBaseHelper {

	/**
	 * Merges the rows for dateParam, then exports them with the date and the FINADERIBUSINESS
	 * report type.
	 */
	@Override
	public String executeReportExport(Date dateParam, boolean isTask) {
		/**
		 * 1 查询数据
		 */
		 DynamicObjectCollection fundDerivativesBizCollection = super.queryMergeDataCollection(dateParam, "sar_funderivative",
				 "sar_funderivative_EXPT_S","QueryFunDerivativeBizBillDataSet");
				
		 
			/**
			 * 2 构建导出路径
			 */
			HashMap<String, String> params = new HashMap<String, String>(2);
			// A null date is sent as an empty string.
			params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd")); // 结束日期
			params.put("reporttype", ReportTypeEnum.FINADERIBUSINESS.getValue());	

			return RptExportCsvHelper.export(fundDerivativesBizCollection,"sar_funderivative","sar_funderivative_EXPT_S",params,isTask);  
				
		}

	/**
	 * Range export is not supported here and returns an empty string.
	 */
	@Override
	public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
		return "";
	}

	/***
	 * 得到获取单据的QFilter条件
	 * 	status=D 已确认
		status=E 已结算
		提交的单据状态有两种，已确认和已结算
	 * @param dateParam
	 * @return
	 */
	@Override
	public QFilter getQueryQFilter(Date dateParam) {
		// 单据状态为 已确认 or (已结算 and 实际交割日期 >= 指定日期)
		QFilter qFilterA = new QFilter("billstatus", "=", "D");
        
		// Confirmed (D) bills always qualify. Settled (E) bills qualify only when adjustsettledate
		// is on or after the date value derived from dateParam.
		QFilter qFilterB =  new QFilter("billstatus", "=", "E").and(new QFilter("adjustsettledate",">=" ,DateUtils.getDataFormat(dateParam,true)));
		return qFilterA.or(qFilterB);
	}

	
	@Override
	public DynamicObjectCollection getMergeDataCollection(String algoKey,String entityName, QFilter qFilter,Date dateParam) {
		// orgid is an alias of org.id; hash is the grouping key, and isrecalculate and isomorphism
		// decide which rows are summed.
		String selectFields = "datacheck,errormsg,orgcode,orgname,tradetype,tradingvarieties,billtype,netholdings,eoprisk, ytdcommodityderivatives,ytdcurrencyderivatives,ytdtradingvolume,amount,hash,isrecalculate,isomorphism,org,org.id as orgid,org.number,currency,currency.number,bizdate,billno";
		DynamicObjectCollection fundDerivativesBizCollection = QueryServiceHelper.query(algoKey, entityName, selectFields, new QFilter[] { qFilter },"orgname asc");	
		// A LinkedHashMap keeps groups in the orgname order of each group's first row.
		Map<String, List<DynamicObject>> hashToFundDerivativesBizList = fundDerivativesBizCollection.stream().collect(Collectors.groupingBy(r -> r.getString("hash"), LinkedHashMap::new, Collectors.toList()));
		DynamicObjectCollection mergeFundDerivativesBizCollection = new DynamicObjectCollection(fundDerivativesBizCollection.getDynamicObjectType(), null);
		// Processes hash groups from index 0 with a limit of 100000; groups beyond that limit are
		// not merged.
		handleCollection(mergeFundDerivativesBizCollection, hashToFundDerivativesBizList,0, 100000, dateParam);
		return mergeFundDerivativesBizCollection;		
	}
		
	/**
	 * Merges each hash group on the page into one output row, then registers the extra columns on
	 * the output type.
	 */
	public static void handleCollection(DynamicObjectCollection mergeFundDerivativesBizCollection, Map<String,List<DynamicObject>> hashToFundDerivativesBizList, int start, int limit, Date dateParam){
		// The org-to-rate-table map is loaded once per call and shared by all groups.
		Map<Long, Long> org2ExchangeTable = getOrg2ExchangeTable();
		// yearFirstDay is the lower bound for the year-to-date total.
		Date yearFirstDay = DateUtils.getFirstYearDate(dateParam);
		
		List<String> pageHashKeys = hashToFundDerivativesBizList.keySet().stream().skip(start).limit(limit).collect(Collectors.toList());
		for(String hashKey:pageHashKeys) {
			List<DynamicObject> fundDerivativesBizList = hashToFundDerivativesBizList.get(hashKey);
			BigDecimal amountA = BigDecimal.ZERO;
			BigDecimal amountB = BigDecimal.ZERO;
			// existRate stays true only while every converted row in the group finds a non-zero
			// rate.
			boolean existRate = true;
			for(DynamicObject fundDerivativesBiz:fundDerivativesBizList) {
				// Only rows flagged both isrecalculate and isomorphism count toward the totals;
				// the group is still emitted from its first row even if no row qualifies.
				if(fundDerivativesBiz.getBoolean("isrecalculate")&&fundDerivativesBiz.getBoolean("isomorphism")) {
					Long orgId = fundDerivativesBiz.getLong("org");
					Long currencyId = fundDerivativesBiz.getLong("currency");
					// Currency id 1 is the target currency, so its amounts are summed unconverted.
					if(1!=currencyId) {						
						// With no rate table, or a table id of 0, the row's amount is zeroed and
						// the group is flagged.
						if((org2ExchangeTable.get(orgId)==null)||(org2ExchangeTable.get(orgId).equals(0L))){
							existRate = false;
							fundDerivativesBiz.set("amount", BigDecimal.ZERO);
						} else {
							// Rate from the row's currency into currency 1, read from the org's
							// table at dateParam.
							BigDecimal exchangeRate = getExchangeRateFromCache(currencyId,1L,org2ExchangeTable.get(orgId),dateParam);
							if(exchangeRate.equals(BigDecimal.ZERO)){
								existRate = false;
								fundDerivativesBiz.set("amount", BigDecimal.ZERO);
							} else fundDerivativesBiz.set("amount", fundDerivativesBiz.getBigDecimal("amount").multiply(exchangeRate));	
						}
					}
					// amountA sums every qualifying row, and amountB sums only those whose bizdate
					// is on or after yearFirstDay. For example, 100 dated last year plus 50 dated
					// this year gives netholdings 150 and ytdcurrencyderivatives 50.
					amountA = amountA.add(fundDerivativesBiz.getBigDecimal("amount"));	
					if(!yearFirstDay.after(fundDerivativesBiz.getDate("bizdate"))) amountB = amountB.add(fundDerivativesBiz.getBigDecimal("amount"));
				}
			}

			// The flag goes on the first row because only that row is copied out.
			if(!existRate) {
				fundDerivativesBizList.get(0).set("datacheck", "notpass");
				fundDerivativesBizList.get(0).set("errormsg", "B");
			}
			// The totals are stored on the first row, which stands for the whole group.
			fundDerivativesBizList.get(0).set("netholdings", amountA);
			fundDerivativesBizList.get(0).set("ytdcurrencyderivatives", amountB);
			buildDynamicObject(mergeFundDerivativesBizCollection, fundDerivativesBizList.get(0));
		}		
		// The submit-org settings supply the company code and name used as column defaults.
		Map<String,String> orgInfo = EntityFactory.getService(SubmitOrgSettingEntity.class).getOrgInfo();
		// Registration happens after all rows are added, so the new columns take their default
		// values.
		registerSimpleProperty(mergeFundDerivativesBizCollection.getDynamicObjectType(), dateParam,orgInfo);
	}
		
	/**
	 * Maps org id to exchange-rate table id from sar_cashmgtinit rows with a table id above 0.
	 * putIfAbsent keeps the first table found for each org.
	 */
	public static Map<Long, Long> getOrg2ExchangeTable(){
		DynamicObjectCollection initCollection = QueryServiceHelper.query("sar_cashmgtinit", "org.id, exratetable.id",
		new QFilter[] {new QFilter("exratetable", ">", 0L)});
		if(initCollection.isEmpty()) return new HashMap<>();
		Map<Long, Long> result = new HashMap<>(initCollection.size());
		for(DynamicObject obj:initCollection) {
			result.putIfAbsent(obj.getLong("org.id"),  obj.getLong("exratetable.id"));
		}
		return result;
	}
	
	
	/**
	 * Copies text fields from the merged row into a new row and formats the two amounts as
	 * strings.
	 */
	public static void buildDynamicObject(DynamicObjectCollection collections, DynamicObject dynamicObject) {
		DynamicObject fundDerivativesBizObj = collections.addNew();
		fundDerivativesBizObj.set("datacheck",   dynamicObject.getString("datacheck"));
		fundDerivativesBizObj.set("errormsg",   dynamicObject.getString("errormsg"));
		fundDerivativesBizObj.set("orgcode",  dynamicObject.getString("orgcode"));
		fundDerivativesBizObj.set("orgname",  dynamicObject.getString("orgname"));
		fundDerivativesBizObj.set("tradetype",  dynamicObject.getString("tradetype"));
		fundDerivativesBizObj.set("tradingvarieties",  dynamicObject.getString("tradingvarieties"));
		fundDerivativesBizObj.set("billtype",  dynamicObject.getString("billtype"));
		fundDerivativesBizObj.set("eoprisk",  dynamicObject.getString("eoprisk"));
		fundDerivativesBizObj.set("ytdcommodityderivatives",  dynamicObject.getString("ytdcommodityderivatives"));
		fundDerivativesBizObj.set("ytdtradingvolume",  dynamicObject.getString("ytdtradingvolume"));
		
		// errormsg B marks a missing exchange rate.
		if("B".equals(dynamicObject.getString("errormsg"))) {
			// 缺少汇率时,不传递对应字段数据
			fundDerivativesBizObj.set("netholdings", "");
			fundDerivativesBizObj.set("ytdcurrencyderivatives", "");
		}else {
			String netholdings = dynamicObject.getString("netholdings");
			// The amount is divided by 10000 and truncated to 2 decimals, then the unit text is
			// appended; 1234567 becomes 123.45. An empty value becomes 0.00 with the unit text.
			fundDerivativesBizObj.set("netholdings", StringUtils.isEmpty(netholdings) ? "0.00"+getPrompt() : new BigDecimal(netholdings).divide(Constants.TEN_THOUSAND, 2, RoundingMode.DOWN)+ getPrompt());
			
			// Same scaling and truncation as netholdings.
			String ytdcurrencyderivatives = dynamicObject.getString("ytdcurrencyderivatives");
			String s = new BigDecimal(ytdcurrencyderivatives).divide(Constants.TEN_THOUSAND, 2, RoundingMode.DOWN)+ getPrompt();
			fundDerivativesBizObj.set("ytdcurrencyderivatives", StringUtils.isEmpty(ytdcurrencyderivatives) ? "0.00"+getPrompt() : s);
		}
	}
		
	/**
	 * Localized unit suffix for amounts in units of ten thousand RMB, loaded by resource key.
	 */
	public static String getPrompt() {
		return ResManager.loadKDString("人民币万元", "SAR-P-545808", "tmc-sar-formplugin"); 
	}
	
	/**
	 * 新增属性:报表日期(dayidx),公司编码(comcode),公司名称(comname)
	 * @param dynType
	 * @param queryDate
	 */
	private static void registerSimpleProperty(DynamicObjectType dynType, Date queryDate,Map<String,String> orgInfo) {
		
		// Each column is registered only if absent, so a type that already has it keeps its
		// earlier default.
		if (null == dynType.getProperty("dayidx")) {
			dynType.registerSimpleProperty(new DynamicSimpleProperty("dayidx", Date.class, queryDate));
        }
		if (null == dynType.getProperty("comcode")) {
			dynType.registerSimpleProperty(new DynamicSimpleProperty("comcode", String.class, orgInfo.get("uniformsocialcreditcode")));
        }
		if (null == dynType.getProperty("comname")) {
			dynType.registerSimpleProperty(new DynamicSimpleProperty("comname", String.class,orgInfo.get("ffirmname")));
        }
		
	}
}
