/*
 * Drives the SmartCard-HSM key domain and key escrow actions end to end on tokens made by
 * PKIDMExample. Each step creates a service request and runs its action by id, as the portal does,
 * then checks the message, the detail, the stored lifecycle and the token state. setUp runs once:
 * it builds a software CA, attaches signer token UTTA01, places a group signer and its member UTGM
 * on it, and keeps the group signer's key identifier as the UID that member tokens join. The
 * registry and the database are shared by all tests, so each test uses token names of its own.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obleria.example.PKIDMExample.DVCA;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.KeyStore;
import java.util.List;

import opencard.core.service.SmartCard;

import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.example.PKIDMExample;
import org.obleria.example.PKIDMExample.CreateSigner;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowContent;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowContent;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowSharedServiceRequest;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembership;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipContent;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.path.CVCertificateStore;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.persistence.DAOFactoryDatabase;
import org.obleria.pkihsmsrv.HSMService;

/**
 * The SmartCard-HSM service request actions on stand-in tokens, reached as the portal reaches them.
 */
class PKICardJobsTest {
	/**
	 * Registry of attached tokens. A request runs on its token only while the token is attached
	 * here, as createKeyDomainRefusesOfflineWrongOrFullTokens shows.
	 */
	static HSMService hsm;
	static SmartCardHSMProvider signerToken;
	static CVCertificateHolder groupSigner, member;
	static byte[] kdUID;

	@BeforeAll
	static void setUp() throws Exception {
		hsm = PKIDMExample.setUp();
		PKIDMExample.softwareCA(new CVCertificateStore(new DAOFactoryDatabase()));
		signerToken = attached("UTTA01");
		groupSigner = PKIDMExample.hsmSigner(signerToken, DVCA, "UTGS");
		// Creates the member holder UTGM below the group signer on the signer token. Key domain
		// requests below refer to this holder by path.
		new CreateSigner(PKIDMExample.request("member"), signerToken.getSmartCardHSMCardService().getId(), groupSigner.getId(), "UTGM", "FAIL")
				.execute();
		member = PKIDMExample.holder(groupSigner.getPath() + "/UTGM");
		// Tokens that join through the member get a key domain with exactly this UID, as the first
		// test asserts.
		kdUID = groupSigner.getCurrentCertificate().getSubjectPublicKeyIdentifier();
	}

	static SmartCardHSMProvider attached(String name) throws Exception {
		SmartCardHSMProvider token = PKIDMExample.token(name);
		hsm.attach(token);
		return token;
	}

	static JSONActionResult createKeyDomain(SmartCardHSMProvider token) throws Exception {
		// Each call makes a fresh request, so calling it again on the same token fills another key
		// domain slot.
		return PKIDMExample.run(PKIDMExample.keyDomainRequest(token, member).getId(), CreateKeyDomainAction.ACTION);
	}

	/** A token in the key domain of the group signer */
	static SmartCardHSMProvider member(String name) throws Exception {
		SmartCardHSMProvider token = attached(name);
		// Fails the calling test at once if the token could not join, so later steps start from a
		// member token.
		assertEquals("msg.completed", createKeyDomain(token).message);
		return token;
	}

