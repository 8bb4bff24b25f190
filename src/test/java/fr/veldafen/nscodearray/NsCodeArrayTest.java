/*
 * Runs NsCodeArray against the example Spring context and checks each of its jobs: loading the
 * defined arrays, lookups, the map and list views, stored and per-session arrays, and refresh
 * timing. All tests share one context and the static NsCodeArray state. JUnit 4 fixes no order
 * between tests, so any test that swaps a bridge, the config or the refresh delay puts it back in
 * a finally block.
 */
package fr.veldafen.nscodearray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.veldafen.nscodearray.bridges.DataSourceBridge;
import fr.veldafen.nscodearray.bridges.EntityManagerBridge;
import fr.veldafen.nscodearray.bridges.JPABridge;
import fr.veldafen.nscodearray.bridges.NatOrbOverSessionFactoryBridge;
import fr.veldafen.nscodearray.bridges.SessionFactoryBridge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.hibernate.stat.Statistics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The jobs of NsCodeArray, started by the example's Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:nscodearray-example.xml")
public class NsCodeArrayTest {

	/**
	 * Rows the example definitions are expected to load, with the code first and then the label;
	 * OTHER_ROWS matches no definition and serves as overwrite data.
	 */
	private static final String[][] COUNTRIES = { { "FR", "France" }, { "DE", "Germany" }, { "IT", "Italy" } };
	private static final String[][] COLORS = { { "B", "Blue" }, { "G", "Green" }, { "R", "Red" } };
	private static final String[][] OTHER_ROWS = { { "1", "One" }, { "2", "Two" } };

