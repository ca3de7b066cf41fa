// Stand-in for the host platform's kd.bos.algo data-set package.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public Field getField(String name) {
        int i = getFieldIndex(name);
        return i < 0 ? null : fields[i];
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
