package fr.veldafen.nscodearray.example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The persistent class of the example's ObjectCodeArrayInfo.
 */
@Entity
@Table(name = "COLOR")
public class Color {

	/**
	 * The fields code and label are the property names the test's object definitions use.
	 */
	@Id
	private String code;

	private String label;
}
