package org.obleria.pkidm.servicerequest;

import java.util.List;

public interface ActionList {

	/**
	 * Get a list of actions currently allowed in this state.
	 */
	public List<String> getActionList();
}
