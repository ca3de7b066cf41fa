/*
 * Reads soehrr application parameters at the root organisation unit and turns each one into a
 * typed value with a fallback. Every getter looks up the root org and the parameter again on each
 * call, with nothing cached. Numeric getters return a default when the parameter is null, and
 * boolean getters return false when it is absent.
 */
package kd.sihc.soehrr.business.external;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.util.AppParamUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 获取系统参数services
 */
public class SystemParamExternalService {
    private static Log LOG = LogFactory.getLog(SystemParamExternalService.class);
    /**
     * 默认配置超出计算循环最大阈值
     **/
    public Integer getFilemaxnum(){
        // Default used when the parameter is null; otherwise the value's string form is parsed,
        // e.g. "8000" gives 8000, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int filemaxnum = 5000;
        // 获取根组织
        Long defaultOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 获取系统设置根组织的参数
        Object paramValue = AppParamUtil.getAppParam("soehrr", defaultOrgId, "filemaxnum");
        if (paramValue != null){
            filemaxnum = Integer.parseInt(paramValue.toString());
        }
        return filemaxnum;
    }

    /**
     * 默认配置循环条数
     **/
    public Integer getLoadnum(){
        // Default of 500, overridden by the loadnum parameter in the same way as filemaxnum.
        int loadnum = 500;
        // 获取根组织
        Long defaultOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 获取系统设置根组织的参数
        Object paramValue = AppParamUtil.getAppParam("soehrr", defaultOrgId, "loadnum");
        if (paramValue != null){
            loadnum = Integer.parseInt(paramValue.toString());
        }
        return loadnum;
    }
    /**
     * Boolean.parseBoolean on the string form gives true only for "true" in any case; a null or
     * any other value yields false.
     */
    public Boolean getIsSimultaneously(){
        //获取根组织
        Long defaultOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 获取系统设置根组织的参数
        Object paramValue = AppParamUtil.getAppParam("soehrr", defaultOrgId, "issimultaneously");
        return Objects.nonNull(paramValue) && Boolean.parseBoolean(paramValue.toString());

    }

    /**
     * 多级钻取，分页大小号
     */
    public Integer getAllowMaxRow(){
        // Default of 1000 when allowmaxrow is not set; a set value must parse as an int.
        int allowmaxrow = 1000;
        // 获取根组织
        Long defaultOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 获取系统设置根组织的参数
        Object paramValue = AppParamUtil.getAppParam("soehrr", defaultOrgId, "allowmaxrow");
        if (paramValue != null){
            allowmaxrow = Integer.parseInt(paramValue.toString());
        }
        return allowmaxrow;
    }

    /**
     * 是否允许反向校验
     */
    public boolean getAllowReverseCheck() {
        //获取根组织
        Long defaultOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 获取系统设置根组织的参数
        Object allowReverseCheck = AppParamUtil.getAppParam("soehrr", defaultOrgId, "allowreversecheck");
        // Returns false when the parameter is missing, and otherwise true only for a string form
        // equal to "true" ignoring case.
        return Objects.nonNull(allowReverseCheck) && Boolean.parseBoolean(allowReverseCheck.toString());

    }


    /**
     * 是否允许提前下达/且是单位单击提前下达
     * @return 值
     */
    public Boolean alowEarlyRelease() {
        Long DEFAULT_ORG_ID = OrgUnitServiceHelper.getRootOrgId();
        Object alowearlyrelease = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "alowearlyrelease");
        // Follows the same null-then-parse rule, so an unset parameter means early release is not
        // allowed.
        return Objects.nonNull(alowearlyrelease) && Boolean.parseBoolean(alowearlyrelease.toString());
    }

    /**
     * 返回参数 是否需要扩展信息校验，对应的参数值，
     * @return pair<是否需要扩展信息校验 ， 是否需要校验抽象插值实现类全过程路径,>
     */
    public Pair<Boolean,String> getDatavaliParm(){
        Long DEFAULT_ORG_ID = OrgUnitServiceHelper.getRootOrgId();
        Object datavali = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "datavali");
        Object extpluginpath = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "extpluginpath");
        // Both parameters must be non-empty by HRObjectUtils.isEmpty, otherwise the result is
        // (false, ""); datavali is cast straight to Boolean, so it has to be stored as a Boolean
        // rather than as text.
        return  (HRObjectUtils.isEmpty(datavali) || HRObjectUtils.isEmpty(extpluginpath)) ? Pair.of(false,""): Pair.of((Boolean)datavali,extpluginpath.toString()) ;
    }

    /**
     * 是否显示金蝶自带的工具按钮
     * @param isSumReport 汇总表 还是 主子表
     */
    public boolean isDislayToolbar(boolean isSumReport){
        Long DEFAULT_ORG_ID = OrgUnitServiceHelper.getRootOrgId();
        Object param = null;
        // The summary-report flag selects sreporttoolbar; otherwise freporttoolbar is read.
        if (isSumReport){
            param = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "sreporttoolbar");
        }else {
            param = AppParamUtil.getAppParam("soehrr", DEFAULT_ORG_ID, "freporttoolbar");
        }

        // A null parameter means hidden; any other value is cast to Boolean, so it must already be
        // a Boolean.
        return param != null && (Boolean)param;
    }


}
