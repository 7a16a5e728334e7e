/*
 * Supports the cost item mapping forms and their lists. Duplicate lookups go to CostItemMapHelper,
 * and each result is reduced to a set of salary item ids. Field changes and picker close callbacks
 * either clear a dependent field or ask for confirmation before replacing a value. After a
 * successful save or submit the parent list is refreshed. Permission QFilters are appended to
 * lists the caller passes in. On the confirm path, the picked value waits in the page cache under
 * "newValue" while the confirmation listener carries the action id and the caller's name.
 */
package kd.swc.pcs.business.costmap.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.pcs.business.costmap.CostItemMapHelper;

public class CostItemMapService {
	
    private static final Log LOGGER = LogFactory.getLog(CostItemMapService.class);

	/**
	 * 根据单据id查询映射对象id
	 * 
	 * @param formId
	 *            单据ID
	 * @return long 映射对象Id
	 */
	public long getCostMapObjId(String formId) {
		return CostItemMapHelper.getCostMapObjId(formId);
	}

	public  DynamicObject[] queryExistDBSalaryItemByOrg(long hrOrgId, long payRollCalOrgId, long id, String billName) {
		return CostItemMapHelper.queryExistDBSalaryItemByOrg(hrOrgId, payRollCalOrgId, id, billName);
	}

	public DynamicObject[] queryExistDBSalaryItemByOrgAndGroup(long hrOrgId, long payRollCalOrgId,
                                                                      long payrollGroupId, long id, String billName) {
		return CostItemMapHelper.queryExistDBSalaryItemByOrgAndGroup(hrOrgId, payRollCalOrgId, payrollGroupId, id, billName);
	}
	
	/* 主组织变更事件处理 */
	public void orgChange(PropertyChangedArgs e,String key,IFormView view) {
		
		// Only the first change in the change set is read. A null new value clears the key field.
		// An id change, e.g. 100 to 200, also clears it, while 100 to 100 leaves it alone. When
		// the old value was null, the key field is kept.
		DynamicObject payrollCalDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (payrollCalDy == null) {
			view.getModel().setValue(key, null);
		} else {
			// 主组织
			long newId = payrollCalDy.getLong("id");
			DynamicObject oldDy = (DynamicObject) e.getChangeSet()[0].getOldValue();
			if (oldDy != null) {
				long oldId = oldDy.getLong("id");
				if (newId != oldId) {
					view.getModel().setValue(key, null);
				}
			}
		}
	}
	
