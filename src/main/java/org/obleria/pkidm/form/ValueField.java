/*
 * Base for form fields that carry a typed value together with a label and editable and required
 * flags, and the Jackson annotation leaves null properties out of the JSON. The full constructor
 * also fills id and type inherited from Field, and the shorter one makes the field optional.
 * isValid accepts any value unless a subclass narrows it.
 */
package org.obleria.pkidm.form;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL) 
public abstract class ValueField<T> extends Field implements HasValue<T> {
    public static String TYPE_SELECT = "select";
    public String label;
    public boolean editable;
    public boolean required = false;
    public T value;
    
    public ValueField() {
        
    }
    
    public ValueField(String id, String label, String type, boolean editable, T value) {
        this(id, label, type, editable, value, false);
    }
    
    public ValueField(String id, String label, String type, boolean editable, T value, boolean required) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.editable = editable;
        this.value = value;
        this.required = required;
    }
    
    public boolean isValid(T value) {
        return true;
    }
    
    @Override
    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return this.value;
    }
}
