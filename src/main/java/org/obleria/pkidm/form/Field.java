/*
 * Base form item holding an id and a type tag; Jackson omits null members.
 */
package org.obleria.pkidm.form;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class Field {
	public String id;
	public String type;
}
