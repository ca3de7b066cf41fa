/*
 * Formats column values for auto-fill output. A single value becomes text, and the fields
 * lastestassetstime and suretime are rendered as yyyy-MM-dd. The bulk variant changes rows in
 * place and cuts those same two fields to their first 10 characters.
 */
package kd.sihc.soehrr.business.domain.quickfill.format;

import java.util.Date;
import java.util.List;

import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.extpoint.filltask.IAutoFillFormatDataService;
import kd.sihc.soehrr.business.application.fastautofill.ReportQueryParserService;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;

public class StdAutoFillFormatDataService implements IAutoFillFormatDataService {

    @Override
    public String autoFillFormatData(Object colValue, String fieldName) {
        // Only a Date value of one of these two fields gets date formatting. Any other value,
        // including null, goes through String.valueOf, so null yields "null".
        if (("lastestassetstime".equals(fieldName) || "suretime".equals(fieldName))
            && colValue instanceof Date) {
            return HRDateTimeUtils.format((Date) colValue, "yyyy-MM-dd");
        }

        return String.valueOf(colValue);
    }

    @Override
    public void bigDetailAutoFillFormatData(List<List<String>> fillDataList, RapidAccessDto rapidAccessDto) {
        List<ColConditionDto> colConditionDtos = ReportQueryParserService.ins()
            .parseDetailColConditions(rapidAccessDto, null);

        for (List<String> row : fillDataList) {
            // Each row cell is matched to the column condition at the same index, so no row may
            // have more cells than there are conditions.
            for (int index = 0; index < row.size(); index++) {
                ColConditionDto colConditionDto = colConditionDtos.get(index);
                String fieldName = colConditionDto.getColValue();
                if ("lastestassetstime".equals(fieldName) || "suretime".equals(fieldName)) {
                    String colValue = row.get(index);
                    // Values shorter than 10 characters are left unchanged. Longer ones keep only
                    // the first 10 characters, which is the length of yyyy-MM-dd.
                    if (HRStringUtils.isNotEmpty(colValue) && colValue.length() >= 10) {
                        colValue = colValue.substring(0, 10);
                        row.set(index, colValue);
                    }
                }
            }
        }
    }

}
