package fr.veldafen.nscodearray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.veldafen.nscodearray.bridges.DataSourceBridge;
import fr.veldafen.nscodearray.bridges.EntityManagerBridge;
import fr.veldafen.nscodearray.bridges.JPABridge;
import fr.veldafen.nscodearray.bridges.NatOrbOverSessionFactoryBridge;
import fr.veldafen.nscodearray.bridges.SessionFactoryBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The jobs of NsCodeArray, started by the example's Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:nscodearray-example.xml")
public class NsCodeArrayTest {

	private static final String[][] COUNTRIES = { { "FR", "France" }, { "DE", "Germany" }, { "IT", "Italy" } };
	private static final String[][] COLORS = { { "B", "Blue" }, { "G", "Green" }, { "R", "Red" } };
	private static final String[][] OTHER_ROWS = { { "1", "One" }, { "2", "Two" } };

	@Autowired
	private NsCodeArray nsCodeArray;
	@Autowired
	private EntityManagerBridge emBridge;
	@Autowired
	private SessionFactoryBridge sfBridge;

	@Test
	public void startLoadsEachKindOfDefinition() {
		assertArrayEquals(new String[][] { { "FR", "Français" }, { "EN", "English" } }, NsCodeArray.getCodeArray("LANG"));
		assertArrayEquals(COUNTRIES, NsCodeArray.getCodeArray("COUNTRY"));
		assertArrayEquals(COLORS, NsCodeArray.getCodeArray("COLOR"));
	}

	@Test
	public void undefinedNameGivesNullAndDroppedArrayIsReloaded() {
		assertNull(NsCodeArray.getCodeArray("UNDEFINED"));
		assertReloadedFromDefinition("COUNTRY", COUNTRIES);
	}

	@Test
	public void tableAndObjectDefinitionsLoadThroughEachBridge() {
		JPABridge defaultBridge = nsCodeArray.getJPABridge();
		DataSourceBridge dsBridge = nsCodeArray.getDsBridge();
		assertTrue(defaultBridge instanceof NatOrbOverSessionFactoryBridge);
		try {
			assertReloadedFromDefinition("COUNTRY", COUNTRIES);
			assertReloadedFromDefinition("COLOR", COLORS);
			nsCodeArray.setDsBridge(null);
			for (JPABridge bridge : new JPABridge[] { defaultBridge, emBridge, sfBridge }) {
				nsCodeArray.setJPABridge(bridge);
				assertReloadedFromDefinition("COUNTRY", COUNTRIES);
				assertReloadedFromDefinition("COLOR", COLORS);
			}
		} finally {
			nsCodeArray.setJPABridge(defaultBridge);
			nsCodeArray.setDsBridge(dsBridge);
		}
	}

	@Test
	public void invalidDefinitionIsSkipped() {
		assertNull(NsCodeArray.getCodeArray("BROKEN"));
		assertArrayEquals(COUNTRIES, NsCodeArray.getCodeArray("COUNTRY"));

		CodeArrayInfo emptyKey = new CodeArrayInfo();
		emptyKey.setTable("COUNTRY");
		emptyKey.setKey("");
		emptyKey.setLabel("LABEL");
		NsCodeArray.getCodeArrayFromBean("EMPTY_KEY", emptyKey);
		assertNull(NsCodeArray.getCodeArray("EMPTY_KEY"));

		ObjectCodeArrayInfo noClass = new ObjectCodeArrayInfo();
		noClass.setKeyProperty("code");
		noClass.setLabelProperty("label");
		NsCodeArray.getCodeArrayFromBean("NO_CLASS", noClass);
		assertNull(NsCodeArray.getCodeArray("NO_CLASS"));
	}

	/** Replaces the array by other rows, then checks that refreshCodeArrayImmediate loads its definition's rows again. */
	private static void assertReloadedFromDefinition(String name, String[][] expected) {
		NsCodeArray.storeCodeArray(name, OTHER_ROWS);
		NsCodeArray.refreshCodeArrayImmediate(name);
		assertArrayEquals(expected, NsCodeArray.getCodeArray(name));
	}
}
