package com.brimelio.vendetta;

public interface GameHelperListener {
    /** Called when the user has successfully signed in. */
    void onSignInSucceeded();

    /** Called when the user is unable to sign in. */
    void onSignInFailed();
}
