/*
 * Keeps Conversion objects in insertion order in a Vector that starts with room for ten and grows
 * by ten.
 */
package ValriLin;

import java.util.Vector;

public class Conversions
{
	private Vector list = new Vector (10, 10);

	public void add (Conversion c)
	{
		list.addElement (c);
	}

	public Conversion elementAt (int i)
	{
		return (Conversion) list.elementAt (i);
	}

	public int size ()
	{
		return list.size ();
	}

	public int indexOf (Conversion e)
	{
		return list.indexOf (e);
	}
}
