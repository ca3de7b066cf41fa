/*
 * Builds an editable spreadsheet template from a saved report workbook, reads the filled-in
 * workbook back, and writes the edited values into the report's stored CSV detail files.
 * genEmpRepTplJson keeps only the configured sheets and stars the unique-key header cells. It also
 * moves long dropdown lists onto hidden sheets and writes the marker "SRIUBS" into a hidden header
 * column. readExcel later uses that marker to tell template sheets from other sheets, and turns
 * each data row into a SheetContent keyed by its unique-key values. updateDetailFiles then
 * rewrites every CSV file of the matching template inside one transaction and saves the new file
 * URLs on the report.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.query.RptTplOpenService;
import kd.sdk.sihc.soehrr.business.service.sumreport.CellContent;
import kd.sdk.sihc.soehrr.business.service.sumreport.CsvCellUpdater;
import kd.sdk.sihc.soehrr.business.service.sumreport.ICellValueGetter;
import kd.sdk.sihc.soehrr.business.service.sumreport.SheetContent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Has no instance state; every method works only on its arguments and the shared static helpers,
 * and all sheet work is driven by the per-report template configuration from RptTplOpenService.
 */
public class LargeDetailRptUpdateService {

    private static final Log LOG = LogFactory.getLog(LargeDetailRptUpdateService.class);

    /**
     * Loads and saves the report records whose "fileentryentity" rows hold the CSV file URL and
     * template number for each detail file.
     */
    private static final HRBaseServiceHelper SUM_REPORT_HELPER = HRBaseServiceHelper.create("soehrr_sumlargedetail");
    private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = (ReportExportExcelService) ServiceFactory.getService(ReportExportExcelService.class);

    /**
     * Attachment file service, used only to delete the replaced CSV sources once their updated
     * copies' URLs are committed.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();



    /**
     * Returns null for an empty id or json, or when the report has no template configuration.
     * Otherwise it returns a JSON string shaped {fileName, data:[{json: workbook}]}, where the
     * workbook is the edited sheet JSON serialized as plain text.
     */
    public String genEmpRepTplJson(String sumreportId, String json, String fileName) {
        // 1.先判断是否为空
        if (HRStringUtils.isEmpty(sumreportId) || HRStringUtils.isEmpty(json)) {
            return null;
        }
        // 2.根据sumreport id 去获取模版表里的配置
        Map<String, DynamicObject> uniSignMap = RptTplOpenService.getInstance().getRptTplUniSign(Long.parseLong(sumreportId));
        LOG.info("UpdateImport GenJSON QueryConfig {} have {} config",sumreportId,uniSignMap.size());
        // Gives the hidden marker column index per sheet; a sheet with no entry falls back to
        // column 0 inside addHideColumn.
        Map<String, Integer> endColMap = RptTplOpenService.getInstance().getRptTplEndColCount(Long.parseLong(sumreportId));
        LOG.info("UpdateImport GenJSON QueryArea {} size {} area",sumreportId,uniSignMap.size());
        if (uniSignMap.size() == 0){
            return null;
        }
        // The incoming json is gzip-compressed text; the decompressed workbook holds its sheets in
        // an object keyed by sheet number.
        JSONObject eall = JSONObject.parseObject(GzipTools.uncompressJson(json));
        JSONObject esheets = eall.getJSONObject("sheets");
        List<String> needRemoveSheets = new ArrayList<>();
        // 按 sheet 编号排序后重新设置顺序
        int index = 0;
        List<String> sortedSheets = new ArrayList<>(esheets.size());
        // The sort is on the string keys, so "10" comes before "2"; kept sheets get consecutive
        // index values 0, 1, 2… in that order.
        esheets.keySet().stream().sorted().forEach(sheetNum -> sortedSheets.add(sheetNum));
        for (String sheetNum : sortedSheets) {
            // 清除非配置的sheet
            JSONObject eSheet = esheets.getJSONObject(sheetNum);
            if (uniSignMap.containsKey(sheetNum)) {
                eSheet.put("isProtected",false);
                eSheet.put("isSelected",true);
                eSheet.put("index",index++);
            }
            else{
                needRemoveSheets.add(sheetNum);
            }
        }
        // Removal happens after the loop so that esheets is not changed while its keys are being
        // walked.
        needRemoveSheets.forEach(sheetNum -> esheets.remove(sheetNum));
        // sheetCount must be set before largeValidationsHandler, because that method numbers any
        // new hidden sheets from the current sheet count.
        eall.put("sheetCount",esheets.size());
        // 标记必填字段样式
        addMustInputStyle(esheets, uniSignMap);
        // 处理大下拉
        largeValidationsHandler(eall);
        // This runs last, over configured sheets only, so the hidden list sheets added just before
        // never receive a marker column.
        addHideColumn(esheets,uniSignMap,endColMap);
        // 封装返回结果
        JSONObject object = new JSONObject();
        object.put("fileName",fileName);
        JSONArray exportdata = new JSONArray();
        JSONObject exportJson = new JSONObject();
        exportJson.put("json", JSONObject.toJSONString(eall));
        exportdata.add(exportJson);
        object.put("data",exportdata);
        return JSONObject.toJSONString(object);
    }

