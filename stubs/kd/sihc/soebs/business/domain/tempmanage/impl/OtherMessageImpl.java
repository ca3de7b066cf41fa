// Stand-in for the sibling module: the plain-text (SMS, system message) template parser. A variable is written
// ${fieldname} or ${label} (the label a use scene gives the field); it is replaced by the value handed in for the field
// when the values ask for it (replaceVar "1"). Unknown variables stay as written.
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class OtherMessageImpl implements ITempManageParser {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    @Override
    public String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariables, Object option) {
        return fill(template, params, labelVariables, UnaryOperator.identity());
    }

    static String fill(String template, Map<String, Object> params, Map<String, String> labels, UnaryOperator<String> escape) {
        if (template == null || !"1".equals(params.get("replaceVar"))) {
            return template;
        }
        Map<String, String> fieldByLabel = new HashMap<>();
        labels.forEach((field, label) -> fieldByLabel.put(label, field));
        Matcher matcher = VARIABLE.matcher(template);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String field = fieldByLabel.getOrDefault(matcher.group(1), matcher.group(1));
            String value = params.containsKey(field) ? escape.apply(Objects.toString(params.get(field), "")) : matcher.group();
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(text).toString();
    }
}
