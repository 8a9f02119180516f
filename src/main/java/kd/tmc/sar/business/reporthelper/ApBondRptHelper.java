/*
 * Builds the outstanding balance report for issued bonds, stored as sar_apbond. The filter picks
 * audited bonds issued by the report date that are still in a drawing or repayment status, or were
 * closed out on or after that date, and exports them to CSV. setNewValue then works through the
 * selected rows in batches of up to 999 ids. Per batch it loads org, source loan bill and floating
 * reference rate where the rows lack them, and sums the audited repayments for each loan bill up
 * to the end date. After all batches it loads the latest reference rates, then fillAmount writes
 * balances, converted balances and issue rates back into the rows, reading the maps the earlier
 * steps filled.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.IssueBizStatusEnum;
import kd.tmc.sar.common.enums.ReportTypeEnum;

public class ApBondRptHelper extends ReportBaseHelper implements IReportBaseHelper{

	
	@Override
	public String executeReportExport(Date dateParam,boolean isTask) {
		DynamicObjectCollection collection = super.queryDataCollection(dateParam,"sar_apbond","sar_apbond_EXPT_S","QueryApBondDataSet");
		HashMap<String, String> params = new HashMap<String, String>(2);
		// A null date is passed to the export as an empty enddate parameter rather than failing in
		// the formatter.
		params.put("enddate", dateParam==null?"":DateUtils.formatString(dateParam,"yyyy-MM-dd"));
		params.put("reporttype", ReportTypeEnum.APBONDS.getValue());
		return RptExportCsvHelper.export(collection, "sar_apbond","sar_apbond_EXPT_S", params,isTask);
	}
	
	@Override
	public String executeReportExport(Date startDate, Date endDate,boolean isTask) {
		return null;
	}
	
	@Override
	public QFilter getQueryQFilter(Date dateParam) {
		// The combined condition is: audited, issued on or before the date, and either one of the
		// four listed statuses or closed out with a settle date on or after the date.
		QFilter qFilter1 = new QFilter("billstatus","=",BillStatus.C.name());
		QFilter qFilter2 = new QFilter("issuedate","<=",dateParam);
		QFilter qFilter3 = new QFilter("issuebizstatus","in",Arrays.asList(
				IssueBizStatusEnum.DRAWING.getValue(),
				IssueBizStatusEnum.DRAWED.getValue(),
				IssueBizStatusEnum.PARTPAYMENT.getValue(),
				IssueBizStatusEnum.ALLPAYMENT.getValue()));
		// Closed-out bonds still count when settlement falls on or after the report date, since
		// they were outstanding on that day.
		QFilter qFilter4 = new QFilter("issuebizstatus","=",IssueBizStatusEnum.CLOSEOUT.getValue())
				.and(new QFilter("settledate",">=",dateParam));
		QFilter qFilter5 = qFilter3.or(qFilter4);
		qFilter1.and(qFilter2).and(qFilter5);
		return qFilter1;
	}
	
	@Override
	public void setNewValue(List<DynamicObject> dataCollection, Date endDate, Set<Long> needSelectIds) {
		// Capacity is capped at 999 to match the batch size used below.
		int size = dataCollection.size()>999?999:dataCollection.size();
		Set<Long> sourceIds = new HashSet<>(size);
		Set<Long> ids = new HashSet<>(size);
		Set<Long> notQueryIds = new HashSet<>(16);
		Map<Long, BigDecimal> id2Amount = new HashMap<>(16);
		Map<Long, Long> id2SourceId = new HashMap<>(dataCollection.size());
		Map<Long,Long> id2Org = new HashMap<>(dataCollection.size());
		Map<Long,BigDecimal> rateId2rate = new HashMap<>(16);
		Map<Long,Long> id2referencerate = new HashMap<>(16);
		boolean first = true;
		boolean needQueryOrgAndSource = false;
		for (DynamicObject dyn : dataCollection) {
			if(first){
				// Only the first row's entity type is checked, so all rows are assumed to share
				// it; if any of the four properties is missing, these values come from the
				// database instead of the row.
				if(dyn.getDataEntityType().getProperties().get("sourceid")==null||dyn.getDataEntityType().getProperties().get("org")==null
						||dyn.getDataEntityType().getProperties().get("issueratetype")==null||dyn.getDataEntityType().getProperties().get("referencerate")==null){
					needQueryOrgAndSource = true;
				}
				first = false;
			}
			Long id = dyn.getLong("id");
			// Unselected ids go to notQueryIds, and fillAmount skips those rows, leaving their
			// values unchanged.
			if(needSelectIds.contains(id)) {
				ids.add(id);
				if(!needQueryOrgAndSource) {
					sourceIds.add(dyn.getLong("sourceid"));
					id2Org.put(dyn.getLong("id"), dyn.getLong("org_id"));
					id2SourceId.put(dyn.getLong("id"), dyn.getLong("sourceid"));
					if("float".equals(dyn.getString("issueratetype"))){
						id2referencerate.put(dyn.getLong("id"), dyn.getLong("referencerate"));
					}
				}
			}else {
				notQueryIds.add(id);
			}
			// query in batches of at most 999 ids
			if(ids.size()>=999) {
			// In the query path, queryNotExportProperty fills sourceIds, which must happen before
			// queryRepaymentBill reads it.
			if(needQueryOrgAndSource) {
				queryNotExportProperty(ids, id2Org, sourceIds, id2SourceId, id2referencerate);
			}
			queryRepaymentBill(id2Amount, sourceIds,endDate);
			// Only the batch sets are cleared; the result maps keep growing across batches.
			sourceIds.clear();
			ids.clear();
			}
		}
		// Flushes the last partial batch, e.g. 2,500 selected rows give batches of 999, 999 and
		// 502.
		if(ids.size()>0) {
			if(needQueryOrgAndSource) {
				queryNotExportProperty(ids, id2Org, sourceIds, id2SourceId, id2referencerate);
			}
			queryRepaymentBill(id2Amount, sourceIds,endDate);
		}
		if(id2referencerate.size()>0) {
			// All distinct reference rate ids are fetched in one query, not in batches.
			queryRate(new HashSet<>(id2referencerate.values()),endDate,rateId2rate);
		}
		fillAmount(id2Org, dataCollection, notQueryIds, id2Amount,endDate,id2SourceId,rateId2rate,id2referencerate);
		
	}
	
	/**
	 * Reads org, source loan bill and, for floating-rate bonds only, the reference rate id for the
	 * given bond ids, adding them to the caller's maps and set.
	 */
	public static void queryNotExportProperty(Set<Long> ids,Map<Long,Long> id2Org,Set<Long> sourceIds,Map<Long,Long> id2SourceId,Map<Long,Long> id2referencerate) {
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.ApBondListPlugin","sar_apbond", "id,org,sourceid,issueratetype,referencerate", new QFilter[] {new QFilter("id","in",ids)}, "");
				){
			for (Row row : dataSet) {
				id2Org.put(row.getLong("id"), row.getLong("org"));
				sourceIds.add(row.getLong("sourceid"));
				id2SourceId.put(row.getLong("id"), row.getLong("sourceid"));
				if("float".equals(row.getString("issueratetype"))){
					id2referencerate.put(row.getLong("id"), row.getLong("referencerate"));
				}
			}
		}
	}
	/**
	 * Sums repayment amounts per loan bill from audited repayment bills dated on or before
	 * bizDate. For example, rows for loan 7 with 100 and 50, then loan 9 with 30, give 7→150 and
	 * 9→30. A value of 0 marks that no group has started yet.
	 */
	public static void queryRepaymentBill(Map<Long, BigDecimal> id2Amount, Set<Long> sourceIds,Date bizDate){
		try(DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.ApBondListPlugin","cfm_repaymentbill", "id,loans.e_loanbill,loans.e_repayamount", 
				new QFilter[] {new QFilter("loans.e_loanbill","in",sourceIds),
						new QFilter("billstatus","=",BillStatus.C.name()),
						new QFilter("bizdate","<=",bizDate)},
				"loans.e_loanbill");){
			// rows are ordered by loan bill, so repaid amounts are summed per consecutive group
			long sourceBillId = 0L;
			BigDecimal amount = BigDecimal.ZERO;
			for (Row row : ds) {
				if(sourceBillId!=row.getLong("loans.e_loanbill")) {
					if(sourceBillId!=0L) {
						id2Amount.put(sourceBillId, amount);
					}
					sourceBillId = row.getLong("loans.e_loanbill");
					amount = row.getBigDecimal("loans.e_repayamount");
				}else {
					amount = amount.add(row.getBigDecimal("loans.e_repayamount"));
				}
			}
			// Stores the last group, which the loop never reaches because no later row changes the
			// bill id.
			if(sourceBillId!=0L) {
				id2Amount.put(sourceBillId, amount);
			}
		}
	}
	
	
	
	/**
	 * Fills rateId2rate with the end price of each enabled reference rate as of bizDate; an empty
	 * id set skips the query.
	 */
	public static void queryRate(Set<Long> queryReferencerate,Date bizDate,Map<Long,BigDecimal> rateId2rate){
		if(queryReferencerate.size()>0) {
			try(DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.ApBondListPlugin","md_datarate", "referrate,endprice,bizdate",
					new QFilter[] {new QFilter("referrate","in",queryReferencerate),
							new QFilter("enable","=","1"),
							new QFilter("bizdate","<=",bizDate)},
					"referrate,bizdate desc")){
				// keeps the latest rate per reference rate, since rows are sorted by date descending
				for (Row row : ds) {
					rateId2rate.computeIfAbsent(row.getLong("referrate"),k->row.getBigDecimal("endprice"));
				}
			}
		}
	}
	
	
	/**
	 * Writes bondbalance, bondbalancecny and the rounded amounts and issue rate into each selected
	 * row, using the maps filled by the earlier queries.
	 */
	public static void fillAmount(Map<Long, Long> id2Org,List<DynamicObject> dataCollection,Set<Long> notQueryIds,Map<Long, BigDecimal> id2Amount,Date endDate,
			Map<Long, Long> id2SourceId,Map<Long,BigDecimal> rateId2rate,Map<Long, Long> id2referencerate) {
		// Each org's exchange rate table comes from sar_cashmgtinit, keyed by the orgs collected
		// earlier.
		Set<Long> orgIds = new HashSet<>(id2Org.values());
		Map<Long,Long> org2exratetable = new HashMap<>(orgIds.size());
		try(DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.sar.formplugin.fund.ApBondListPlugin","sar_cashmgtinit", "org,exratetable", 
				new QFilter[] {new QFilter("org","in",orgIds)}, "org");){
			for (Row row : ds) {
				org2exratetable.put(row.getLong("org"),row.getLong("exratetable"));
			}
		}
		boolean first = true;
		boolean hasErrorProp = false;
		for (DynamicObject dyn : dataCollection) {
			if(first){
				// Error flags are written only when the row type has both datacheck and errormsg.
				if(dyn.getDataEntityType().getProperties().get("datacheck")!=null&&dyn.getDataEntityType().getProperties().get("errormsg")!=null){
					hasErrorProp = true;
				}
				first = false;
			}
			if(notQueryIds.contains(dyn.getLong("id"))) {
				continue;
			}
			BigDecimal issuescale = dyn.getBigDecimal("issuescale");
			// The balance is the issue scale minus the repayments summed for the bond's source
			// loan bill. For example, 1000.005 minus 300 gives 700.005, which rounds HALF_UP to
			// 700.01.
			BigDecimal reAmount = id2Amount.get(id2SourceId.get(dyn.getLong("id")));
			if(reAmount==null) {
				reAmount=BigDecimal.ZERO;
			}
			BigDecimal balance = issuescale.subtract(reAmount);
			if(balance==null) {
				balance = BigDecimal.ZERO;
			}
			balance = balance.setScale(2,RoundingMode.HALF_UP);
			dyn.set("bondbalance", balance);
			Long currencyId = dyn.getLong("currencyid.id");
			// currency id 1 is the reporting currency, no conversion needed
			if(currencyId==1L) {
				dyn.set("bondbalancecny", balance);
			}else {
				// A missing or zero rate table marks the row with error B and leaves
				// bondbalancecny unset.
				Long exratetable = org2exratetable.get(id2Org.get(dyn.getLong("id")));
				if(exratetable!=null&&(exratetable!=0)) {
					// Converts from the bond currency to currency 1 at endDate, using the org's
					// table.
					BigDecimal exchangeRate = getExchangeRateFromCache(currencyId,1L,exratetable,endDate);
					// A missing or zero rate still sets a converted balance, which becomes 0.00,
					// and marks error B.
					if(exchangeRate==null||exchangeRate.compareTo(BigDecimal.ZERO)==0) {
						if(hasErrorProp){
							dyn.set("datacheck", "notpass");
							dyn.set("errormsg", "B");
						}
						exchangeRate = BigDecimal.ZERO;
					}
						dyn.set("bondbalancecny", balance.multiply(exchangeRate).setScale(2,RoundingMode.HALF_UP));
				}else {
					if(hasErrorProp){
						dyn.set("datacheck", "notpass");
						dyn.set("errormsg", "B");
					}
				}
			}
			// Issue scale and underwriting amount are only rounded to two places; null values are
			// left as they are.
			if(dyn.getBigDecimal("issuescale")!=null) {
				dyn.set("issuescale",dyn.getBigDecimal("issuescale").setScale(2,RoundingMode.HALF_UP));
			}
			if(dyn.getBigDecimal("underwritingamt")!=null) {
				dyn.set("underwritingamt",dyn.getBigDecimal("underwritingamt").setScale(2,RoundingMode.HALF_UP));
			}
			// floating rate bonds add the reference rate to the issue rate
			Long rateId = id2referencerate.get(dyn.getLong("id"));
			if(rateId!=null) {
				BigDecimal rate = rateId2rate.get(rateId);
				// A floating-rate bond with no rate on or before endDate is marked with error A;
				// its issue rate is zeroed only when the error fields exist.
				if(rate==null) {
					if(hasErrorProp){
						dyn.set("datacheck", "notpass");
						dyn.set("errormsg", "A");
						dyn.set("issuerate", BigDecimal.ZERO);
					}
					continue;
				}
				// For example, an issue rate of 1.5 plus a reference rate of 3.456 gives 4.956,
				// which is stored as 4.96.
				dyn.set("issuerate", dyn.getBigDecimal("issuerate").add(rate).setScale(2,RoundingMode.HALF_UP));
			}else {
				if(dyn.getBigDecimal("issuerate")!=null) {
					dyn.set("issuerate", dyn.getBigDecimal("issuerate").setScale(2,RoundingMode.HALF_UP));
				}
			}
		}
	}
}
