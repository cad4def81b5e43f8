/*
 * Collects certificates and wraps them in a CMS SignedData that has no signers and an empty
 * encapsulated content of type data, then in a ContentInfo that Bouncy Castle's SimplePKIResponse
 * parses. Call addCertificate any number of times before generate; generate reads the list without
 * clearing it, so a later call also includes every certificate added earlier.
 */
package org.obleria.est.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cmc.CMCException;
import org.bouncycastle.cmc.SimplePKIResponse;

public class SimplePKIResponseGenerator {
    List<ASN1Encodable> certs = new ArrayList<>();

    /**
     * Add a certificate to the response
     * @param certificate the certificate to add
     */
    public void addCertificate(X509CertificateHolder certificate) {
        certs.add(certificate.toASN1Structure());
    }

    /**
     * Generate an EST SimplePKIResponse
     * @return the ASN.1 object which represents the response
     */
    public SimplePKIResponse generate() {
        ContentInfo encInfo = new ContentInfo(CMSObjectIdentifiers.data, null);

        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Iterator<ASN1Encodable> it = certs.iterator(); it.hasNext();)
        {
            v.add(it.next());
        }
        ASN1Set certificates = new DERSet(v);
        // The empty digest-algorithm and signer-info sets make this a certificates-only message;
        // passing null for CRLs leaves that optional field out.
        SignedData sd = new SignedData(new DERSet(), encInfo, certificates, null, new DERSet());
        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, sd);
        SimplePKIResponse spr = null;
        try {
            spr = new SimplePKIResponse(contentInfo);
        } catch (CMCException e) {
            // The CMCException is wrapped in an unchecked exception, so callers of generate need
            // not declare it.
            throw new RuntimeException("Creating SimplePKIResponse failed", e);
        }
        return spr;
    }
}
