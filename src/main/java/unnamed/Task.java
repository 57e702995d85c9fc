package unnamed;

/**
 * Unit of work passed to AsyncResult.start2; its return value is the result.
 */
public interface Task {

	public Object call() throws Exception;
}
