/*
 * Reads an uploaded Excel file row by row on a worker thread and passes the rows to a
 * CostCfgImportConfig that it shares with the consumer building the import. call() installs the
 * caller's RequestContext, runs resolve, and clears the context in finally whether the read
 * succeeds or fails. resolve opens the file at its URL through the attachment file service. It
 * puts the first rows into the config's header list and later rows into its data queue, and it
 * slows down while the queue is at CostCfgImportConfig.STOP_RESOLVE_SIZE or above.
 */
package kd.swc.pcs.business.costthread;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;

public class CostCfgResolveThread implements Callable<Object> {

    private static final Log log = LogFactory.getLog(CostCfgResolveThread.class);
    private final RequestContext ctx;
    private final CostCfgImportConfig conf;

    public CostCfgResolveThread(RequestContext ctx, CostCfgImportConfig conf) {
        this.ctx = ctx;
        this.conf = conf;
    }

    @Override
    public Object call() {
        try {
            RequestContext.copyAndSet(this.ctx);
            this.resolve();
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        } finally {
            // Pool threads are reused, so clearing the context here keeps a later task on the same
            // thread from inheriting this caller's context.
            RequestContext.set(null);
        }
        // The result carries no data, because rows reach the consumer through conf; callers wait
        // on this only for completion or for the exception.
        return null;
    }

    private void resolve() {
        String url = this.conf.getCostCfgImportParamEntity().getUrl();
        // 表头行数
        int headHeight = this.conf.getFixHeadHeight();

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = null;
        try {
            // The begin and end flags tell the consumer when reading has started and finished. If
            // an exception occurs, resolveEnd is never set to true and the failure is rethrown.
            this.conf.setResolveBegin(true);
            inputStream = service.getInputStream(url);
            ExcelReader reader = new ExcelReader();
            reader.read(inputStream, new SheetHandler() {
                public void handleRow(SheetHandler.ParsedRow row) {
                    int rowNum = row.getRowNum();
                    // Rows below headHeight - 1 are skipped. With headHeight 3, rows 0 and 1 are
                    // skipped and row 2 onward goes to the queue; with headHeight 2, row 1 goes to
                    // the header list and later rows to the queue.
                    if (rowNum >= headHeight - 1) {
                        // The split between header and data is fixed at rowNum 1 and does not
                        // depend on headHeight, so at most rows 0 and 1 reach getDataHead.
                        if (rowNum <= 1) {
                            CostCfgResolveThread.this.conf.getDataHead().add(row.getData());
                        } else {
                            CostCfgResolveThread.this.conf.getDataQueues().add(row.getData());
                        }

                        // throttle reading while the queue is full
                        if (CostCfgResolveThread.this.conf.getDataQueues().size() >= CostCfgImportConfig.STOP_RESOLVE_SIZE) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                CostCfgResolveThread.log.error(e);
                            }
                        }

                    }
                }

                @Override
                public void setRowCount(int rowCount) {
                    super.setRowCount(rowCount);
                }
            });
            this.conf.setResolveEnd(true);
        } catch (Exception e) {
            // A format or read error is logged and rethrown, so call() fails and the caller sees it.
            CostCfgResolveThread.log.error(ResManager.loadKDString("上传失败，引入模板格式错误。", "CostCfgResolveThread_1", "swc-pcs-business", new Object[0]));
            log.error(e);
            throw new IllegalStateException(e);
        } finally {
            // Closing in finally releases the stream after success and after a read error; a
            // failing close is only logged, so it does not replace the exception already thrown.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException closeException) {
                CostCfgResolveThread.log.error(closeException);
            }
        }

    }
}
