/*
 * Holds the settings and column mappings for one cost configuration import. It carries the
 * adaption, cost structure and cost setting type ids, the bill form id, the url and display names.
 * It also carries maps that tie Excel column keys to column names, query expressions, dimension
 * objects and column positions. The seven-argument constructor sets only the scalar fields. The
 * full constructor adds the required-column list and five maps, and the four position maps
 * (colIndexNameMap, colKeyNameMap, colKeyIndexMap, colIndexKeyMap) are set only through their
 * setters. Every accessor stores or returns the same reference, so collections shared with callers
 * are live state rather than copies.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Unlike CostCfgImportConfig, which keeps one of these in a field, this class does not implement
 * Serializable.
 */
public class CostCfgImportParamEntity {

    private Long costAdaptionId;
    private Long costStruId;
    private Long costCfgTypeId;
    private String url;
    private String costAdaptionName;
    private String billFormId;
    private String showDimName;
    // 必填列
    private List<String> mustInputColumn;
    // 成本设置类型map; value：成本设置类型名称
    private Map<String, String> costTypeNameMap;

    // key：excel的列属性,库中key; value：excel的列名
    private Map<String, String> columnKeyAndColumnNameMap;

    // key：excel的列属性 value：{查询数据时 , 映射到excel时}
    private Map<String, Map<String, String>> columnKeyAndQueryMap;

    // key：列属性, 固定列，表属性 ; value：维度 object
    private Map<String, DynamicObject> columnKeyAndDimensionDyMap;
    // key：列属性, 维度列 ; value：维度 object
    private Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap;

    // 下标与名字的map
    private Map<Integer, String> colIndexNameMap;

    // key： 字段 value:列名 <"startdate","开始日期">
    private Map<String, String> colKeyNameMap;

    // key：字段 value:列index：<"startdate",2>
    private Map<String, Integer> colKeyIndexMap;

    // key：列index value:列字段名：<2,"startdate">
    private Map<Integer, String> colIndexKeyMap;

    /**
     * Leaves every field null, so each getter returns null until its setter has been called.
     */
    public CostCfgImportParamEntity() {

    }

    /**
     * mustInputColumn and every map stay null after this constructor. Callers reading them must
     * set them first or test for null.
     */
    public CostCfgImportParamEntity(Long costAdaptionId, Long costStruId, Long costCfgTypeId, String url,
        String costAdaptionName, String billFormId, String showDimName) {
        this.costAdaptionId = costAdaptionId;
        this.costStruId = costStruId;
        this.costCfgTypeId = costCfgTypeId;
        this.url = url;
        this.costAdaptionName = costAdaptionName;
        this.billFormId = billFormId;
        this.showDimName = showDimName;
    }

    /**
     * The list and maps are kept as given, so a caller that later changes one of them changes this
     * entity too. None of the four column position maps can be passed here.
     */
    public CostCfgImportParamEntity(Long costAdaptionId, Long costStruId, Long costCfgTypeId, String url,
        String costAdaptionName, String billFormId, String showDimName,
        List<String> mustInputColumn, Map<String, String> costTypeNameMap, Map<String, String> columnKeyAndColumnNameMap,
        Map<String, Map<String, String>> columnKeyAndQueryMap, Map<String, DynamicObject> columnKeyAndDimensionDyMap,
        Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        this.costAdaptionId = costAdaptionId;
        this.costStruId = costStruId;
        this.costCfgTypeId = costCfgTypeId;
        this.url = url;
        this.costAdaptionName = costAdaptionName;
        this.billFormId = billFormId;
        this.showDimName = showDimName;
        this.mustInputColumn = mustInputColumn;
        this.costTypeNameMap = costTypeNameMap;
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
        this.columnKeyAndQueryMap = columnKeyAndQueryMap;
        this.columnKeyAndDimensionDyMap = columnKeyAndDimensionDyMap;
        this.needShowColumnKeyAndDimensionDyMap = needShowColumnKeyAndDimensionDyMap;
    }

    public Long getCostAdaptionId() {
        return costAdaptionId;
    }