    /**
     * Adds one hidden column per configured sheet at the index from endColMap. If the columns
     * array already reaches that index, that entry is set invisible; otherwise an invisible
     * column is set at that index, the array padded with null (default) columns up to it. Either
     * way columnCount grows by one. The marker cell is written whether
     * or not a columns array exists.
     */
    private void addHideColumn(JSONObject sheets,Map<String, DynamicObject> uniSignMap, Map<String, Integer> endColMap){
        uniSignMap.forEach((sheetNum, uniSign) -> {
           int areaColNum = endColMap.getOrDefault(sheetNum,0);
            JSONObject eSheet = sheets.getJSONObject(sheetNum);
            int srcColNum = eSheet.getIntValue("columnCount");
            eSheet.put("columnCount",srcColNum + 1);
            JSONArray columns = eSheet.getJSONArray("columns");
            JSONObject hiddenColumn = new JSONObject();
            hiddenColumn.put("visible",false);
            if (!HRObjectUtils.isEmpty(columns)){
                if ( columns.size() > areaColNum){
                    JSONObject obj = columns.getJSONObject(areaColNum);
                    obj.put("visible",false);
                }else {
                    columns.set(areaColNum, hiddenColumn);
                }
                LOG.info("UpdateImport GenJSON have columns");
            }

            // 在表头行的隐藏列写入模板标识，导入时据此识别模板
            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");
            int rowNum = uniSign.getInt("headrownum");
            JSONObject eHeadRow = eDataTable.getJSONObject(String.valueOf(rowNum));
            JSONObject markerCell = new JSONObject();
            markerCell.put("value","SRIUBS");
            // For example, with headrownum 2 and an end column of 8, cell "8" in dataTable row "2"
            // gets the value "SRIUBS", which readExcel looks for in the header row.
            eHeadRow.put(String.valueOf(areaColNum),markerCell);
        });

    }


    /**
     * Marks each unique-key header cell as required by prefixing its text with "*" and colouring
     * it red; readExcel's "fields with an asterisk are required" error refers to these cells.
     */
    private void addMustInputStyle(JSONObject sheets, Map<String, DynamicObject> uniSignMap) {
        uniSignMap.forEach((sheetNum,uniSign) -> {
            // 未配置唯一标识列时跳过
            if (HRObjectUtils.isEmpty(uniSign.getString("colnums"))){
                return;
            }
            int rowNum = uniSign.getInt("headrownum");
            String sign = uniSign.getString("colnums");
            JSONObject eSheet = sheets.getJSONObject(sheetNum);
            JSONObject eData = eSheet.getJSONObject("data");
            JSONObject eDataTable = eData.getJSONObject("dataTable");
            JSONObject eHeadRow = eDataTable.getJSONObject(String.valueOf(rowNum));
            // colnums is a comma list of column indexes used directly as dataTable keys, e.g.
            // "0,2" touches cells "0" and "2" of the header row; a header cell that is absent is
            // skipped.
            String[] split = HRStringUtils.split(sign, ",");
            for (String col : split) {
                // 1. 拿到描述
                JSONObject eCol = eHeadRow.getJSONObject(col);
                if (!HRObjectUtils.isEmpty(eCol)) {
                    String strValue = SoehrrCommonUtils.getCellValStr(eCol);
                    SoehrrCommonUtils.putCellValue(eCol,"*" + strValue);
                    JSONObject style = eCol.getJSONObject("style");
                    // Cells without a style object get a new one, so the red colour is never lost.
                    if (style == null){
                        style = new JSONObject();
                        eCol.put("style",style);
                    }
                    style.put("foreColor","#ff0000");
                }
            }
        });
    }

