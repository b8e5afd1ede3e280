// Stand-in for the Facebook SDK's HTTP method enum (the SDK can't be had here).
package com.facebook;

public enum HttpMethod {
    DELETE
}
