/*
 * Defines the database schema as public static SQL strings and provides recreateTables, which
 * drops every table and rebuilds it on one Jdbi handle. Holder, Signer, KeyEscrow, Request and
 * Certificate form a chain of cascading deletes rooted at Holder. Subject, Role, ServiceRequest,
 * Token and AssignedRole link people, roles and requests. Subject and ServiceRequest reference
 * each other, so that link is added by a separate ALTER statement once both tables exist, and the
 * creation order in recreateTables must respect this.
 */
package org.obleria.pkidb.jdbi;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;

public class Util {

	/**
	 * Deleting a Holder cascades to its certificates. The unique key lets one holder reuse a
	 * serial only under different linkDir values; for example, serial "01" can appear once with
	 * linkDir 0 and once with linkDir 1.
	 */
	public static String createCertificate = "CREATE TABLE IF NOT EXISTS Certificate " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," +
										"	holderId MEDIUMINT UNSIGNED NOT NULL REFERENCES Holder(id)," + 
										"	serviceRequestId MEDIUMINT UNSIGNED REFERENCES ServiceRequest(id)," + 
										"	expiry BIGINT," +
										"	status SMALLINT NOT NULL DEFAULT 0," +
										"	revocationDate TIMESTAMP NULL," +
										"	invalidityDate TIMESTAMP NULL," +
										"	serial VARCHAR(100) NOT NULL," +
										"	linkDir SMALLINT NOT NULL," +
										"	keyId VARBINARY(64)," +
										"	bytes VARBINARY(8192) NOT NULL," +
										"	PRIMARY KEY (id)," +
										"	UNIQUE (holderId, serial, linkDir)," +
										"	FOREIGN KEY (holderId) REFERENCES Holder(id) ON DELETE CASCADE)";

	/**
	 * Neither name nor content is unique or required, so several rows may share a name, and
	 * lookups by name can return more than one row.
	 */
	public static String createConfiguration = "CREATE TABLE IF NOT EXISTS Configuration " + 
			"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," +
			"	name VARCHAR(250)," +
			"	content LONGTEXT,"+
			"	PRIMARY KEY (id))";

	/**
	 * Holders form a tree through parentId, and deleting a parent cascades to every descendant.
	 * The cascades in Certificate, Signer and Request then remove those holders' rows as well.
	 * Deleting the linked Subject only clears subjectId. Under the usual SQL rule, NULL parentIds
	 * never clash in the unique key, so root holders with the same certificateType and name are
	 * not rejected.
	 */
	public static String createHolder = "CREATE TABLE IF NOT EXISTS Holder ( " + 
										"id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT, " +
										"type VARCHAR(20), " +
										"certificateType SMALLINT UNSIGNED NOT NULL, " +
										"parentId MEDIUMINT UNSIGNED," +
										"	name VARCHAR(100)," +
										"	subjectId MEDIUMINT UNSIGNED REFERENCES Subject(id)," +
										"	signerNo MEDIUMINT UNSIGNED," +
										"	certId MEDIUMINT UNSIGNED," +
										"	UNIQUE (certificateType, parentId, name)," +
										"	PRIMARY KEY (id)," +
										"	content LONGTEXT," +
										"	FOREIGN KEY (parentId) REFERENCES Holder(id) ON DELETE CASCADE," +
										"	FOREIGN KEY (subjectId) REFERENCES Subject(id) ON DELETE SET NULL)";

	/**
	 * Each request row must have a holder, a keyId and up to 4096 bytes, and it is removed when
	 * its holder is deleted.
	 */
	public static String createRequest = "CREATE TABLE IF NOT EXISTS Request " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	holderId MEDIUMINT UNSIGNED NOT NULL REFERENCES Holder(id)," + 
										"	keyId VARBINARY(64) NOT NULL," + 
										"	bytes VARBINARY(4096) NOT NULL," + 
										"	PRIMARY KEY (id)," + 
										"	FOREIGN KEY (holderId) REFERENCES Holder(id) ON DELETE CASCADE)";

	/**
	 * Role names are unique. managingRoleId points to another Role row, so roles can form a
	 * management hierarchy. requiresApproval defaults to 0.
	 */
	public static String createRole = "CREATE TABLE IF NOT EXISTS Role " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	name VARCHAR(100) NOT NULL," + 
										"	managingRoleId MEDIUMINT UNSIGNED REFERENCES Role(id)," +
										"	requiresApproval SMALLINT NOT NULL DEFAULT 0," +
										"	PRIMARY KEY (id)," + 
										"	UNIQUE (name));";

	/**
	 * The composite primary key allows one row per subject–role pair, so assigning the same role
	 * twice fails with a duplicate-key error instead of adding a second row.
	 */
	public static String createAssignedRole = "CREATE TABLE IF NOT EXISTS AssignedRole " + 
										"(	subjectId MEDIUMINT UNSIGNED NOT NULL REFERENCES Subject(id)," + 
										"	roleId MEDIUMINT UNSIGNED NOT NULL REFERENCES Role(id)," + 
										"	serviceRequestId MEDIUMINT UNSIGNED REFERENCES ServiceRequest(id)," +
										"	PRIMARY KEY (subjectId, roleId));";

