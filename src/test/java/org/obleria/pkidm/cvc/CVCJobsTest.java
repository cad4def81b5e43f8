/*
 * Exercises the card-verifiable certificate jobs against one shared fixture: setUp builds the HSM
 * service, a database-backed certificate store, a software CA hierarchy ending in a terminal
 * holder, and one attached SmartCard-HSM token that carries a group signer UTGS under the DVCA.
 * Helpers run the CreateSigner action on that token, read a signer's key id back from the
 * database, and generate EC keys directly on the token so that a signer finds a key already
 * present. All tests share the static fields, so tests that change the token's session or
 * attachment restore it in finally blocks and later tests still see a ready signer.
 */
package org.obleria.pkidm.cvc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obleria.example.PKIDMExample.CURVE;
import static org.obleria.example.PKIDMExample.DVCA;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.example.PKIDMExample;
import org.obleria.example.PKIDMExample.CreateSigner;
import org.obleria.example.PKIDMExample.IssueCertificate;
import org.obleria.example.PKIDMExample.Issuer;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.cvc.path.CVCCA;
import org.obleria.pkidm.cvc.path.CVCertificateStore;
import org.obleria.pkidm.form.KeyDomainSelectField;
import org.obleria.pkidm.form.OptionGroupValue;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.persistence.DAOFactoryDatabase;
import org.obleria.pkidm.signer.HSMSigner;
import org.obleria.pkihsmsrv.HSMService;

/**
 * The CVC and SmartCard-HSM jobs, with the example's host part and stand-in tokens.
 */
class CVCJobsTest {
	/**
	 * HSM service from the example setup; attach and detach on it set a token's online flag in the
	 * Token table, as the attach test checks.
	 */
	static HSMService hsm;
	static CVCertificateStore store;
	static String terminal;
	static SmartCardHSMProvider token;
	/**
	 * Card service id of the main token, used both as the token path for CreateSigner and as the
	 * holder path of the imported token.
	 */
	static String tokenPath;
	/**
	 * Signer holder DVCA/UTGS whose key lives on the main token; the issue test uses it as the
	 * issuing CA.
	 */
	static CVCertificateHolder groupSigner;

	@BeforeAll
	static void setUp() throws Exception {
		// The example setup runs first because it supplies the HSM service that the token is
		// attached to below.
		hsm = PKIDMExample.setUp();
		store = new CVCertificateStore(new DAOFactoryDatabase());
		// Returns the terminal holder's path; its chain runs UTCVCA, UTDVCA, UTTERM, as the first
		// test asserts.
		terminal = PKIDMExample.softwareCA(store);
		token = PKIDMExample.token("UTTA01");
		tokenPath = token.getSmartCardHSMCardService().getId();
		// The token is attached before the group signer is created on it; a detached token makes
		// the signer report OFFLINE.
		hsm.attach(token);
		groupSigner = PKIDMExample.hsmSigner(token, DVCA, "UTGS");
	}

	/**
	 * Keeps the chain's order, so one list comparison checks the whole path, e.g. [UTCVCA00000,
	 * UTDVCA00000, UTTERM0000000000].
	 */
	static List<String> chrs(List<CardVerifiableCertificate> chain) {
		return chain.stream().map(c -> c.getCertificateHolderReference().toString()).collect(Collectors.toList());
	}

	/**
	 * Creates a signer holder under the DVCA on the main token and returns the action's JSON
	 * result instead of throwing; existingKey chooses what happens when a key with the signer's
	 * label is already on the token (FAIL, DELETE, USE or REUSE below).
	 */
	static JSONActionResult createSigner(String holderName, String existingKey) throws Exception {
		return new CreateSigner(PKIDMExample.request("signer"), tokenPath, PKIDMExample.holder(DVCA).getId(), holderName, existingKey).execute();
	}

