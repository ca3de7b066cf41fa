// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo.util;

public class Tuple2<T1, T2> implements java.io.Serializable {
    public T1 t1;
    public T2 t2;
}
