package unnamed;

/**
 * Task run through an AsyncResult.
 * 
 */
public interface ResultTask {
	/**
	 * Performs the task
	 * 
	 * @return the task's result, may be null
	 */
	Object call() throws Exception;
}
