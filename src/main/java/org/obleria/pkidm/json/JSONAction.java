/*
 * Carries an action name, a user id and raw JSON arguments.
 */
package org.obleria.pkidm.json;

import com.fasterxml.jackson.databind.JsonNode;

public class JSONAction {

	public Long user;

	public String action;

	public JsonNode args;

}
