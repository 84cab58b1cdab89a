/*
 * Keeps one immutable user per thread in a ThreadLocal. A thread sees only what it set itself, so
 * work handed to another thread starts with no user until one is set there.
 */
package com.drararix.commons.user;

import java.util.Optional;

/**
 * The user of the current thread: its X-Auth-User value and its language.
 */
public class WebUser {

    private static final ThreadLocal<WebUser> CURRENT = new ThreadLocal<>();

    private final String info;
    private final String language;

    public WebUser(String info, String language) {
        this.info = info;
        this.language = language;
    }

    /**
     * @return the current thread's user, or null when none is set
     */
    public static WebUser getCurrentUser() {
        return CURRENT.get();
    }

    /**
     * Sets the current thread's user; null clears it.
     */
    public static void setCurrentUser(WebUser user) {
        // remove drops the thread's entry instead of storing null.
        if (user == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(user);
        }
    }

    /**
     * info is null when no X-Auth-User value was given, hence the Optional.
     */
    public Optional<String> getInfo() {
        return Optional.ofNullable(info);
    }

    public String getLanguage() {
        return language;
    }
}
