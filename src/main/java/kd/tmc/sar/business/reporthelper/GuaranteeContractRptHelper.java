/*
 * Exports the guarantee-contract ledger CSV for a single report date. getQueryFilter keeps audited
 * contracts whose begindate and enddate both bracket the date. setNewValue sets each selected
 * contract's balance to its amount minus the debt balances of its audited, non-credit-limit
 * guarantee-use bills that are active on endDate. The date-range export is not supported.
 */
package kd.tmc.sar.business.reporthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.common.enums.ReportTypeEnum;

/***
 * 报送信息：担保合同台账(guaranteeContract.csv)
 */
public class GuaranteeContractRptHelper extends ReportBaseHelper implements IReportBaseHelper {

	/**
	 * Queries the rows for dateParam and exports them with the date and the GUARANTEE report type.
	 */
	@Override
	public String executeReportExport(Date dateParam, boolean isTask) {
		/**
		 * 1 查询数据
		 */
		DynamicObjectCollection collection =  super.queryDataCollection(dateParam,"sar_reptpl_security",
                "sar_reptpl_security_EXPT_S","QueryGuaranteeContractBillDataSet");
		
		/**
		 * 2 构建导出路径
		 */
		HashMap<String, String> params = new HashMap<String, String>(2);
		params.put("enddate", dateParam == null ? "" : DateUtils.formatString(dateParam, "yyyy-MM-dd")); // 结束日期
		params.put("reporttype", ReportTypeEnum.GUARANTEE.getValue());	

		return RptExportCsvHelper.export(collection,"sar_reptpl_security","sar_reptpl_security_EXPT_S",params,isTask);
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
		// 单据状态为已审核 and (开始日期<=指定日期)并且(结束日期>=指定日期)
		QFilter qFilternew = new QFilter("billstatus", "=", "C");
        // Both bounds are inclusive, so a contract that starts or ends on the date is included.
        qFilternew.and(new QFilter("begindate", "<=", dateParam))
        		.and(new QFilter("enddate", ">=", dateParam));
        return qFilternew;
	}
	
	/**
	 * 设置新增的属性值
	 * @param dataCollection
	 * @param needSelectIds
	 */
	@Override
	public void setNewValue(List<DynamicObject> dataCollection, Date endDate,Set<Long> needSelectIds) {
		Map<Long,List<DynamicObject>> dyMap = new HashMap<Long,List<DynamicObject>>(16);
		// Guarantee uses linked to the selected contracts, excluding those that come from
		// cfm_creditlimit and keeping only audited bills.
		QFilter[] qFilters = new QFilter[] { new QFilter("gcontract.id", "in", needSelectIds), 
				new QFilter("gsrcbilltype", "!=", "cfm_creditlimit"), // 不包含'授信'
				new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())}; //已审核
		DynamicObjectCollection entries = QueryServiceHelper.query("gm_guaranteeuse",
				"gcontract.id ,gdebtbalance,gdebtstartdate,gdebtenddate", qFilters);
		// Groups the uses by contract id; only selected contracts can appear as keys.
		dyMap.putAll(entries.stream().collect(Collectors.groupingBy(dy->dy.getLong("gcontract.id"))));//担保合同
		for (DynamicObject dynamicObject : dataCollection) {
			// The balance defaults to the full amount. It is replaced below when the contract has
			// uses.
			if (needSelectIds.contains(dynamicObject.getLong("id"))) 
				dynamicObject.set("balance", dynamicObject.getBigDecimal("amount"));
			// 需要计算对应担保合同的 余额
			if(dyMap.containsKey(dynamicObject.getLong("id"))) {
				List<DynamicObject> entryList = dyMap.get(dynamicObject.getLong("id"));
				BigDecimal balance = BigDecimal.ZERO; 
				for(DynamicObject dy : entryList) {
					// 若开始日期 <= 报送日期  并且(结束日期为空 或 结束日期>=报送日期) ； 那么该行数据需要进行 累计 余额取累计后的值
	  				if (dy.getDate("gdebtstartdate") != null && !dy.getDate("gdebtstartdate").after(endDate) 
	  						&& (dy.getDate("gdebtenddate") == null || !dy.getDate("gdebtenddate").before(endDate)) 
	  						&& dy.getBigDecimal("gdebtbalance") != null)
	  				balance = balance.add(dy.getBigDecimal("gdebtbalance"));
				}
				// Balance is the amount minus the summed use balances, rounded half-up to 2
				// decimals. For example, amount 1000 with active uses of 300 and 200 gives 500.00;
				// it goes negative if the uses exceed the amount.
				dynamicObject.set("balance", dynamicObject.getBigDecimal("amount").subtract(balance).setScale(2, RoundingMode.HALF_UP));
			}
		}
	}
}
