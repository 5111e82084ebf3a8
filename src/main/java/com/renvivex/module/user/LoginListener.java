package com.renvivex.module.user;

import com.renvivex.module.user.entity.User;

/**
 * Hooks around connect, login, logout and register. beforeLogin returning false stops the call
 * (failure 999); afterLogin runs on the worker thread once the user is stored; loginFinished runs
 * on the main thread before the module handler.
 */
public interface LoginListener {
	boolean beforeLogin();

	void afterLogin(User user);

	void loginFinished(User user);
}
