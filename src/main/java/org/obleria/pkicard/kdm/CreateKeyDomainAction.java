/*
 * Creates a key domain on a SmartCard-HSM for an IssueKeyDomainMembership request. execute() does
 * no card work unless the request names a connected backend, and then goes through the base class
 * by token path. The provider hook calls createKeyDomain, then records status and life cycle, and
 * turns any failure into ServiceRequestActionException so the base class marks the action FAILED.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.LinkedList;
import java.util.List;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateKeyDomainAction extends ServiceRequestSmartCardHSMAction {

    public static final String ACTION = "action.kess.kdm.createkd";

    private final Logger logger = LoggerFactory.getLogger(CreateKeyDomainAction.class);

    public CreateKeyDomainAction(IssueKeyDomainMembership sr) {
        super(ACTION, sr);
        String backendConnectedTo = sr.getBackendConnectedTo();
        if (backendConnectedTo != null) {
          // The context is set only when a backend is named; otherwise this constructor leaves it
          // unchanged.
          context = "@" + backendConnectedTo;
        }
    }

    protected void createKeyDomain(SmartCardHSMProvider provider) throws Exception {
        IssueKeyDomainMembership sr = (IssueKeyDomainMembership) serviceRequest;
        IssueKeyDomainMembershipContent content = sr.getContent();
        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
        String id = service.getId();
        // The card's id must equal the token path stored in the request content, so a different
        // card presented at this point is rejected.
        if (!id.equals(sr.getContent().tokenPath)) {
            throw new ServiceRequestActionException("Wrong Token presented");
        }
        List<KeyDomain> kdList = service.getKeyDomains();
        KeyDomain keyDomain = null;
        // The first slot not yet created is taken; if the list is empty or every slot is created,
        // the request fails.
        for (KeyDomain kd : kdList) {
            if (!kd.isCreated()) {
                keyDomain = kd;
                break;
            }
        }
        if (keyDomain == null) {
            throw new ServiceRequestActionException("No free key domain on token");
        }
        // The parent's chain is verified on the card, and its first element becomes the
        // certificate for the new XKEK domain, so the chain must hold at least one certificate.
        LinkedList<CardVerifiableCertificate> chain = sr.getGroupMember().getParent().getCertificateChain();
        CardVerifiableCertificate gsCert = chain.get(0);
        CardVerifiableCertificate[] chainArray = chain.toArray(new CardVerifiableCertificate[0]);
        service.verifyCertificateChain(chainArray);
        // The membership arrives as a hex string in the request content and is parsed to bytes.
        byte[] kdm = HexString.parseHexString(content.keyDomainMembership);

        service.createXKEKKeyDomain(keyDomain, gsCert, kdm);
    }

    @Override
    public JSONActionResult execute() {
        IssueKeyDomainMembership sr = (IssueKeyDomainMembership) serviceRequest;
        String backendConnectedTo = sr.getBackendConnectedTo();
        // Without a connected backend the card is left untouched and the current status is
        // returned.
        if (backendConnectedTo == null) {
            return getStatus();
        }
        return execute(sr.getContent().getTokenPath());
    }
    
    @Override
    public void execute(SmartCardHSMProvider provider) {
        try {
            createKeyDomain(provider);
            setDetail("Key Domain created");
            serviceRequest.setStatusInfo(getDetail());
            // Life cycle state: key domain created
            serviceRequest.setLifeCycle(11);
        } catch (Exception e) {
            // This also catches the ServiceRequestActionException thrown by createKeyDomain and
            // rewraps it with the same message.
            throw new ServiceRequestActionException(e.getMessage(), e);
        }
    }
}
