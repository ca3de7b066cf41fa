package kd.sihc.soehrr.business.domain.largedetail;

/**
 * Services of large detail reports.
 */
public class LargeDetailRptService {
}
