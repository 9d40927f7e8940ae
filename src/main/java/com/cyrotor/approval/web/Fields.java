package com.cyrotor.approval.web;

import java.util.ArrayList;

/**
 * A Fields (or GroupFields) element: a header Field holding the element's own attributes, and the
 * Field children in document order.
 */
public class Fields {
    protected Field field = new Field();
    private ArrayList<Field> fields = new ArrayList<Field>();

    public Field getField() {
        return field;
    }

    public ArrayList<Field> getFields() {
        return fields;
    }

    public int getFieldsCount() {
        return fields.size();
    }

    public void addField(Field field) {
        fields.add(field);
    }

    /**
     * The value of the first child whose FieldName is name, or "" when there is none.
     */
    public String getFieldValueByName(String name) {
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                return f.getValue();
            }
        }
        return "";
    }

    /**
     * The same header, no children.
     */
    public Fields copyWithBaseInfo() {
        Fields copy = new Fields();
        copy.field = this.field;
        return copy;
    }
}
