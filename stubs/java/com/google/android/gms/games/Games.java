/*
 * Stand-in for Play Games (a sign-in service, not rebuilt): with no connected client there is no
 * player, and achievements and sign-out do nothing.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games
{
	private static final String TAG = "Games";
	public static final Object API = "games";
	public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static void signOut(GoogleApiClient client)
	{
		// This only logs, where the SDK signs the player out through the client.
		Log.i(TAG, "signOut, connected: " + client.isConnected());
	}

	public static class GamesOptions
	{
		public static Builder builder() { return new Builder(); }

		public static class Builder
		{
			public Builder setShowConnectingPopup(boolean show) { return this; }
			public GamesOptions build() { return new GamesOptions(); }
		}
	}

	public static class Achievements
	{
		public static void unlock(GoogleApiClient client, String id)
		{
			Log.i(TAG, "unlock " + id + ", connected: " + client.isConnected());
		}

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static class Players
	{
		public static Player getCurrentPlayer(GoogleApiClient client)
		{
			return null;
		}
	}
}
