package kd.sdk.sihc.soehrr.business.service.sumreport;

/**
 * Gives the text a CSV detail file stores for a value read from an uploaded sheet.
 */
@FunctionalInterface
public interface ICellValueGetter {
    String getValue(CellContent cell);
}