	/**
	 * Requests can nest through parentServiceRequestId. The foreign keys to ServiceRequest and
	 * Subject have no ON DELETE action, so deleting a referenced subject or parent request is
	 * refused while rows still point at it. lifecycle starts at 1 and created is set on insert.
	 */
	public static String createServiceRequest = "CREATE TABLE IF NOT EXISTS ServiceRequest " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	parentServiceRequestId MEDIUMINT UNSIGNED REFERENCES ServiceRequest(id)," + 
										"	process VARCHAR(250)," + 
										"	title VARCHAR(250)," + 
										"	details VARCHAR(250)," + 
										"	state VARCHAR(250)," + 
										"	lifecycle MEDIUMINT NOT NULL DEFAULT 1," + 
										"	originatorId MEDIUMINT UNSIGNED REFERENCES Subject(id)," + 
										"	recipientId MEDIUMINT UNSIGNED REFERENCES Subject(id)," + 
										"	messageId VARCHAR(250)," +
										"	assignedToRole MEDIUMINT UNSIGNED REFERENCES Role(id)," + 
										"	created TIMESTAMP DEFAULT NOW(),"+
										"	due TIMESTAMP NULL,"+
										"	content LONGTEXT," +
										"	PRIMARY KEY (id)," + 
										"	FOREIGN KEY (parentServiceRequestId) REFERENCES ServiceRequest(id)," + 
										"	FOREIGN KEY (originatorId) REFERENCES Subject(id)," + 
										"	FOREIGN KEY (recipientId) REFERENCES Subject(id))";

	/**
	 * Rows record one transition of a request, its lifecycle, state and time. Without a cascade, a
	 * ServiceRequest cannot be deleted while its state rows exist.
	 */
	public static String createServiceRequestState = "CREATE TABLE IF NOT EXISTS ServiceRequestState " + 
			"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
			"	serviceRequestId MEDIUMINT UNSIGNED REFERENCES ServiceRequest(id)," + 
			"	lifecycle MEDIUMINT NOT NULL," + 
			"	state VARCHAR(250)," + 
			"	transitionTime TIMESTAMP DEFAULT NOW(),"+
			"	caseHandlerId MEDIUMINT UNSIGNED REFERENCES Subject(id)," + 
			"	content LONGTEXT," +
			"	PRIMARY KEY (id)," + 
			"	FOREIGN KEY (serviceRequestId) REFERENCES ServiceRequest(id)," + 
			"	FOREIGN KEY (caseHandlerId) REFERENCES Subject(id))";


	/**
	 * Signer names are unique within one holder, and signers are deleted with their holder, which
	 * in turn removes their KeyEscrow rows.
	 */
	public static String createSigner = "CREATE TABLE IF NOT EXISTS Signer " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	holderId MEDIUMINT UNSIGNED NOT NULL REFERENCES Holder(id)," + 
										"	name VARCHAR(100) NOT NULL," + 
										"	keyId VARBINARY(64)," + 
										"	keyDomain VARBINARY(32)," + 
										"	keyblob VARBINARY(4096)," + 
										"	content LONGTEXT," + 
										"	PRIMARY KEY (id)," + 
										"	UNIQUE (holderId, name)," + 
										"	FOREIGN KEY (holderId) REFERENCES Holder(id) ON DELETE CASCADE)";

	/**
	 * email and the (type, name) pair must each be unique. assuranceLevel and lifecycle both
	 * default to 0.
	 */
	public static String createSubject = "CREATE TABLE IF NOT EXISTS Subject " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	email VARCHAR(100)," + 
										"	name VARCHAR(100)," + 
										"	type VARCHAR(20)," + 
										"	assuranceLevel MEDIUMINT UNSIGNED NOT NULL DEFAULT 0," +
										"	managedByRoleId MEDIUMINT UNSIGNED REFERENCES Role(id)," +
										"	lifecycle MEDIUMINT UNSIGNED NOT NULL DEFAULT 0,"+
										"	serviceRequestId MEDIUMINT UNSIGNED,"+ /* foreign key added later to solve circular dependency */
										"	content LONGTEXT," +
										"	PRIMARY KEY (id)," + 
										"	UNIQUE (email)," + 
										"	UNIQUE (type, name))";

	/**
	 * Must run after createServiceRequest, because the constraint names ServiceRequest. IF NOT
	 * EXISTS lets it run again without failing once Subject_FK is present.
	 */
	public static String addSubjectForeignKey = "ALTER TABLE Subject "
			+ "ADD CONSTRAINT Subject_FK "
			+ "FOREIGN KEY IF NOT EXISTS (serviceRequestId) "
			+ "REFERENCES ServiceRequest(id);";

