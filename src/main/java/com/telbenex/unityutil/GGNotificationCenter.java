/*
 * Passes each event string to the Unity method send on the game object GGNotificationCenter,
 * through one lazily created shared instance.
 */
package com.telbenex.unityutil;

import com.unity3d.player.UnityPlayer;

public class GGNotificationCenter {

	private static GGNotificationCenter _instance;

	public static GGNotificationCenter instance() {
		if (_instance == null) {
			_instance = new GGNotificationCenter();
		}
		return _instance;
	}

	public void send(String event) {
		UnityPlayer.UnitySendMessage("GGNotificationCenter", "send", event);
	}
}
