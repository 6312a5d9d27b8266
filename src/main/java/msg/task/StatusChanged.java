/*
 * Plain holder pairing an id with a status value.
 */
package msg.task;

class StatusChanged {
    public long id;
    public int status;
}
