/*
 * Declares the two callbacks a login flow reports through: success or failure.
 */
package com.dorrevik.activity;

public interface CallbackDorrevikLogin {

	public void LoginOk();

	public void LoginError();

}
