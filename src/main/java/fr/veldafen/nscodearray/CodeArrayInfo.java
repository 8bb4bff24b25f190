package fr.veldafen.nscodearray;

/**
 * A code array that is loaded from a DB table: its key (code) and label columns.
 */
public class CodeArrayInfo implements NsCodeArrayDataDefinition {

	private String table;

	private String key; //  Cle (code)

	private String label; //  Valeur (label)

	@Override
	public boolean isValid() {
		// An empty string counts as unset, like null, so a definition with an empty column is
		// skipped.
		return isSet(table) && isSet(key) && isSet(label);
	}

	private static boolean isSet(String value) {
		return value != null && !value.isEmpty();
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String toStatementString() {
		// The key column comes first, so each row reads code, then label.
		return "select " + key + ", " + label + " from " + table;
	}
}
