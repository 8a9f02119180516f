package kd.tmc.sar.business.reporthelper;

import java.util.Date;

/***
 * 导出CSV文件的接口
 */
public interface IReportBaseHelper {
	
	/**
	 * 执行资表源报表导出，生成报送的文件
	 */
	public String executeReportExport(Date dateParam, boolean isTask);	
	
	/**
	 * 执行资表源报表导出，生成报送的文件
	 */
	public String executeReportExport(Date startDate, Date endDate, boolean isTask);	
	
}
