package com.dalmeria.studio;

/**
 * Receives the outcome of an asynchronous operation.
 *
 * @param <T> the type of the result
 */
public interface TaskListener<T> {

	/**
	 * Called when the operation succeeded.
	 *
	 * @param result The result
	 */
	public void onSuccess(T result);

	/**
	 * Called when the operation failed.
	 *
	 * @param errorResId String resource of the error message, -1 when there is none
	 */
	public void onError(int errorResId);
}
