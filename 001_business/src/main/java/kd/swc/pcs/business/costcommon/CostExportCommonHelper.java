/*
 * Builds Excel workbooks for exporting and re-importing cost settings and cost allocation data,
 * then uploads them for download. Callers write a header first, optionally after a red tips row
 * driven by the cost structure's dimensions. They then write content rows below it and can add a
 * drop-down list on the costCfgType column. All of these steps take the same header map, turned
 * into an ordered key/value list whose position is the column index. Finished workbooks go through
 * writeWorkBookToFile, which sets progress in the page cache, uploads one xlsx or a zip of
 * several, and stores the download URL and finished progress.
 */
package kd.swc.pcs.business.costcommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.strategy.CostCfgImportStrategy;
import kd.swc.pcs.common.constants.CostAllotBillConstants;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * Stateless static helper: the only shared state is the logger, and workbooks, styles and streams
 * are passed in or created per call.
 */
public class CostExportCommonHelper {
	
	private static Log logger = LogFactory.getLog(CostExportCommonHelper.class);
    /**
     * Data-type tags that pick the style in getDefaultCellStyle, the conversion in parseCellValue
     * and the POI cell type in getCellType; content rows only ever use TEXT and DATE.
     */
    private static final String TEXT = "text";
    private static final String NUM = "num";
    private static final String AMOUNT = "amount";
    private static final String DATE = "date";
    /**
     * EXCEL_SUFFIX ends single workbook names and zip entry names; FILE_NAME_SUFFIX ends the zip
     * archive name.
     */
    private static final String EXCEL_SUFFIX =  ".xlsx";
    private static final String FILE_NAME_SUFFIX =  ".zip";


	/**
	 * 核算维度/核算维度值
	 */
	public static void write2ExportHead(SXSSFSheet sheet,
			Map<String, String> headData) {

		// key:元数据的key, value:中文。
		List<Map<String, String>> headList = headMapToListMap(headData);
		// Widens exactly as many columns as there are header entries after id is dropped, so it
		// must run on the same list as createHeadColumn.
		setColumnWidth(sheet, headList);
		// The header occupies row 0 in this layout, so content written with write2ExportContent
		// belongs at beginIndex 1 or higher.
		createHeadColumn(sheet.getWorkbook(), sheet, headList, 0);
	}
	
	
	/**
	 * 核算维度/核算维度值-新版
	 */
	public static void write2ExportCostCfgHead(SXSSFSheet sheet, Map<String, String> headData,String billFormId,long costAdaptionId) {
		 
		// key:元数据的key, value:中文。
		List<Map<String, String>> headList=headMapToListMap(headData);
		setColumnWidth(sheet, headList);
		
		// Row 0 takes the red tips, which is why the header moves to row 1 here and content in
		// this layout starts at row 2 or later.
		createColumnTips(sheet.getWorkbook(),sheet, 0, billFormId,costAdaptionId);
		
		createHeadColumn(sheet.getWorkbook(), sheet, headList, 1);
	}


