/*
 * Stand-in for NatOrb, an outside ORM that no registry serves: a small working replacement
 * written from the calls of NatOrbOverSessionFactoryBridge. The shared session runs over a
 * Hibernate SessionFactory configured by hibernate.cfg.xml on the class path.
 */
package fr.natsys.natorb.utils;

import fr.natsys.natorb.NatOrbSession;

import org.hibernate.cfg.Configuration;

public class NatOrbUtil {

	private static NatOrbSession session;

	/** The shared session, built on the first call. */
	public static synchronized NatOrbSession getSession() {
		if (session == null) {
			session = new NatOrbSession(new Configuration().configure().buildSessionFactory().openSession());
		}
		return session;
	}
}
