package fr.veldafen.nscodearray.bridges;

import fr.natsys.natorb.NatOrbSession;
import fr.natsys.natorb.utils.NatOrbUtil;
import fr.veldafen.nscodearray.NsCouple;

import java.util.List;

public class NatOrbOverSessionFactoryBridge extends AbstractBridge implements JPABridge {

	@Override
	public List<NsCouple> executeQuery(String aQuery) {
		// The session comes from the shared utility and is not closed here.
		NatOrbSession session = NatOrbUtil.getSession();

		// Rows must hold the key first and the display value second, as the conversion expects.
		List<Object[]> list = session.executeORMStatment(aQuery);
		return convertToCouples(list);
	}

	@Override
	public List<NsCouple> executeSqlQuery(String aQuery) {
		NatOrbSession session = NatOrbUtil.getSession();
		List<Object[]> results = session.executeSQLStatment(aQuery);
		return convertToCouples(results);

	}
}
