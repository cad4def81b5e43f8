/*
 * Exposes a request's form and applies submitted JSON action data to it.
 */
package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

public interface ServiceRequestForm {
	Form getForm();
	boolean processForm(JSONAction request);
}
