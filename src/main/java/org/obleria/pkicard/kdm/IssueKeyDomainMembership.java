package org.obleria.pkicard.kdm;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

/**
 * A request to create or delete a key domain on a token, as member of the key domain group.
 */
public class IssueKeyDomainMembership extends ServiceRequestBase {
    public static final String PROCESS = "IssueKeyDomainMembership";

    private IssueKeyDomainMembershipContent content;

    private CVCertificateHolder groupMember;

    public IssueKeyDomainMembership(ServiceRequestDTO dto) {
        super(dto);
    }

    @Override
    public IssueKeyDomainMembershipContent getContent() {
        if (content == null) {
            content = getContentView(IssueKeyDomainMembershipContent.class);
        }
        return content;
    }

    /**
     * The group member holder of the content; its parent holds the group signer chain.
     */
    public CVCertificateHolder getGroupMember() {
        if (groupMember == null) {
            try (Handle handle = PKIDMContext.getJDBI().open()) {
                groupMember = new CVCertificateHolder(handle.attach(HolderDAO.class).getHolder(getContent().groupMemberId));
            }
        }
        return groupMember;
    }

    /**
     * The last seen value of the token, or null while the token is offline.
     */
    public String getBackendConnectedTo() {
        try (Handle handle = PKIDMContext.getJDBI().open()) {
            TokenDTO dto = handle.attach(TokenDAO.class).getToken(getContent().getTokenPath());
            return dto.getOnline() == 0 ? null : dto.getLastSeenAt();
        }
    }

    @Override
    public ServiceRequestAction getActionFor(JSONAction action) {
        if (action.action.equals("action.save"))
            return new ServiceRequestSaveAction(this);

        if (action.action.equals(CreateKeyDomainAction.ACTION))
            return new CreateKeyDomainAction(this);

        if (action.action.equals(DeleteKeyDomainAction.ACTION))
            return new DeleteKeyDomainAction(this);

        return null;
    }
}