	 /**
     * 设置列宽
     *
     * @param sheet    单元表格
     * @param headList 表头
     */
    private static void setColumnWidth(SXSSFSheet sheet, List<Map<String, String>> headList) {
        // 设置列宽
        for (int i = 0; i < headList.size(); i++) {
            // Multiplies the current width instead of setting an absolute one, so each call scales
            // again: a column at 2048 units becomes 8192 after one call and 32768 after a second.
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
    }
	
	
	 
    /**
     * 创建列TIps备注
     *
     * @param wb       工作簿
     * @param sheet    单元表格
     * @param tipsRow TIps备注的行索
     */
    public static void createColumnTips(SXSSFWorkbook wb, SXSSFSheet sheet, int tipsRow,String billFormId,long costAdaptionId) {
        // The date tip and the cost setting type tip share this row; for the item and department
        // forms they sit side by side in columns 3 and 4.
        SXSSFRow headRow = sheet.createRow(tipsRow);
        
        // The date-format tip sits above the effective date: column 5 for salary item settings,
        // which lead with file number and name, column 3 otherwise.
        int bsedTipsIndex = "pcs_costsalaryitemcfg".equals(billFormId) ? 5 : 3;
        // The date hint is written for every form id; the type hint below is written only for the
        // item and department forms.
        String bsedTips= ResManager.loadKDString("日期格式为yyyy-mm-dd", "CostExportCommonHelper_20", "swc-pcs-business", new Object[0]);
        setBsedTips(wb,headRow,bsedTipsIndex, bsedTips);
        
        //根据成本适配关联的成本结构获取核算维度，用于生成提示内容
        Long costStruId=CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);//成本适配关联的成本结构ID 
        // These dimension entries feed both the list of dimensions shown for the setting type and
        // the list of required ones.
        DynamicObjectCollection dimensionEntryColl = CostCommonHelper.getCostStruDimById(costStruId);
        
        // Setting type id derived from the form id; together with the COST scope it decides which
        // dimensions count as shown.
        Long costTypeId=CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);//核算新增页面成本设置类型ID
        DynamicObjectCollection needShowDimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costTypeId, "COST", dimensionEntryColl);
        // The joined shown-dimension names fill the {0} placeholder of the type tip; an empty
        // result selects the shorter tip text.
        String showDimName=CostCfgImportHelper.getShowDimNameByShowDim(needShowDimensionEntryColl);
        
        // Required dimensions come from the full dimension list, not the narrowed one, so a
        // required dimension is named even when it is not among the shown ones.
        DynamicObjectCollection mustInputDimensionEntryColl=getMustInputDim(dimensionEntryColl);
        String mustInputDimName=getMustInputDimName(mustInputDimensionEntryColl);
        
        // Column of the cost setting type tip; forms other than the two below leave this cell
        // uncreated.
        int costCfgTypeIndex=4;
        if("pcs_costitemcfg".equals(billFormId)) {
        	String costCfgTypeTips;
        	// With no shown dimensions only the priority setting is possible, so the tip says
        	// every dimension may be maintained. Otherwise it contrasts the shown dimensions for
        	// salary item settings with all dimensions for priority settings.
        	if(SWCStringUtils.isEmpty(showDimName)) {
        		
        		costCfgTypeTips=ResManager.loadKDString("仅可进行优先成本设置，可维护所有核算维度。", "CostExportCommonHelper_16", "swc-pcs-business", new Object[0]);
        	}else {
				costCfgTypeTips=ResManager.loadKDString("当进行薪酬项目成本设置时，可维护{0}；当进行优先成本设置时，可维护所有核算维度。", "CostExportCommonHelper_17", "swc-pcs-business", new Object[] {showDimName});
			}
 
        	// Appends the required-dimension sentence when at least one dimension is required.
        	costCfgTypeTips=getCostCfgTips(mustInputDimName,costCfgTypeTips);
        	setCostCfgTypeTips(wb,headRow,costCfgTypeIndex, costCfgTypeTips);
        }else if("pcs_costdeptcfg".equals(billFormId)) {
        	String costCfgTypeTips;
        	// Same pattern for organisation salary settings, with the fallback setting in place of
        	// the priority one.
        	if(SWCStringUtils.isEmpty(showDimName)) {
        		costCfgTypeTips=ResManager.loadKDString("仅可进行兜底成本设置，可维护所有核算维度。", "CostExportCommonHelper_18", "swc-pcs-business", new Object[]{mustInputDimName});
        	}else {
        		costCfgTypeTips=ResManager.loadKDString("当进行组织薪酬成本设置时，可维护{0}；当进行兜底成本设置时，可维护所有核算维度。", "CostExportCommonHelper_19", "swc-pcs-business", new Object[]{showDimName,mustInputDimName});
        	}

        	costCfgTypeTips=getCostCfgTips(mustInputDimName,costCfgTypeTips);
        	setCostCfgTypeTips(wb,headRow,costCfgTypeIndex, costCfgTypeTips);
        }
    }



	/**
	 * Drops the last character of the tip, the closing full-width period of the texts above, and
	 * appends a full-width comma, the required names and a new period. With required dimensions A
	 * and B, '...可维护所有核算维度。' becomes '...可维护所有核算维度，A、B必填。'. An empty name list returns the tip
	 * unchanged.
	 */
	private static String getCostCfgTips(String mustInputDimName, String costCfgTypeTips) {
    	if(SWCStringUtils.isNotEmpty(mustInputDimName)) {
    		costCfgTypeTips=costCfgTypeTips.substring(0,costCfgTypeTips.length()-1);
    		String mustInputMessage=ResManager.loadKDString("{0}{1}必填。", "CostExportCommonHelper_21", "swc-pcs-business", new Object[]{"，",mustInputDimName});
    		costCfgTypeTips=costCfgTypeTips+mustInputMessage;
    	}
    	return costCfgTypeTips;
    }



	/**
	 * Keeps only entries whose isrequired flag is true, in their original order; an empty input
	 * yields an empty collection.
	 */
	private static DynamicObjectCollection getMustInputDim(DynamicObjectCollection dimensionEntryColl) {
		 DynamicObjectCollection mustInputDimensionEntryColl = new DynamicObjectCollection();
		 for (DynamicObject dimensionDy : dimensionEntryColl) {
			 boolean isRequired= dimensionDy.getBoolean("isrequired");
	            if (isRequired) {
	                mustInputDimensionEntryColl.add(dimensionDy);
	            }
		 }
		return mustInputDimensionEntryColl;
	}

	
    /**
     * Joins costdimension.name of the given entries with the enumeration comma '、', checking
     * isrequired again. No entries give an empty string, which getCostCfgTips treats as nothing to
     * append.
     */
    private static String getMustInputDimName(DynamicObjectCollection mustInputDimensionEntryColl) {
        List<String> mustInputDimNameList = new ArrayList<>();
        for (DynamicObject dimensionDy : mustInputDimensionEntryColl) {
            String costDimensionName = dimensionDy.getString("costdimension.name");
            boolean isRequired = dimensionDy.getBoolean("isrequired");
            if (isRequired) {
                mustInputDimNameList.add(costDimensionName);
            }
        }
        return String.join("、", mustInputDimNameList);
    }

	/**
     * 设置基于备注
     *
     * @param wb
     * @param headRow
     * @param bsedTipsIndex
     */
	private static void setBsedTips(SXSSFWorkbook wb, SXSSFRow headRow, int bsedTipsIndex,String tipsValue) {
		// 颜色
		Font font = wb.createFont();
		// Style and font are created anew on each call, so every tip adds one style and one font
		// to the workbook.
		font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
		CellStyle style = getDefaultCellStyle(TEXT, wb);
		style.setFont(font);
		SXSSFCell dateCell = headRow.createCell(bsedTipsIndex);
		dateCell.setCellValue(tipsValue);
		dateCell.setCellStyle(style);
	}
	/**
     * 设置成本设置适配
     *
     * @param wb
     * @param headRow
     * @param costCfgTypeIndex
     */
	private static void setCostCfgTypeTips(SXSSFWorkbook wb, SXSSFRow headRow,int costCfgTypeIndex,String tipsValue) {
		// 颜色
		Font font = wb.createFont();
		font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
		// Left alignment, unlike the centred date tip, so a long type tip runs rightward from its
		// column over empty neighbouring cells.
		CellStyle style = getStringLeftCellStyle(wb);
		style.setFont(font);
		SXSSFCell tipsCell = headRow.createCell(costCfgTypeIndex);
		tipsCell.setCellValue(tipsValue);
		tipsCell.setCellStyle(style);
	}
	/**
	 * 薪酬成本分摊数据写入到excel
	 */
	public static void write2ExportContent(SXSSFSheet sheet, Integer beginIndex,List<Map<String, Object>> exportDataList,
			Map<String, String> headData) {

		// key:元数据的key, value:中文
		List<Map<String, String>> headList = headMapToListMap(headData);
		// Content uses the same header map as the header, so each value lands under its matching
		// header cell.
		createContentColumn(sheet.getWorkbook(), sheet, beginIndex, exportDataList, headList);
	}

	
	/**
	 * 为成本设置类型列创建下拉校验
	 * @param sheet    页签
	 * @param beginIndex    开始行数
	 * @param headList       元数据与显示数据
	 * @param billFormId     单据标识
	 */
	public static void createValidation(SXSSFSheet sheet, Integer beginIndex, List<Map<String, String>> headList,String billFormId) {
		// Options are the names for this form: always the plain cost setting, plus priority for
		// the item form or fallback for the department form.
		Map<String, String> costTypeNameByFormIdMap=getCostTypeNameMapByFormId(billFormId);
		// The LinkedHashMap key order becomes the drop-down order.
		List<String> entryPullDownList = new ArrayList<>(costTypeNameByFormIdMap.keySet());
		String[] entryOption = new String[entryPullDownList.size()];
		for (int i = 0; i < entryPullDownList.size(); i++) {
			entryOption[i] = entryPullDownList.get(i);
		}
		// One range list is shared by every call below; each call adds its cell to it before
		// registering a validation over the list as it stands.
		CellRangeAddressList costEntryCellList = new CellRangeAddressList();
		// Covers a fixed 200 rows from beginIndex, so rows beyond that get no list; in each row
		// only the column keyed costCfgType gets one.
		for (int rowIndex = beginIndex; rowIndex < 200 + beginIndex; rowIndex++) {
			for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
				String key = headList.get(columnIndex).get("key");
				if ("costCfgType".equals(key)) {
					addValidationList(sheet, entryOption, costEntryCellList, rowIndex, columnIndex);
				}
			}
		}
	}
	
	
	private static void addValidationList(SXSSFSheet sheet, String[] entryOption, CellRangeAddressList allowEntryModifyCellList,
			int rowIndex, int columnIndex) {
		// Single-cell region for this row and column.
		CellRangeAddress region = new CellRangeAddress(rowIndex, rowIndex, columnIndex, columnIndex);
		allowEntryModifyCellList.addCellRangeAddress(region);
		// Packs the options, the ranges and an empty tips text into the map shape addValidation
		// reads; the empty tips means no prompt box is shown.
		List<Map<String, Object>> validationList = new ArrayList<>(10);
		Map<String, Object> validationMap = new HashMap<>(16);
		validationMap.put("option", entryOption);
		validationMap.put("celllist", allowEntryModifyCellList);
		validationMap.put("tips", "");
		validationList.add(validationMap);
		addValidation(sheet, validationList);
	}
	

	/**
	 * 表头映射转换为list并且去除不需要导出的列
	 */
	public static List<Map<String, String>> headMapToListMap(Map<String, String> headData) {
		// The LinkedList keeps headData's iteration order, and that order is the column order
		// everywhere else, so callers need an ordered map such as LinkedHashMap to fix the
		// columns.
		List<Map<String, String>> list = new LinkedList<Map<String, String>>();
		for (Entry<String, String> entry : headData.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// id is never exported as a column.
			if ("id".equals(key)) {
				continue;
			}
			Map<String, String> temp = new HashMap<String, String>(2);
			temp.put("key", key);
			temp.put("value", value);
			list.add(temp);
		}
		return list;
	}

	/**
	 * The key has the shape type#0#type, e.g. 'date#0#date'. The 0 matches the fixed scale used by
	 * getDefaultCellStyle, so one cached style exists per data type.
	 */
	private static String getCellStyleKey(String dataType) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(dataType);
		keyBuilder.append('#');
		keyBuilder.append(0);
		keyBuilder.append('#');
		keyBuilder.append(dataType);
		return keyBuilder.toString();
	}

	/**
	 * @param cell
	 * @param value
	 * @param dataType
	 * @throws ParseException
	 */
	private static void parseCellValue(SXSSFCell cell, Object value, String dataType) throws ParseException {
		// TEXT and any unknown type end up as strings. NUM and AMOUNT go through
		// Double.parseDouble, so non-numeric text throws NumberFormatException, which
		// createContentColumn catches.
		if (SWCStringUtils.equals(dataType, TEXT)) {
			cell.setCellValue(value.toString());
		} else if (SWCStringUtils.equals(dataType, DATE)) {
			// Dates are written as yyyy-MM-dd text, not as Excel date values.
			String fmt = "yyyy-MM-dd";
			if (value instanceof Date) {
				String dateStr = SWCDateTimeUtils.format((Date) value, fmt);
				cell.setCellValue(dateStr);
			} else if (value instanceof Number) {
				long dataLong = Long.parseLong(value.toString());
				Date dateValue = new Date(dataLong);
				String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
				cell.setCellValue(dateStr);
			} else if (value instanceof String) {
				String valueStr = (String) value;
				cell.setCellValue(valueStr);
			} else {
				cell.setCellValue(value.toString());
			}
		} else if (SWCStringUtils.equals(dataType, NUM) || SWCStringUtils.equals(dataType, AMOUNT)) {
			cell.setCellValue(Double.parseDouble(value.toString()));
		} else {
			cell.setCellValue(String.valueOf(value));
		}
	}

	/**
	 * Only NUM and AMOUNT map to NUMERIC; empty, DATE, TEXT and anything else map to STRING,
	 * matching the text written for dates.
	 */
	public static CellType getCellType(String dataType) {
		if (SWCStringUtils.isEmpty(dataType)) {
			return CellType.STRING;
		}
		if (SWCStringUtils.equals(dataType, NUM)) {
			return CellType.NUMERIC;
		} else if (SWCStringUtils.equals(dataType, DATE)) {
			return CellType.STRING;
		} else if (SWCStringUtils.equals(dataType, AMOUNT)) {
			return CellType.NUMERIC;
		} else {
			return CellType.STRING;
		}
	}

	/**
	 * Centred, with a yyyy-MM-dd data format; used as the default style of the bsed column so
	 * dates typed in later show in that form.
	 */
	private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		DataFormat format = wb.createDataFormat();
		String styleStr = "yyyy-MM-dd";
		cellStyle.setDataFormat(format.getFormat(styleStr));
	}
	
	/**
	 * The '@' format marks cells as text, so Excel keeps entered values such as leading-zero codes
	 * exactly as typed.
	 */
	private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		DataFormat format = wb.createDataFormat();
		String styleStr = "@";
		cellStyle.setDataFormat(format.getFormat(styleStr));
	}
	
	/**
	 * Returns a new style, unlike the two helpers above, which fill a style passed in.
	 */
	private static CellStyle getStringLeftCellStyle(SXSSFWorkbook wb) {
		CellStyle cellStyle=wb.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		DataFormat format = wb.createDataFormat();
		String styleStr = "@";
		cellStyle.setDataFormat(format.getFormat(styleStr));
		return cellStyle;
	}
	
	/**
	 * Builds '#,##0' plus a dot and one zero per scale digit: scale 2 gives '#,##0.00', while 0 or
	 * a negative scale gives '#,##0'.
	 */
	private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
		DataFormat format = wb.createDataFormat();
		String styleStr = "#,##0";
		StringBuilder sb = new StringBuilder(styleStr);
		if (scale > 0) {
			sb.append('.');
			for (int i = 0; i < scale; i++) {
				sb.append('0');
			}
		}
		cellStyle.setDataFormat(format.getFormat(sb.toString()));
	}

	/**
	 * Same pattern as the number format with the sign text in front; a null or empty sign leaves
	 * just the number format.
	 */
	private static void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String sign, int scale) {
		if (SWCStringUtils.isEmpty(sign)) {
			sign = "";
		}
		DataFormat format = wb.createDataFormat();
		String styleStr = sign + "#,##0";
		StringBuilder sb = new StringBuilder(styleStr);
		if (scale > 0) {
			sb.append('.');
			for (int i = 0; i < scale; i++) {
				sb.append('0');
			}
		}
		cellStyle.setDataFormat(format.getFormat(sb.toString()));
	}

	private static void createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, String>> headList, int row) {
		SXSSFRow headRow = sheet.createRow(row);
		int headSize = headList.size();
		//头标识为*号，字体标红
		List<String> mustColumn=CostCfgImportStrategy.getCostCfgAllMustInputColumn();
		for (int i = 0; i < headSize; i++) {
			// Null entries leave their column without a header cell but still take up its index.
			if (null == headList.get(i)) {
				continue;
			}
			SXSSFCell cell = headRow.createCell(i);
			String headString = headList.get(i).get("value");
			cell.setCellValue(headString);
			// A fresh style per header cell, because a red font is set on some of them and a
			// shared style would colour them all.
			CellStyle headColumnStyle = getHeadColumnStyle(wb);
			String headKey = headList.get(i).get("key");
			if(mustColumn.contains(headKey)) {
				headString = "* " + headString;
			}
			
			// Replaces the plain value set just above with the possibly prefixed text.
			cell.setCellValue(headString);
			if(mustColumn.contains(headKey)) {
				Font font = wb.createFont();
				font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
				headColumnStyle.setFont(font);
			}
			
			//特殊处理errorMessage行
			if("errorMessage".equals(headKey)) {
				Font font = wb.createFont();
				font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
				headColumnStyle.setFont(font);
			}else if("bsed".equals(headKey)){
				//设置日期列的单元格格式
				CellStyle style = getDefaultCellStyle(DATE, wb);
				sheet.setDefaultColumnStyle(i, style);
			}
			
			// The header cell keeps its own grey style even in the bsed column; the column default
			// applies only to cells without a style.
			cell.setCellStyle(headColumnStyle);
		}
	}
	
	/**
	 * Scale is fixed at 0, so number and amount styles have no decimals. Every call creates a new
	 * style, so callers that style many cells cache the result.
	 */
	private static CellStyle getDefaultCellStyle(String dataType, SXSSFWorkbook wb) {
		//默认精度为0
		int scale = 0;
		CellStyle cellStyle = wb.createCellStyle();
		if (SWCStringUtils.equals(dataType, NUM)) {
			getNumberCellStyle(wb, cellStyle, scale);
		} else if (SWCStringUtils.equals(dataType, DATE)) {
			getDateCellStyle(wb, cellStyle);
		} else if (SWCStringUtils.equals(dataType, AMOUNT)) {
			getAmountCellStyle(wb, cellStyle, dataType, scale);
		} else {
			getStringCellStyle(wb, cellStyle);
		}
		return cellStyle;
	}

	/**
	 * Thin borders, a solid 25% grey fill and centred text; setHidden only takes effect if the
	 * sheet is later protected.
	 */
	private static CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
		CellStyle headColumnStyle = wb.createCellStyle();
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		headColumnStyle.setBorderBottom(BorderStyle.THIN);
		headColumnStyle.setBorderTop(BorderStyle.THIN);
		headColumnStyle.setBorderLeft(BorderStyle.THIN);
		headColumnStyle.setBorderRight(BorderStyle.THIN);
		headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
		headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
		headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headColumnStyle.setHidden(true);
		return headColumnStyle;
	}

	/**
	 * Serialises the whole workbook to memory, appends .xlsx and uploads it. Any failure while
	 * writing or uploading is logged and yields an empty string; the declared IOException can only
	 * come from closing the streams.
	 */
	public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
		String url = "";
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			fileName = fileName+EXCEL_SUFFIX;
			url = getDownLoadUrl(inStream, fileName);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}finally {
			if(null != outStream) {
				outStream.close();
			}
			if(null != inStream) {
				inStream.close();
			}
		}
		return url;
	}

	/**
	 * Stores the stream under a path built from the current tenant, the account, the costExport
	 * folder and the file name. It then turns the stored path into a full attachment URL.
	 */
	public static String getDownLoadUrl(InputStream inStream, String fileName) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		RequestContext requestContext = RequestContext.get();
		String pathParam = FileNameUtils.getAttachmentFileName(
		 			requestContext.getTenantId(), requestContext.getAccountId(),
		 			"costExport",fileName);
		FileItem item = new FileItem(fileName, pathParam, inStream);
		String path = fileService.upload(item);
		return UrlService.getAttachmentFullUrl(path);
	}
	

	public static void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, Integer beginIndex, List<Map<String, Object>> exportDataList, List<Map<String, String>> headList) {

		// With no data nothing is written, not even empty rows.
		if (exportDataList.isEmpty()) {
			return;
		}
		// Styles are cached per data-type key, so content needs at most one text style and one
		// date style besides the error style.
		Map<String,CellStyle> cellStyleMap= new HashMap<>(16);
		// Ensures the bsed column's default style is set only once, on the first row that has a
		// bsed value.
		boolean bsedColumnStyleSet=false;
		CellStyle errorCellStyle=getDefaultCellStyle(TEXT, wb);
		// Record i goes to sheet row beginIndex + i; with beginIndex 2, the third record lands on
		// row 4.
		for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
			SXSSFRow contentRow = sheet.createRow(rowIndex);
			Map<String, Object> exportDataMap = exportDataList.get(rowIndex - beginIndex);
			for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
				SXSSFCell columnCell = contentRow.createCell(columnIndex);
				String key = headList.get(columnIndex).get("key");
				// Header entries without a key leave an empty cell.
				if (null == key) {
					continue;
				}
				Object value = exportDataMap.get(key);
				// A null value leaves the created cell empty and unstyled, so a record lacking
				// rowSeq shows nothing in that column.
				if (null != value) {
					// rowSeq is replaced by the zero-based sheet row index, so with beginIndex 2
					// the first record shows 2.
					if("rowSeq".equals(key)) {
						value = rowIndex;
					}
					//设置日期列进行的单元格格式
					 if(!bsedColumnStyleSet && "bsed".equals(key)){
						CellStyle style = getDefaultCellStyle(DATE, wb);
						sheet.setDefaultColumnStyle(columnIndex, style);
						bsedColumnStyleSet=true;
					 }
					 // Only bsed is treated as a date; every other column, numbers included, is
					 // written as text.
					 String dataType=TEXT;
					 if("bsed".equals(key)) {
						 dataType=DATE;
					 }
					 String cellStyleKey=getCellStyleKey(dataType);
					 
					CellStyle defaultStyle=cellStyleMap.get(cellStyleKey);
					if(defaultStyle==null) {
						defaultStyle=getDefaultCellStyle(dataType, wb);
						cellStyleMap.put(cellStyleKey, defaultStyle);
					}
					// On a conversion error the raw text is written instead and the export carries
					// on.
					try {
						parseCellValue(columnCell, value, dataType);
					} catch (Exception e) {
						columnCell.setCellValue(value.toString());
						logger.error("parseCellValue error:",e);
					}
					// The cell type is forced after the value is set, and it is STRING for both
					// data types used here.
					columnCell.setCellType(getCellType(dataType));
					// All errorMessage cells share one style, and each of them sets a red font on
					// it, so every error cell shows red.
					if("errorMessage".equals(key)) {
						Font font = wb.createFont();
						font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
						errorCellStyle.setFont(font);
						columnCell.setCellStyle(errorCellStyle);
					}else {
						columnCell.setCellStyle(defaultStyle);
					}
				}
			}
		}
	}

	/**
	 * @param sheet
	 * @param validationList
	 */
	private static void addValidation(SXSSFSheet sheet, List<Map<String, Object>> validationList) {
		// Each map must hold option as String[], celllist as CellRangeAddressList and tips as
		// String; a mistyped entry fails the cast.
		for (Map<String, Object> validationMap : validationList) {
			String[] option = (String[]) validationMap.get("option");
			CellRangeAddressList cellList = (CellRangeAddressList) validationMap.get("celllist");
			String tips = (String) validationMap.get("tips");
			// An explicit list constraint: the covered cells accept only the given names.
			DataValidationConstraint constraint = sheet.getDataValidationHelper().createExplicitListConstraint(option);
			DataValidation validation = sheet.getDataValidationHelper().createValidation(constraint, cellList);
			// 显示提示框
			if (SWCStringUtils.isNotEmpty(tips)) {
				validation.createPromptBox("", tips);
				validation.setShowPromptBox(true);
			}
			if (validation instanceof XSSFDataValidation) {
				// 不显示下拉箭头
				validation.setSuppressDropDownArrow(true);
				// 显示数据校验错误
				validation.setShowErrorBox(true);
			} else {
				// 显示下拉箭头
				validation.setSuppressDropDownArrow(false);
			}
			sheet.addValidationData(validation);
		}
	}
	
	/**
	 * Accepts a null array and skips null entries; each close failure is logged and the remaining
	 * streams are still closed.
	 */
	public static void closeSafely(OutputStream... oses) {
		if (oses != null) {
			for (OutputStream os : oses) {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					logger.error("OutputStream Error  when closeSafely", e);
				}
			}
		}
	}

	public static void closeSafely(InputStream... ins) {
		if (ins != null) {
			for (InputStream in : ins) {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					logger.error("InputStream Error when closeSafely", e);
				}
			}
		}
	}

	/**
	 * More specific than the Workbook overload, so Java picks it for SXSSFWorkbook arguments;
	 * close failures are logged, not thrown.
	 */
	public static void closeSafely(SXSSFWorkbook workbook) {
		if (workbook != null) {
			try {
				workbook.close();
			} catch (IOException e) {
				logger.error("CostExportCommonHelper SXSSFWorkbook closeSafely error", e.getMessage());
			}
		}
	}

	public static void closeSafely(Workbook workbook) {
		if (workbook != null) {
			try {
				workbook.close();
			} catch (IOException e) {
				logger.error("CostExportCommonHelper Workbook closeSafely error", e.getMessage());
			}
		}
	}
	
	/**
	 * 获取全部成本设置类型名称
	 * @return
	 */
	public static List<String> getCostTypeNameList() {
		// Keeps the order of getCostTypeNameMap: cost setting, then priority, then fallback.
		Map<String, String> costTypeNameMap = getCostTypeNameMap();
		return new ArrayList<>(costTypeNameMap.keySet());
	}
	
	/**
	 * 成本设置类型名称与类型值的映射：成本设置、优先成本设置、兜底成本设置
	 * @return
	 */
	public static Map<String, String> getCostTypeNameMap() {
		// Maps each localised name to its type code 1, 2 or 3, so a name read from a sheet cell
		// can be turned back into its code.
		Map<String,String> costTypeNameMap=new LinkedHashMap<>(16);
		costTypeNameMap.put(getCostCfgTypeName(), "1");
		costTypeNameMap.put(getPriorityTypeName(), "2");
		costTypeNameMap.put(getRevealTypeName(), "3");
		return costTypeNameMap;
	} 
	
	/**
	 * Code 1 is always present; 2 is added only for pcs_costitemcfg and 3 only for
	 * pcs_costdeptcfg, so any other form gets a single option.
	 */
	public static Map<String, String> getCostTypeNameMapByFormId(String billFormId) {
		Map<String,String> costTypeNameMap=new LinkedHashMap<>(16);
		costTypeNameMap.put(getCostCfgTypeName(), "1");
		if("pcs_costitemcfg".equals(billFormId)) {
			costTypeNameMap.put(getPriorityTypeName(), "2");
		}else if("pcs_costdeptcfg".equals(billFormId)) {
			costTypeNameMap.put(getRevealTypeName(), "3");
		}
		return costTypeNameMap;
	}

	/**
	 * 成本设置
	 * @return
	 */
 
	public static String getCostCfgTypeName() {
		return ResManager.loadKDString("成本设置", "CostExportCommonHelper_7", "swc-pcs-business", new Object[0]);
	}
	
	/**
	 * 优先成本设置
	 * @return
	 */
	public static String getPriorityTypeName() {
		return ResManager.loadKDString("优先成本设置", "CostExportCommonHelper_8", "swc-pcs-business", new Object[0]);
	}
	
	/**
	 * 兜底成本设置
	 * @return
	 */
	public static String getRevealTypeName() {
		return ResManager.loadKDString("兜底成本设置", "CostExportCommonHelper_9", "swc-pcs-business", new Object[0]);
	}

	/**
	 * Sets progress first, finished for an empty map and half otherwise. writeFile then sets
	 * finished again together with the URL once the upload succeeds.
	 */
	public static void writeWorkBookToFile(Map<Long, SXSSFWorkbook> workBookMap, IFormView view,Map<Long, String> numberMap,String type) {
		updateExportProgress(workBookMap, view);
		writeFile(workBookMap, view,numberMap,type);
	}
	
	private static void writeFile(Map<Long, SXSSFWorkbook> workBookMap, IFormView view,Map<Long, String> numberMap,String type) {
		// Every failure, including a failed view cast, is logged and swallowed; the caller learns
		// the outcome only through the page cache or the notification.
		try {
			logger.info("export data writeFile begin 8-1");
			String url = uploadFile(workBookMap,numberMap,type);
			String billFormId = getBillFormId(view);
			// The link stored for the page is the form-scoped URL from SWCURLHelper, not the raw
			// upload URL.
			String safeUrl = SWCURLHelper.getSafeUrl("pcs", billFormId, url);
			logger.info("export data writeFile url 8-2");
			// uploadFile returns an empty string on any failure. That shows an error notification
			// here and leaves the progress as updateExportProgress set it.
			if (!url.isEmpty()) {
				SWCPageCache pageCache = new SWCPageCache(view);
				pageCache.put("url", safeUrl);
				pageCache.put("progress", CostAllotBillConstants.PROGRESS_FINISH);
				pageCache.saveChanges();
			} else {
				view.showErrorNotification(ResManager.loadKDString("数据引出失败，请联系管理员。", "CostExportCommonHelper_11", "swc-pcs-business", new Object[0]));
			}
			logger.info("export data writeFile end 8-3");
		} catch (Exception e) {
			logger.error("writeWorkBookToFile writeFile error", e);
		}
	}
	
	/**
	 * Any view that is not a BillView is cast to ListView; another view type raises
	 * ClassCastException, which writeFile catches.
	 */
	private static String getBillFormId(IFormView view) {
		if(view instanceof BillView) {
			BillView billView = (BillView) view;
			return billView.getFormId();
		}else {
			ListView listView = (ListView) view;
			return listView.getBillFormId();
		}
		
	}

	private static void updateExportProgress(Map<Long, SXSSFWorkbook> workBookMap, IFormView view) {
		// 更新当前引出状态
		SWCPageCache pageCache = new SWCPageCache(view);
		// saveChanges writes each progress value to the page cache straight away.
		if (workBookMap.isEmpty()) {
			pageCache.put("progress", CostAllotBillConstants.PROGRESS_FINISH);
			pageCache.saveChanges();
		} else {
			pageCache.put("progress", CostAllotBillConstants.PROGRESS_HALF);
			pageCache.saveChanges();
		}
	}
	
	 /**
     * 上传引出文件，多个工作簿时打包为zip
     *
     * @param workBooksMap excel数据
     */
	 private static String uploadFile(Map<Long, SXSSFWorkbook> workBooksMap,Map<Long, String> numberMap,String type) {
		    // With at most one workbook its bytes are uploaded as a single xlsx named from the
		    // record number. With more, each workbook is written to memory, keyed by file name and
		    // packed into one zip. The result is the download URL, or an empty string when
		    // anything fails.
		    InputStream inStream = null;
	        ZipOutputStream zos = null;
	        ByteArrayOutputStream outStream = null;
	        ByteArrayOutputStream outputStream = null;
	        SXSSFWorkbook workBook = null;
	        String fileName = "";
	        //key:文件名 ,value:二进制
	        HashMap<String, byte[]> content = new HashMap<String, byte[]>(workBooksMap.size());
	        try {
	            // For a single entry the loop runs once and leaves inStream and fileName set for
	            // the upload below.
	            if (workBooksMap.size() <= 1) {
	            	logger.info("CostExportCommonHelper writeFile begin 1-1");
	                Iterator<Entry<Long, SXSSFWorkbook>> iterator = workBooksMap.entrySet().iterator();
	                while (iterator.hasNext()) {
	                    Entry<Long, SXSSFWorkbook> next = iterator.next();
	                    Long id = next.getKey();
	                    workBook = next.getValue();
	                    outStream = new ByteArrayOutputStream();
	                    workBook.write(outStream);
	                    outStream.flush();
	                    // 文件名
	        		    inStream = new ByteArrayInputStream(outStream.toByteArray());
	                    String number = numberMap.get(id);
	        		    fileName = getExportFileName(number,type);
	                }
	                logger.info("CostExportCommonHelper begin 1-2");
	            } else {
	            	logger.info("CostExportCommonHelper begin 2-1");
	                Iterator<Entry<Long, SXSSFWorkbook>> iterator = workBooksMap.entrySet().iterator();
	                while (iterator.hasNext()) {
	                    Entry<Long, SXSSFWorkbook> next = iterator.next();
	                    Long id = next.getKey();
	                    workBook = next.getValue();
	                    outStream = new ByteArrayOutputStream();
	                    workBook.write(outStream);
	                    outStream.flush();
	                    // 文件名
	        		    inStream = new ByteArrayInputStream(outStream.toByteArray());
	        		    String number = numberMap.get(id);
	                    String excelFileName = getExportFileName(number,type);
	                    // Keyed by file name, so two records with the same number and type on the
	                    // same day produce one zip entry, the later bytes replacing the earlier.
	                    content.put(excelFileName, outStream.toByteArray());
	                    closeSafely(workBook);
	                }
	                logger.info("CostExportCommonHelper begin 2-2");
	                outputStream = new ByteArrayOutputStream();
	                //用于将数据压缩到“ZIP文件格式”
	                zos = new ZipOutputStream(outputStream);
	                // HashMap order, not the order of workBooksMap, decides the order of entries
	                // inside the zip.
	                for (Entry<String, byte[]> entry : content.entrySet()) {
	                    zos.putNextEntry(new ZipEntry(entry.getKey()));
	                    zos.write(entry.getValue());
	                    zos.closeEntry();
	                }
	                // finish writes the zip's central directory, so outputStream holds a complete
	                // archive before it is read.
	                zos.finish();
	                logger.info("CostExportCommonHelper writeFile begin 2-3");
	                // 文件名
	                inStream = new ByteArrayInputStream(outputStream.toByteArray());
	                fileName = getZipExportFileName(type,numberMap);
	                logger.info("CostExportCommonHelper writeFile begin 2-3");
	            }
	            // Reached only without an exception; the finally block still closes everything
	            // after the upload.
	            return getDownLoadUrl(inStream, fileName);
	        } catch (Exception e) {
	            logger.error("CostExportCommonHelper writeFile error",e);
	        } finally {
	        	// Every stream and the last workbook are closed here (the zip branch closes each
	        	// workbook once written), whether the upload succeeded or not. closeSafely logs close
	        	// errors and never throws.
	        	closeSafely(outStream,zos);
	        	closeSafely(inStream);
	        	closeSafely(workBook);
	        	closeSafely(outputStream);
	        }
	        return "";
	    }
	 
	    /**
		 * 获取导出的文件名
	     */
	    private static String getExportFileName(String number,String type){
	    	// Type 1 gives the data export name and any other type the cost allocation bill export
	    	// name. Both embed the record number and today's date as yyyy-MM-dd and end in .xlsx.
	    	Date date = new Date();
	        if("1".equals(type)) {
	        	String dateFormat = SWCDateTimeUtils.format(date,"yyyy-MM-dd");
	        	return ResManager.loadKDString("引出数据_{0}_{1}{2}", "CostExportCommonHelper_12", "swc-pcs-business", new Object[] {number,dateFormat,EXCEL_SUFFIX});
	        }else {
	        	String dateFormat = SWCDateTimeUtils.format(date,"yyyy-MM-dd");
	        	return ResManager.loadKDString("成本分配单引出_{0}_{1}{2}", "CostExportCommonHelper_13", "swc-pcs-business", new Object[] {number,dateFormat,EXCEL_SUFFIX});
	        }
	    }
	    
	    /**
	     * For type 1 it scans every number and uses the text before the first underscore of the
	     * last one with an underscore and a non-empty prefix, so 'ABC_001' yields 'ABC'. With no
	     * such number the name stays empty. Other types get a name that carries only today's date.
	     */
	    private static String getZipExportFileName(String type,Map<Long, String> numberMap){
	    	Date date = new Date();
	    	String exportZipName="";
	        if("1".equals(type)) {
	        	Iterator<Entry<Long, String>> iterator = numberMap.entrySet().iterator();
	            while (iterator.hasNext()) {
	                Entry<Long, String> next = iterator.next();
	                String value = next.getValue();
	                if(SWCStringUtils.isNotEmpty(value) && value.contains("_")) {
	                	String[] result = value.split("_");
	                	String billName = result[0];
	                	if(SWCStringUtils.isNotEmpty(billName)) {
	                		String dateFormat = SWCDateTimeUtils.format(date,"yyyy-MM-dd");
	                		exportZipName = ResManager.loadKDString("引出数据_{0}_{1}{2}", "CostExportCommonHelper_14", "swc-pcs-business", new Object[] {billName,dateFormat,FILE_NAME_SUFFIX});
	                	}
	                }
	            }
	        }else {
	        	String dateFormat = SWCDateTimeUtils.format(date,"yyyy-MM-dd");
	        	exportZipName = ResManager.loadKDString("成本分配单引出_{0}{1}", "CostExportCommonHelper_15", "swc-pcs-business", new Object[] {dateFormat,FILE_NAME_SUFFIX});
	        }
	        return exportZipName;
	    }
	    
}
