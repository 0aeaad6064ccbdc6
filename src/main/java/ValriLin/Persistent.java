/*
 * Contract for objects that write their state to bytes and reload it.
 */
package ValriLin;

import java.io.IOException;

public interface Persistent
{
	public byte [] persist () throws IOException ;

	public void resurrect (byte [] data) throws IOException ;

}
