/*
 * One callback shape: a payload plus an int code. Codes seen here are 200 and 199.
 */
package com.example.swbindingsdk.bean;

/**
 * Result of a dialog or request: 200 on success, other codes as each caller documents.
 */
public interface ResultCallback {
    void onResult(Object o, int backCode);
}