	@Autowired
	private NsCodeArray nsCodeArray;
	@Autowired
	private EntityManagerBridge emBridge;
	@Autowired
	private SessionFactoryBridge sfBridge;
	@Autowired
	private DataSource dataSource;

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
		// The context's default JPA bridge is expected to be the NatOrb one.
		assertTrue(defaultBridge instanceof NatOrbOverSessionFactoryBridge);
		Statistics sessions = sfBridge.getSf().getStatistics();
		// Hibernate statistics stay off until enabled, and the open and close counts checked at
		// the end need them.
		sessions.setStatisticsEnabled(true);
		try {
			assertReloadedFromDefinition("COUNTRY", COUNTRIES);
			assertReloadedFromDefinition("COLOR", COLORS);
			// With the DataSource bridge removed, table definitions must also load through the JPA
			// bridge, so each loop pass covers both kinds of definition on that bridge.
			nsCodeArray.setDsBridge(null);
			for (JPABridge bridge : new JPABridge[] { defaultBridge, emBridge, sfBridge }) {
				nsCodeArray.setJPABridge(bridge);
				assertReloadedFromDefinition("COUNTRY", COUNTRIES);
				assertReloadedFromDefinition("COLOR", COLORS);
			}
			// Equal counts mean that every session the reloads above opened was closed again.
			assertEquals("SessionFactoryBridge closes its sessions", sessions.getSessionOpenCount(), sessions.getSessionCloseCount());
		} finally {
			nsCodeArray.setJPABridge(defaultBridge);
			nsCodeArray.setDsBridge(dsBridge);
		}
	}

	@Test
	public void invalidDefinitionIsSkipped() {
		// BROKEN is defined in the context, yet no array is expected for it, while the valid
		// definitions beside it still load.
		assertNull(NsCodeArray.getCodeArray("BROKEN"));
		assertArrayEquals(COUNTRIES, NsCodeArray.getCodeArray("COUNTRY"));

		CodeArrayInfo emptyKey = new CodeArrayInfo();
		emptyKey.setTable("COUNTRY");
		emptyKey.setKey("");
		emptyKey.setLabel("LABEL");
		// An empty key fails isValid, which needs table, key and label all non-null and non-empty,
		// so no array is stored.
		NsCodeArray.getCodeArrayFromBean("EMPTY_KEY", emptyKey);
		assertNull(NsCodeArray.getCodeArray("EMPTY_KEY"));

		ObjectCodeArrayInfo noClass = new ObjectCodeArrayInfo();
		noClass.setKeyProperty("code");
		noClass.setLabelProperty("label");
		// With no class set, this definition is expected to be skipped as well.
		NsCodeArray.getCodeArrayFromBean("NO_CLASS", noClass);
		assertNull(NsCodeArray.getCodeArray("NO_CLASS"));
	}

	@Test
	public void codeValueIsTheLabelOfTheCode() {
		assertEquals("Germany", NsCodeArray.getCodeValue("COUNTRY", "DE"));
		// The array holds FR, yet fr finds Français, so the test expects code lookup to ignore
		// case.
		assertEquals("Français", NsCodeArray.getCodeValue("LANG", "fr"));
		assertNull(NsCodeArray.getCodeValue("COUNTRY", "XX"));
	}

	@Test
	public void mapAndListViews() {
		// The map view is keyed by label with the code as value, the reverse of a row.
		Map<String, String> labelToCode = new LinkedHashMap<String, String>();
		labelToCode.put("France", "FR");
		labelToCode.put("Germany", "DE");
		labelToCode.put("Italy", "IT");
		assertEquals(labelToCode, NsCodeArray.getCodeArrayAsMap("COUNTRY"));

		List<NsCouple> couples = NsCodeArray.getCodeArrayAsList("COUNTRY");
		assertEquals(3, couples.size());
		// Index 1 is the second row, DE and Germany, so the list keeps the row order.
		assertEquals("Germany", couples.get(1).getLabel());
		assertEquals("DE", couples.get(1).getCode());
	}

	@Test
	public void storedArraysAreReadBack() {
		NsCodeArray.storeCodeArray("STORED", OTHER_ROWS);
		assertArrayEquals(OTHER_ROWS, NsCodeArray.getCodeArray("STORED"));

		Map<String, String> labelToCode = new LinkedHashMap<String, String>();
		labelToCode.put("One", "1");
		labelToCode.put("Two", "2");
		NsCodeArray.storeCodeArrayAsMap("STORED_MAP", labelToCode);
		// Storing the label-to-code map gives rows with the code first: the entry "One" to "1"
		// becomes {"1", "One"}.
		assertArrayEquals(OTHER_ROWS, NsCodeArray.getCodeArray("STORED_MAP"));

		NsCodeArray.storeCodeArrayAsList("STORED_LIST", NsCodeArray.getCodeArrayAsList("STORED"));
		assertArrayEquals(OTHER_ROWS, NsCodeArray.getCodeArray("STORED_LIST"));
		assertEquals("Two", NsCodeArray.getCodeValue("STORED_LIST", "2"));
	}

	@Test
	public void sessionArrayIsReadInItsSessionOnly() {
		Object config = ReflectionTestUtils.getField(nsCodeArray, "config");
		try {
			// Each MockHttpServletRequest brings its own new session, so each bind gives a new
			// session id.
			bindNewSession();
			NsCodeArray.storeSessionCodeArray("SESSION", OTHER_ROWS);
			assertArrayEquals(OTHER_ROWS, NsCodeArray.getCodeArray("SESSION"));
			bindNewSession();
			assertNull(NsCodeArray.getCodeArray("SESSION"));

			// Without an NsConfigBasic bean, the array is shared by all sessions
			ReflectionTestUtils.setField(nsCodeArray, "config", null);
			NsCodeArray.storeSessionCodeArray("SHARED", OTHER_ROWS);
			bindNewSession();
			assertArrayEquals(OTHER_ROWS, NsCodeArray.getCodeArray("SHARED"));
		} finally {
			ReflectionTestUtils.setField(nsCodeArray, "config", config);
			// Clears the bound request so that later tests run with no session, as outside a
			// request.
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	public void refreshFollowsTheRefreshDelay() throws InterruptedException {
		NsCodeArray.storeCodeArray("REFRESHED", OTHER_ROWS);
		// At the 60-minute delay, an array stored a moment ago is not yet due, so both refresh
		// calls keep it.
		NsCodeArray.refreshCodeArray("REFRESHED");
		NsCodeArray.refreshAll();
		assertArrayEquals(OTHER_ROWS, NsCodeArray.getCodeArray("REFRESHED"));

		nsCodeArray.setRefreshDelay(0);
		try {
			// The sleep makes the array older than the zero delay. REFRESHED has no definition to
			// reload from, so a refresh that is due leaves it null.
			Thread.sleep(5);
			NsCodeArray.refreshCodeArray("REFRESHED");
			assertNull(NsCodeArray.getCodeArray("REFRESHED"));
			NsCodeArray.storeCodeArray("REFRESHED", OTHER_ROWS);
			Thread.sleep(5);
			NsCodeArray.refreshAll();
			assertNull(NsCodeArray.getCodeArray("REFRESHED"));
		} finally {
			nsCodeArray.setRefreshDelay(60);
		}
		// setRefreshDelay takes minutes and getRefreshDelay returns milliseconds: 60 gives 60 × 60
		// 000 = 3 600 000, one hour.
		assertEquals(TimeUnit.HOURS.toMillis(1), nsCodeArray.getRefreshDelay());

		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String update = "update COUNTRY set LABEL = ? where CODE = ?";
		try {
			jdbc.update(update, "Deutschland", "DE");
			// The immediate refresh ignores the delay and rereads the table, so the update shows
			// at once.
			NsCodeArray.refreshCodeArrayImmediate("COUNTRY");
			assertEquals("Deutschland", NsCodeArray.getCodeValue("COUNTRY", "DE"));
		} finally {
			// Restores the row and reloads it so that other tests still see Germany.
			jdbc.update(update, "Germany", "DE");
			NsCodeArray.refreshCodeArrayImmediate("COUNTRY");
		}
	}

	private static void bindNewSession() {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
	}

	/** Replaces the array by other rows, then checks that refreshCodeArrayImmediate loads its definition's rows again. */
	private static void assertReloadedFromDefinition(String name, String[][] expected) {
		NsCodeArray.storeCodeArray(name, OTHER_ROWS);
		NsCodeArray.refreshCodeArrayImmediate(name);
		assertArrayEquals(expected, NsCodeArray.getCodeArray(name));
	}
}
