package kd.sihc.soehrr.business.domain.rpttplvar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template variables: a cell whose whole text is "${path}" takes, on variable retrieval, the value of that path on
 * the fill task or the sheet's report.
 */
public class RptTplVarService {
    private static final RptTplVarService INSTANCE = new RptTplVarService();
    private static final Pattern VAR = Pattern.compile("\\$\\{\\s*([\\w.]+)\\s*}");

    public static RptTplVarService getInstance() {
        return INSTANCE;
    }

    public boolean isMatchVar(String cellValue) {
        return cellValue != null && VAR.matcher(cellValue.trim()).matches();
    }

    /** The path a variable cell names. */
    public String getVarPath(String cellValue) {
        Matcher m = VAR.matcher(cellValue.trim());
        return m.matches() ? m.group(1) : null;
    }
}
