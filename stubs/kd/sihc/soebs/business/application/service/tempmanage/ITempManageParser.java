// Stand-in for the sibling module: fills a message template's variables.
package kd.sihc.soebs.business.application.service.tempmanage;

import java.util.Map;

public interface ITempManageParser {
    String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariables, Object option);
}