	static byte[] signerKeyId(String holderName) throws Exception {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// Takes the first signer row of holder DVCA/holderName; get(0) throws if the holder
			// has no signer.
			return handle.attach(SignerDAO.class).getSignerByHolderId(PKIDMExample.holder(DVCA + "/" + holderName).getId()).get(0).getKeyId();
		}
	}

	/**
	 * Generates an EC key on CURVE under the given label, so a later CreateSigner meets an
	 * existing key; returns its key id for comparison.
	 */
	static byte[] keyOnToken(String label) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", token);
		kpg.initialize(new SmartCardHSMParameterSpec(label, new SmartCardHSMECPrivateKeySpec(CURVE)), null);
		return ((SmartCardHSMPrivateKey) kpg.generateKeyPair().getPrivate()).getKeyId();
	}

	@Test
	void softwareCAIssuesAVerifiedChain() throws Exception {
		List<CardVerifiableCertificate> chain = new CVCCA(store, terminal, new BCCryptoProvider(new BouncyCastleProvider()))
				.getCertificateChain();
		// CVCCA.getCertificateChain lists the root first; the holder's own getCertificateChain in
		// the issue test lists the leaf first.
		assertEquals(List.of("UTCVCA00000", "UTDVCA00000", "UTTERM0000000000"), chrs(chain));
	}

	@Test
	void storeReadsBackAnRSASignerKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		PrivateKey rsa = kpg.generateKeyPair().getPrivate();
		CertificateHolderReference chr = new CertificateHolderReference("UTRSA00000");
		// The key is stored as its PKCS#8 encoding under the CHR bytes, and read back by the same
		// CHR; byte equality shows the encoding survives the store.
		store.storeSigner(DVCA, "UTRSA", chr.getBytes(), null, rsa.getEncoded());
		assertArrayEquals(rsa.getEncoded(), store.getPrivateKey(new BouncyCastleProvider(), DVCA, chr).getEncoded());
	}

	@Test
	void nextCHRCountsTheSubHoldersFromTheOffset() throws Exception {
		// No crypto provider is needed because only CHR numbering is used.
		CVCCA ca = new CVCCA(store, "/UTSEQ", null);
		// The first call yields the offset 7 itself and the second 8, so the counter starts at the
		// offset and advances by one per call.
		assertEquals("UTSEQ0000700000", ca.getNextCHR(7, "UTSEQ").toString());
		assertEquals("UTSEQ0000800000", ca.getNextCHR(7, "UTSEQ").toString());
	}

	@Test
	void validateChainRefusesACertificateNotIssuedByTheNext() throws Exception {
		List<CardVerifiableCertificate> chain = PKIDMExample.holder(terminal).getCertificateChain();
		// The DVCA's own chain validates without an exception.
		CVCTools.validateChain(PKIDMExample.holder(DVCA).getCertificateChain());
		// The holder chain is leaf first, so get(0) is the terminal certificate; listing it as its
		// own issuer must fail.
		assertThrows(GeneralSecurityException.class, () -> CVCTools.validateChain(List.of(chain.get(0), chain.get(0))));
	}

	@Test
	void attachImportsTheTokenAndDetachMarksItOffline() throws Exception {
		SmartCardHSMProvider second = PKIDMExample.token("UTTB01");
		String path = second.getSmartCardHSMCardService().getId();
		// Attaching an unknown token imports it: an online Token row, a holder at the token path
		// whose certificate is UTTB0100000, and the same parent as the main token's holder.
		hsm.attach(second);
		TokenDTO imported = PKIDMExample.tokenRow(path);
		assertEquals(1, imported.getOnline());
		assertEquals(PKIDMExample.holder(path).getCurrentCertificate().getCertificateHolderReference().toString(), "UTTB0100000");
		assertEquals(PKIDMExample.holder(tokenPath).getParent().getId(), PKIDMExample.holder(path).getParent().getId());

		// Detach only sets online to 0; reattaching sets it back to 1 and reuses the same
		// certificate id instead of importing a new one.
		hsm.detach(second);
		assertEquals(0, PKIDMExample.tokenRow(path).getOnline());
		hsm.attach(second);
		TokenDTO again = PKIDMExample.tokenRow(path);
		assertEquals(1, again.getOnline());
		assertEquals(imported.getCertId(), again.getCertId());
	}

	@Test
	void hsmSignerGetsACertifiedKeyWithARepairedKeyIdentifier() throws Exception {
		CardVerifiableCertificate cert = groupSigner.getCurrentCertificate();
		assertEquals("UTGS00001", cert.getCertificateHolderReference().toString());
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			Long certId = handle.attach(HolderDAO.class).getHolder(groupSigner.getId()).getCertId();
			// The key id stored with the holder's current certificate row must equal the subject
			// public key identifier taken from the certificate itself.
			assertArrayEquals(cert.getSubjectPublicKeyIdentifier(), handle.attach(CertificateDAO.class).getCertificate(certId).getKeyId());
		}
		assertNotNull(groupSigner.getSigner().getKey());
		CVCertificateHolder holder = PKIDMExample.holder(DVCA + "/UTGS");
		assertEquals(DVCA + "/UTGS", holder.getPath());
		// The key on the token is labelled with the full CHR path, the same pattern keyOnToken
		// uses to provoke the existing-key cases.
		assertEquals("UTCVCA/UTDVCA/UTGS00001", holder.getSigner().getLabel());
	}

	@Test
	void signerStatusFollowsTheToken() throws Exception {
		HSMSigner signer = groupSigner.getSigner();
		// READY needs an attached token with a secure authenticated session; without the session
		// it drops to ONLINE, detached to OFFLINE, and each finally restores the state for the
		// other tests.
		assertEquals(HSMSigner.Status.READY, signer.getStatus());
		token.getSmartCardHSMCardService().setSecureAuthenticatedSession(false);
		try {
			assertEquals(HSMSigner.Status.ONLINE, signer.getStatus());
		} finally {
			token.getSmartCardHSMCardService().setSecureAuthenticatedSession(true);
		}
		hsm.detach(token);
		try {
			assertEquals(HSMSigner.Status.OFFLINE, signer.getStatus());
		} finally {
			hsm.attach(token);
		}
	}

	@Test
	void existingKeyIsHandledAsConfigured() throws Exception {
		// With FAIL the action reports msg.failed and names the key already on the token.
		keyOnToken("UTCVCA/UTDVCA/UTKF00001");
		JSONActionResult fail = createSigner("UTKF", "FAIL");
		assertEquals("msg.failed", fail.message);
		assertTrue(fail.detail.contains("does already exist"));

		byte[] existing = keyOnToken("UTCVCA/UTDVCA/UTKD00001");
		// DELETE replaces the existing key, so the stored signer key id differs from it.
		assertEquals("msg.completed", createSigner("UTKD", "DELETE").message);
		assertFalse(Arrays.equals(existing, signerKeyId("UTKD")));

		existing = keyOnToken("UTCVCA/UTDVCA/UTKU00001");
		// USE keeps the existing key, so the ids match.
		assertEquals("msg.completed", createSigner("UTKU", "USE").message);
		assertArrayEquals(existing, signerKeyId("UTKU"));

		// REUSE fails when no key exists and completes with the existing key when one is there.
		assertEquals("msg.failed", createSigner("UTKN", "REUSE").message);
		existing = keyOnToken("UTCVCA/UTDVCA/UTKR00001");
		assertEquals("msg.completed", createSigner("UTKR", "REUSE").message);
		assertArrayEquals(existing, signerKeyId("UTKR"));
	}

	@Test
	void issueActionAndCVCIssuerCertifyWithTheHSMSigner() throws Exception {
		// Reloaded by path so the issuer is read from the database.
		CVCertificateHolder issuer = PKIDMExample.holder(groupSigner.getPath());
		// Creates the UTTI signer holder under UTGS; its key request is then generated on the
		// token for the issue action.
		new CreateSigner(PKIDMExample.request("terminal"), tokenPath, issuer.getId(), "UTTI", "FAIL").execute();
		CVCertificateHolder holder = PKIDMExample.holder(issuer.getPath() + "/UTTI");
		JSONActionResult result = new IssueCertificate(PKIDMExample.request("issue"), issuer, holder,
				PKIDMExample.keyRequest(token, holder)).execute();
		// result.detail becomes the assertion message, so a failed action shows its reason.
		assertEquals("msg.completed", result.message, result.detail);
		CVCertificateHolder stored = PKIDMExample.holder(holder.getPath());
		// Leaf-first chain: the new certificate, the UTGS signer, the DVCA and the root.
		assertEquals(List.of("UTTI00001", "UTGS00001", "UTDVCA00000", "UTCVCA00000"), chrs(stored.getCertificateChain()));
		// The issuing certificate found by the new certificate's authority reference is the UTGS
		// signer certificate.
		assertEquals("UTGS00001", stored.getIssuingCertificate(stored.getCurrentCertificate().getCertificationAuthorityReference())
				.getCertificateHolderReference().toString());

		new CreateSigner(PKIDMExample.request("terminal"), tokenPath, issuer.getId(), "UTTI", "FAIL").execute();
		Issuer cvcIssuer = new Issuer(issuer, holder);
		assertEquals(HSMSigner.Status.READY, cvcIssuer.getStatus());
		// A second issuance through Issuer takes the next sequence, UTTI00002, verifies against
		// the issuer's current certificate and becomes the holder's current certificate.
		CardVerifiableCertificate cert = cvcIssuer.issueCertificate(PKIDMExample.keyRequest(token, holder));
		assertEquals("UTTI00002", cert.getCertificateHolderReference().toString());
		cert.verify(issuer.getCurrentCertificate());
		assertEquals("UTTI00002", PKIDMExample.holder(holder.getPath()).getCurrentCertificate().getCertificateHolderReference().toString());
	}

	@Test
	void hsmCryptoProviderKeepsTheCAKeyOnTheToken() throws Exception {
		// HSMCryptoProvider makes the CA generate and use its key on the token.
		CVCCA ca = new CVCCA(store, "/UTHSMCA", new HSMCryptoProvider(token));
		// No label is given; after generateRequest the key entry is found under the CHR
		// UTHSMCA00000.
		SmartCardHSMParameterSpec spec = new SmartCardHSMParameterSpec(null, new SmartCardHSMECPrivateKeySpec(CURVE));
		CardVerifiableCertificate request = ca.generateRequest(
				new CertificationAuthorityReference("UTHSMCA00000"), spec);
		assertNotNull(token.getSmartCardHSMCardService().getSmartCardHSMEntry("UTHSMCA00000"));
		// Verifying the self-signed root with the request's public key shows the token key signed
		// it.
		CardVerifiableCertificate root = ca.issueSelfSignedCertificate(request, PKIDMExample.policy(0xC0), null);
		root.verify(request.getPublicKey());
		// A fresh CVCCA with no provider reads the single root back from the store, so the root
		// was persisted.
		assertEquals(List.of("UTHSMCA00000"), chrs(new CVCCA(store, "/UTHSMCA", null).getCertificateChain()));
	}

	@Test
	void keyDomainSelectFieldListsTheConnectedTokensOfTheSubject() throws Exception {
		// Two tokens are registered for one subject but only owned is attached, so only it may
		// appear in the field.
		SmartCardHSMProvider owned = PKIDMExample.token("UTTO01"), offline = PKIDMExample.token("UTTO02");
		Long subjectId;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			SubjectDTO subject = new SubjectDTO();
			subject.setType("Person");
			subject.setName("Owner");
			// The subject is created first because its id goes into both token rows.
			subjectId = handle.attach(SubjectDAO.class).create(subject).getId();
			for (SmartCardHSMProvider p : new SmartCardHSMProvider[] { owned, offline }) {
				TokenDTO dto = new TokenDTO();
				dto.setPath(p.getSmartCardHSMCardService().getId());
				dto.setSubjectId(subjectId);
				handle.attach(TokenDAO.class).create(dto);
			}
		}
		hsm.attach(owned);
		KeyDomainSelectField field = new KeyDomainSelectField("kd", "Key domain", true, subjectId);
		// One option group, labelled with the attached token's path, whose first entry starts with
		// "Default (".
		assertEquals(1, field.options.size());
		OptionGroupValue group = (OptionGroupValue) field.options.get(0);
		assertEquals(owned.getSmartCardHSMCardService().getId(), group.label);
		assertTrue(group.value.get(0).value.startsWith("Default ("));
	}
}
