/*
 * X.509 certificate request content, used unchanged for EST service requests.
 */
package org.obleria.pkidm.est;

import org.obleria.pkidm.x509.X509CertificateServiceRequestContent;

public class ESTServiceRequestContent extends X509CertificateServiceRequestContent {

}
