/*
 * Stand-in for the Unity engine's player activity (the engine is not served): a plain view stands
 * where the engine would draw the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View player = new View(this);
		player.setBackgroundColor(0xFF1B5E20);
		setContentView(player);
	}
}
