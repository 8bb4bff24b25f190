/*
 * Defines a code array read from persistent objects: NsCodeArray runs the JPQL built by
 * getJPQLStatement through its JPA bridge and turns each returned couple into a code and label
 * row. The filter and ordering fields are optional.
 */
package fr.veldafen.nscodearray;

public class ObjectCodeArrayInfo implements NsCodeArrayDataDefinition {
	
	private String className;   // Name of the Object in the PU
	
	private String keyProperty; //  Cle (code)
	
	private String labelProperty; //  Valeur (label)

	private String where; 
	private String orderBy;
	private String orderdirection;

	@Override
	public boolean isValid() {
		// Only nulls are rejected; empty names still count as valid.
		return (className != null && keyProperty != null && labelProperty != null); 
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getKeyProperty() {
		return keyProperty;
	}

	public void setKeyProperty(String keyProperty) {
		this.keyProperty = keyProperty;
	}

	public String getLabelProperty() {
		return labelProperty;
	}

	public void setLabelProperty(String labelProperty) {
		this.labelProperty = labelProperty;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getOrderby() {
		return orderBy;
	}

	public void setOrderby(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderdirection() {
		return orderdirection;
	}

	public void setOrderdirection(String orderdirection) {
		this.orderdirection = orderdirection;
	}

	public String getJPQLStatement() {
		
		// Each optional clause goes on its own line, and a direction is added only after an order
		// by. E.g. Country, code, name, orderBy name, direction desc gives select code, name from
		// Country, then order by name desc.
		String statement = "select " + this.keyProperty + ", " 
		+ this.labelProperty + " from " + this.className;

		if(where != null && where.isEmpty()==false) {
			statement += "\n where " + where;
		}

		if(orderBy != null && orderBy.isEmpty()==false) {
			statement += "\n order by " + orderBy;
			if(orderdirection != null && orderdirection.isEmpty()==false) {
				statement += " " + orderdirection;
			}
		}

		return statement;
	}

}
