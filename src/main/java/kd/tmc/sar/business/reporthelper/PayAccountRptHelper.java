/*
 * Exports the daily payable indirect-financing CSV. It reads the shared sar_reptpl_recepayaccount
 * entity with the payable export scheme sar_reptpl_payaccount_EXPT_S. The filter comes from
 * getRecePayAccountQueryQFilter with the argument "-1". Merging is delegated entirely to the base
 * getMergedDataCollection, and the date-range export returns null.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/***
 * 报送信息：应付间接融资业务（PayAccount.csv）日结
 */
public class PayAccountRptHelper extends ReportBaseHelper implements IReportBaseHelper {


	
	/**
	 * Merges the rows for dateParam, then exports them with the date and the ACCOUNTPAYABLE report
	 * type.
	 */
	@Override
	public String executeReportExport(Date dateParam, boolean isTask) {
				
				/**
				 * 1 查询数据
				 */
				DynamicObjectCollection collection = super.queryMergeDataCollection(dateParam,"sar_reptpl_recepayaccount",
		                "sar_reptpl_payaccount_EXPT_S","QueryPayAccountBillDataSet");
						
				/**
				 * 2 构建导出路径
				 */
				HashMap<String, String> params = new HashMap<String, String>(2);
				params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd")); // 结束日期
				params.put("reporttype", ReportTypeEnum.ACCOUNTPAYABLE.getValue());	

				 
				return RptExportCsvHelper.export(collection,"sar_reptpl_recepayaccount","sar_reptpl_payaccount_EXPT_S",params,isTask);  
	}

	/**
	 * Range export is not supported here and returns null.
	 */
	@Override
	public String executeReportExport(Date startDate, Date endDate, boolean isTask) {
		return null;
	}

	/***
	 * 获取过滤条件
	 */
	@Override
	public QFilter getQueryQFilter(Date dateParam) {
		// Shares the receivable/payable filter builder, with "-1" passed as its second argument.
		return getRecePayAccountQueryQFilter(dateParam, "-1");
	}

	@Override
	public DynamicObjectCollection getMergeDataCollection(String algoKey,String entityName, QFilter qFilter,Date dateParam) {
		// Returns the base merge result unchanged.
		return super.getMergedDataCollection(algoKey,entityName,qFilter,dateParam);
	}
}
