/*
 * Gathers the data for exporting cost allocation bills. Bill IDs come from getAllotBillList, and
 * each bill's cost adapter and number from queryAdapterIdByAllotBills. Each adapter's structure
 * comes from queryCostStruByAdapter, and per-structure column and base-data property maps from
 * getDynamicColumnMap and queryCostStruMap. setAllotBillInfo turns one bill's header into label
 * and value pairs, and setAllotBillEntryInfo turns each detail entry into a row map of fixed
 * columns plus dimension columns handled by CostCommonHelper. The query methods each run one query
 * and return new ID-keyed maps; queryAdapterIdByAllotBills also fills a map the caller passes in,
 * and setAllotBillEntryInfo appends to the caller's list.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 分摊单导出工具类
 */
public class CostAllotBillExportHelper {

	private static Log logger = LogFactory.getLog(CostAllotBillExportHelper.class);

	/**
	 * 根据分摊单查分摊适配表
	 */
	public static Map<Long, Long> queryAdapterIdByAllotBills(List<Long> selectIdList, Map<Long, String> allotBillNumberMap) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
		QFilter idFilter = new QFilter("id", "in", selectIdList);
		// Reads only id, billno and the adapter reference; IDs that are not found are simply
		// absent from both maps.
		DynamicObject[] allotBillArr = serviceHelper.query("id,billno,costadapter", new QFilter[] {idFilter});
		Map<Long, Long> allotBillAndAdapterMap = new HashMap<>(allotBillArr.length);
		for (int i = 0; i < allotBillArr.length; i++) {
			DynamicObject allotBillDy = allotBillArr[i];
			long costAdapterId = allotBillDy.getLong("costadapter.id");
			long allotBillId = allotBillDy.getLong("id");
			allotBillAndAdapterMap.put(allotBillId, costAdapterId);
			String billNo = allotBillDy.getString("billno");
			// Side result: the bill number goes into the caller's map, which must be mutable; a
			// repeated bill ID only overwrites its entry.
			allotBillNumberMap.put(allotBillId, billNo);
		}
		return allotBillAndAdapterMap;
	}

	/**
	 * 根据分摊适配表查方案
	 */
	public static Map<Long, Long> queryCostStruByAdapter(List<Long> selectIdList) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
		QFilter idFilter = new QFilter("id", "in", selectIdList);
		DynamicObject[] costAdaptionArr = serviceHelper.query("id,coststru", new QFilter[]{ idFilter });
		Map<Long, Long> costAdaptionAndStruMap = new HashMap<>(costAdaptionArr.length);
		for (int i = 0; i < costAdaptionArr.length; i++) {
			// Maps each adaptation ID to the ID read from its coststru reference; several
			// adaptations may map to the same structure.
			long costStruId = costAdaptionArr[i].getLong("coststru.id");
			long costAdaptionId = costAdaptionArr[i].getLong("id");
			costAdaptionAndStruMap.put(costAdaptionId, costStruId);
		}
		return costAdaptionAndStruMap;
	}

	/**
	 * 查询动态列map
	 */
	public static Map<Long, Map<String, String>> getDynamicColumnMap(List<Long> costStruIds) {
		Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
		QFilter idFilter = new QFilter("id", "in", costStruIds);
		DynamicObject[] costStruDyArr = serviceHelper.query("dimensionentry,costdimension,storageset,costdimension.valuetype", new QFilter[]{ idFilter });
		for (int i = 0; i < costStruDyArr.length; i++) {
			// A LinkedHashMap keeps the columns in the order in which CostCommonHelper adds them.
			Map<String, String> dynamicColumnMap = new LinkedHashMap<>(16);
			DynamicObject costStruDy = costStruDyArr[i];
			DynamicObjectCollection entryEntity = costStruDy.getDynamicObjectCollection("dimensionentry");
			CostCommonHelper.getDynamicColumnMap(dynamicColumnMap, entryEntity);
			resultMap.put(costStruDy.getLong("id"), dynamicColumnMap);
		}
		return resultMap;
	}

	/**
	 * 查询方案
	 */
	public static Map<Long, Map<String, String>> queryCostStruMap(List<Long> costStruIdList) {
		SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
		QFilter filter = new QFilter("id", "in", costStruIdList);
		DynamicObject[] queryResultArr = costStruHelper.query("id,dimensionentry,costdimension,storageset,costdimension.valuetype", new QFilter[] { filter });
		// Sized by the number of requested IDs; a structure that is not found gets no entry, so
		// looking it up gives null.
		Map<Long, Map<String, String>> costStruAndDimValueMap = new HashMap<>(costStruIdList.size());
		for (int i = 0; i < queryResultArr.length; i++) {
			DynamicObject costStruDy = queryResultArr[i];
			DynamicObjectCollection dimensionEntryColl = costStruDy.getDynamicObjectCollection("dimensionentry");
			// CostCommonHelper turns the structure's dimension entries into a string-to-string
			// property map, stored here under the structure ID.
			Map<String, String> baseDataPropMap = CostCommonHelper.getBaseDataPropMap(dimensionEntryColl);
			costStruAndDimValueMap.put(costStruDy.getLong("id"), baseDataPropMap);
		}
		return costStruAndDimValueMap;
	}

	/**
	 * 查询分摊单id集合
	 */
	public static List<Long> getAllotBillList(List<QFilter> filters) {
		QFilter[] qFilters = filters.toArray(new QFilter[0]);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotbill");
		// Sorted by bill number descending, so the returned IDs follow that order and not the
		// order of the IDs themselves.
		DynamicObject[] allotBillDyArr = serviceHelper.query("id", qFilters, "billno desc");
		List<Long> selectIdList = new ArrayList<>(allotBillDyArr.length);
		for (DynamicObject allotBillDy : allotBillDyArr) {
			long allotBillId = allotBillDy.getLong("id");
			selectIdList.add(allotBillId);
		}
		return selectIdList;
	}

	/**
	 * 给分摊单信息赋值
	 */
	public static List<Map<String, Object>> setAllotBillInfo(DynamicObject dynamicObject, int assuCurPrecision) {
		// Each header field becomes its own map holding the label under allotbillkey and the value
		// under allotbillvalue; the order of the list fixes the order of the fields.
		List<Map<String, Object>> subList = new ArrayList<>(10);
		Map<String, Object> valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", "");
		// The first pair carries the bill ID under an empty label.
		valueMapOne.put("allotbillvalue", dynamicObject.getLong("id"));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		// Each label comes from ResManager by resource key, with the given text as its default.
		valueMapOne.put("allotbillkey", ResManager.loadKDString("人力成本管理组织", "CostAllotBillExportHelper_9", "swc-pcs-business", new Object[0]));
		valueMapOne.put("allotbillvalue", dynamicObject.getString("org.name"));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("分配单编号", "CostAllotBillExportHelper_3", "swc-pcs-business", new Object[0]));
		valueMapOne.put("allotbillvalue", dynamicObject.getString("billno"));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("人力成本维度方案", "CostAllotBillExportHelper_4", "swc-pcs-business", new Object[0]));
		valueMapOne.put("allotbillvalue", dynamicObject.getString("costadapter.name"));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("费用总额", "CostAllotBillExportHelper_5", "swc-pcs-business", new Object[0]));
		// Rounded half up to the currency's precision. Example: 1234.565 at precision 2 gives
		// 1234.57.
		valueMapOne.put("allotbillvalue", dynamicObject.getBigDecimal("amountsum").setScale(assuCurPrecision, RoundingMode.HALF_UP));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("承担币别", "CostAllotBillExportHelper_10", "swc-pcs-business", new Object[0]));
		valueMapOne.put("allotbillvalue", dynamicObject.getString("costadapter.currency.name"));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("创建人", "CostAllotBillExportHelper_6", "swc-pcs-business", new Object[0]));
		valueMapOne.put("allotbillvalue", dynamicObject.getString("creator.name"));
		subList.add(valueMapOne);

		Date createTime = dynamicObject.getDate("createtime");
		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("创建时间", "CostAllotBillExportHelper_7", "swc-pcs-business", new Object[0]));
		// A missing creation time leaves the value null instead of being formatted.
		valueMapOne.put("allotbillvalue", createTime == null ? null : SWCDateTimeUtils.format(createTime, "yyyy-MM-dd HH:mm:ss"));
		subList.add(valueMapOne);

		valueMapOne = new LinkedHashMap<>(1);
		valueMapOne.put("allotbillkey", ResManager.loadKDString("备注", "CostAllotBillExportHelper_8", "swc-pcs-business", new Object[0]));
		valueMapOne.put("allotbillvalue", dynamicObject.getString("description"));
		subList.add(valueMapOne);
		return subList;
	}

	/**
	 * 给固定列赋值
	 */
	private static Map<String, Object> setFixColumnValue(int rowSeq, DynamicObject allotBillDetailEntryDy, int assuCurPrecision) {
		// The LinkedHashMap keeps these fixed columns first and in this order, ahead of anything
		// CostCommonHelper adds to the same map later.
		Map<String, Object> valueMap = new LinkedHashMap<>(16);
		valueMap.put("rowSeq", rowSeq);
		valueMap.put("costitem", allotBillDetailEntryDy.getString("costitem.name"));
		valueMap.put("assuamount", allotBillDetailEntryDy.getBigDecimal("assuamount").setScale(assuCurPrecision, RoundingMode.HALF_UP));
		Date startDate = allotBillDetailEntryDy.getDate("startdate");
		Date endDate = allotBillDetailEntryDy.getDate("enddate");
		Date payDate = allotBillDetailEntryDy.getDate("paydate");
		// Each date keeps only year, month and day, or is left null when absent.
		valueMap.put("startdate", startDate == null ? null : SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
		valueMap.put("enddate", endDate == null ? null : SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"));
		valueMap.put("paydate", payDate == null ? null : SWCDateTimeUtils.format(payDate, "yyyy-MM-dd"));
		return valueMap;
	}

	/**
	 * 给分摊单明细信息赋值
	 */
	public static void setAllotBillEntryInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> allDimensionMap, int rowSeq, DynamicObject costAllotBillDy, List<Map<String, Object>> allotBillInfoList, Map<String, HashMap<String, DynamicObject>> baseDataValueMap, Map<String, String> queryCostStruMap) {
		DynamicObjectCollection allotBillDetailEntryDys = costAllotBillDy.getDynamicObjectCollection("entryentity");
		// A bill without detail entries adds no rows.
		if (allotBillDetailEntryDys.isEmpty()) {
			return;
		}
		// The precision comes from the bill's adapter currency and is used for the amount of every
		// entry.
		int assuCurPrecision = costAllotBillDy.getInt("costadapter.currency.amtprecision");
		for (DynamicObject allotBillDetailEntryDy : allotBillDetailEntryDys) {
			Map<String, Object> valueMap = setFixColumnValue(rowSeq, allotBillDetailEntryDy, assuCurPrecision);
			setDynamicColumnValueByEntryInfo(constEntryIdMap, allDimensionMap, valueMap, allotBillDetailEntryDy, baseDataValueMap, queryCostStruMap);
			allotBillInfoList.add(valueMap);
			// rowSeq is a local copy, so the caller's counter does not move, and numbering across
			// bills needs the caller to add the entry count itself. Example: called with 5 for
			// three entries, the rows get 5, 6 and 7 while the caller still holds 5.
			rowSeq++;
		}
	}

	/**
	 * 给分摊单动态列赋值
	 */
	private static void setDynamicColumnValueByEntryInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> allDimensionMap, Map<String, Object> valueMap, DynamicObject allotBillEntryDy, Map<String, HashMap<String, DynamicObject>> baseDataValueMap, Map<String, String> queryCostStruMap) {
		// The entry's cost setup reference picks the matching record from constEntryIdMap; when
		// there is none, the row keeps only its fixed columns.
		long costSetUpConstId = allotBillEntryDy.getLong("costsetupconst.id");
		DynamicObject constResult = constEntryIdMap.get(costSetUpConstId);
		if (constResult == null) {
			return;
		}
		// A fresh iterator over the structure's property map is made for each entry and passed to
		// CostCommonHelper with the row map and the dimension and base-data lookups.
		Iterator<Map.Entry<String, String>> iterator = queryCostStruMap.entrySet().iterator();
		CostCommonHelper.setDynamicColumnValue(valueMap, constResult, allDimensionMap, iterator, baseDataValueMap);
	}

}
