package org.obleria.pkidm.servicerequest;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

/*
 * A ServiceRequest is process instance. The process is defined through a series of steps that can be
 * triggered or completed by certain actions of authenticated session ie. roles.
 */
public abstract class ServiceRequestWithFormBase extends ServiceRequestBase implements ServiceRequestForm, ActionList {
	protected Form form;
	
	protected ServiceRequestWithFormBase(ServiceRequestDTO dto) {
		super(dto);
	}
	
	/**
	 * When the form rejects the arguments, this returns false without committing. Otherwise the
	 * accepted fields are copied into the content.
	 */
	@Override
	public boolean processForm(JSONAction data) {
		Form form = getForm();
		if (form.setFields(data.args) == false)
			return false;
		commitForm();
		return true;
	}
	
	// used to integrate the form data into the dto content object
	public abstract void commitForm();

	protected abstract List<ServiceRequestAction> getActions();

	/**
	 * Lists each action by its contextual key, in the order getActions returns them.
	 */
	@Override
	public List<String> getActionList() {
		ArrayList<String> actions = new ArrayList<>();
		List<ServiceRequestAction> list = getActions();
		list.forEach(e -> actions.add(e.getKeyWithContext()));
		return actions;
	}

	/**
	 * Matches the plain key, not the contextual one. Returns the first match, or null when no
	 * action fits.
	 */
	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		List<ServiceRequestAction> list = getActions();
		for (ServiceRequestAction a : list) {
			if (a.getKey().equals(action.action))
				return a;
		}
		return null;
	}

}
