/*
 * SQL text for the Fake table, which has a single not-null integer id column, with statements to
 * create it when absent and to delete every row.
 */
package msg.db;

public class FakeIDTable 
{
	public static final String TABLE_NAME = "Fake";

	public static final String ID = "id";
	
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Fake"
													+ " ( "
													+  ID + " INTEGER not null"
													+ " )";
	
	public final static String CLEAR_TABLE = "DELETE FROM "+TABLE_NAME;
}
