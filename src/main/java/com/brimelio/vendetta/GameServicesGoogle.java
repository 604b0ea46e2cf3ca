/*
 * Wraps a Google Play Games client so the host activity can sign the player in, unlock
 * achievements and open the achievements screen. init must run first to build the client. onStart,
 * beginUserInitiatedSignIn and onActivityResult call connect, and the client reports back through
 * onConnected and onConnectionFailed, which forward to the activity cast to GameHelperListener. A
 * failure that has a resolution launches the resolution activity under RC_SIGN_IN unless inVRMode
 * is set, and the result of that activity either reconnects or reports failure. The public
 * onSignInSucceeded and onSignInFailed are not called from within this class; they clear
 * signing_in and set or reset playerId.
 */
package com.brimelio.vendetta;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

public class GameServicesGoogle implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    protected static final String TAG = "VO_GameServicesGoogle";

    public boolean enabled = false;
    public boolean inVRMode = false;

    private GoogleApiClient mGoogleApiClient = null;

    protected Activity mActivity = null;

    protected ConnectionResult mConnectionResult = null;
    /**
     * Static, so it is shared by every instance; while true, further connection failures are
     * ignored so that a second resolution activity is not stacked on the first. It is cleared when
     * the activity result arrives or when launching the resolution throws.
     */
    private static boolean mResolvingConnectionFailure = false;
    private final int RC_SIGN_IN = 9001;
    /**
     * Set by beginUserInitiatedSignIn and cleared only by onSignInSucceeded or onSignInFailed, so
     * until one of those runs, repeated give or openOverlay calls do not issue further connect
     * calls.
     */
    protected boolean signing_in = false;
    /**
     * Holds the player's display name, not an id: empty until sign-in succeeds, and "???" when the
     * current player is not available.
     */
    private String playerId = "";

    // Request codes for activities started from here
    final int RC_RESOLVE = 5000, RC_UNUSED = 5001;

    public boolean shouldUse() {
        return true;
    }

    protected void beginUserInitiatedSignIn() {
        // Before init the client is null, so this is a no-op.
        if (!signing_in && mGoogleApiClient != null) {
            signing_in = true;
            Log.v(TAG, "beginUserInitiatedSignIn");
            mGoogleApiClient.connect();
        }
    }

    public String getAlias() {
        return playerId;
    }

    public String getPlayerId() {
        Log.v(TAG, "getPlayerId");
        return playerId;
    }

    protected String getSignInError() {
        Log.v(TAG, "getSignInError");
        if ( mConnectionResult == null )
        {
            return "no error";
        }

        return  mConnectionResult.toString();
    }

    /**
     * When the client is not connected, the unlock is not queued; only a sign-in is started, and
     * the caller has to call give again later.
     */
    public void give(String achievement_id) {
        if (isSignedIn()) {
            Log.v(TAG, "give:" + achievement_id);
            Games.Achievements.unlock(mGoogleApiClient, achievement_id);
        } else {
            beginUserInitiatedSignIn();
        }
    }

    protected boolean hasSignInError() {
        Log.v(TAG, "hasSignInError");
        return  mConnectionResult != null;
    }

    public void init( final Activity activity) {
        Log.v(TAG, "init mainActivity:" + activity);

        mActivity = activity;


        // Create the Google Api Client with access to Games
        Games.GamesOptions gamesOptions = Games.GamesOptions.builder().setShowConnectingPopup(false).build();

        // The invisible view is the anchor Play Games uses to position its popups.
        View gamesView = new View(mActivity);
        gamesView.setVisibility(View.INVISIBLE);

        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API, gamesOptions) // add Games API options
                .addScope(Games.SCOPE_GAMES) // add Games API scope
                .setViewForPopups(gamesView) // set view for proper popups positioning
                .build();
    }

    public boolean isEnabled() {
        // Checks Play services availability on the device, independently of the enabled field; it
        // reads mActivity, so it belongs after init.
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS);
    }

    public boolean isLoggedIn() {
        Log.v(TAG, "isLoggedIn");
        return isSignedIn();
    }

    protected boolean isSignedIn() {
        Log.v(TAG, "isSignedIn");

        return mGoogleApiClient == null ? false : mGoogleApiClient.isConnected();
    }

    public void onActivityResult(int request, int response, Intent data) {
        Log.v(TAG, "onActivityResult");
        if ( mGoogleApiClient == null)
        {
            return;
        }

        // Only RC_SIGN_IN is handled, so the achievements screen's RC_UNUSED result falls through
        // and is ignored.
        switch ( request ) {
            case RC_SIGN_IN:
                Log.d(TAG, "onActivityResult with requestCode == RC_SIGN_IN, responseCode="
                        + response + ", intent=" + data);
                // Clearing the flag lets a later connection failure start a new resolution.
                mResolvingConnectionFailure = false;
                // On success the client connects again, which ends in onConnected or
                // onConnectionFailed once more.
                if (response == Activity.RESULT_OK) {
                    mGoogleApiClient.connect();
                } else {
                    ((GameHelperListener) mActivity).onSignInFailed();
                }
                break;
        }
    }

    // Called when the Google API client connected successfully.
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected() called. Sign in successful!");

        Log.d(TAG, "Sign-in succeeded.");
        ((GameHelperListener) mActivity).onSignInSucceeded();
    }

    // Called when the Google API client failed to connect.
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed() called, result: " + result);
        // Stored before the early return, so getSignInError reports the latest failure even while
        // a resolution is in progress.
        mConnectionResult = result;


        if ( mResolvingConnectionFailure ) {
            // already resolving
            Log.d(TAG, "onConnectionFailed() ignoring connection failure; already resolving.");
            return;
        }

        if ( result.hasResolution() ) {
            Log.d(TAG, "PlayGamesDialogActivity.onConnectionFailed:Connection result "+ result.toString()+ "has resolution.");
            // This is a recoverable error. Try resolving it.
            if (!inVRMode) {
                try {
                    // Set before launching, so failures that arrive while the resolution activity
                    // is showing are ignored.
                    mResolvingConnectionFailure = true;

                    // Launch the flow to resolve the dialog
                    result.startResolutionForResult(mActivity, RC_SIGN_IN);
                } catch (IntentSender.SendIntentException ex) {
                    // Intent was canceled: the sign-in failed
                    mResolvingConnectionFailure = false;
                    ((GameHelperListener) mActivity).onSignInFailed();
                }
            } else {
                ((GameHelperListener) mActivity).onSignInFailed();
            }
        } else {
            Log.e(TAG, "PlayGamesDialogActivity.onConnectionFailed: no resolution intent");
            ((GameHelperListener) mActivity).onSignInFailed();
        }
    }

    // Called when we are disconnected from Google Play services.
    @Override
    public void onConnectionSuspended(int cause) {
        // Attempt to reconnect.
        Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
        // Depends on init having built the client.
        mGoogleApiClient.connect();
    }

    public void onSignInFailed() {
        signing_in = false;
        // mConnectionResult is never cleared, so this shows the most recent failure, or "no error"
        // if none has occurred.
        Log.e(TAG, "onSignInFailed err:"+ getSignInError());

        playerId = "";

        if (hasSignInError()) {
            Log.e(TAG, "onSignInFailed err:"+ getSignInError());
        }
    }

    public void onSignInSucceeded() {
        Log.v(TAG, "onSignInSucceeded");


        signing_in = false;

        Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);

        // When no current player is returned, playerId gets a visible placeholder rather than
        // staying empty.
        if (p == null) {
            Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
            playerId = "???";
        } else {
            // Got the current player
            playerId = p.getDisplayName();

            Log.v(TAG, "onSignInSucceeded playerId:" + playerId);
        }
    }

    public void onStart() {
        if (null != mGoogleApiClient) {
            // An already connected client is only logged, not reconnected.
            if (!mGoogleApiClient.isConnected()) {
                Log.d(TAG, "Connecting client.");
                mGoogleApiClient.connect();
            } else {
                Log.w(TAG, "GameHelper: client was already connected on onStart()");
            }
        }
    }

    public void onStop() {
    }

    public void openOverlay() {
        if (isSignedIn()) {
            // Started with RC_UNUSED, so onActivityResult ignores its result.
            mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
        } else {
            beginUserInitiatedSignIn();
            Log.e(TAG, "openOverlay not signed in!");
        }
    }

    // Sign out the Google API client
    protected void signOut() {
        Log.v(TAG, "signOut");

        // Leaves playerId and signing_in unchanged; getAlias still returns the last name until
        // another sign-in result resets it.
        Games.signOut(mGoogleApiClient);
    }
}
