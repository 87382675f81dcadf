package com.yy.mobile.http;

/**
 * The stack a request is meant for.
 */
public interface HttpStack {
}
