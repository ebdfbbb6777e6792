// Stand-in for the Facebook SDK's FacebookException (never thrown here: logins answer cancelled).
package com.facebook;

public class FacebookException extends RuntimeException {
}
