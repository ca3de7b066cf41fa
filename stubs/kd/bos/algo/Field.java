// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public class Field {
    private final String name;
    private final String alias;
    private DataType dataType;

    public Field(String name, DataType type) {
        this(name, name, type);
    }

    public Field(String name, String alias, DataType type) {
        this.name = name;
        this.alias = alias;
        this.dataType = type;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
