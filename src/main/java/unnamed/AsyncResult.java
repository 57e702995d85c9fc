package unnamed;

/**
 * setResult or setError sets done and wakes every waiting thread. reset clears everything for
 * reuse.
 */
public final class AsyncResult { // The result of an action that may not have completed at the time it was called.
    public Object result = null; // result
	public boolean done = false; // finished
	public Exception error = null; // error propagation
	public boolean running = false; // Desired action is still in progress

	// createTask wraps a ResultTask in a Runnable that stores its result or error in this object.
	public final Runnable createTask(final ResultTask task) {
		Runnable runnable = new Runnable() { // A Task implementing Runnable interface
			private final ResultTask resultTask; // the task to call

			{
				this.resultTask = task;
			}

			public final void run() {
				try {
					// .call attempts the task. If successful, setResult
					setResult(resultTask.call());
				} catch (Exception exception) {
					// if exception is thrown, setError
					setError(exception);
				}
			}
		};
		// running becomes true when the task is built, before its thread starts.
		running = true; // running is set to true
		return runnable; // runnable is returned
	}

	// execute runs the task on a new thread
	public final void execute(final ResultTask task) {
		startThread(createTask(task));
	}
	
	// starts a new thread running the given task
	public static final void startThread(final Runnable task) {
		Thread thread = new Thread(task);
		thread.start();
	}

	// getResult() returns the result, or throws the stored error
	public final Object getResult() throws Exception {
		// The error is checked first, so a stored error wins over any result.
		if (error != null){ // if the task produced an error, throw it
			throw error;
		} else {
			
			return result; // else, return the result
		}
	}

	// await() waits until the task is done, then returns getResult()
	public final synchronized Object await() throws ServiceException, Exception {
		while (!done){ // while not done
			// The loop re-checks done after every wake-up, so a stray notify cannot return early.
			this.wait();
		}
		return getResult();

	}

	// getResultWithTimeout
	// ---> If done, return result using getResult()
	// ---> if timeout is 0 or negative, result is null.
	// ---> If timeout > 0, wait once for up to timeout and return getResult().
	public final synchronized Object getResultWithTimeout(long timeout) throws Exception {
		if (done)
			return getResult(); // returns result of getResult()
		if (timeout <= 0)
			return null;
		// There is only one wait. If the task is still not done afterwards, this returns a null
		// result, which cannot be told apart from a task that returned null.
		this.wait(timeout); // wait(long timeout)
		return getResult();
	}
	
	// setResult(Object result)
	// sets the result and wakes waiting threads
	public final synchronized void setResult(Object result) {
		// -- set result to result, done to true, running to false, and notify waiting threads.
		this.result = result;
		done = true;
		running = false;
		this.notifyAll();
	}
	
	// setError(Exception exception)
	public final synchronized void setError(Exception exception) {
		// -- set error to exception, done to true, running to false, and notify waiting threads.
		error = exception;
		done = true;
		running = false;
		this.notifyAll();
	}
	
	// reset()
	public final synchronized void reset() {
		// total erasure of results
		this.result = null;
		this.error = null;
		done = false;
		running = false;
	}
}
