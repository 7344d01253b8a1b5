/*
 * The value types of REST API parameters, by the type name stored in the parameter rows.
 */
package kd.bos.open.v3.core.model.schema;

public enum SchemaType {
    STRING("string"), LONG("long"), INTEGER("integer"), DATETIME("datetime"), DATE_ONLY("date"),
    TIME_ONLY("time"), OBJECT("object"), MULTI_LANGUAGE("ml_string"), BOOLEAN("boolean"),
    DECIMAL("decimal"), FLEX("flex");

    private final String typeName;

    SchemaType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The type of a stored type name; an unknown or empty name is an error. */
    public static SchemaType get(String typeName) {
        for (SchemaType t : values()) {
            if (t.typeName.equalsIgnoreCase(typeName == null ? "" : typeName.trim())) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown schema type: " + typeName);
    }

    public Schema.Builder builder() {
        return new Schema.Builder(this, null, null);
    }

    public Schema.Builder builder(String name, String desc) {
        return new Schema.Builder(this, name, desc);
    }
}
