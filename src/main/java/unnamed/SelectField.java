package unnamed;

public final class SelectField {

    // COUNT, SUM, AVG, MIN, MAX or null.
    public String function;
    // A dotted field name, or "*".
    public String fieldName;
    public String alias;

    public SelectField(String function, String fieldName, String alias) {
        this.function = function;
        this.fieldName = fieldName;
        this.alias = alias;
    }
}