	static int lifecycle(Long srId) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(ServiceRequestDAO.class).getServiceRequest(srId).getLifecycle();
		}
	}

	static KeyDomain keyDomain(SmartCardHSMProvider token) throws Exception {
		// Only the first slot is checked. The tests that call this create at most one key domain
		// on the token.
		return token.getSmartCardHSMCardService().getKeyDomains().get(0);
	}

	static Long deleteRequest(SmartCardHSMProvider token, String uid) {
		IssueKeyDomainMembershipContent content = new IssueKeyDomainMembershipContent();
		content.tokenPath = token.getSmartCardHSMCardService().getId();
		content.keyDomainUID = uid;
		// Deletion reuses the membership process. The UID goes in as a hex string and selects
		// which key domain is deleted.
		return PKIDMExample.request(IssueKeyDomainMembership.PROCESS, content).getId();
	}

	static SendKeyToEscrowSharedServiceRequest sendRequest(SmartCardHSMProvider sender) throws Exception {
		SendKeyToEscrowContent content = new SendKeyToEscrowContent();
		content.tokenPath = sender.getSmartCardHSMCardService().getId();
		// The escrow holder is found by the path tokenPath/UTESC, so PKIDMExample.keyEscrow with
		// that name must have run on the sender.
		content.keyEscrowHolderId = PKIDMExample.holder(content.tokenPath + "/UTESC").getId();
		return (SendKeyToEscrowSharedServiceRequest) PKIDMExample.request(SendKeyToEscrowSharedServiceRequest.PROCESS, content);
	}

	static List<String> aliases(Long sendId) {
		// Reloads the request by id and reads the aliases that the last EnumerateKeysAction stored
		// in its content.
		return PKIDMContext.getServiceRequestFactoryRegistry().getById(sendId, SendKeyToEscrowSharedServiceRequest.class).getContent().aliases;
	}

	/**
	 * Receives keys on the receiver from the sender's escrow UTESC, whose export key is given:
	 * returns the result of the receive action.
	 */
	static JSONActionResult receive(SmartCardHSMProvider receiver, SmartCardHSMProvider sender, XKEKKeyDomain export, String... keys)
			throws Exception {
		ReceiveKeyFromEscrowContent content = new ReceiveKeyFromEscrowContent();
		content.tokenPath = receiver.getSmartCardHSMCardService().getId();
		content.keyEscrowHolderId = PKIDMExample.holder(sender.getSmartCardHSMCardService().getId() + "/UTESC").getId();
		Long receiveId = PKIDMExample.request(ReceiveKeyFromEscrowSharedServiceRequest.PROCESS, content).getId();
		// The exchange key step is asserted complete before keys are sent through the export key
		// domain. The receive action comes last. Its result is returned for the caller to check,
		// but the lifecycle must reach 11 whatever the result is.
		assertEquals("msg.completed", PKIDMExample.run(receiveId, GenerateExchangeKeyAction.ACTION).message);
		PKIDMExample.sendToEscrow(export, receiveId, keys);
		JSONActionResult result = PKIDMExample.run(receiveId, ReceiveKeyFromEscrowAction.ACTION);
		assertEquals(11, lifecycle(receiveId));
		return result;
	}

	@Test
	void createKeyDomainJoinsTheGroupAndDeleteFreesItByUID() throws Exception {
		SmartCardHSMProvider token = attached("UTTD01");
		Long srId = PKIDMExample.keyDomainRequest(token, member).getId();
		// Creation on an attached token completes, moves the request to lifecycle 11 and gives
		// slot 0 the group signer's key identifier as its UID.
		assertEquals("msg.completed", PKIDMExample.run(srId, CreateKeyDomainAction.ACTION).message);
		assertEquals(11, lifecycle(srId));
		assertArrayEquals(kdUID, keyDomain(token).getKeyDomainUID());

		// The one-byte UID 00 matches no key domain on the token, so the delete fails and leaves
		// the domain and the request lifecycle unchanged.
		Long unknownId = deleteRequest(token, "00");
		int lifecycle = lifecycle(unknownId);
		JSONActionResult result = PKIDMExample.run(unknownId, DeleteKeyDomainAction.ACTION);
		assertEquals("msg.failed", result.message);
		assertEquals("Key Domain not deleted", result.detail);
		assertEquals(lifecycle, lifecycle(unknownId));
		assertTrue(keyDomain(token).isCreated());
		// With the real UID, the delete completes, sets lifecycle 12 and frees the slot.
		Long deleteId = deleteRequest(token, HexString.hexifyByteArray(kdUID));
		assertEquals("msg.completed", PKIDMExample.run(deleteId, DeleteKeyDomainAction.ACTION).message);
		assertEquals(12, lifecycle(deleteId));
		assertFalse(keyDomain(token).isCreated());
	}

	@Test
	void createKeyDomainRefusesOfflineWrongOrFullTokens() throws Exception {
		SmartCardHSMProvider offline = attached("UTTE01");
		// Detached at once, so the HSMService no longer holds a provider for this path.
		hsm.detach(offline);
		Long srId = PKIDMExample.keyDomainRequest(offline, member).getId();
		int lifecycle = lifecycle(srId);
		// A token that is not attached gives pending, not failed. Neither the request nor the
		// token changes.
		assertEquals("msg.pending", PKIDMExample.run(srId, CreateKeyDomainAction.ACTION).message);
		assertEquals(lifecycle, lifecycle(srId));
		assertFalse(keyDomain(offline).isCreated());

		IssueKeyDomainMembership sr = PKIDMContext.getServiceRequestFactoryRegistry().getById(srId, IssueKeyDomainMembership.class);
		SmartCard other = new SmartCard(PKIDMExample.token("UTTE02").getSmartCardHSMCardService());
		// Run directly with a card for UTTE02, which is not the request's token, the action throws
		// instead of returning a result.
		ServiceRequestActionException e = assertThrows(ServiceRequestActionException.class, () -> new CreateKeyDomainAction(sr).execute(other));
		assertEquals("Wrong Token presented", e.getMessage());

		SmartCardHSMProvider full = attached("UTTF01");
		// getKeyDomains lists every slot, created or free, so this loop fills each slot once and
		// the next creation finds none free.
		for (int i = 0; i < full.getSmartCardHSMCardService().getKeyDomains().size(); i++) {
			assertEquals("msg.completed", createKeyDomain(full).message);
		}
		JSONActionResult result = createKeyDomain(full);
		assertEquals("msg.failed", result.message);
		assertEquals("No free key domain on token", result.detail);
	}

	@Test
	void enumerateKeysListsTheKeysThatMayGoToEscrow() throws Exception {
		SmartCardHSMProvider sender = member("UTTG01");
		XKEKKeyDomain export = PKIDMExample.keyEscrow(sender, kdUID, "UTESC");
		// Of the keys set up here, enumeration lists only UTOPEN and UTWRAP. It leaves out the key
		// with the one-byte list, the key given 10 in place of -1, the key outside any key domain,
		// the key in the other group's domain and the certificate entry UTCERT.
		PKIDMExample.key(sender, "UTOPEN", kdUID, null, -1);
		PKIDMExample.key(sender, "UTWRAP", kdUID, new byte[] { (byte) 0x84, (byte) 0x92 }, -1);
		PKIDMExample.key(sender, "UTNOWRAP", kdUID, new byte[] { (byte) 0x84 }, -1);
		PKIDMExample.key(sender, "UTCOUNTED", kdUID, null, 10);
		PKIDMExample.key(sender, "UTDEFAULT", null, null, -1);
		CVCertificateHolder otherGroup = PKIDMExample.hsmSigner(signerToken, DVCA, "UTGO");
		new CreateSigner(PKIDMExample.request("member"), signerToken.getSmartCardHSMCardService().getId(), otherGroup.getId(), "UTGN", "FAIL")
				.execute();
		PKIDMExample.run(PKIDMExample.keyDomainRequest(sender, PKIDMExample.holder(otherGroup.getPath() + "/UTGN")).getId(),
				CreateKeyDomainAction.ACTION);
		PKIDMExample.key(sender, "UTOTHERKD", otherGroup.getCurrentCertificate().getSubjectPublicKeyIdentifier(), null, -1);
		// Shows that UTOTHERKD does sit in a key domain, so its absence from the list comes from
		// that domain being another group's.
		assertNotNull(sender.getSmartCardHSMCardService().getSmartCardHSMEntry("UTOTHERKD").getKey().getKeyDomain());
		KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", sender);
		ks.load(null);
		ks.setCertificateEntry("UTCERT", groupSigner.getCurrentCertificate());
		SendKeyToEscrowSharedServiceRequest sr = sendRequest(sender);
		assertEquals("msg.completed", PKIDMExample.run(sr.getId(), EnumerateKeysAction.ACTION).message);
		assertEquals(List.of("UTOPEN", "UTWRAP"), aliases(sr.getId()));

		SmartCardHSMProvider receiver = member("UTTG02");
		assertEquals("msg.completed", receive(receiver, sender, export, "UTOPEN").message);
		// Enumerating again after UTTG02 has received UTOPEN stores a new list without it.
		PKIDMExample.run(sr.getId(), EnumerateKeysAction.ACTION);
		assertEquals(List.of("UTWRAP"), aliases(sr.getId()));
	}

	@Test
	void cardSessionRunsTheActionOnThePresentedToken() throws Exception {
		SmartCardHSMProvider sender = member("UTTH01");
		PKIDMExample.keyEscrow(sender, kdUID, "UTESC");
		PKIDMExample.key(sender, "UTCARD", kdUID, null, -1);
		SendKeyToEscrowSharedServiceRequest sr = sendRequest(sender);
		// Runs the action straight on a card for the sender, without the HSMService lookup, and
		// stores the same alias list.
		new EnumerateKeysAction(sr).execute(new SmartCard(sender.getSmartCardHSMCardService()));
		assertEquals(List.of("UTCARD"), aliases(sr.getId()));
	}

	@Test
	void escrowMovesKeysToTheReceivingTokenOnlyOnce() throws Exception {
		SmartCardHSMProvider sender = member("UTTK01"), receiver = member("UTTK02");
		XKEKKeyDomain export = PKIDMExample.keyEscrow(sender, kdUID, "UTESC");
		for (String label : new String[] { "UTMOVE1", "UTMOVE2", "UTMOVE3" }) {
			PKIDMExample.key(sender, label, kdUID, null, -1);
		}
		// The first receive moves two of the three keys. The moved key keeps its key id, and the
		// exchange key UTESC.exchange is not left on the receiver.
		assertEquals("msg.completed", receive(receiver, sender, export, "UTMOVE1", "UTMOVE2").message);
		SmartCardHSMCardService received = receiver.getSmartCardHSMCardService();
		assertArrayEquals(sender.getSmartCardHSMCardService().getSmartCardHSMEntry("UTMOVE1").getKey().getKeyId(),
				received.getSmartCardHSMEntry("UTMOVE1").getKey().getKeyId());
		assertNotNull(received.getSmartCardHSMEntry("UTMOVE2"));
		assertNull(received.getSmartCardHSMEntry("UTESC.exchange"));

		// Asking again for UTMOVE1, already received, together with UTMOVE3 still completes and
		// brings UTMOVE3 over.
		assertEquals("msg.completed", receive(receiver, sender, export, "UTMOVE1", "UTMOVE3").message);
		assertNotNull(received.getSmartCardHSMEntry("UTMOVE3"));
	}
}