    public void setCostAdaptionId(Long costAdaptionId) {
        this.costAdaptionId = costAdaptionId;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public void setCostStruId(Long costStruId) {
        this.costStruId = costStruId;
    }

    public Long getCostCfgTypeId() {
        return costCfgTypeId;
    }

    public void setCostCfgTypeId(Long costCfgTypeId) {
        this.costCfgTypeId = costCfgTypeId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCostAdaptionName() {
        return costAdaptionName;
    }

    public void setCostAdaptionName(String costAdaptionName) {
        this.costAdaptionName = costAdaptionName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getShowDimName() {
        return showDimName;
    }

    public void setShowDimName(String showDimName) {
        this.showDimName = showDimName;
    }

    /**
     * Returns the list itself, so adding to it changes the required columns this entity reports.
     */
    public List<String> getMustInputColumn() {
        return mustInputColumn;
    }

    public void setMustInputColumn(List<String> mustInputColumn) {
        this.mustInputColumn = mustInputColumn;
    }

    public Map<String, String> getCostTypeNameMap() {
        return costTypeNameMap;
    }

    public void setCostTypeNameMap(Map<String, String> costTypeNameMap) {
        this.costTypeNameMap = costTypeNameMap;
    }

    public Map<String, String> getColumnKeyAndColumnNameMap() {
        return columnKeyAndColumnNameMap;
    }

    public void setColumnKeyAndColumnNameMap(Map<String, String> columnKeyAndColumnNameMap) {
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
    }

    /**
     * The inner map per column key holds two strings, one used when querying data and one used
     * when mapping to Excel, as the field comment describes.
     */
    public Map<String, Map<String, String>> getColumnKeyAndQueryMap() {
        return columnKeyAndQueryMap;
    }

    public void setColumnKeyAndQueryMap(
        Map<String, Map<String, String>> columnKeyAndQueryMap) {
        this.columnKeyAndQueryMap = columnKeyAndQueryMap;
    }

    public Map<String, DynamicObject> getColumnKeyAndDimensionDyMap() {
        return columnKeyAndDimensionDyMap;
    }

    public void setColumnKeyAndDimensionDyMap(
        Map<String, DynamicObject> columnKeyAndDimensionDyMap) {
        this.columnKeyAndDimensionDyMap = columnKeyAndDimensionDyMap;
    }

    /**
     * This map and getColumnKeyAndDimensionDyMap are separate fields with the same value type.
     * Nothing here keeps the two maps consistent.
     */
    public Map<String, DynamicObject> getNeedShowColumnKeyAndDimensionDyMap() {
        return needShowColumnKeyAndDimensionDyMap;
    }

    public void setNeedShowColumnKeyAndDimensionDyMap(
        Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        this.needShowColumnKeyAndDimensionDyMap = needShowColumnKeyAndDimensionDyMap;
    }

    public Map<Integer, String> getColIndexNameMap() {
        return colIndexNameMap;
    }

    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    public Map<String, String> getColKeyNameMap() {
        return colKeyNameMap;
    }

    public void setColKeyNameMap(Map<String, String> colKeyNameMap) {
        this.colKeyNameMap = colKeyNameMap;
    }

    public Map<String, Integer> getColKeyIndexMap() {
        return colKeyIndexMap;
    }

    /**
     * Neither this setter nor setColIndexKeyMap checks the other map. Keeping key→index and
     * index→key as inverses, as in "startdate"→2 and 2→"startdate", is up to the caller.
     */
    public void setColKeyIndexMap(Map<String, Integer> colKeyIndexMap) {
        this.colKeyIndexMap = colKeyIndexMap;
    }

    public Map<Integer, String> getColIndexKeyMap() {
        return colIndexKeyMap;
    }

    /**
     * Replacing this map does not update colKeyIndexMap or colIndexNameMap, so all three must be
     * set together when column positions change.
     */
    public void setColIndexKeyMap(Map<Integer, String> colIndexKeyMap) {
        this.colIndexKeyMap = colIndexKeyMap;
    }
}
