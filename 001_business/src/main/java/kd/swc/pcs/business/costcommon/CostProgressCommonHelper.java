/*
 * Drives a cost-allocation progress dialog by summing the per-task progress records kept in the
 * "pcs" app cache and showing the result on the dialog's bar, label, status image and buttons.
 * getProgress reads the task ids from the page parameters, getProgressByCalTaskIds merges their
 * cached records, and getPercent and getContent turn the counts into a percentage and a text.
 * setShowProgressInfo lays out the dialog from the current state. setCostProgressDetail runs on
 * each progress event and, once every task has ended, stops the bar and hands over to
 * openGenerateResult and setButtonVisible. A page-cache value "1" under "btn_termination" marks a
 * terminated task and overrides the text and buttons.
 */
package kd.swc.pcs.business.costcommon;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.list.IListView;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 进度条form公用方法
 */
public class CostProgressCommonHelper {

    /**
     * 任务终止内容显示
     *
     * @param view
     */
    public static void updateTerminationContent(IFormView view) {
        // The same resource key CostProgressCommonHelper_1 is used by getContent for the
        // terminated case, so both places show the same text.
        String content = ResManager.loadKDString("已终止", "CostProgressCommonHelper_1", "swc-pcs-business");
        Label contentLabel = view.getControl("contentlabel");
        contentLabel.setText(content);
        // updateView refreshes the label on the page after its text has changed.
        view.updateView("contentlabel");
    }

    /**
     * 任务终止图片显示
     *
     * @param view
     */
    public static void updateTerminationImage(IFormView view) {
        // The three image methods differ only in the URL they put on the "stateimage" control, and
        // each refreshes that control afterwards.
        Image img = view.getControl("stateimage");
        img.setUrl("/images/pc/emotion/fkjg_sczd_168_96.png");
        view.updateView("stateimage");
    }

    /**
     * 更新为成功图片
     *
     * @param view
     */
    public static void updateSuccessImage(IFormView view) {
        Image img = view.getControl("stateimage");
        img.setUrl("/images/pc/emotion/rcgyy_succes_168_96.png");
        view.updateView("stateimage");
    }

    /**
     * 更新为导入失败图片
     *
     * @param view
     */
    public static void updateImportFailImage(IFormView view) {
        Image img = view.getControl("stateimage");
        img.setUrl("/images/pc/emotion/pt_tyyj_168_96.png");
        view.updateView("stateimage");
    }

    // 设置成本进度信息
    public static void setProgressAndContent(ProgressEvent progressEvent, CostAllocationProgressInfo progress, IFormView view) {
        // These counts are the sums built by getProgressByCalTaskIds over all tasks of the dialog.
        int total = progress.getTotal();
        int finishCount = progress.getFinish();
        int failCount = progress.getFail();

        int percentage = getPercent(total, finishCount, failCount);
        // The percentage is written to the event that the bar raised.
        progressEvent.setProgress(percentage);

        // 获取成本分摊任务是否终止
        String termination = view.getPageCache().get("btn_termination");

        // 获取进度条内容
        String content = getContent(percentage, termination);
        Label contentLabel = view.getControl("contentlabel");
        contentLabel.setText(content);
    }

