// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
