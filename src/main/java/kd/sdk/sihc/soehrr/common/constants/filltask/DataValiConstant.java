package kd.sdk.sihc.soehrr.common.constants.filltask;

/**
 * Constants of the data validation of fill tasks.
 */
public class DataValiConstant {
    /** Id of the income (salary) report template, one of the fixed salary templates. */
    public static final Long incomeTplId = 2045806717396069376L;
}
