/*
 * Exports the wealth-management business summary CSV for a single report date. The single-date
 * export queries the rows and passes them to RptExportCsvHelper.export with the formatted end date
 * and the FINAINVESTBUSINESS report type. getQueryQFilter selects audited subscriptions that are
 * still held on the date. setNewValue fills marketvalue on selected rows with the valuation that
 * queryEntityData finds nearest to, but not after, the date. The date-range export is not
 * supported.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/***
 * 报送信息：理财-业务汇总表(FinaInvestBusiness.csv)
 */
public class FinaInvestBusinessRptHelper extends ReportBaseHelper implements IReportBaseHelper {

	/**
	 * Queries the rows for dateParam, then exports them with the date and report type as
	 * parameters.
	 */
	@Override
	public String executeReportExport(Date dateParam, boolean isTask) {
		/**
		 * 1 查询数据
		 */
		DynamicObjectCollection collection = super.queryDataCollection(dateParam,"sar_finvestbusinessrp",
                "sar_finvestbusinessrp_EXPT_S","QueryFinaInvestBusinessBillDataSet");
		
		/**
		 * 2 构建导出路径
		 */
		HashMap<String, String> params = new HashMap<String, String>(2);
		// A null date is sent as an empty string instead of being formatted.
		params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd")); // 结束日期
		params.put("reporttype", ReportTypeEnum.FINAINVESTBUSINESS.getValue());	

		return RptExportCsvHelper.export(collection,"sar_finvestbusinessrp","sar_finvestbusinessrp_EXPT_S",params,isTask);
		
	}
	
	/**
	 * Range export is not supported for this report and always returns null.
	 */
	@Override
	public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
		return null;
	}
	
	/***
	 * 得到获取单据的QFilter条件
	 * @param dateParam
	 * @return
	 */
	@Override
	public QFilter getQueryQFilter(Date dateParam) {
		// 单据状态为已审核 and 申购日期 <= 指定日期 and (未申购结束 or (已申购结束 and 赎回日期 >= 指定日期))
		QFilter qFilter = new QFilter("billstatus", "=", "C");
        
		// 申购日期 <= 指定日期
		QFilter purchaseDateFilter = new QFilter("purchasedate", "<=", dateParam);
		
		// (业务状态不为:已申购结束) 或
		QFilter businessStatus = new QFilter("finservicestatus", "!=", "subscribe_end");

		// (业务状态为:已申购结束 and 赎回日期 >= 指定日期)
		businessStatus.or(new QFilter("finservicestatus", "=", "subscribe_end")
				.and(new QFilter("cleardate", ">=", dateParam)));
		// A bill qualifies when audited, purchased on or before the date, and either not yet in
		// subscribe_end or in subscribe_end with cleardate on or after the date; a subscribe_end
		// bill cleared the day before is excluded.
		qFilter  = qFilter.and(purchaseDateFilter).and(businessStatus);
		return qFilter;
	}
	
	
	/**
	 * 设置新增的属性值
	 * @param dataCollection
	 * @param endDate 
	 */
	@Override
	public void setNewValue(List<DynamicObject> dataCollection, Date endDate,Set<Long> needSelectIds) {
		// Valuations for all selected ids are fetched in one query before the loop.
		Map<String,Pair<BigDecimal,Date>> data =  queryEntityData(needSelectIds,endDate);
		dataCollection.forEach(v -> {
			String id = v.getString("id");
			// Rows outside needSelectIds are left untouched; the id string must parse as a long.
			if (!needSelectIds.contains(Long.parseLong(id))) return;
			Pair<BigDecimal,Date> pair = data.get(id);
			// A bill with no usable valuation keeps its existing marketvalue.
			if(pair==null) return;
			v.set("marketvalue",pair.getLeft());
		});
	}


	// 获取日期最近的估值
	private Map<String,Pair<BigDecimal,Date>> queryEntityData(Set<Long> ids,Date endDate) {
		QFilter qFilter = new QFilter("id","in",ids);
		// With a null endDate no valuation-date bound is added.
		if(endDate != null) qFilter.and(new QFilter("valuationentry.e_valuationdate","<=",endDate));
		// Each valuation entry yields its own row, so one id can appear many times.
		DynamicObjectCollection dys = QueryServiceHelper.query("cim_finsubscribe", // 理财申购单
				"id,valuationentry.e_valuationdate,valuationentry.e_valuation", new QFilter[] {
						qFilter
				});
		Map<String,Pair<BigDecimal,Date>> map = new HashMap<>(dys.size());
		for(DynamicObject dy : dys) {
			String id = dy.getString("id");
			BigDecimal bigDecimal = dy.getBigDecimal("valuationentry.e_valuation");
			Date curdate =  dy.getDate("valuationentry.e_valuationdate");
			// 跳过估值或估值日期为空的行
			if (bigDecimal==null||curdate==null) continue;
			// The first usable row seeds the entry for its id.
			map.putIfAbsent(id, Pair.of(bigDecimal,curdate));
			Date  right = map.get(id).getRight();
			// A row older than the stored one is skipped; on an equal date the later row replaces
			// the stored one. For example, with valuations on day 5 and then day 3, day 5 is kept.
			if(right.compareTo(curdate) > 0) continue;
			map.put(id, Pair.of(bigDecimal, curdate));		
		}
		return map;
	}
}
