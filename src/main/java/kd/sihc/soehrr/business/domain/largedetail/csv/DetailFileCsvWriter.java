package kd.sihc.soehrr.business.domain.largedetail.csv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes CSV records, one a line: a value holding the delimiter, a quote or a line break is quoted, its quotes
 * doubled; a null value is written empty.
 */
public class DetailFileCsvWriter {
    private final Writer out;
    private final char delimiter;

    public DetailFileCsvWriter(Writer out, char delimiter) {
        this.out = out;
        this.delimiter = delimiter;
    }

    public void writeRecord(String[] values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String value = values[i] == null ? "" : values[i];
            if (i > 0) {
                line.append(delimiter);
            }
            if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                value = '"' + value.replace("\"", "\"\"") + '"';
            }
            line.append(value);
        }
        out.write(line.append('\n').toString());
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
