/*
 * Holds a named, ordered list of Units and acts as a RecordSink: each stored record is routed by
 * its leading id byte to the Unit with that id, which reloads its name, factor and offset from it.
 */
package ValriLin;

import java.io.IOException;
import java.util.Vector;

public class Conversion implements RecordSink
{
	private Vector list;

	private String name;

	public Conversion (String name)
	{
		this.name = name;
		list = new Vector (5, 5);
	}

	public void add (Unit element)
	{
		list.addElement (element);
	}

	public void add (String name, double factor)
	{
		// Ids follow insertion position, so the first unit added gets id 1 and the third gets id
		// 3.
		list.addElement (new Unit (list.size () + 1, name, factor));
	}

	public void add (String name, double factor, double offset)
	{
		list.addElement (new Unit (list.size () + 1, name, factor, offset));
	}

	public Unit unitAt (int i)
	{
		return (Unit) list.elementAt (i);
	}

	public Unit unitById (byte id)
	{
		for (int i = 0; i < list.size (); i++)
		{
			if (unitAt (i).getId () == id)
			{
				return unitAt (i);
			}
		}
		return null;
	}

	public int indexOf (Unit e)
	{
		return list.indexOf (e);
	}

	public int size ()
	{
		return list.size ();
	}

	public String getName ()
	{
		return name;
	}

	// the first byte of a record is the id of the unit it belongs to
	public void handleData (byte [] input) throws IOException
	{
		Unit u = unitById (input [0]);
		if (u != null)
		{
			u.resurrect (input);
		}
	}
}