	/**
	 * Removes the constraint by the name Subject_FK that addSubjectForeignKey gives it. IF EXISTS
	 * makes this a no-op when the constraint is absent.
	 */
	public static String dropSubjectForeignKey = "ALTER TABLE Subject DROP FOREIGN KEY IF EXISTS Subject_FK";
	
	/**
	 * Each token path may appear only once. Deleting the linked Subject or ServiceRequest keeps
	 * the token but clears that column.
	 */
	public static String createToken = "CREATE TABLE IF NOT EXISTS Token " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	path VARCHAR(100) NOT NULL," + 
										"	subjectId MEDIUMINT UNSIGNED REFERENCES Subject(id)," +
										"	lastSeen TIMESTAMP DEFAULT NOW(),"+
										"	keyDomain VARBINARY(20)," +
										"	serviceRequestId MEDIUMINT UNSIGNED REFERENCES ServiceRequest(id)," + 
										"	lastSeenAt VARCHAR(100)," +
										"	type BIGINT," +
										"	certId MEDIUMINT UNSIGNED," +
										"	online SMALLINT NOT NULL DEFAULT 0," +
										"	PRIMARY KEY (id)," + 
										"	unique (path),"+ /* path must be unique */
										"	FOREIGN KEY (serviceRequestId) REFERENCES ServiceRequest(id) ON DELETE SET NULL," + 
										"	FOREIGN KEY (subjectId) REFERENCES Subject(id) ON DELETE SET NULL)";

	/**
	 * Joins a token to a service request, and the row disappears when either side is deleted.
	 */
	public static String createTokenAction = "CREATE TABLE IF NOT EXISTS TokenAction " + 
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," + 
										"	tokenId MEDIUMINT UNSIGNED REFERENCES Token(id)," + 
										"	serviceRequestId MEDIUMINT UNSIGNED REFERENCES ServiceRequest(id)," + 
										"	PRIMARY KEY (id)," + 
										"	FOREIGN KEY (tokenId) REFERENCES Token(id) ON DELETE CASCADE," + 
										"	FOREIGN KEY (serviceRequestId) REFERENCES ServiceRequest(id) ON DELETE CASCADE)";

	/**
	 * Keys held in escrow for a signer. Deleting the signer also deletes its escrowed keys.
	 */
	public static String createKeyEscrow = "CREATE TABLE IF NOT EXISTS KeyEscrow " +
										"(	id MEDIUMINT UNSIGNED NOT NULL AUTO_INCREMENT," +
										"	signerId MEDIUMINT UNSIGNED NOT NULL REFERENCES Signer(id)," +
										"	keyId VARBINARY(64)," +
										"	name VARCHAR(100)," +
										"	keyblob VARBINARY(4096)," +
										"	PRIMARY KEY (id)," +
										"	FOREIGN KEY (signerId) REFERENCES Signer(id) ON DELETE CASCADE)";

	/**
	 * Destroys all stored data: every table is dropped and recreated empty. The handle is closed
	 * by try-with-resources even when a statement throws.
	 */
	public static void recreateTables(Jdbi jdbi) {
		try (Handle handle = jdbi.open()) {
			try {
				// Disabling checks lets the drop and the cyclic Subject/ServiceRequest constraint
				// proceed in any order. If the server rejects this statement, the error is
				// swallowed and the run continues with checks on.
				handle.execute("SET FOREIGN_KEY_CHECKS=0;");
			} catch(UnableToExecuteStatementException e) {}
			
			// Tables are listed with children before the parents they reference, for example
			// KeyEscrow before Signer and TokenAction before Token.
			handle.execute("DROP TABLE IF EXISTS KeyEscrow, TokenAction, Token, Configuration, Certificate, ServiceRequestState, ServiceRequest, Request, Signer, Holder, AssignedRole, Subject, Role");
			// Each table is created after every table its foreign keys name. Role comes first,
			// then Subject without its ServiceRequest link, then Holder, which needs Subject.
			handle.execute(createRole);
			handle.execute(createSubject);
			handle.execute(createHolder);
			handle.execute(createSigner);
			handle.execute(createKeyEscrow);
			handle.execute(createRequest);
			handle.execute(createServiceRequest);
			// Adds the Subject→ServiceRequest link now that both tables exist, which closes the
			// cycle.
			handle.execute(addSubjectForeignKey);
			handle.execute(createServiceRequestState);
			handle.execute(createAssignedRole);
			handle.execute(createCertificate);
			handle.execute(createConfiguration);
			handle.execute(createToken);
			handle.execute(createTokenAction);
			
			// Restores checking. Unlike the earlier SET, this statement is not wrapped, so a
			// failure here propagates to the caller.
			handle.execute("SET FOREIGN_KEY_CHECKS=1;");
		}
	}

}
