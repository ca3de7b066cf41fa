// Stand-in for the host platform: the variables passed to an operation; the operations here read none, so none
// are kept.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
