// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the FirebaseAuth stand-in
// never gives one.
package com.google.firebase.auth;

/**
 * Declares none of the library's methods, such as getUser().
 */
public interface AuthResult {
}
