/*
 * Minimal main-table row: the message id and the owner column.
 */
package msg.db;

public class Main 
{
	public long id;
	public long owner_id;

}
