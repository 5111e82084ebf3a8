package com.renvivex.module.user;

/**
 * Outcome of a user module call: the entity on success, the HTTP code (or 999/998 made by the
 * module) and the body on failure, or the exception that stopped the call.
 */
public interface ModuleHandler<T> {
	void onSuccess(T entity);

	void onFailure(int code, String message);

	void onException(Exception e);
}
