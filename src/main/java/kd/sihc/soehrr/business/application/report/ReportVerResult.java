package kd.sihc.soehrr.business.application.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The outcome of verifying rules: one error per failed rule and sheet it names (with the named cells of that
 * sheet), one success entry per rule that holds.
 */
public class ReportVerResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ERROR_SHEET_NUMBER = "sheetnumber";
    /** The failing cells of the sheet, "row:col" joined by ",". */
    public static final String ERROR_CELLS = "cells";
    public static final String ERROR_MESSAGE = "message";
    /** "1" for a failure the user may confirm past. */
    public static final String ERROR_LEVEL = "level";
    /** The rule's expression, in errors and success entries. */
    public static final String RULE = "rule";
    private final ReportVerParam inputParam;
    private final ArrayList<Map<String, String>> errors = new ArrayList<>();
    private final ArrayList<Map<String, Object>> success = new ArrayList<>();

    public ReportVerResult(ReportVerParam inputParam) {
        this.inputParam = inputParam;
    }

    public ReportVerParam getInputParam() {
        return inputParam;
    }

    public List<Map<String, String>> getErrors() {
        return errors;
    }

    public List<Map<String, Object>> getSuccess() {
        return success;
    }

    /** 1: only failures the user may confirm past; 0: a blocking failure; 2: every rule holds. */
    public int isValid() {
        if (errors.isEmpty()) {
            return 2;
        }
        return errors.stream().allMatch(error -> "1".equals(error.get(ERROR_LEVEL))) ? 1 : 0;
    }

    @Override
    public String toString() {
        return "ReportVerResult{errors=" + errors + ", success=" + success + "}";
    }
}
