// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public abstract class ReduceGroupFunction implements java.io.Serializable {
    public abstract void reduce(Iterable<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
