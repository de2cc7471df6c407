/*
 * Holds one forum module's fixed module id and server address, plus config, user and session
 * fields that can be changed. The query methods treat a missing config as every flag off.
 */
package com.wellaren.entity.forum;

/**
 * One forum module's account: the forum's config, the signed-in user and the session. Config flags
 * are "1" or "0" as the server sends them.
 */
public final class ForumAccount {
    public final long moduleId;
    public final String serverUrl;
    public ForumConfig forumConfig;
    public ForumUser user;
    public String session;

    public ForumAccount(long moduleId, String serverUrl) {
        this.moduleId = moduleId;
        this.serverUrl = serverUrl;
    }

    /**
     * Needs both a user and a session, so either one alone counts as signed out.
     */
    public boolean isSignedIn() {
        return user != null && session != null;
    }

    /**
     * Any value but exactly "1", null included, reads as off, as in the other flag checks.
     */
    public boolean isGuestSearchEnabled() {
        return forumConfig != null && "1".equals(forumConfig.guestSearchEnabled);
    }

    public boolean isMessageEnabled() {
        return forumConfig != null && "1".equals(forumConfig.messageEnabled);
    }

    public boolean isConversationEnabled() {
        return forumConfig != null && "1".equals(forumConfig.conversationEnabled);
    }

    public boolean isRestricted() {
        return forumConfig != null && "1".equals(forumConfig.restricted);
    }

    public static final class ForumConfig {
        public String signUpEnabled;
        public String memberListEnabled;
        public String guestSearchEnabled;
        public String messageEnabled;
        public String conversationEnabled;
        public String restricted;
    }

    public static final class ForumUser {
        public long userId;
        public String userName;
        public String avatarUrl;
    }
}
