package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cache record of a verification rule of a report sheet (soehrr_rpttplverrule); the expression is made of
 * "sheetNumber!cell" items.
 */
public class RepValidatorDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    private String expression;
    private String description;
    private String level;

    @Override
    public String getEntityId() {
        return "soehrr_rpttplverrule";
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        expression = obj.getString("expression");
        description = obj.getString("description");
        level = obj.getString("level");
    }

    public String getExpression() {
        return expression;
    }

    /** The message shown when the rule fails; may be empty. */
    public String getDescription() {
        return description;
    }

    /** "1": a failure the user may confirm past; otherwise a failure blocks the submit. */
    public String getLevel() {
        return level;
    }
}