    /**
     * Finds list validations whose comma-separated "expected" text is longer than 255 characters.
     * Each list is copied onto its own hidden sheet, and the validation is pointed at that sheet's
     * column A through a formula.
     */
    private void largeValidationsHandler(JSONObject eall) {
        JSONObject esheets = eall.getJSONObject("sheets");
        Map<String,String> largeValidationMap = Maps.newHashMapWithExpectedSize(16);
        Map<String,Object> validationObjMap = Maps.newHashMapWithExpectedSize(16);
        for (String sheetNum : esheets.keySet()) {
            JSONObject eSheet = esheets.getJSONObject(sheetNum);
            JSONArray validations = eSheet.getJSONArray("validations");
            if (validations == null || validations.size() <= 0) {
                continue;
            }
            for (Object validation : validations){
                JSONObject condition = ((JSONObject) validation).getJSONObject("condition");
                Integer type = ((JSONObject) validation).getInteger("type");
                String ranges = ((JSONObject) validation).getString("ranges");
                if (condition == null){
                    continue;
                }
                Integer conType = condition.getInteger("conType");
                // Only the validation type/condition pair 3 and 12 is handled; all other
                // validations are left as they are.
                if(type == 3 && conType == 12){
                    String expected = condition.getString("expected");
                    if (expected.length() > 255){
                        ranges = HRStringUtils.replace(ranges,":","_");
                        // The key becomes the hidden sheet's name as well, with ":" replaced by
                        // "_" in the ranges text, e.g. sheet "S1" with ranges "A2:A9" gives
                        // "S1_A2_A9".
                        largeValidationMap.put(sheetNum+"_"+ranges,expected);
                        validationObjMap.put(sheetNum+"_"+ranges,validation);
                    }
                }
            }
        }
        if (largeValidationMap.size() > 0) {
            int index = esheets.size();
            Set<String> keySet = esheets.keySet();
            JSONObject sheetClone = null;
            // After this loop sheetClone is the last sheet in key order; it serves as the skeleton
            // for every hidden sheet.
            for (String key : keySet) {
                sheetClone = esheets.getJSONObject(key);
            }
            for (Map.Entry<String, String> entry : largeValidationMap.entrySet()) {
                String sheetNum = entry.getKey();
                String value = entry.getValue();
                String[] split = HRStringUtils.split(value, ",");
                if (sheetClone == null) {
                    continue;
                }
                // Each hidden sheet gets a fresh copy, so the edits below never reach the template
                // sheet.
                JSONObject eSheet = deepClone(sheetClone);
                JSONObject data = new JSONObject();
                JSONObject dataTable = new JSONObject();
                int rowIndex = 0;
                // One value per row in column 0. For example, 40 comma-separated items fill rows
                // "0" to "39", and rowCount becomes 40.
                for (String val : split) {
                    JSONObject row = new JSONObject();
                    JSONObject cell = new JSONObject();
                    cell.put("value",val);
                    row.put("0",cell);
                    dataTable.put(String.valueOf(rowIndex++),row);
                }
                data.put("dataTable",dataTable);
                eSheet.put("data",data);
                eSheet.put("index",index ++);
                eSheet.put("name",sheetNum);
                eSheet.put("rowCount",split.length);
                eSheet.put("columnCount",1);
                eSheet.put("activeRow",1);
                eSheet.put("activeCol",1);
                eSheet.put("isSelected",false);
                eSheet.put("visible",false);
                // The layout, validation, span, selection, comment and print settings from the
                // copied sheet are dropped, because the hidden sheet only holds the single list
                // column.
                if (eSheet.containsKey("rows")) {
                    eSheet.remove("rows");
                }
                if (eSheet.containsKey("columns")) {
                    eSheet.remove("columns");
                }
                eSheet.remove("validations");
                eSheet.remove("spans");
                eSheet.remove("selections");
                eSheet.remove("comments");
                eSheet.remove("printInfo");
                // Validation objects collected above are the live objects inside the sheet JSON,
                // so changing their condition below changes the exported workbook directly.
                esheets.put(sheetNum, eSheet);
                // 将原校验改为引用隐藏 sheet 中的数据区域
                if (validationObjMap.containsKey(sheetNum)) {
                    Object validation = validationObjMap.get(sheetNum);
                    JSONObject condition = ((JSONObject) validation).getJSONObject("condition");
                    condition.put("expected","");
                    // With 40 items and key "S1_A2_A9" the formula becomes "S1_A2_A9!$A$1:$A$40",
                    // and the inline list is emptied.
                    condition.put("formula",sheetNum+"!$A$1:$A$" + split.length);
                }
            }
            eall.put("sheetCount",esheets.size());
        }
    }

