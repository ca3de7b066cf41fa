// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends AutoCloseable, Iterable<Row> {
    RowMeta getRowMeta();

    DataSet map(MapFunction function);

    DataSet reduceGroup(ReduceGroupFunction function);

    GroupbyDataSet groupBy(String[] fields);

    DataSet orderBy(String[] items);

    DataSet union(DataSet other);

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
