// Stand-in for the Facebook SDK's Graph API response (the SDK can't be had here): the stand-in
// GraphRequest reaches no server, so a response carries nothing.
package com.facebook;

public class GraphResponse {
    GraphResponse() {}
}
