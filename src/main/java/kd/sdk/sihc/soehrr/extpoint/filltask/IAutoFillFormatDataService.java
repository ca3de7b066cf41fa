package kd.sdk.sihc.soehrr.extpoint.filltask;

import java.util.List;

import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;

/**
 * Extension point: formats the values quick fill writes for a data source.
 */
public interface IAutoFillFormatDataService {
    /** The text of one value of the field. */
    String autoFillFormatData(Object colValue, String fieldName);

    /** Formats the rows of a large detail report in place. */
    void bigDetailAutoFillFormatData(List<List<String>> fillDataList, RapidAccessDto rapidAccessDto);
}