    /**
     * Copies nested JSONObjects recursively. Every other value, JSONArray included, is put by
     * reference, so arrays stay shared between the clone and the original.
     */
    private JSONObject deepClone(JSONObject original) {
        JSONObject clone = new JSONObject();

        for (String key : original.keySet()) {
            Object value = original.get(key);

            if (value instanceof JSONObject) {
                // 递归复制嵌套JSON
                clone.put(key, deepClone((JSONObject) value));
            }
            else {
                // 其他类型的数据（如字符串、数字等）直接复制
                clone.put(key, value);
            }
        }

        return clone;
    }



    /**
     * Returns a map from sheet number to its parsed SheetContent. An empty url or missing
     * configuration gives an empty map. Any exception during download or reading is logged and
     * thrown on as a KDBizException.
     */
    public Map<String, SheetContent> readExcel(boolean isTmpFile,String url, String sumreportId) {

        StopWatch watch = new StopWatch();
        watch.start();
        Map<String, SheetContent> map = new HashMap<>();
        Map<String, DynamicObject> uniSignMap = RptTplOpenService.getInstance().getRptTplUniSign(Long.parseLong(sumreportId));
        LOG.info("UpdateImport ReadExcel QueryConfig {} have {} config",sumreportId,uniSignMap.size());
        Map<String, String> tplAreaMap = RptTplOpenService.getInstance().getRptTplArea(Long.parseLong(sumreportId));
        LOG.info("UpdateImport ReadExcel QueryAreq {} {}",sumreportId,tplAreaMap.toString());
        if (HRStringUtils.isEmpty(url) || HRObjectUtils.isEmpty(uniSignMap) || HRObjectUtils.isEmpty(tplAreaMap)){
            LOG.info("UpdateImport ReadExcel url or uniSignMap or tplAreaMap is empty!");
            return map;
        }
        try {
            // isTmpFile selects between the two download calls of the export service; both yield a
            // local path that is then read.
            File tempFile = isTmpFile
                    ? new File(REPORT_EXPORT_EXCEL_SERVICE.downloadTempFile(url))
                    : new File(REPORT_EXPORT_EXCEL_SERVICE.downloadFile(url));
            LOG.info("UpdateImport ReadExcel download file use {}",watch.getTime());
            // Filled by the listener, then read after each synchronous sheet read; it holds the
            // names of sheets whose header row lacks the marker.
            Map<String,Boolean> stopSheetMap = new HashMap<>();
            ExcelReaderBuilder read = EasyExcel.read(tempFile, new ReadListener() {
                @Override
                public void invoke(Object o, AnalysisContext analysisContext) {
                    String sheetName = analysisContext.readSheetHolder().getSheetName();
                    int headNum = uniSignMap.get(sheetName).getInt("headrownum");
                    // When the row at headrownum is seen without the "SRIUBS" value, the sheet is
                    // recorded, and hasNext returning false stops EasyExcel from reading more of
                    // it.
                    if (analysisContext.readRowHolder().getRowIndex() == headNum){
                        Map<String,Object> colValueMap = (Map<String,Object>)o;
                        if (!colValueMap.values().contains("SRIUBS")) {
                            stopSheetMap.put(sheetName,true);
                        }
                    }

                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext analysisContext) {

                }

                @Override
                public boolean hasNext(AnalysisContext context) {
                    String sheetName = context.readSheetHolder().getSheetName();
                    return !stopSheetMap.containsKey(sheetName);
                }
            });
            // 逐个 sheet 读取
            Set<String> sheetNumbers = uniSignMap.keySet();
            // Only sheets named in the configuration are read, one synchronous read per sheet, all
            // sharing the listener and stopSheetMap.
            sheetNumbers.forEach(sheetNumber -> {
                ExcelReaderSheetBuilder builder = read.sheet(sheetNumber);
                List<Object> objects = builder.doReadSync();
                LOG.info("UpdateImport ReadExcel read {} use {}",sheetNumber,watch.getTime());

                List<Integer> uniCols = getUniSignCols(uniSignMap,sheetNumber);
                SheetContent sheetContent = new SheetContent(sheetNumber,uniCols);
                // 表头行缺少模板标识时视为非模板 sheet
                if (stopSheetMap.containsKey(sheetNumber)){
                    LOG.info("UpdateImport ReadExcel sheet {} is not tpl",sheetNumber);
                    sheetContent.setValidTpl(false);
                }else if (!uniCols.isEmpty()) { // rows of a sheet without unique-key columns match no stored line

                    // The loop starts at list index startRow-1, and list index rn is reported as
                    // Excel row rn+2. For example, an area starting at 5 begins at index 4, and
                    // its errors or values are reported against row 6.
                    int startRow = getStartRow(tplAreaMap, sheetNumber);
                    for (int rn = startRow-1; rn < objects.size(); rn++) {
                        Map<Integer, Object> dataMap = (Map<Integer, Object>) objects.get(rn);
                        // 1. 检查唯一标识是否填写
                        boolean uniSignEmpty = false;
                        // A row missing any unique-key value gets a required-field error and
                        // contributes no cells.
                        for (Integer col : uniCols) {
                            if (HRObjectUtils.isEmpty(dataMap.get(col))){
                                uniSignEmpty = true;
                                break;
                            }
                        }
                        if (uniSignEmpty) {
                            sheetContent.addError(rn+2,ResManager.loadKDString("带星号（*）的字段为必录字段","UpdateImport_1","sdk-sihc",new Object[0]));
                        }else{
                            // 2. 封装 uniSign
                            StringBuilder uniSignBuilder = new StringBuilder();
                            // Key values are joined with commas and the trailing comma is cut off,
                            // e.g. columns [0,2] holding "E01" and "HR" give the unique sign
                            // "E01,HR".
                            uniCols.forEach(col -> {
                                uniSignBuilder.append(dataMap.get(col)).append(",");
                            });
                            // 3. 封装数值单元格
                            int currentRow = rn;
                            // Only non-empty cells outside the key columns become CellContent, so
                            // blank cells never overwrite stored values.
                            dataMap.forEach((col,value) -> {
                                if (!HRObjectUtils.isEmpty(value) && !uniCols.contains(col)) {
                                    CellContent cellContent = new CellContent(sheetNumber, col, value);
                                    // 换算为 Excel 中的行号
                                    sheetContent.addRowContent(currentRow+2,uniSignBuilder.substring(0,uniSignBuilder.length()-1),cellContent);
                                }
                            });
                        }
                    }
                }
                LOG.info("UpdateImport ReadExcel {} have {} row ,use {} ",sheetNumber,objects.size(),watch.getTime());
                map.put(sheetNumber,sheetContent);
            });
            tempFile.delete();

        }catch (Exception exception){
            LOG.error(exception);
            throw new KDBizException(ResManager.loadKDString("导入文件读取失败。", "UpdateImport_2", "sdk-sihc"));
        }
        watch.stop();
        return map;

    }

