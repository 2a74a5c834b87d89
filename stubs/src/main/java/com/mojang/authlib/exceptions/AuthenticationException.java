// Stand-in for the authlib class com.mojang.authlib.exceptions.AuthenticationException: a refused sign-in.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) { super(message); }
}
