/*
 * Holder for a session id and its member person ids; the list starts empty.
 */
package msg.db;

import java.util.ArrayList;

public class Session 
{
	public long id;
	public ArrayList<Long> persons = new ArrayList<Long>();
}
