package kd.swc.pcs.business.costcfg.dataimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of the import sheet: its cells by column index, the same cells keyed by column key,
 * after merging the rows of one config, the key of that config, and the config record built for it.
 */
public class ImportRowEntity {

    /**
     * The row index and cells are fixed at construction; every other field stays null until its
     * setter is called.
     */
    private final int rowIndex;

    /**
     * The caller's map is stored by reference, so later changes to it show through getData.
     */
    private final Map<Integer, String> data;

    private JSONObject jsonObjectData;

    private List<JSONObject> jsonObjectDataList;

    private String rowKey;

    private DynamicObject dyObj;

    /**
     * The row index and the cells are taken as given, with no check on either.
     */
    public ImportRowEntity(int rowIndex, Map<Integer, String> data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Map<Integer, String> getData() {
        return data;
    }

    public JSONObject getJsonObjectData() {
        return jsonObjectData;
    }

    public void setJsonObjectData(JSONObject jsonObjectData) {
        this.jsonObjectData = jsonObjectData;
    }

    public List<JSONObject> getJsonObjectDataList() {
        return jsonObjectDataList;
    }

    public void setJsonObjectDataList(List<JSONObject> jsonObjectDataList) {
        this.jsonObjectDataList = jsonObjectDataList;
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public DynamicObject getDyObj() {
        return dyObj;
    }

    public void setDyObj(DynamicObject dyObj) {
        this.dyObj = dyObj;
    }
}