    /**
     * 刷新成本分摊父窗体列表
     *
     * @param view
     */
    public static void refreshParentView(IFormView view) {
        // The caller may pass the page id of the list to refresh as the custom parameter
        // "parentPageId"; without it the page id of the direct parent view is used.
        String parentPageId = (String) view.getFormShowParameter().getCustomParam("parentPageId");
        if (SWCStringUtils.isEmpty(parentPageId)) {
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                parentPageId = parentView.getPageId();
            }
        }
        // When getView finds no view for the id, nothing is refreshed.
        IFormView parentView = view.getView(parentPageId);
        if (parentView != null) {
            // Runs the list's refresh operation, then sends that page's pending actions with
            // sendFormAction.
            parentView.invokeOperation("refresh");
            view.sendFormAction(parentView);
        }
    }

    /**
     * 打开生成结果界面
     *
     * @param message
     * @param progress
     * @param view
     */
    public static void openGenerateResult(String message, CostAllocationProgressInfo progress, IFormView view) {
        // With no failed archives the dialog only switches to its finished button layout;
        // otherwise a result form lists the failures.
        List<String> failList = progress.getFailList();
        if (SWCListUtils.isEmpty(failList)) {
            setButtonVisible(view);
        } else {
            int total = progress.getTotal();
            // Example: total 10, success 8 and fail 2 fill the three placeholders in that order.
            String errorMsg = ResManager.loadKDString("共{0}个薪资档案，{1}个生成成功，{2}个生成失败。",
                    "CostProgressCommonHelper_2", "swc-pcs-business",
                    total, progress.getSuccess(), progress.getFail());
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(message, errorMsg, failList);
            view.showForm(parameters);
            view.sendFormAction(view.getParentView());
        }
    }

    /**
     * 显示进度信息及按钮状态
     *
     * @param cacheKey
     * @param progressBarKey
     * @param view
     */
    public static void setShowProgressInfo(String cacheKey, String progressBarKey, IFormView view) {
        // Returns early when no task has cached data or the summed total is zero, leaving the
        // dialog as it is.
        CostAllocationProgressInfo progressInfo = getProgress(cacheKey, view);
        if (progressInfo == null) {
            return;
        }
        int status = progressInfo.getStatus();
        // 已结束：控制按钮并将进度条置满
        if (status == 2) {
            // Status 2 is the merged "all tasks ended" state, and the bar is set to 100 even if
            // finish plus fail falls short of the total.
            setButtonVisible(view);
            ProgressBar progressBar = view.getControl(progressBarKey);
            progressBar.setPercent(100);
        } else {
            // While the tasks are running, only the minimise and terminate buttons are offered.
            view.setVisible(Boolean.TRUE, "btn_min", "btn_termination");
            view.setVisible(Boolean.FALSE, "btn_viewrecord", "btn_viewresult", "btn_close");
        }
        int total = progressInfo.getTotal();
        int finishCount = progressInfo.getFinish();
        int failCount = progressInfo.getFail();
        int percentage = getPercent(total, finishCount, failCount);
        // The success image is set only at 100, which getPercent also returns when finish plus
        // fail equals total.
        if (percentage == 100) {
            updateSuccessImage(view);
        }
        String termination = view.getPageCache().get("btn_termination");
        String content = getContent(percentage, termination);
        Label contentLabel = view.getControl("contentlabel");
        contentLabel.setText(content);
    }

    /**
     * 设置按钮可见性
     *
     * @param view
     */
    public static void setButtonVisible(IFormView view) {
        boolean multiCalTask = false;
        // The record ids arrive as a JSON array string; more than one id marks a multi-task run,
        // which only changes the layout for the pcs_costallocation parent.
        String recordIdsStr = (String) view.getFormShowParameter().getCustomParam("costallocationrecordids");
        if (SWCStringUtils.isNotEmpty(recordIdsStr)) {
            Set<Long> recordIds = JSON.parseObject(recordIdsStr, Set.class);
            if (recordIds.size() > 1) {
                multiCalTask = true;
            }
        }
        // 任务终止时，控制按钮可见
        String termination = view.getPageCache().get("btn_termination");
        // A terminated task leaves only the close button visible, whatever the parent list is.
        if ("1".equals(termination)) {
            view.setVisible(Boolean.TRUE, "btn_close");
            view.setVisible(Boolean.FALSE, "btn_min", "btn_termination", "btn_viewresult", "btn_viewrecord");
        } else {
            // 设置按钮可见
            IListView listView = (IListView) view.getParentView();
            // The parent view is cast to IListView, so the dialog is expected to be opened from a
            // list, and that list's bill form id picks the button set.
            String billFormId = listView.getBillFormId();
            // 成本分摊列表，分摊任务-父窗体
            if ("pcs_costallocation".equals(billFormId) || "pcs_allottask".equals(billFormId)) {
                view.setVisible(Boolean.FALSE, "btn_min", "btn_termination");
                view.setVisible(Boolean.TRUE, "btn_viewresult", "btn_viewrecord");
                if (multiCalTask) {
                    if ("pcs_costallocation".equals(billFormId)) {
                        // For several records opened from the cost allocation list, the
                        // view-result button is hidden again and only view-record stays.
                        view.setVisible(Boolean.FALSE, "btn_viewresult");
                    }
                }
            } else if ("pcs_costsetuprst".equals(billFormId) || "pcs_allotdetail".equals(billFormId)) {
                // From these two lists only the view-record button is offered.
                view.setVisible(Boolean.FALSE, "btn_min", "btn_termination", "btn_viewresult");
                view.setVisible(Boolean.TRUE, "btn_viewrecord");
            }
            // Close is hidden in every non-terminated case; for a parent not named above, the
            // other buttons keep their earlier state.
            view.setVisible(Boolean.FALSE, "btn_close");
        }
    }

    /**
     * 设置成本进度信息
     *
     * @param cacheKey
     * @param message
     * @param progressEvent
     * @param view
     */
    public static void setCostProgressDetail(String cacheKey, String message,
                                             ProgressEvent progressEvent, IFormView view) {
        // A null result means either no cached progress yet or a zero total, and the bar is
        // stopped in both cases.
        CostAllocationProgressInfo progress = getProgress(cacheKey, view);
        if (progress == null) {
            stopProgress(progressEvent);
            return;
        }
        setProgressAndContent(progressEvent, progress, view);

        int status = progress.getStatus();
        // Once every task reports status 2, polling stops, the result form or finished buttons are
        // shown, and the success image is set, in that order.
        if (Integer.valueOf(2).equals(status)) {
            stopProgress(progressEvent);
            openGenerateResult(message, progress, view);
            updateSuccessImage(view);
        }
    }

    /**
     * 停止进度条刷新
     *
     * @param progressEvent
     */
    public static void stopProgress(ProgressEvent progressEvent) {
        // The event source is the progress bar that raised the event.
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        bar.stop();
    }

    /**
     * 根据页面参数中的计算任务ids查询对应的进度信息
     *
     * @param cacheKey
     * @param view
     * @return CostAllocationProgressInfo
     */
    public static CostAllocationProgressInfo getProgress(String cacheKey, IFormView view) {
        // The task ids come from the "caltaskids" custom parameter as a JSON array string.
        String calTaskIdStr = (String) view.getFormShowParameter().getCustomParam("caltaskids");
        Set<Long> caltaskids = JSON.parseObject(calTaskIdStr, Set.class);
        return getProgressByCalTaskIds(cacheKey, caltaskids);
    }

    /**
     * 根据计算任务ids获取进度信息
     *
     * @param cacheKey
     * @param caltaskids
     * @return CostAllocationProgressInfo
     */
    public static CostAllocationProgressInfo getProgressByCalTaskIds(String cacheKey, Set<Long> caltaskids) {
        // The fail list starts empty so that the loop can append to it even when no cached record
        // has failures.
        CostAllocationProgressInfo info = new CostAllocationProgressInfo();
        info.setFailList(new ArrayList<>(10));
        int stopSize = 0;
        for (Long calTaskId : caltaskids) {
            // cacheKey is a format pattern that takes the task id, so each task has its own entry
            // in the "pcs" app cache; a task with no entry is skipped.
            CostAllocationProgressInfo tempInfo = SWCAppCache.get("pcs").get(String.format(Locale.ROOT, cacheKey, calTaskId), CostAllocationProgressInfo.class);
            if (tempInfo == null) {
                continue;
            }
            info.setTotal(info.getTotal() + tempInfo.getTotal());
            info.setFinish(info.getFinish() + tempInfo.getFinish());
            info.setFail(info.getFail() + tempInfo.getFail());
            if (tempInfo.getFailList() != null) {
                info.getFailList().addAll(tempInfo.getFailList());
            }
            int tempStatus = tempInfo.getStatus();
            if (Integer.valueOf(2).equals(tempStatus)) {
                // stopSize counts the tasks whose cached status is 2.
                stopSize++;
            }
        }
        // Status 2 is set only when every id had a cached record with status 2, and a missing
        // record keeps the merged status at 1. Example: for ids {5, 9}, with 5 ended and 9 not yet
        // cached, the result is status 1.
        if (stopSize == caltaskids.size()) {
            info.setStatus(2);
        } else {
            info.setStatus(1);
        }
        // A zero total is returned as null, so callers treat "nothing counted yet" and "no cache
        // entries" alike.
        if (info.getTotal() == 0) {
            return null;
        }
        return info;
    }

    /**
     * 获取进度条内容
     *
     * @param percentage
     * @param termination -- 成本分摊任务是否终止，1：终止
     * @return String
     */
    public static String getContent(int percentage, String termination) {
        String content;
        // 进度条已完成
        if (percentage == 100) {
            // Exactly 100 gets the completed text, and any other value gets the in-progress text;
            // both include the percentage.
            content = ResManager.loadKDString("已完成({0}%)", "CostProgressCommonHelper_3",
                    "swc-pcs-business", percentage);
        } else {
            // 进度条正在继续：正在生成
            content = ResManager.loadKDString("正在生成({0}%)", "CostProgressCommonHelper_4",
                    "swc-pcs-business", percentage);
        }
        // 成本分摊任务已终止
        if ("1".equals(termination)) {
            // The terminated flag overrides both texts, so a stopped task shows no percentage.
            content = ResManager.loadKDString("已终止", "CostProgressCommonHelper_1", "swc-pcs-business", percentage);
        }
        return content;
    }

    /**
     * 获取进度条百分比
     *
     * @param total
     * @param finishCount
     * @param failCount
     * @return int
     */
    public static int getPercent(int total, int finishCount, int failCount) {
        // The percentage is finish over total, rounded down to two decimals and scaled by 100, and
        // failures do not add to it. Example: total 3 and finish 1 give 0.33, so 33.
        int percentage = 0;
        if (total > 0) {
            percentage = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("100")).intValue();
        }
        // 完成数+失败数=总数时，进度条显示100%
        int finishTotal = finishCount + failCount;
        // Once finish plus fail reaches total the bar shows 100 even with failures, and total 0
        // with no counts also gives 100. Example: total 3, finish 2 and fail 1 give 66 from the
        // division, then 100.
        if (finishTotal == total) {
            percentage = 100;
        }
        return percentage;
    }

}
