/*
 * Records which sheet cells a user typed values into during a fill task, and reads those records
 * back. saveOrUpdate works on the sheet's cache: for each incoming row it flags any live cached
 * record at the same row and column as DELETE and queues the new record as ADD. It then writes the
 * sheet cache to the view. The query methods and delete work directly on the stored
 * soehrr_fillbyuserinput entity, filtered by fill task and optionally by sheet, row and column.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

public class FillByUserInputService {
    private static final HRBaseServiceHelper SOEHRR_FILLBYUSERINPUT = new HRBaseServiceHelper("soehrr_fillbyuserinput");

    public void saveOrUpdate(List<DynamicObject> objs, SpreadModelParam spreadModelParam) {
        if (HRCollUtil.isEmpty(objs)) {
            return;
        }

        List<UserInputRecordDto> userInputRecordDtos = Lists.newArrayListWithCapacity(objs.size());
        // The sheet of the first object picks the invoker for the whole list, so every object is
        // cached under that one sheet.
        String sheetName = objs.get(0).getString("sheetcombo");
        CacheObjInvoker invokerByName = spreadModelParam.getSheetManager().getInvokerByName(sheetName);
        // 获取当前sheet已有的用户录入记录
        List<UserInputRecordDto> allEnableByEntityId = invokerByName.getAllEnableByEntityId("soehrr_fillbyuserinput");
        for (DynamicObject obj : objs) {
            UserInputRecordDto userInputRecordDto = new UserInputRecordDto();
            userInputRecordDto.dyConvert2Dto(obj);
            // Example: the cache holds an ADD record at row 3, column 5, and a new object arrives
            // for (3,5). The old record becomes DELETE and the new one is queued as ADD. Records
            // already marked DELETE are filtered out and not touched again.
            List<UserInputRecordDto> sameCellRecords = allEnableByEntityId.stream()
                    .filter(all -> all.getRow() == userInputRecordDto.getRow()
                            && all.getCol() == userInputRecordDto.getCol()
                            && all.getOperate() != OperateEnum.DELETE)
                    .collect(Collectors.toList());
            for (UserInputRecordDto inputRecordDto : sameCellRecords) {
                inputRecordDto.setOperate(OperateEnum.DELETE);
            }

            userInputRecordDto.setOperate(OperateEnum.ADD);
            userInputRecordDtos.add(userInputRecordDto);
        }
        // New DTOs are handed over in one call after the loop, while the DELETE flags were set
        // directly on the cached DTOs. setSheetCache then pushes both changes to the view.
        invokerByName.setCacheDtoList(userInputRecordDtos);
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * Returns only the coordinates, and returns an empty list rather than null when nothing
     * matches.
     */
    public List<Cell> getCurrentSheetCell(long fillTaskId, String sheetNumber) {
        DynamicObject[] rows = SOEHRR_FILLBYUSERINPUT.query("r,c",
                new QFilter("filltaskid", "=", fillTaskId)
                        .and("sheetcombo", "=", sheetNumber).toArray());
        if (HRArrayUtils.isNotEmpty(rows)) {
            List<Cell> result = Lists.newArrayListWithCapacity(rows.length);
            for (DynamicObject obj : rows) {
                Cell cell = new Cell();
                int row = obj.getInt("r");
                int col = obj.getInt("c");
                cell.setRowAndCol(row, col);
                result.add(cell);
            }
            return result;
        }
        return Lists.newArrayList();
    }
    /**
     * True when any of the given tasks has a user-entered record at that cell of the sheet.
     */
    public Boolean hasUpdateCell(List<Long> fillTaskIds, String sheetNumber,int row,int col) {
        return SOEHRR_FILLBYUSERINPUT.isExists(new QFilter("filltaskid", "in", fillTaskIds)
                .and("sheetcombo", "=", sheetNumber)
                .and("r", "=", row)
                .and("c", "=", col).toArray());
    }

    /**
     * Returns the raw rows of every sheet for the task, including the value and sheet fields.
     */
    public DynamicObject[] getCurrentSheetCell(long fillTaskId) {
        return SOEHRR_FILLBYUSERINPUT.query("r,c,v,sheetcombo,filltaskid",
                new QFilter("filltaskid", "=", fillTaskId).toArray());
    }

    /**
     * Removes the task's records on every sheet at once.
     */
    public void delete(long fillTaskId) {
        SOEHRR_FILLBYUSERINPUT.deleteByFilter(new QFilter("filltaskid", "=", fillTaskId).toArray());
    }
}
