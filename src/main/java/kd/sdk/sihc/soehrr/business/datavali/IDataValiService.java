package kd.sdk.sihc.soehrr.business.datavali;

import java.util.List;

import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;

/**
 * Extension point of the shared ("共用") check of a fill task; the class named by the system parameter is built
 * through its public no-arg constructor.
 */
public interface IDataValiService {
    List<ReportXcDataValiResult> dataVali(long fillTaskId);
}
