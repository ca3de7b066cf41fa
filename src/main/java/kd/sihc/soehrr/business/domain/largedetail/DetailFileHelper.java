/*
 * Builds CSV files from the edited sheets of a fill-in spreadsheet form, uploads them to the
 * attachment file service, and keeps the results in the page cache until every edited sheet has
 * been handled. writeFillTaskContent is called once per sheet. It reads the sheet's modify flag.
 * For an edited sheet it decompresses the range values into rows, uploads them through
 * writeLinesToFileUp and writeContentToFileUp, and appends a DetailFileData record to a
 * Base64-serialized list in the cache. isOverGetRange decides when that list is complete and
 * clears the related cache entries. The list is then handed to the plugin's returnFileData method,
 * called by reflection.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.csvreader.CsvWriter;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.entity.DetailFileData;

import org.apache.commons.beanutils.MethodUtils;

public class DetailFileHelper {

    private static final Log LOG = LogFactory.getLog(DetailFileHelper.class);
    /**
     * One attachment file service instance is shared by uploads and deletes.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    /**
     * The plugin must declare a method with this name that accepts the list of DetailFileData. If
     * it does not, the NoSuchMethodException is turned into a KDBizException.
     */
    private static final String RETURN_FILE_DATA = "returnFileData";

    public static final String FILE_SUFFIX = ".csv";
    public static final Character CSV_DELIMITER = ',';

    private DetailFileHelper() {
    }

    /**
     * 判断所有数据是否都被获取过，是则清理缓存并返回true
     */
    public static boolean isOverGetRange(List<DetailFileData> detailFileDataList, IFormView detailFillTaskView) {
        IPageCache pageCache = detailFillTaskView.getPageCache();
        List<String> rptTplNumbers = FillTaskHelper.getOrderSheetNamesByCache(detailFillTaskView);
        Map<String, String> pageCaches = pageCache.getAll();
        // Edited sheets are flagged by keys built as "modify:" + entity id + "_" + sheet index,
        // the same format isModifySheetByIndex reads. Counting keys with this prefix gives the
        // number of edited sheets.
        String prefixKey = "modify" + ':' + detailFillTaskView.getEntityId() + '_';
        // Every sheet's call, edited or not, passes here once, so the round ends with the call of
        // the last sheet to report.
        String reportedKey = "reported" + ':' + detailFillTaskView.getEntityId();
        String reported = pageCache.get(reportedKey);
        int reportedCount = (HRStringUtils.isEmpty(reported) ? 0 : Integer.parseInt(reported)) + 1;

        int modifyCount = 0;
        // 统计被修改过的sheet页数量
        for (Map.Entry<String, String> cache : pageCaches.entrySet()) {
            String cacheKey = cache.getKey();
            if (cacheKey.startsWith(prefixKey)) {
                modifyCount++;
            }
        }

        boolean flag;
        if (reportedCount < rptTplNumbers.size()) { // 还有sheet页未返回
            flag = false;
        } else if (modifyCount == 0) { // 没有修改sheet页
            // No edited sheets means no files are awaited, so the round is complete once every
            // sheet has reported.
            flag = true;
        } else if (modifyCount == rptTplNumbers.size()) { // 修改了所有sheet页，需全部写入文件
            // Example: three sheets, all edited, so the round is complete only once three records
            // have been collected.
            flag = detailFileDataList.size() == rptTplNumbers.size();
        } else { // 只修改了部分sheet页
            // Example: two of five sheets edited, so once all five have reported the round is
            // complete when the list holds two records.
            flag = modifyCount == detailFileDataList.size();
        }

        if (!flag) {
            pageCache.put(reportedKey, String.valueOf(reportedCount));
        } else {
            // Dropping the range values, the serialized list and the reported count resets state
            // for the next submission.
            pageCache.remove(reportedKey);
            pageCache.remove(SpreadProperties.GetRangeValues.GETRANGEVALUES.k());
            pageCache.remove(DetailFileData.class.getName());
            LOG.info("isOverGetRange remove all DetailFileData cache...");

            List<String> cacheList = Lists.newArrayListWithExpectedSize(modifyCount);
            pageCaches.forEach((key,value) -> {
                if (key.startsWith(prefixKey)) {
                    cacheList.add(key);
                }
            });

            // Removing the modify flags also resets the count, so the next round starts with zero
            // edited sheets.
            for (String cacheKey : cacheList) {
                pageCache.remove(cacheKey);
            }
        }

        LOG.info("isOverGetRange flag = {}", flag);
        return flag;
    }

    /**
     * 填报组件-该sheet 改动过
     */
    public static boolean isModifySheetByIndex(int sheetIndex, IFormView formView) {
        // Only the exact value "1" marks a sheet as edited. A missing key counts as unmodified.
        String key = "modify" + ':' + formView.getEntityId() + '_' + sheetIndex;
        String value = formView.getPageCache().get(key);
        if (HRStringUtils.equals(value, "1")) {
            LOG.info("isModifySheetByIndex true");
            return true;
        }
        LOG.info("isModifySheetByIndex false");
        return false;
    }

    /**
     * 把sheet页的数据进行格式化
     */
    private static List<String[]> convertFileContent(String compressRangeValues) {
        List<String[]> result = Lists.newArrayListWithExpectedSize(10);

        // The payload is gzip-compressed JSON. Only the first element of the outer array is read;
        // it holds cell values followed by a range descriptor.
        String uncompressJson = GzipTools.uncompressJson(compressRangeValues);
        JSONArray rangeValues = JSONArray.parseArray(uncompressJson);
        JSONArray cellValues = (JSONArray) rangeValues.get(0);

        // 最后一个 为 row span col
        JSONObject range = cellValues.getJSONObject(cellValues.size() - 1);
        // 开始的行 number
        Integer startRow = range.getInteger("r");
        // r is the start row, rc the row count and cc the column count.
        Integer spanRow = range.getInteger("rc");
        Integer spanCol = range.getInteger("cc");
        int row = startRow;
        int col = 0;
        String[] colValues = new String[spanCol];

        // 数据按行逐列排列，从起始行开始
        for (Object val : cellValues) {
            if (col == spanCol) {
                row++;
                result.add(colValues);
                colValues = new String[spanCol];
                col = 0;
            }
            if (row == spanRow + startRow) {
                // 循环结束 row
                break;
            }
            if (Objects.nonNull(val)) {
                colValues[col] = String.valueOf(val);
            }
            col++;
        }
        return result;
    }

    /**
     * 保存sheet页数据，全部获取完成后调用returnFileData。
     */
    public static void writeFillTaskContent(IFormView formView, IFormPlugin formPlugin, String compressRangeValues, int sheetIndex, LinkedList<String[]> remainFileLines) {
        try {
            boolean modify = isModifySheetByIndex(sheetIndex, formView);
            // An unmodified sheet produces no file, but its call may be the last to arrive, so
            // completion is still checked against the cached list.
            if (!modify) {
                // 未修改的sheet页：取缓存的detailFileDataList，判断是否需要返回
                String fileDataListCache = formView.getPageCache().get(DetailFileData.class.getName());
                List<DetailFileData> detailFileDataList = Lists.newArrayListWithExpectedSize(10);
                if (HRStringUtils.isNotEmpty(fileDataListCache)) {
                    detailFileDataList = (List<DetailFileData>) SerializationUtils.deSerializeFromBase64(fileDataListCache);
                }
                if (isOverGetRange(detailFileDataList, formView)) {
                    MethodUtils.invokeMethod(formPlugin, RETURN_FILE_DATA, detailFileDataList);
                }
                return;
            }
            // 修改过的sheet页，写入文件
            List<String[]> fileContentData = convertFileContent(compressRangeValues);
            LOG.info("writeFillTaskContent fileContentData rows = {}", fileContentData.size());

            // Extra lines passed in by the caller are appended after the sheet rows and go into
            // the same file.
            if (HRCollUtil.isNotEmpty(remainFileLines)) {
                fileContentData.addAll(remainFileLines);
            }

            DynamicObject dataEntity = formView.getModel().getDataEntity();
            String filePath = writeLinesToFileUp(fileContentData, dataEntity, sheetIndex);

            DetailFileData fileData = new DetailFileData();
            fileData.setSheetOrder(sheetIndex);
            fileData.setFilePath(filePath);
            fileData.setTotalNum(fileContentData.size());
            // The record covers the whole file, from row 0 to the row count.
            fileData.setStartRow(0);
            fileData.setEndRow(fileContentData.size());

            // 保存缓存
            String fileDataListCache = formView.getPageCache().get(DetailFileData.class.getName());
            List<DetailFileData> detailFileDataList;
            if (HRStringUtils.isEmpty(fileDataListCache)) {
                detailFileDataList = Lists.newArrayListWithExpectedSize(10);
            } else {
                detailFileDataList = (List<DetailFileData>) SerializationUtils.deSerializeFromBase64(fileDataListCache);
            }
            detailFileDataList.add(fileData);
            // On completion the cache has already been cleared, so the list is not written back.
            // Otherwise it is stored for the next sheet's call.
            if (isOverGetRange(detailFileDataList, formView)) {
                MethodUtils.invokeMethod(formPlugin, RETURN_FILE_DATA, detailFileDataList);
                return;
            }

            fileDataListCache = SerializationUtils.serializeToBase64(detailFileDataList);
            formView.getPageCache().put(DetailFileData.class.getName(), fileDataListCache);

        } catch (RuntimeException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            LOG.error("invokePluginMethod error ", ex);
            throw new KDBizException(ResManager.loadKDString("保存失败。", "DetailFileHelper_0", "sihc-soehrr-formplugin"));
        }
    }

    /**
     * 上传数据到文件系统
     */
    public static String writeLinesToFileUp(List<String[]> fileContentLines, DynamicObject viewDynamicObject, int sheetIndex) {

        // 写出到byte
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // With no charset given, the writer encodes with the platform default.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);
        CsvWriter csvWriter = new CsvWriter(outputStreamWriter, CSV_DELIMITER);
        try {
            for (String[] line : fileContentLines) {
                csvWriter.writeRecord(line);
            }
            // Flushing before toByteArray makes sure the buffered characters reach the byte
            // buffer.
            csvWriter.flush();
            // 从byte 转到输入流
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            // Example: an entity type named rpt and sheet 2 give "rpt_2.csv".
            String fileName = viewDynamicObject.getDataEntityType().getName() + '_' + sheetIndex + FILE_SUFFIX;
            return writeContentToFileUp(inputStream, viewDynamicObject, fileName, null);
        } catch (IOException exception) {
            LOG.error("writeContentToFileUp error ", exception);
            throw new KDBizException(ResManager.loadKDString("明细文件上传失败。", "DetailFileHelper_1", "sihc-soehrr-formplugin"));
        } finally {
            // The writer is closed on both success and failure.
            csvWriter.close();
        }
    }

    /**
     * 上传文件到文件系统，并返回文件path。
     */
    public static String writeContentToFileUp(InputStream fileContentIo, DynamicObject viewDynamicObject, String fileName, String extPath) {
        LOG.info("DetailFileHelper.writeContentToFileUp fileName = {}", fileName);
        Object pkValue = viewDynamicObject.getPkValue();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String path;
        // A non-empty extPath is inserted as a folder before the file name. Null or empty puts the
        // file directly under the generated attachment path.
        if (HRStringUtils.isNotEmpty(extPath)) {
            path = FileNameUtils.getAttachmentFileName(tenantId, accountId, pkValue, extPath + "/" + fileName);
        } else {
            path = FileNameUtils.getAttachmentFileName(tenantId, accountId, pkValue, fileName);
        }

        LOG.info("DetailFileHelper.writeContentToFileUp path = {}, extPath ={} ", path, extPath);
        // 上传文件
        FileItemExt fileItem = new FileItemExt(fileName, path, fileContentIo);
        fileItem.setSource(FileSource.ATTACHMENT_PANEL);
        fileItem.setComputeDigest(true);
        fileItem.setCreateNewFileWhenExists(false);

        // The cast requires the view's entity type to be a MainEntityType. Its app id is attached
        // to the upload.
        MainEntityType dataEntityType = (MainEntityType) viewDynamicObject.getDataEntityType();
        fileItem.setAppId(dataEntityType.getAppId());

        // The returned URL is what writeFillTaskContent stores as the record's file path.
        String url = FILE_SERVICE.upload(fileItem);
        LOG.info("DetailFileHelper.writeContentToFileUp saveTempToFileService path {}", url);
        return url;
    }

    public static void deleteFileByPath(List<String> filePathList) {
        // Paths are deleted in list order. An exception from the service is not caught here, so it
        // stops the remaining deletions.
        for (String path : filePathList) {
            LOG.warn("filltask deleteFileByPath path = {}", path);
            FILE_SERVICE.delete(path);
        }

    }
}
