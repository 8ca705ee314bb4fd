// Stand-in for the Solace JCSMP API (see the project README): own code, only what RMB calls.
package com.solacesystems.jcsmp;

/** Endpoint settings; RMB passes none (null), so the stand-in holds nothing. */
public class EndpointProperties {
}
