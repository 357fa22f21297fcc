/*
 * HTTP verbs whose names set the request method and label log lines.
 */
package com.cashfree.pg.network;

enum MethodType {
    POST,GET
}
