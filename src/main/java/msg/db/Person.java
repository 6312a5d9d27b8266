/*
 * Plain holder for a person's id, name and logo as read from the Person table.
 */
package msg.db;

public class Person 
{
	public long id;
	public String name;
	public String logo;
}
