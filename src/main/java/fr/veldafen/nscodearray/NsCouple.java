package fr.veldafen.nscodearray;

/**
 * A label/code couple of a code array.
 */
public class NsCouple {

	private final String label;
	private final String code;

	public NsCouple(String label, String code) {
		this.label = label;
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return the couple as a code array row: the code first, then the label.
	 */
	public String[] asArray() {
		// Order is code then label, the reverse of the constructor's order.
		return new String[] { code, label };
	}
}
