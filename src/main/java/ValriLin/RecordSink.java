/*
 * Callback that receives each raw record as a store is scanned.
 */
package ValriLin;

import java.io.IOException;

public interface RecordSink
{
	public void handleData (byte [] b) throws IOException;
}
