package fr.veldafen.nscodearray.bridges;

import fr.veldafen.nscodearray.NsCouple;

import java.util.ArrayList;
import java.util.List;

public class AbstractBridge {

	protected final List<NsCouple> convertToCouples ( List<Object []> aList ) {
		List<NsCouple> results = new ArrayList<NsCouple>();
		for (Object[] o : aList) {
			// Each row must be an array of at least two columns: column 0 is the key and column 1
			// is the display value, so the couple, label first, takes them swapped.
			results.add( new NsCouple(String.valueOf(o[1]), String.valueOf(o[0]) ));
		}
		return results;
	}
}
