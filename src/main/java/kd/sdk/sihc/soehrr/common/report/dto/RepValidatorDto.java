package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cache record of a verification rule of a report sheet (soehrr_rpttplverrule); the expression is made of
 * "sheetNumber!cell" items.
 */
public class RepValidatorDto extends CacheDto {
    private static final long serialVersionUID = 1L;
    private String expression;

    @Override
    public String getEntityId() {
        return "soehrr_rpttplverrule";
    }

    @Override
    public void dyConvert2Dto(DynamicObject obj) {
        expression = obj.getString("expression");
    }

    public String getExpression() {
        return expression;
    }
}
