/*
 * Collects import error messages per Excel row index into a map that the caller owns and reads
 * later. Each method gets or creates the list for a row, appends to it and puts it back. Messages
 * therefore pile up in call order, and duplicates are kept.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowEntity;

public class CostCfgImportLoggerHelper {




    /**
     * 记录excel每一行的错误信息
     * 
     * @param rowIndex
     *            行索引
     * @param msg
     *            错误信息
     * @param logCache
     *            错误信息缓存集合
     */
    public static void putRowError(Integer rowIndex, String msg, Map<Integer, List<String>> logCache) {
        // Empty messages are dropped, so this call alone never creates a list for a row.
        if (SWCStringUtils.isEmpty(msg)) {
            return;
        }
        List<String> errors = logCache.get(rowIndex);
        if (errors == null) {
            errors = new ArrayList<>(1);
        }
        errors.add(msg);
        logCache.put(rowIndex, errors);
    }

    /**
     * 记录Excel每一行，分录的错误信息
     * 
     * @param rowIndex
     *            行索引
     * @param rowEntryIndex
     *            分录行索引
     * @param msg
     *            错误信息
     * @param logCache
     *            错误信息缓存集合
     */
    public static void putRowEntryError(int rowIndex, int rowEntryIndex, String msg,
        Map<Integer, List<String>> logCache) {

        // 获取分录行
        List<String> entryErrors = logCache.get(rowEntryIndex);
        // Unlike the other two methods, an empty msg is not filtered here and is stored as given.
        if (entryErrors == null) {
            entryErrors = new ArrayList<>(1);
        }
        entryErrors.add(msg);
        logCache.put(rowEntryIndex, entryErrors);

        // 获取分录标致所在行
        List<String> errors = logCache.get(rowIndex);
        if (errors == null) {
            errors = new ArrayList<>(1);
        }
        // The row that carries the entry marker receives an empty string instead of the message.
        // Its list becomes non-empty, while the text itself appears only on the entry row.
        errors.add("");

        logCache.put(rowIndex, errors);
    }

    /**
     * 对一组excel行，提供行错误信息
     * 
     * @param msg
     *            错误信息
     * @param importRowEntity
     *            excel中一组行对象
     * @param logCache
     *            错误信息缓存集合
     */
    public static void putRowErrors(String msg, ImportRowEntity importRowEntity,
        Map<Integer, List<String>> logCache) {
        if (SWCStringUtils.isEmpty(msg)) {
            return;
        }
        List<JSONObject> jsonObjectDataList = importRowEntity.getJsonObjectDataList();
        // A group with no row data records nothing.
        if (jsonObjectDataList == null) {
            return;
        }
        for (JSONObject jsonData : jsonObjectDataList) {
            // Every row of the group gets the same message, stored under that row's own rowIndex.
            int rowIndex = jsonData.getIntValue("rowIndex");
            List<String> errors = logCache.get(rowIndex);
            if (errors == null) {
                errors = new ArrayList<>(1);
            }
            errors.add(msg);
            logCache.put(rowIndex, errors);
        }

    }

}
