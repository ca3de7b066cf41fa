// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet reduceGroup(ReduceGroupFunction function);
}
