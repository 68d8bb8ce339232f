/*
 * Holds which scheduling checks are switched on, either as fixed defaults or read from a
 * properties resource, and turns the disabled ones into zero weights on ConstraintViolation.
 * loadNamedConfig finds the resource by name and the stream constructor parses it; the launchers
 * then call initConstraintViolations on the result, and toString gives the name for display.
 */
package de.welravo.tt.generator.gui;

import de.welravo.tt.generator.ConstraintViolation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {
	private final String name;
	public final boolean sisterTeamCheck;
	public final boolean checkOtherLeagues;
	public final boolean fourtyKilometerRule;
	public final boolean doubleGameDays;
	public final boolean mandatoryGameDays;
	public final boolean mandatorySleepover;
	
	public Configuration() {
		name = "Default";
		sisterTeamCheck = true;
		checkOtherLeagues = true;
		fourtyKilometerRule = true;
		doubleGameDays = true;
		mandatoryGameDays = false;
		mandatorySleepover = false;
	}
	
	public Configuration(InputStream loadFrom) throws IOException {
		Properties props = new Properties();
		props.load(loadFrom);
		this.name = props.getProperty("name", "Unknown");
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
		// "yes" turns the check off rather than keeping its default.
		sisterTeamCheck = Boolean.parseBoolean(props.getProperty("sisterTeamCheck", "true"));
		checkOtherLeagues = Boolean.parseBoolean(props.getProperty("checkOtherLeagues", "true"));
		fourtyKilometerRule = Boolean.parseBoolean(props.getProperty("fourtyKilometerRule", "true"));
		doubleGameDays = Boolean.parseBoolean(props.getProperty("doubleGameDays", "true"));
		mandatoryGameDays = Boolean.parseBoolean(props.getProperty("mandatoryGameDays", "false"));
		mandatorySleepover = Boolean.parseBoolean(props.getProperty("mandatorySleepover", "false"));
	}
	
	/**
	 * Only three of the six flags act here, and only by setting a weight to zero; an enabled flag
	 * leaves the current weight as it is. The weights are static, so a zero set here stays in
	 * place for any configuration used later.
	 */
	public void initConstraintViolations() {
		if (!sisterTeamCheck)
			ConstraintViolation.setSisterTeamGameClashWeight(0f);
		if (!checkOtherLeagues)
			ConstraintViolation.setTooManyHomeGamesWeight(0f);
		if (!doubleGameDays)
			ConstraintViolation.setUnwantedDoubleGameDaysWeight(0f);
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public static Configuration loadNamedConfig(String name) throws IOException {
		// A name of "BTTV" resolves to /de/welravo/tt/generator/config/BTTV.properties on the
		// classpath; a name with no such resource, including the "null.properties" that a null
		// name produces, returns null.
		InputStream is = Configuration.class.getResourceAsStream("/de/welravo/tt/generator/config/" + name + ".properties");
		if (is == null)
			return null;
		Configuration c = new Configuration(is);
		is.close();
		return c;
	}
}
