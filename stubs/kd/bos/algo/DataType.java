// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType AnyType = new DataType("Any", Object.class);
    private static final DataType[] TYPED = {StringType, IntegerType, LongType, BigDecimalType, DoubleType, BooleanType, DateType};

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public static DataType of(Class<?> c) {
        for (DataType t : TYPED) {
            if (c != null && t.javaType.isAssignableFrom(c)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
