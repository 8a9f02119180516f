/*
 * Exports fund receipt and payment flows for a date range. The range export queries with both
 * dates and exports the CSV with startdate, enddate and the FUNDSETTLE report type.
 * getQueryQFilter keeps non-zero amounts whose banktradedate falls from startDate through endDate.
 * It drops inner-finance rows unless the SAR app parameter allows them. The single-date export is
 * not supported.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;
import kd.tmc.sar.common.helper.AppParameterHelper;

/***
 * 报送信息:资金-收支流水(FundSettle.csv)
 */
public class FundSettleRptHelper extends ReportBaseHelper implements IReportBaseHelper {


	
	/**
	 * Single-date export is not supported here and returns null.
	 */
	@Override
	public String executeReportExport(Date dateParam, boolean isTask) {
		return null;
	}
	
	@Override
	public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
		/**
		 * 1 查询数据
		 */
		DynamicObjectCollection collection = super.queryDataCollection(startDate,endDate,"sar_fundsettlebill",
                "sar_fundsettlebill_EXPT_S","QueryFundSettleBillDataSet");
				
		/**
		 * 2 构建导出路径
		 */
		HashMap<String, String> params = new HashMap<String, String>(2);
		// A null start or end date is sent as an empty string.
		params.put("startdate", startDate == null ? "" : DateUtils.formatString(startDate, "yyyy-MM-dd")); // 开始日期
		params.put("enddate", endDate == null ? "" : DateUtils.formatString(endDate, "yyyy-MM-dd")); // 结束日期
		params.put("reporttype", ReportTypeEnum.FUNDSETTLE.getValue());	

		return RptExportCsvHelper.export(collection,"sar_fundsettlebill","sar_fundsettlebill_EXPT_S",params,isTask);
	}


	/***
	 * 得到获取获取资金收付款的过滤条件:
	 * 	1.资金收付款流水日期小于结束日期(传参)的次日  and 
	 *  2.资金收付款流水日期大于等于开始日期(传参) and 
	 *  3.金额不为0
	 */
	@Override
	public QFilter getQueryQFilter(Date startDate, Date endDate) {
		
		// 资金收付款流水日期大于等于开始日期(传参)
		// 资金收付款流水日期小于结束日期(传参)的次日
		Date endDateAdd = DateUtils.getNextDay(endDate,1);
		// The upper bound is strictly before the day after endDate, so trades on endDate itself
		// are kept.
		QFilter dateFilter = new QFilter("banktradedate", "<", endDateAdd).and("banktradedate", ">=", startDate);
		
		// 金额不为0
		QFilter amountFilter = new QFilter("amount", "!=", BigDecimal.ZERO);
		
		QFilter qFilternew = dateFilter.and(amountFilter);
		
		// containinnerfinance is read at the root organization, so one setting applies to every
		// org.
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		boolean containinnerfinance =(Boolean)  AppParameterHelper.getSARAppParameter(rootOrgId, "containinnerfinance");
		if (!containinnerfinance) {
			// When inner finance is not included, rows with datasource fromifm are excluded.
			qFilternew.and("datasource", "!=", "fromifm");
		}
		return qFilternew;
	}
	
}