	/* 成本项目子单据字段回调 */
	public void costMapCloseCallBack(ClosedCallBackEvent closedCallBackEvent,IFormView view,String name) {
		// A null or empty selection means the picker closed without a choice, so nothing changes.
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (SWCObjectUtils.isEmpty(returnData)) {
			return;
		}

		// Only the first selected row is used. The action id is the field that opened the picker,
		// so it serves as both the field key and the base of its ".id" path.
		Long primaryKeyValue = (Long) returnData.get(0).getPrimaryKeyValue();// 新选值
		String actionId = closedCallBackEvent.getActionId();// 字段标记
		String baseDataIdKey = actionId + ".id";// 原值
		long oldValue = view.getModel().getDataEntity().getLong(baseDataIdKey);

		// 有输入值, 进行提示，二次确认
		if (oldValue == 0) {
			view.getModel().setValue(actionId, primaryKeyValue);
		} else {  
			SWCPageCache swcPageCache = new SWCPageCache(view);
			swcPageCache.put("newValue", primaryKeyValue);
			showConfirm(actionId, view,name);
		}
	}
	
	
	/**
	 * The message depends on the action id. For payrollcal, the parent list's bill form id picks
	 * between clearing salary items only and clearing the payroll group as well. Unlisted action
	 * ids show no prompt, so the cached value is not acted on.
	 */
	private void showConfirm(String actionId, IFormView view,String name) {

		switch (actionId) {
		case "payrollcal":// 算发薪管理组织
            // The parent view is cast to a list view to read the bill form id that selects the
            // message.
            IListView listView=(IListView) view.getParentView();
            // 获取父页面的表单key
            String billFormId = listView.getBillFormId();
            // 判断是否为算发薪管理组织映射
            if("pcs_costpayrollcalmap".equals(billFormId)) {
                view.showConfirm(ResManager.loadKDString("更改算发薪管理组织将清空薪酬项目，是否继续？", "CostItemMapService_1",
                        "swc-pcs-business", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(actionId,name));
                
                
            }else {
                view.showConfirm(ResManager.loadKDString("更改算发薪管理组织将清空薪资核算组及薪酬项目，是否继续？", "CostItemMapService_2",
                        "swc-pcs-business", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(actionId,name));
            }
			
			break;
		case "source":// 薪资核算组
			view.showConfirm(ResManager.loadKDString("更改薪资核算组将清空薪酬项目，是否继续？", "CostItemMapService_3",
					"swc-pcs-business", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
							actionId,name));
			break;
		case "hrorg":// 人力成本组织
			view.showConfirm(ResManager.loadKDString("更改人力成本管理组织将清空对应成本项目，是否继续？", "CostItemMapService_5",
					"swc-pcs-business", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(actionId,name));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 动态更新父页面
	 * @param args
	 * @param view
	 */
	public void updateParentView(AfterDoOperationEventArgs args,IFormView view) {
		// Only save and submit operations are handled, and only when the operation result reports
		// success.
		FormOperate formOperate = (FormOperate) args.getSource();
		final String operateKey = formOperate.getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			// 获取当前操作结果
			final OperationResult operationResult = args.getOperationResult();
			// 获取是否执行成功
			final boolean success = operationResult.isSuccess();
			if (success) {
				IFormView parentView = view.getParentView();
				// A form opened without a parent view has nothing to refresh.
				if (parentView == null)
					return;
				parentView.invokeOperation("refresh");
				// The refresh is invoked on the parent view, then this view sends the form action
				// to it.
				view.sendFormAction(parentView);
			}
		}
	}

	private  Set<Long> addExistSalaryItemId(DynamicObject[] calExistSalaryItemDys){
		// Row order is dropped and duplicate salary item ids collapse into one entry. An empty
		// array gives an empty set.
		Set<Long> existSalaryItemIdList = new HashSet<>(16);
		for (int i = 0; i < calExistSalaryItemDys.length; i++) {
			DynamicObject calExistSalaryItemDy = calExistSalaryItemDys[i];
			long salaryItemId = calExistSalaryItemDy.getLong("salaryitem.id");
			existSalaryItemIdList.add(salaryItemId);        //将已存在的薪酬项目id添加到集合中
		}
		return existSalaryItemIdList;
	}



	/**
	 * Collects the salary item ids already mapped by other records (the given id is excluded) for
	 * the same HR org and payroll calculation org.
	 */
	public Set<Long> getCalDBExistSalaryItemIdList(long hrOrgId, long payRollCalOrgId, long id, String billName) {
		DynamicObject[] dynamicObjects = queryExistDBSalaryItemByOrg(hrOrgId, payRollCalOrgId, id, billName);
		return addExistSalaryItemId(dynamicObjects);
	}

	/**
	 * Same as above, also limited to one payroll group.
	 */
	public Set<Long> getGroupDBExistSalaryItemIdList(long hrOrgId, long payRollCalOrgId, long payrollGroupId, long id, String billName) {
		DynamicObject[] dynamicObjects = queryExistDBSalaryItemByOrgAndGroup(hrOrgId, payRollCalOrgId, payrollGroupId, id, billName);
		return addExistSalaryItemId(dynamicObjects);
	}
	/**
	 * 添加有权限的算发薪组织过滤条件
	 *
	 * @param filters
	 * @param billName
	 * @param propKey
	 */
	public void addOrgPermFilter(List<QFilter> filters, String billName, String propKey) {
		// Only a non-null set of permitted payroll calculation org ids produces an "in" filter on
		// propKey. With null, the list is left as it is.
		Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434", billName,
				"47150e89000000ac");
		if (payRollCalSet != null) {
			LOGGER.info("CostItemMapService addOrgPermFilter payRollCalSet:{}", payRollCalSet);
			QFilter permFilter = new QFilter(propKey, QCP.in, payRollCalSet);
			filters.add(permFilter);
		}
	}

	/**
	 * 添加有权限的薪酬项目过滤条件
	 *
	 * @param filters
	 */
	public void addSalaryItemFilter(List<QFilter> filters, String billName) {

		// The first argument is the form checked for permission, the third the base data entity
		// filtered. This one filters salary items by permitted orgs.
		addBaseDataFilter(filters, billName, "hsbs_salaryitem");
	}

	public void addSalaryItemCalFilter(List<QFilter> filters, String billName) {

		// Uses the data-rule path, which can OR two filters together, instead of the plain org
		// filter.
		addBaseDataCalFilter(filters, billName, "hsbs_salaryitem");
	}

	/**
	 * 添加有权限的成本项目过滤条件
	 *
	 * @param filters
	 */
	public void addCostItemFilter(List<QFilter> filters, String billName) {

		addBaseDataFilter(filters, billName, "lcs_costitem");
	}

	public void addCostAdapterFilter(List<QFilter> filters, String parentBillFormId) {

		// Permission is checked against the parent bill form rather than a bill name.
		addBaseDataFilter(filters, parentBillFormId, "lcs_costadaption");
	}

	public void addCostStruFilter(List<QFilter> filters, String parentBillFormId) {

		addBaseDataFilter(filters, parentBillFormId, "lcs_coststru");
	}

	/**
	 * @param filters
	 * @param parentBillFormId 权限校验的表单标识
	 * @param billName         业务实体表单标识
	 */
	private void addBaseDataFilter(List<QFilter> filters, String parentBillFormId, String billName) {
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434",
				parentBillFormId, "47150e89000000ac");
		// No filter is added when the permission result is null or covers all orgs.
		if (permOrgs == null || permOrgs.hasAllOrgPerm())
			return;
		List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
		// An empty permitted-org list also adds nothing. Otherwise the base data filter for those
		// orgs is added, but only when one is returned.
		if (CollectionUtils.isNotEmpty(hasPermOrgs)) {
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(billName, hasPermOrgs, true);
			if (baseDataFilter != null) {
				filters.add(baseDataFilter);
				LOGGER.info("CostItemMapService addBaseDataFilter baseDataFilter:{}", baseDataFilter);
			}
		}
	}

	/**
	 * 业务数据维度权限过滤：数据规则过滤与薪酬项目数据维度过滤
	 * @param filters
	 * @param parentBillFormId
	 * @param billName
	 */
	private void addBaseDataCalFilter(List<QFilter> filters, String parentBillFormId, String billName) {

		// The current user's id drives the data-rule lookup below.
		long currUserId = RequestContext.get().getCurrUserId();

		/**
		 * 根据数据规则构建过滤对象
		 */
		QFilter baseDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
				"1ANC8T4UC434", parentBillFormId, "source", "47150e89000000ac");
		//有权限的算发薪管理组织ID
		Set<Long> payrollCalSetByPermItem = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434",
				"pcs_costitemcfgperm", "47150e89000000ac");

		// The permitted payroll calculation orgs come from the fixed form pcs_costitemcfgperm,
		// whatever parentBillFormId is.
		QFilter salaryItemBaseDataBuFilter = null;

		// Without permitted orgs no dimension filter is built, and only the data rule, if any,
		// applies.
		if (!CollectionUtils.isEmpty(payrollCalSetByPermItem)) {
			/**
			 * 构建（薪酬项目）根据数据维度的过滤对象
			 */
			List<Long> payrollCalListByPermItem = new ArrayList<>(payrollCalSetByPermItem);
			salaryItemBaseDataBuFilter = SWCPermissionServiceHelper.getBaseDataFilter(billName,
					payrollCalListByPermItem, true);
		}

		// With both filters, the dimension filter is ORed into the rule filter in place, so a row
		// passes if either allows it. With one, it is added alone. With neither, the list is
		// unchanged.
		if (baseDataRuleFilter != null && salaryItemBaseDataBuFilter != null) {
			//两个过滤条件取并集
			baseDataRuleFilter.or(salaryItemBaseDataBuFilter);
			filters.add(baseDataRuleFilter);
		} else {
			if (baseDataRuleFilter != null) {
				filters.add(baseDataRuleFilter);
			}
			if (salaryItemBaseDataBuFilter != null) {
				filters.add(salaryItemBaseDataBuFilter);
			}
		}
		// The log shows the whole list, including filters the caller added earlier.
		LOGGER.info("CostItemMapService addBaseDataCalFilter filters:{}", filters);
	}
}
