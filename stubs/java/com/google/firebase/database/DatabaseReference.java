// Stand-in for the Firebase Realtime Database SDK's reference: nothing is called on it.
package com.google.firebase.database;

public class DatabaseReference {
}
