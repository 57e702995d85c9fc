/*
 * A ResultTask whose call computes a value and may throw any exception.
 */
package unnamed;

public interface Task extends ResultTask {

	public Object call() throws Exception;
}
