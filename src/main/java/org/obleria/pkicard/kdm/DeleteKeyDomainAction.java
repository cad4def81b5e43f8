/*
 * Deletes from a SmartCard-HSM the key domain whose UID matches the request content, using the
 * same backend check and token-path route as key domain creation. A missing match or a refused
 * delete becomes a ServiceRequestActionException, which the base class records as FAILED.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;

public class DeleteKeyDomainAction extends ServiceRequestSmartCardHSMAction {

    public static final String ACTION = "action.kess.kdm.deletekd";

    /**
     * This keeps a typed copy of the request, so deleteKeyDomain can read the content without
     * casting.
     */
    private IssueKeyDomainMembership sr;

    public DeleteKeyDomainAction(IssueKeyDomainMembership sr) {
        super(ACTION, sr);
        this.sr = sr;
        String backendConnectedTo = sr.getBackendConnectedTo();
        if (backendConnectedTo != null) {
          context = "@" + backendConnectedTo;
        }
    }

    private boolean deleteKeyDomain(SmartCardHSMProvider provider) throws OpenCardException {
        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
        List<KeyDomain> kds = service.getKeyDomains();
        for (KeyDomain kd : kds) {
            // Domains without a UID cannot match, so they are skipped before hexifying.
            if (kd.getKeyDomainUID() == null) {
                continue;
            }
            String uid = HexString.hexifyByteArray(kd.getKeyDomainUID());
            // The stored UID must be in exactly the hex form that hexifyByteArray produces, since
            // String.equals is case-sensitive; only the first match is deleted.
            if (uid.equals(sr.getContent().keyDomainUID)) {
                return service.deleteKeyDomain(kd);
            }
        }
        return false;
    }

    @Override
    public JSONActionResult execute() {
        IssueKeyDomainMembership sr = (IssueKeyDomainMembership) serviceRequest;
        String backendConnectedTo = sr.getBackendConnectedTo();
        if (backendConnectedTo == null) {
            return getStatus();
        }
        return execute(sr.getContent().getTokenPath());
    }
    
    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            // A missing UID match and a false result from the card both end as the same "Key
            // Domain not deleted" failure.
            if (!deleteKeyDomain(provider)) {
                throw new ServiceRequestActionException("Key Domain not deleted");
            }
            setDetail("Key Domain deleted");
            serviceRequest.setStatusInfo(getDetail());
            // Life cycle state: key domain deleted
            serviceRequest.setLifeCycle(12);
        } catch (Exception e) {
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }
}
