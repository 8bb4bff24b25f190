package fr.veldafen.nscodearray.bridges;

import fr.veldafen.nscodearray.NsCouple;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

public class DataSourceBridge {

	private DataSource ds;

	/**
	 * The private setter is only reachable by injection: the context's DataSource is autowired
	 * (with annotation config on), without which ds stays null and every query fails.
	 */
	@SuppressWarnings("unused")
	@Autowired
	private void setDataSource ( DataSource aDataSource ) {
		ds = aDataSource;
	}

	public List<NsCouple> executeSqlQuery(String aQuery) {
		List<NsCouple> couples = new ArrayList<>();
		try (Connection connection = ds.getConnection()) {
			try (PreparedStatement prepareStatement = connection.prepareStatement(aQuery)) {
				 // Column 1 is read as the key and column 2 as the display value, so the select
				 // list must name them in that order.
				 ResultSet rs = prepareStatement.executeQuery();
				 while (rs.next()) {
					 Object key = rs.getObject(1);
					 Object displayValue = rs.getObject(2);
					 NsCouple nsCouple = new NsCouple(String.valueOf(displayValue), String.valueOf(key));
					 couples.add(nsCouple);
				 }
			}
		} catch (Exception ex ) {
			ex.printStackTrace();
		}
		return couples;
	}
}