    /**
     * Reads the first ':'-separated part of the template area as the 1-based start row; a missing
     * or empty area gives 1.
     */
    private int getStartRow(Map<String,String> map,String sheetName){

        String areaStr = map.get(sheetName);
        return HRStringUtils.isEmpty(areaStr) ? 1 : Integer.parseInt(areaStr.split(":")[0]);

    }

    private int getEndCol(Map<String,String> map,String sheetName){
        String areaStr = map.get(sheetName);
        String[] areaParts = areaStr.split(":");
        return Integer.parseInt(areaParts[1])+Integer.parseInt(areaParts[3]);

    }




    /**
     * Parses the sheet's comma-separated colnums into integer column indexes, which are used as
     * keys into each row map; an empty config map or empty colnums gives an empty list.
     */
    private List<Integer> getUniSignCols(Map<String, DynamicObject> configMap,String sheetNumber){
        if (!HRObjectUtils.isEmpty(configMap) && HRStringUtils.isNotEmpty(configMap.get(sheetNumber).getString("colnums"))) {
            String colnums = configMap.get(sheetNumber).getString("colnums");
            return Arrays.stream(colnums.split(",")).map(Integer::parseInt).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * Runs within the transaction from TX.required(), so any exception marks it for rollback and
     * is thrown on to the caller. The result maps sheet numbers to the rows whose unique sign
     * matched nothing.
     */
    public Map<String, Map<String,Integer>> updateDetailFiles(String sumreportId,Map<String, SheetContent> updateContent, ICellValueGetter getter){
        Map<String, Map<String,Integer>> updateResultMap = new HashMap<>();
        List<String> replacedFileUrls = new ArrayList<>();
        TXHandle txHandle = TX.required();
        StopWatch watch = new StopWatch();
        try{
            watch.start();
            DynamicObject sumReport = SUM_REPORT_HELPER.loadDynamicObject(new QFilter("id","=",Long.parseLong(sumreportId)));
            DynamicObjectCollection fileCollection = sumReport.getDynamicObjectCollection("fileentryentity");
            Map<String,List<DynamicObject>> fileMap = new HashMap<>();
            // Groups the report's file entries by template number, since one template can own
            // several CSV files and each must be rewritten.
            fileCollection.forEach(fileDy -> {
                if (fileMap.containsKey(fileDy.getString("rpttplnum"))) {
                    fileMap.get(fileDy.getString("rpttplnum")).add(fileDy);
                }else {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(fileDy);
                    fileMap.put(fileDy.getString("rpttplnum"),list);
                }
            });
            LOG.info("UpdateImport UpdateFile {} prework use {} ",sumreportId,watch.getTime());
            fileMap.forEach((rptTplNumber,fileList) -> {
                if (updateContent.containsKey(rptTplNumber)) {
                    // Files whose template has no uploaded content are left unchanged.
                    fileList.forEach(fileDy -> replaceReportFile(sumReport, fileDy, updateContent.get(rptTplNumber), watch, getter, replacedFileUrls));
                }
            });
            // Saves the new URLs that replaceReportFile set on the file entries.
            SUM_REPORT_HELPER.updateOne(sumReport);

            updateContent.forEach((key,value) -> {
                Map<String, Integer> nomatchUnisignRowMap = value.getNomatchUnisignRowMap();
                // Only sheets with unmatched rows appear in the result; these rows are recorded on
                // each SheetContent while its files are rewritten.
                if (value.getNomatchUnisignRowMap().size() > 0){
                    updateResultMap.put(key,nomatchUnisignRowMap);
                }
            });
            LOG.info("UpdateImport UpdateFile {} all use {} ",sumreportId,watch.getTime());
        }catch (Exception exception){
            LOG.error("UpdateImport UpdateFile {} {} ",sumreportId,exception);
            txHandle.markRollback();
            throw exception;
        }finally {
            txHandle.close();
            watch.stop();
        }
        // The replaced sources are removed from the file service only after the new URLs are
        // committed, so a rolled-back entry still finds its old file.
        replacedFileUrls.forEach(fileService::delete);
        return updateResultMap;

    }

    /**
     * Downloads one CSV file, writes an updated copy with the sheet's cell values, uploads it and
     * sets the new URL on the entry; the old URL is added to replacedFileUrls. A failure is logged
     * and thrown on, so that updateDetailFiles rolls the whole report back.
     */
    private void replaceReportFile(DynamicObject sumreport,DynamicObject fileDy, SheetContent content, StopWatch watch, ICellValueGetter getter, List<String> replacedFileUrls) {
        FileInputStream fis = null;
        File srcFile = null;
        File tempFile = null;
        try{
            String srcFileUrl = fileDy.getString("url");
            srcFile = REPORT_EXPORT_EXCEL_SERVICE.downloadCsvFile(srcFileUrl);
            if (LOG.isDebugEnabled()) {
                LOG.debug("UpdateImport UpdateFile {} download {} use {} ",sumreport.getLong("id"),srcFileUrl,watch.getTime());
            }
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".csv");
            CsvCellUpdater.replaceCellsInCSV(srcFile, tempFile, content, getter);
            if (LOG.isDebugEnabled()) {
                LOG.debug("UpdateImport UpdateFile {} replace value use {} ",sumreport.getLong("id"),watch.getTime());
            }
            // 上传文件
            fis = new FileInputStream(tempFile);
            // The upload must succeed before the entry's URL is switched and the old stored file
            // deleted, so a failed upload leaves the old URL pointing at a file that still exists.
            String targetFileUrl = DetailFileHelper.writeContentToFileUp(fis, sumreport, tempFile.getName(), "report");
            if (LOG.isDebugEnabled()) {
                LOG.debug("UpdateImport UpdateFile {} upload file {} use {} ",sumreport.getLong("id"), targetFileUrl, watch.getTime());
            }
            // 设置链接
            fileDy.set("url",targetFileUrl);
            tempFile.delete();
            srcFile.delete();
            // The source is removed from the file service by updateDetailFiles once the entry's
            // new URL is committed.
            replacedFileUrls.add(srcFileUrl);
            fis.close();
        }catch (Exception exception){
            LOG.error(exception);
            try{
                if (fis != null) {
                    fis.close();
                }
            } catch(Exception ioexception){
                LOG.error(ioexception);
            }
            if (srcFile != null) {
                srcFile.delete();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
            throw new KDBizException(ResManager.loadKDString("明细文件更新失败。", "UpdateImport_3", "sdk-sihc"));
        }
    }


}
