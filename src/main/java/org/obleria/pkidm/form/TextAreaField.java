/*
 * String form field that adds text-area rows, columns and an optional size.
 */
package org.obleria.pkidm.form;

public class TextAreaField extends ValueField<String> {

    public int rows;
    public int cols;
    public Integer size = null;
    
}
