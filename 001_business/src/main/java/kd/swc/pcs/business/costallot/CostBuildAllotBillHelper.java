/*
 * Reads cost-allocation setup and builds the queries that pick allocation detail rows when
 * allotment bills are built. getQFilter joins a permission filter with conditions taken from a
 * caller-supplied map. getCostAllotDetailSize counts rows with that filter, and
 * getCostAllotDetailArr loads them a thousand per page ordered by modifytime, so a caller can size
 * the work before paging through it. The other two methods read the dimension ids selected on a
 * split-bill rule and map each cost-structure dimension to its storage-set number.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 构建分摊单公共方法类
 */
public class CostBuildAllotBillHelper {
	
	/**
	 * 获取拆单规则中的核算维度ID集合
	 */
	public static List<Long> getSplitDimensionIds(Long splitBillRuleId){
		
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_splitbillrule");
		DynamicObject splitBillRule = serviceHelper.queryOne(splitBillRuleId);
		// Each entry of this multi-select field holds the referenced dimension id under
		// fbasedataid_id; an empty selection yields an empty list.
		DynamicObjectCollection mulBaseDataColl = splitBillRule.getDynamicObjectCollection("costdimensionmul");
		
		List<Long> dimensionIdList = new ArrayList<>(mulBaseDataColl.size());
		for(DynamicObject mulBaseDataDy : mulBaseDataColl) {
			dimensionIdList.add(mulBaseDataDy.getLong("fbasedataid_id"));
		}
		return dimensionIdList;
		
	}
	
	/**
	 * 统计pcs_allotdetail表里符合条件的分摊明细记录数
	 * pcs_allotdetail 条件
	 * costadapter  当前任务适配方案
	 * enddate 派发结束时间<=期间结束时间
	 * startdate 派发开始时间>=期间开始时间
	 */
	public static int getCostAllotDetailSize(Map<String, Object> filterMap) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
		return serviceHelper.count(getQFilter(filterMap));
	}
	

	/**
	 * 分页查询待处理的分摊明细，每页1000条
	 */
	public static DynamicObject[] getCostAllotDetailArr(Map<String, Object> filterMap, int pageIndex) {
		String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,"
				+ "costsetupconstval,assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
		// The count and every page are built from the same getQFilter result, so the page total
		// can be derived from getCostAllotDetailSize for the same filter map.
		return BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, getQFilter(filterMap), "modifytime", pageIndex, 1000);
	}

	/**
	 * 根据成本结构查询核算维度对应的存放集
	 * @param coststruId
	 * @return
	 */
	public static Map<Long, String> queryDimensionIdRefStoragesetMap(Long coststruId){
		// 查询核算维度
		SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
		
		QFilter filter = new QFilter("id", "=", coststruId);
		DynamicObject queryResult = costStruHelper.queryOne("costdimension,storageset", new QFilter[] {filter});
		// Each dimensionentry row pairs one cost dimension with one storage set.
		DynamicObjectCollection dimensionEntrys = queryResult.getDynamicObjectCollection("dimensionentry");
		
		Map<Long, String> dimensionIdRefStorageMap = new HashMap<>(16);
		for(DynamicObject dimensionDy : dimensionEntrys) {
			long costDimensionId = dimensionDy.getLong("costdimension.id");
			String storageSetNumber = dimensionDy.getString("storageset.number");
			// If a dimension appears in two rows, the later row's storage-set number overwrites
			// the earlier one.
			dimensionIdRefStorageMap.put(costDimensionId, storageSetNumber);
		}
		return dimensionIdRefStorageMap;
	}
	
	/**
	 * 查询过滤条件  
	 * pcs_allotdetail 
	 * costadapter  当前任务适配方案
	 * enddate 派发结束时间<=期间结束时间
	 * startdate 派发开始时间>=期间开始时间
	 * @return QFilter[]
	 */
	public static QFilter[] getQFilter(Map<String, Object> filterMap) {
		// 范围权限控制
		List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
				"1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
		if (authorizedDataRuleQFilter == null) {
		    // A null rule list becomes a 1 != 1 condition, which matches no row, so missing
		    // permission rules return nothing rather than everything.
		    authorizedDataRuleQFilter = Collections.singletonList(new QFilter("1", "!=", 1));
		}
		
		// The always-true 1 = 1 seed has each non-null rule filter ANDed onto it; with an empty
		// rule list it passes every row.
		QFilter authorizedFilter = new QFilter("1", "=", 1);
		
		authorizedDataRuleQFilter.stream().filter(Objects::nonNull)
		    .forEach(authorizedFilter::and);
		// 指定了ID集合，则根据ID集合查询数据
		List<Long> allotDetailIdList = (List<Long>)filterMap.get("allotDetailIdList");
		// An explicit id list skips the adapter, status and period conditions; only the
		// authorization filter still applies.
		if(allotDetailIdList != null) {
			QFilter filter = new QFilter("id", "in", allotDetailIdList);
			return new QFilter[] {filter, authorizedFilter};
		}
		Long costAdaptionId = (Long) filterMap.get("costadaptionid");
		QFilter filter = new QFilter("costadapter", "=", costAdaptionId);
		String calTaskAccord = (String) filterMap.get("caltaskaccord");
		// Only details in status A are picked; the mode in caltaskaccord then adds at most one
		// further set of conditions.
		filter.and(new QFilter("allotbillstatus", "=", "A"));
		//0：不追加期间条件  1：按工资期开始、结束时间 2：按工资期付款时间 3：按计算任务
		if("0".equals(calTaskAccord)) {
			return new QFilter[] {filter, authorizedFilter};
		}
		List<Long> caltaskIdList = (List<Long>)filterMap.get("caltaskidlist");
		//按计算任务，这里直接加计算任务条件
		if(!CollectionUtils.isEmpty(caltaskIdList) && "3".equals(calTaskAccord)) {
			filter.and(new QFilter("caltask", "in", caltaskIdList));
			return new QFilter[] {filter, authorizedFilter};
		}
		
		Date startDate = (Date)filterMap.get("startdate");
		Date endDate = (Date)filterMap.get("enddate");
		//工资期开始时间，工资期结束时间
		if(startDate != null && endDate != null && "1".equals(calTaskAccord)) {
			filter.and(new QFilter("startdate", ">=", startDate));
			filter.and(new QFilter("enddate", "<=", endDate));
			return new QFilter[] {filter, authorizedFilter};
		}
		//工资期付款时间
		if("2".equals(calTaskAccord)) {
			// Mode 2 bounds paydate on both sides, inclusive of startDate and endDate.
			filter.and(new QFilter("paydate", ">=", startDate));
			filter.and(new QFilter("paydate", "<=", endDate));
			return new QFilter[] {filter, authorizedFilter};
		}
		
		// Any other mode, or mode 1 with a date missing, keeps only the adapter and status
		// conditions.
		return new QFilter[] {filter, authorizedFilter};
	}
	

}
