/*
 * Sends the JSON requests of forum modules and keeps the client side of their sessions.
 * getForumAccount creates one ForumAccount per module id on first use, from that module's
 * forumUrl. The config, login, sign-out and statistics calls all go through request, which sends
 * the shared cookie and the account's session token and stores any new cookie. A single login and
 * password pair serves every module, and it must be set through setCredentials before loadUser or
 * login to sign in as a member rather than as a guest.
 */
package com.wellaren.manager;

import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.entity.forum.ForumStatisticsData;
import com.wellaren.manager.forum.ServiceResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Talks to each forum module's server over HTTP with JSON. It holds the credentials to sign in
 * with, and the session of the last sign-in.
 */
public final class SessionManager {
    /**
     * The name=value part of the latest Set-Cookie, sent with every request to every module's
     * server.
     */
    public String sessionCookie;
    /**
     * The token of the latest successful login of any module; each account also keeps its own
     * token in session.
     */
    public String sessionToken;

    private final DataManager dataManager;
    private final Map<Long, ForumAccount> accounts = new HashMap<Long, ForumAccount>();
    private String login;
    private String password;

    public SessionManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Synchronized so tasks on different threads share one account object per module. An unknown
     * module id makes getModule return null, so building the account throws NullPointerException.
     */
    public synchronized ForumAccount getForumAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount(moduleId, dataManager.getModule(moduleId).forumUrl);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean hasCredentials() {
        // An empty login counts as none, so "" signs in as a guest.
        return login != null && login.length() > 0;
    }

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public void loadForumConfig(long moduleId) throws Exception {
        ForumAccount account = getForumAccount(moduleId);
        JSONObject json = request(account, "GET", "/api/config", null);
        ForumAccount.ForumConfig config = new ForumAccount.ForumConfig();
        config.signUpEnabled = json.optString("signUpEnabled", null);
        config.memberListEnabled = json.optString("memberListEnabled", null);
        config.guestSearchEnabled = json.optString("guestSearchEnabled", null);
        config.messageEnabled = json.optString("messageEnabled", null);
        config.conversationEnabled = json.optString("conversationEnabled", null);
        config.restricted = json.optString("restricted", null);
        account.forumConfig = config;
    }

    /** Signs in with the held credentials; without any, a guest session is opened once and kept. */
    public void loadUser(long moduleId) throws Exception {
        ForumAccount account = getForumAccount(moduleId);
        // With credentials it signs in again on every call, so changed credentials take effect. A
        // guest signs in only while the account has no session.
        if (hasCredentials() || account.session == null) {
            login(moduleId);
        }
    }

    /**
     * Opens a session with the held credentials, or a guest session without any. A refused sign-in
     * leaves the account without a user and a session.
     */
    public boolean login(long moduleId) throws Exception {
        ForumAccount account = getForumAccount(moduleId);
        JSONObject body = new JSONObject();
        if (hasCredentials()) {
            body.put("login", login);
            body.put("password", password);
        }
        // This request still carries the old session token. User and session are cleared only
        // after a reply arrives, so an exception from request leaves them as they were.
        JSONObject json = request(account, "POST", "/api/login", body);
        account.user = null;
        account.session = null;
        if (!json.optBoolean("success")) {
            return false;
        }
        account.session = sessionToken = json.getString("token");
        JSONObject user = json.optJSONObject("user");
        // A reply without user leaves a session with no user, which is the guest case.
        if (user != null) {
            account.user = new ForumAccount.ForumUser();
            account.user.userId = user.getLong("userId");
            account.user.userName = user.optString("userName", null);
            account.user.avatarUrl = user.optString("avatarUrl", null);
        }
        return true;
    }

    /** Closes the account's session on the server and drops the held credentials. */
    public boolean signOut(long moduleId) {
        ForumAccount account = getForumAccount(moduleId);
        // Credentials are dropped before the request, so they are gone even when the server can't
        // be reached.
        setCredentials(null, null);
        account.user = null;
        try {
            // Without a session no request is sent and the result is false; any exception from the
            // call also gives false.
            return account.session != null && request(account, "POST", "/api/logout", new JSONObject()).optBoolean("success");
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, so the account never keeps a session after sign-out.
            account.session = null;
        }
    }

    public ServiceResult<ForumStatisticsData> getStatistics(long moduleId) throws Exception {
        JSONObject json = request(getForumAccount(moduleId), "GET", "/api/statistics", null);
        ServiceResult<ForumStatisticsData> result = new ServiceResult<ForumStatisticsData>();
        result.success = json.optBoolean("success");
        result.message = json.optString("message", null);
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            result.data = new ForumStatisticsData();
            result.data.totalThreads = count(data, "totalThreads");
            result.data.totalPosts = count(data, "totalPosts");
            result.data.totalMembers = count(data, "totalMembers");
            result.data.activeMembers = count(data, "activeMembers");
            result.data.totalOnline = count(data, "totalOnline");
            result.data.guestOnline = count(data, "guestOnline");
        }
        return result;
    }

    private static Long count(JSONObject data, String name) {
        // An absent key and a JSON null both give null, so a missing count stays distinct from 0:
        // {"totalPosts":1234,"guestOnline":null} gives 1234 and null.
        return data.isNull(name) ? null : data.optLong(name);
    }

    private JSONObject request(ForumAccount account, String method, String path, JSONObject body) throws IOException, org.json.JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(account.serverUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (account.session != null) {
                connection.setRequestProperty("X-Session-Token", account.session);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // HttpURLConnection throws an IOException here for a status of 400 or above, so
            // callers get an exception rather than a JSON error body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Only the part before the first ';' is kept, so "sid=abc; Path=/" becomes
                // "sid=abc".
                sessionCookie = cookie.split(";")[0];
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
