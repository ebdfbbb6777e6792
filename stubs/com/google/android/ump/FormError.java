// Stand-in for the User Messaging Platform's FormError (never produced: consent updates always succeed).
package com.google.android.ump;

public interface FormError {
    int getErrorCode();

    String getMessage();
}
