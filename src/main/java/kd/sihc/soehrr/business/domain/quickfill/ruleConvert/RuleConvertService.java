/*
 * Runs each configured converter, named by its full class path, over the same row list in list
 * order. A later converter therefore sees the fields set by earlier ones.
 */
package kd.sihc.soehrr.business.domain.quickfill.ruleConvert;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter;

import org.apache.commons.collections4.CollectionUtils;

public class RuleConvertService {


    public void pushRuleConvert(List<String> pluginFullPaths, List<DynamicObject> datas) {
        // Returns without work when there are no converters or no rows, and null entries in the
        // path list are skipped below.
        if (CollectionUtils.isEmpty(pluginFullPaths) || CollectionUtils.isEmpty(datas)) {
            return ;
        }
        for (String pluginFullPath : pluginFullPaths) {
            invokePlugin(pluginFullPath, datas);
        }

    }

    private void invokePlugin(String pluginFullPath, List<DynamicObject> datas) {
        if (pluginFullPath != null) {
            // The same registered instance is returned for a class path on every call, so a
            // converter must not keep per-call state in its fields.
            IReportDataConverter converter = (IReportDataConverter) TypesContainer.getOrRegisterSingletonInstance(pluginFullPath);
            converter.convert(datas);
        }
    }


}
