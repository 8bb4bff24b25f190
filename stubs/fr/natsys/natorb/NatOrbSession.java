/*
 * Stand-in for NatOrb, an outside ORM that no registry serves: a small working replacement
 * written from the calls of NatOrbOverSessionFactoryBridge. It runs the statements through a
 * Hibernate session.
 */
package fr.natsys.natorb;

import java.util.List;

import org.hibernate.Session;

public class NatOrbSession {

	private final Session session;

	public NatOrbSession(Session session) {
		this.session = session;
	}

	/** Runs an ORM (HQL/JPQL) statement and returns its rows. */
	@SuppressWarnings("unchecked")
	public List<Object[]> executeORMStatment(String statement) {
		return session.createQuery(statement).list();
	}

	/** Runs a native SQL statement and returns its rows. */
	@SuppressWarnings("unchecked")
	public List<Object[]> executeSQLStatment(String statement) {
		return session.createNativeQuery(statement).list();
	}
}
