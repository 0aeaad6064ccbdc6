/*
 * Checks the stored-settings and record-decoding rules below the screens against a running MIDlet
 * with empty stores. Each test starts a fresh MIDlet and exits it afterwards, because the record
 * stores need the host. The records helper reads back a whole store to check persistence.
 */
package ValriLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on. The record stores need the host, so each test runs beside a MIDlet
 * started on empty stores.
 */
public class RulesTest
{
	/**
	 * The tests' only handle on the record stores. Every test goes through it.
	 */
	private SettingsManager settings = new SettingsManager ();

	@Before
	public void setUp () throws Exception
	{
		ValriLinMIDletTest.startOnEmptyStores ();
	}

	@After
	public void tearDown ()
	{
		ValriLinMIDletTest.exit ();
	}

	// the store's records as "first byte:second byte", sorted
	private String records (String store) throws Exception
	{
		// Each record becomes its first two bytes as signed decimals. The list is then sorted as
		// strings, so the result does not depend on the order the store hands records back.
		final ArrayList found = new ArrayList ();
		settings.scanRecordStore (store, new RecordSink ()
		{
			public void handleData (byte [] b)
			{
				found.add (b [0] + ":" + b [1]);
			}
		});
		Collections.sort (found);
		return found.toString ();
	}

	@Test
	public void getIntGivesTheDefaultForAMissingStoreOrKey () throws Exception
	{
		// The first check uses a store that was never written. The last one uses a key missing
		// from a store that exists. Both give back the default, 7.
		assertEquals (7, settings.getInt ("Missing", 0, 7));
		settings.setInt ("Numbers", 1, 42);
		assertEquals (42, settings.getInt ("Numbers", 1, 7));
		assertEquals (7, settings.getInt ("Numbers", 2, 7));
	}

	@Test
	public void persistDataReplacesTheRecordWithTheKeyOrAddsOne () throws Exception
	{
		settings.persistData ("Records", 1, new byte [] {1, 10});
		settings.persistData ("Records", 2, new byte [] {2, 20});
		// Writing key 1 a second time replaces its record rather than adding a third, so only one
		// 1:x entry is left.
		settings.persistData ("Records", 1, new byte [] {1, 11});
		assertEquals ("[1:11, 2:20]", records ("Records"));

		settings.deleteRecord ("Records", 1);
		assertEquals ("[2:20]", records ("Records"));
	}

	@Test
	public void unitResurrectsOnlyFromItsOwnId () throws Exception
	{
		byte [] data = new Unit (3, "mK", 0.001, 5.0).persist ();
		Unit same = new Unit (3, "custom", 1.0);
		same.resurrect (data);
		assertEquals ("mK", same.getName ());
		assertEquals (0.001, same.getFactor (), 0);
		assertEquals (5.0, same.getOffset (), 0);

		Unit other = new Unit (4, "custom", 1.0);
		try
		{
			// A record written under id 3 is refused by a unit with id 4. The unit's name stays
			// "custom" after the refusal.
			other.resurrect (data);
			fail ();
		}
		catch (IOException ex)
		{
			assertEquals ("Non-matching id", ex.getMessage ());
		}
		assertEquals ("custom", other.getName ());
	}

	@Test
	public void conversionSkipsRecordsOfNoUnit () throws Exception
	{
		Conversion conv = new Conversion ("Test");
		conv.add ("a", 1.0);
		conv.add ("b", 2.0);
		// The record with id 3 changes nothing. The one with id 2 replaces the unit at index 1, so
		// "b" becomes "bb".
		conv.handleData (new Unit (3, "c", 3.0).persist ());
		conv.handleData (new Unit (2, "bb", 4.0).persist ());
		assertEquals ("a", conv.unitAt (0).getName ());
		assertEquals ("bb", conv.unitAt (1).getName ());
	}

	@Test
	public void midletSkipsDisplayRecordsItCannotApply () throws Exception
	{
		// Acceleration: four units, six fields
		ValriLinMIDlet midlet = ValriLinMIDletTest.midlet;
		TextField first = (TextField) midlet.getMainForm ().get (0);
		// The first byte picks a field and the second picks a unit. The three records here have
		// three bytes, field 6 and unit 4, and none of them changes field 0. Only {0, 1} relabels
		// it.
		midlet.handleData (new byte [] {0, 1, 2});
		midlet.handleData (new byte [] {6, 1});
		midlet.handleData (new byte [] {0, 4});
		assertEquals ("m/s\u00B2", first.getLabel ());
		midlet.handleData (new byte [] {0, 1});
		assertEquals ("cm/s\u00B2", first.getLabel ());
	}
}
