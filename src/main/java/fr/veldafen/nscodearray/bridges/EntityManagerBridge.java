/*
 * Runs JPQL and native SQL queries through a container-injected EntityManager and converts each
 * result row, read as key then display value, into a couple using the inherited conversion.
 */
package fr.veldafen.nscodearray.bridges;

import fr.veldafen.nscodearray.NsCouple;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class EntityManagerBridge extends AbstractBridge implements JPABridge {

	@PersistenceContext
	private EntityManager em;

	public EntityManager getEm() {
		return em;
	}

	@Override
	public List<NsCouple> executeQuery(String aQuery) {
		Query searchQuery = em.createQuery(aQuery);
		List<Object []> list = searchQuery.getResultList();
		return convertToCouples(list);
	}

	@Override
	public List<NsCouple> executeSqlQuery(String aQuery) {
		// Native rows arrive as arrays in select-list order, so the key column must come first.
		Query nativeQuery = em.createNativeQuery(aQuery);
		return convertToCouples(nativeQuery.getResultList());
	}
}
