// Stand-in for the sibling module: the rich-text (email) template parser; values are escaped for HTML.
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.Map;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class EmailMessageImpl implements ITempManageParser {
    @Override
    public String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariables, Object option) {
        return OtherMessageImpl.fill(template, params, labelVariables,
                v -> v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
}
