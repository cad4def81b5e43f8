/*
 * Message plus detail for JSON output; null fields are left out, and a state's toString can serve
 * as the message.
 */
package org.obleria.pkidm.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.action.ServiceRequestActionStates;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class JSONActionResult {

	public String message;

	public String detail;

	public JSONActionResult () {
	}

	public JSONActionResult(String message, String detail) {
		this.message = message;
		this.detail = detail;
	}

	public JSONActionResult(ServiceRequestActionStates state, String detail) {
		message = state.toString();
		this.detail = detail;
	}
}
