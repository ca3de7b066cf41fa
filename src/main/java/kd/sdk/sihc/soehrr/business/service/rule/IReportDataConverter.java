package kd.sdk.sihc.soehrr.business.service.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Converts the rows of a detail report in place; one shared instance per class, so it keeps no per-call state. */
public interface IReportDataConverter {
    void convert(List<DynamicObject> datas);
}
