package com.wellaren.manager.forum;

/** The outcome of a forum request: its data on success, else the server's message. */
public final class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;
}
