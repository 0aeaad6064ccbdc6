/*
 * Stores and reads small settings in MIDP record stores, where the first byte of each record is a
 * tag identifying it. scanRecordStore hands every raw record to a RecordSink, while the other
 * methods find records by that tag; setInt builds a tag-plus-int record and passes it to
 * persistData, which replaces or appends. Each method closes the store it opened in a finally
 * block.
 */
package ValriLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsManager
{
	public void scanRecordStore (String storeName, RecordSink rs)
		throws IOException, RecordStoreException
	{
		// Passing true creates the store if it does not exist, so a first run scans an empty
		// store.
		RecordStore store = RecordStore.openRecordStore (storeName, true);
		RecordEnumeration enm;

		try
		{
			enm = store.enumerateRecords (null, null, false);
			while (enm.hasNextElement ())
			{
				rs.handleData (enm.nextRecord ());
			}
		}
		finally
		{
			store.closeRecordStore ();
		}
	}

	// given a key returns the int value persisted for that key
	public int getInt (String store, int key, int def)
	{
		try
		{
			// Passing false makes a missing store throw; the catch below turns that, and any read
			// failure, into the default.
			RecordStore s = RecordStore.openRecordStore (store, false);

			try
			{
				RecordEnumeration e = s.enumerateRecords (null, null, false);

				while (e.hasNextElement ())
				{
					byte [] b = e.nextRecord ();
					if (b [0] == key)
					{
						// A match is read as the tag byte followed by a four-byte big-endian int,
						// the layout setInt writes.
						ByteArrayInputStream bais
							= new ByteArrayInputStream (b);
						DataInputStream dis = new DataInputStream (bais);
						try
						{
							dis.readByte (); // skip the tag
							return dis.readInt ();
						}
						finally
						{
							dis.close ();
							bais.close ();
						}
					}
				}
				return def;
			}
			finally
			{
				s.closeRecordStore ();
			}
		}
		catch (Exception ex)
		{
			return def;
		}
	}

	public void setInt (String store, int key, int value) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		DataOutputStream dos = new DataOutputStream (baos);
		try
		{
			dos.writeByte (key);
			dos.writeInt (value);
			dos.flush ();
			// The finished record is five bytes: tag, then value.
			persistData (store, key, baos.toByteArray ());
		}
		finally
		{
			dos.close ();
			baos.close ();
		}
	}

	public void deleteRecord (String store, int key)
		throws RecordStoreException
	{
		RecordStore s = RecordStore.openRecordStore (store, true);
		try
		{
			RecordEnumeration e = s.enumerateRecords (null, null, false);
			while (e.hasNextElement ())
			{
				int recordId = e.nextRecordId ();
				byte [] b = s.getRecord (recordId);
				if (b [0] == key)
				{
					s.deleteRecord (recordId);
					// Only the first record carrying the tag is removed.
					break;
				}

			}
		}
		finally
		{
			s.closeRecordStore ();
		}
	}

	// replaces the record tagged with key, or adds a new one
	public void persistData (String store, int key, byte [] data)
		throws RecordStoreException
	{
		RecordStore s = RecordStore.openRecordStore (store, true);
		try
		{
			RecordEnumeration e = s.enumerateRecords (null, null, false);
			while (e.hasNextElement ())
			{
				int recordId = e.nextRecordId ();
				byte [] b = s.getRecord (recordId);
				if (b [0] == key)
				{
					s.setRecord (recordId, data, 0, data.length);
					return;
				}
			}
			s.addRecord (data, 0, data.length);
		}
		finally
		{
			s.closeRecordStore ();
		}
	}
}
