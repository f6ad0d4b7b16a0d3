package com.evsara.snsutils;

/**
 * Callbacks to start the game scene or the main activity.
 */
public interface SNSApplicationListener
{
	public void startGameScene();

	public void startMainActivity();
}
