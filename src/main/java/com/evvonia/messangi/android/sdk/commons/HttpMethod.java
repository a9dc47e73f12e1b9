/*
 * The four HTTP verbs; Util.httpRequest sends the constant's name as the request method.
 */
package com.evvonia.messangi.android.sdk.commons;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
