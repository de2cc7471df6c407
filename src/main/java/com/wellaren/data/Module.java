package com.wellaren.data;

/** One entry of the app's navigation: a Web or a Forum module. */
public final class Module {
    public long id;
    public String guid;
    public String title;
    public String type;
    /** The forum server's address, for a Forum module. */
    public String forumUrl;

    public String getGuid() {
        return guid;
    }
}
