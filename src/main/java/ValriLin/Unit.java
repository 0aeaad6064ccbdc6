/*
 * Describes a unit by a linear mapping to a shared base value, base = x * factor + offset, and
 * saves itself as one record that begins with its id byte. convert goes through the base: with
 * a.factor 1000 and b.factor 1, convert(2, a, b) gives 2000.
 */
package ValriLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Unit implements Persistent
{
	private String name;
	private int id;
	private double factor, offset;

	public Unit (int id, String name, double factor, double offset)
	{
		this.id = id;
		this.name = name;
		this.factor = factor;
		this.offset = offset;
	}

	/**
	 * Offset defaults to 0, giving a purely proportional unit.
	 */
	public Unit (int id, String name, double factor)
	{
		this (id, name, factor, 0);
	}

	public double ToBase (double x)
	{
		return x * factor + offset;
	}

	public double FromBase (double x)
	{
		// Inverts ToBase: with factor 1 and offset 273.15, FromBase(298.15) returns 25.
		return (x - offset) / factor;
	}

	public static double convert (double x, Unit a, Unit b)
	{
		return b.FromBase (a.ToBase (x));
	}

	public double getFactor ()
	{
		return factor;
	}

	public void setFactor (double factor)
	{
		this.factor = factor;
	}

	public double getOffset ()
	{
		return offset;
	}

	public void setOffset (double offset)
	{
		this.offset = offset;
	}

	public String getName ()
	{
		return name;
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public int getId ()
	{
		return id;
	}

	public byte [] persist()
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		DataOutputStream dos = new DataOutputStream (baos);

		try
		{
			// Layout is the id byte, the name as length-prefixed modified UTF-8, then factor and
			// offset as 8-byte doubles; resurrect reads the same order.
			dos.writeByte (id);
			dos.writeUTF (name);
			dos.writeDouble (factor);
			dos.writeDouble (offset);
			dos.flush ();
			return baos.toByteArray ();
		}
		finally
		{
			dos.close ();
			baos.close ();
		}
	}


	public void resurrect(byte[] data)
		throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream (data);
		DataInputStream dis = new DataInputStream (bais);

		try
		{
			// A record for another id is rejected before any field changes, so the unit keeps its
			// values.
			if (dis.readByte () == id)
			{
				name = dis.readUTF ();
				factor = dis.readDouble ();
				offset = dis.readDouble ();
			}
			else
			{
				throw new IOException ("Non-matching id");
			}
		}
		finally
		{
			dis.close ();
			bais.close ();
		}
	}
}
