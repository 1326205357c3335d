package com.valrelor.beat.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An app event (e.g. "app_open") sent to the log centre; id is the local row id while it waits
 * to be resent.
 */
public class AppEventLog {
    @JsonIgnore
    private long id;
    @JsonProperty("event_name")
    private String eventName;
    @JsonProperty("created_at")
    private long createdAt;
    @JsonProperty("app_version")
    private String appVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        return "AppEventLog{" + id + ", " + eventName + ", " + createdAt + ", " + appVersion + "}";
    }
}
