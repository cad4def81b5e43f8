package org.obleria.pkicard.kdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.servicerequest.ServiceRequestContent;

/**
 * The token that joins the key domain, the membership and UID of the key domain (both hex) and the
 * holder id of the group member, whose parent is the group signer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IssueKeyDomainMembershipContent implements ServiceRequestContent {
    public String tokenPath;
    public String keyDomainMembership;
    public String keyDomainUID;
    public Long groupMemberId;

    public String getTokenPath() {
        return tokenPath;
    }
}
