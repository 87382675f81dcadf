package com.yy.mobile.http;

/**
 * The default HttpStack.
 */
public class HurlStack implements HttpStack {
}
