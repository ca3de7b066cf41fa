/*
 * Rewrites a CSV detail file into a target file one record at a time. readRecord parses a record,
 * the unique-key columns from SheetContent build its sign, matchRow returns the cells to replace
 * and marks the sign as matched, and quote writes each field back. A run therefore also records in
 * the SheetContent which signs the file held, so getNomatchUnisignRowMap means something only
 * after the whole file has been processed.
 */
package kd.sdk.sihc.soehrr.business.service.sumreport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Copies a CSV detail file (comma-separated, quoted values with doubled quotes, platform charset), replacing the
 * cells of the lines whose unique-key columns match a row of the uploaded sheet. Columns are counted as in the sheet.
 */
public class CsvCellUpdater {
    private CsvCellUpdater() {
    }

    public static void replaceCellsInCSV(File src, File target, SheetContent content, ICellValueGetter getter) throws IOException {
        try (BufferedReader in = Files.newBufferedReader(src.toPath(), Charset.defaultCharset());
             Writer out = Files.newBufferedWriter(target.toPath(), Charset.defaultCharset())) {
            List<String> record;
            while ((record = readRecord(in)) != null) {
                List<String> line = record;
                // A line too short for a key column adds "" to the sign; with uniCols [0, 2], the
                // line [A, B] gives the sign "A,".
                String sign = content.getUniCols().stream().map(col -> col < line.size() ? line.get(col) : "")
                        .collect(Collectors.joining(","));
                Map<Integer, CellContent> cells = content.matchRow(sign);
                if (cells != null) {
                    for (CellContent cell : cells.values()) {
                        // Pads the line with empty fields so that a cell past its end can be set;
                        // the line [A] with col 2 becomes [A, "", value].
                        while (line.size() <= cell.getCol()) {
                            line.add("");
                        }
                        line.set(cell.getCol(), getter.getValue(cell));
                    }
                }
                // Every line ends with "\n" whatever the source used, and every field is quoted
                // again from scratch, so unchanged fields may come out quoted differently.
                out.write(line.stream().map(CsvCellUpdater::quote).collect(Collectors.joining(",")) + '\n');
            }
        }
    }

    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        boolean quoted = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
        return quoted ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }

    private static List<String> readRecord(BufferedReader in) throws IOException {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // Reading one character first separates end of input (null) from an empty line, which
        // yields a single empty field.
        int c = in.read();
        if (c == -1) {
            return null;
        }
        for (; c != -1; c = in.read()) {
            // Inside quotes, two quotes in a row stand for one literal quote; mark/reset pushes
            // any other following character back so it is read again after the quoted part ends.
            if (quoted && c == '"') {
                in.mark(1);
                if (in.read() == '"') {
                    field.append('"');
                } else {
                    in.reset();
                    quoted = false;
                }
            } else if (quoted) {
                field.append((char) c);
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
