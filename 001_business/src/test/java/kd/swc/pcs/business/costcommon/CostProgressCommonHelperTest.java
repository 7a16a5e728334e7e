/*
 * Checks how progress of cost allocation tasks is read and shown. Each task's
 * CostAllocationProgressInfo is kept in the pcs app cache under KEY formatted with its id. The
 * helpers add up the tasks whose ids the form carries in caltaskids and set the bar, label, image
 * and buttons from that sum. When the tasks finish, setCostProgressDetail opens a result form and
 * sends an action to the parent view.
 */
package kd.swc.pcs.business.costcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CostProgressCommonHelperTest {

    /**
     * %s takes the task id, so each task has its own cache entry.
     */
    private static final String KEY = "cache_costallocation_key_%s";
    private FormView view;
    private ListView parent;
    private ProgressBar bar;

    @BeforeEach
    void form() {
        // Progress left in the app cache by another test would change every percentage here.
        AppCache.clear();
        parent = new ListView("pcs_costallocation");
        view = new FormView();
        view.setParentView(parent);
        bar = new ProgressBar("progressbarap");
        view.addControl(bar);
        view.addControl(new Label("contentlabel"));
        view.addControl(new Image("stateimage"));
        // Both task ids exceed Integer.MAX_VALUE (2147483647), so the helpers must read them as
        // long to find the cache entries.
        view.getFormShowParameter().setCustomParam("caltaskids", "[2147483701,2147483702]");
        view.getFormShowParameter().setCustomParam("costallocationrecordids", "[2147483801]");
    }

    /**
     * Stores one task's progress; a later call for the same task replaces it, which the test
     * relies on when it updates task one.
     */
    private static void progress(long task, int total, int finish, int fail, int status, List<String> failList) {
        CostAllocationProgressInfo info = new CostAllocationProgressInfo();
        info.setTotal(total);
        info.setFinish(finish);
        info.setFail(fail);
        info.setStatus(status);
        info.setFailList(failList);
        SWCAppCache.get("pcs").put(String.format(KEY, task), info);
    }

    private String label() {
        return ((Label) view.getControl("contentlabel")).getText();
    }

    private String image() {
        return ((Image) view.getControl("stateimage")).getUrl();
    }

    @Test
    void showsProgressFromAppCache() {
        ProgressEvent event = new ProgressEvent(bar);
        CostProgressCommonHelper.setCostProgressDetail(KEY, "生成成本分摊结构", event, view);
        assertTrue(bar.isStopped());

        // A fresh bar and event are used, since the first bar was already stopped.
        bar = new ProgressBar("progressbarap");
        event = new ProgressEvent(bar);
        progress(2147483701L, 3, 0, 0, 1, null);
        CostProgressCommonHelper.setCostProgressDetail(KEY, "生成成本分摊结构", event, view);
        assertEquals(0, event.getProgress());
        assertEquals("正在生成(0%)", label());
        assertFalse(bar.isStopped());

        // Task one at 2 of 3 and task two at 1 of 1 give 3 of 4, hence 75. Status stays 1 while
        // one task still runs.
        progress(2147483701L, 3, 2, 0, 1, null);
        progress(2147483702L, 1, 1, 0, 2, null);
        CostProgressCommonHelper.setCostProgressDetail(KEY, "生成成本分摊结构", event, view);
        assertEquals(75, event.getProgress());
        assertEquals(1, CostProgressCommonHelper.getProgress(KEY, view).getStatus());
        // While running, the terminate button shows and close is hidden.
        CostProgressCommonHelper.setShowProgressInfo(KEY, "progressbarap", view);
        assertEquals(Boolean.TRUE, view.visible.get("btn_termination"));
        assertEquals(Boolean.FALSE, view.visible.get("btn_close"));
        // 2 of 3 is 66.67 and comes back as 66, so the percent is cut down, not rounded.
        assertEquals(66, CostProgressCommonHelper.getPercent(3, 2, 0));

        // Task one now ends with one failure. Its 2 done plus 1 failed, with task two's 1, make 4
        // of 4, so 100. The message counts 3 succeeded and 1 failed, and the fail list is passed
        // to the result form.
        progress(2147483701L, 3, 2, 1, 2, Arrays.asList("档案1：缺少成本设置"));
        CostProgressCommonHelper.setCostProgressDetail(KEY, "生成成本分摊结构", event, view);
        assertEquals(100, event.getProgress());
        assertEquals("已完成(100%)", label());
        assertTrue(bar.isStopped());
        assertTrue(image().endsWith("rcgyy_succes_168_96.png"));
        FormShowParameter result = view.shownForms.get(0);
        assertEquals("生成成本分摊结构", result.getCaption());
        assertEquals("共4个薪资档案，3个生成成功，1个生成失败。", result.getCustomParam("errorMsg"));
        assertEquals(Arrays.asList("档案1：缺少成本设置"), result.getCustomParam("failList"));
        assertEquals(Arrays.asList(parent), view.sentFormActions);
    }

    @Test
    void setsButtonsStateAndParent() {
        // Both tasks finish without failures: full bar, success image, view-result button shown,
        // minimise and close hidden.
        progress(2147483701L, 2, 2, 0, 2, Collections.emptyList());
        progress(2147483702L, 1, 1, 0, 2, null);
        CostProgressCommonHelper.setShowProgressInfo(KEY, "progressbarap", view);
        assertEquals(100, bar.getPercent());
        assertTrue(image().endsWith("rcgyy_succes_168_96.png"));
        assertEquals(Boolean.TRUE, view.visible.get("btn_viewresult"));
        assertEquals(Boolean.FALSE, view.visible.get("btn_min"));
        assertEquals(Boolean.FALSE, view.visible.get("btn_close"));

        // For this all-success progress no result form opens.
        CostProgressCommonHelper.openGenerateResult("", CostProgressCommonHelper.getProgress(KEY, view), view);
        assertTrue(view.shownForms.isEmpty());
        // With two allocation record ids the view-result button hides. A parent of bill form
        // pcs_allotdetail shows view-record instead.
        view.getFormShowParameter().setCustomParam("costallocationrecordids", "[1,2]");
        CostProgressCommonHelper.setButtonVisible(view);
        assertEquals(Boolean.FALSE, view.visible.get("btn_viewresult"));
        parent.setBillFormId("pcs_allotdetail");
        view.visible.clear();
        CostProgressCommonHelper.setButtonVisible(view);
        assertEquals(Boolean.TRUE, view.visible.get("btn_viewrecord"));
        assertEquals(Boolean.FALSE, view.visible.get("btn_viewresult"));

        // A termination flag in the page cache takes over: the label reads 已终止, close shows and
        // view-record hides.
        view.getPageCache().put("btn_termination", "1");
        CostProgressCommonHelper.setShowProgressInfo(KEY, "progressbarap", view);
        assertEquals("已终止", label());
        assertEquals(Boolean.TRUE, view.visible.get("btn_close"));
        assertEquals(Boolean.FALSE, view.visible.get("btn_viewrecord"));
        CostProgressCommonHelper.updateTerminationImage(view);
        assertTrue(image().endsWith("fkjg_sczd_168_96.png"));
        CostProgressCommonHelper.updateImportFailImage(view);
        assertTrue(image().endsWith("pt_tyyj_168_96.png"));
        CostProgressCommonHelper.updateTerminationContent(view);
        assertEquals("contentlabel", view.updatedViews.get(view.updatedViews.size() - 1));
        // A task id with nothing cached gives null.
        assertNull(CostProgressCommonHelper.getProgressByCalTaskIds(KEY, Collections.singleton(5L)));

        // refreshParentView finds the parent by the parentPageId custom param, invokes refresh on
        // it and sends it an action.
        view.getFormShowParameter().setCustomParam("parentPageId", parent.getPageId());
        CostProgressCommonHelper.refreshParentView(view);
        assertEquals(Arrays.asList("refresh"), parent.invokedOperations);
        assertEquals(Arrays.asList(parent), view.sentFormActions);
    }
}
