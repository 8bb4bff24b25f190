/*
 * Runs HQL and native SQL queries through Hibernate sessions opened from a SessionFactory, which
 * must be set with setSf before any query. Each call opens its own session, converts the rows into
 * couples while the session is open, and then closes it.
 */
package fr.veldafen.nscodearray.bridges;

import fr.veldafen.nscodearray.NsCouple;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class SessionFactoryBridge extends AbstractBridge implements JPABridge {

	/**
	 * Stays null until setSf is called, so any query before that fails.
	 */
	private SessionFactory sf;

	public SessionFactory getSf() {
		return sf;
	}

	public void setSf(SessionFactory sf) {
		this.sf = sf;
	}

	@Override
	public List<NsCouple> executeQuery(String aQuery) {
		// A new session is opened on each call and closed once the rows are read.
		try (Session session = sf.openSession()) {
			Query searchQuery = session.createQuery(aQuery);
			List<Object[]> list = searchQuery.list();
			return convertToCouples(list);
		}
	}

	@Override
	public List<NsCouple> executeSqlQuery(String aQuery) {
		try (Session session = sf.openSession()) {
			// SQL rows come back as arrays in select-list order, so the key column must be
			// selected first.
			Query searchQuery = session.createSQLQuery(aQuery);
			List<Object[]> list = searchQuery.list();
			return convertToCouples(list);
		}
	}

}
