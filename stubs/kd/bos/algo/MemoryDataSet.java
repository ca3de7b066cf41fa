// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public MemoryDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Row row : this) {
            out.add(function.map(row).clone());
        }
        return new MemoryDataSet(function.getResultRowMeta(), out);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction function) {
        return reduce(List.of(rows), function);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        int[] idx = Arrays.stream(fields).mapToInt(this::index).toArray();
        return function -> {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                List<Object> key = new ArrayList<>(idx.length);
                for (int i : idx) {
                    key.add(r[i]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            return reduce(groups.values(), function);
        };
    }

    private DataSet reduce(Iterable<List<Object[]>> groups, ReduceGroupFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups) {
            List<Row> groupRows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                groupRows.add(new MemoryRow(r));
            }
            function.reduce(groupRows, values -> out.add(values.clone()));
        }
        return new MemoryDataSet(function.getResultRowMeta(), out);
    }

    @Override
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = index(parts[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            cmp = cmp.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new MemoryDataSet(meta, out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        int width = meta.getFields().length;
        for (Row row : other) {
            Object[] r = new Object[width];
            for (int i = 0; i < width && i < other.getRowMeta().getFields().length; i++) {
                r[i] = row.get(i);
            }
            out.add(r);
        }
        return new MemoryDataSet(meta, out);
    }

    /**
     * Each call starts again at the first row, so the rows can be read many times; a platform data
     * set can be read only once.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new MemoryRow(it.next());
            }
        };
    }

    /**
     * Closing releases nothing and the rows stay readable, unlike a platform data set.
     */
    @Override
    public void close() {
    }

    private int index(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i;
    }

    private class MemoryRow implements Row {
        private final Object[] values;

        MemoryRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String name) {
            return values[index(name)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }
    }
}
