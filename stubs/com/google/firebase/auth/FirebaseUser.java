// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the FirebaseAuth stand-in
// never has one.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getDisplayName();
}
