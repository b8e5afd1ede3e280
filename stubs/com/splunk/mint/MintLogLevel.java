// Stand-in for the Splunk MINT SDK's log level (crash-reporting SDK that can't be had here).
package com.splunk.mint;

public enum MintLogLevel {
    Error
}
