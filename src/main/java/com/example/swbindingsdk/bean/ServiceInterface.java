/*
 * Interface fields are implicitly public static final, so each path is a compile-time constant.
 */
package com.example.swbindingsdk.bean;

/**
 * Server paths, appended to ServerUrl.get(false).
 */
public interface ServiceInterface {
    String getUserConfig = "/getUserConfig";
    String getAddictionConfig = "/getAddictionConfig";
    String gameUpdate = "/gameUpdate";
    String getBindingConfig = "/getBindingConfig";
}
