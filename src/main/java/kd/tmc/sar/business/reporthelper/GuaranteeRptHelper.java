/*
 * Exports the guarantee-letter CSV for a single report date. The export passes the queried rows to
 * RptExportCsvHelper.export with the date and the GUARANTEELETTER report type. The filter keeps
 * audited letters whose startdate is on or before the date and whose expiredate is on or after it.
 * setNewValue adds no values, and the date-range export returns null.
 */
package kd.tmc.sar.business.reporthelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/***
 * 报送信息：担保函(guarantee.csv)
 */
public class GuaranteeRptHelper extends ReportBaseHelper implements IReportBaseHelper {

	/**
	 * A null dateParam is sent as an empty enddate parameter.
	 */
	@Override
	public String executeReportExport(Date dateParam, boolean isTask) {
		/**
		 * 1 查询数据
		 */
		DynamicObjectCollection collection = super.queryDataCollection(dateParam,"sar_reptpl_guarantee",
                "sar_reptpl_guarantee_EXPT_S","QueryGuaranteeBillDataSet");
		
		/**
		 * 2 构建导出路径
		 */
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd")); // 结束日期
		params.put("reporttype", ReportTypeEnum.GUARANTEELETTER.getValue());	

		return RptExportCsvHelper.export(collection,"sar_reptpl_guarantee","sar_reptpl_guarantee_EXPT_S",params,isTask);
	}

	/**
	 * Range export is not supported here and returns null.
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
		// 单据状态为已审核 and (开始日期<=指定日期)并且(到期日期>=指定日期)
		return new QFilter("billstatus", "=", "C").and(new QFilter("startdate", "<=", dateParam))
				.and(new QFilter("expiredate", ">=", dateParam));
	}
	
	/**
	 * 设置新增的属性值
	 * @param dataCollection
	 * @param endDate 
	 */
	@Override
	public void setNewValue(List<DynamicObject> dataCollection, Date endDate,Set<Long> needSelectIds) {
		
	}
}
