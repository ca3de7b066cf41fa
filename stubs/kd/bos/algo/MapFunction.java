// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public abstract class MapFunction implements java.io.Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
