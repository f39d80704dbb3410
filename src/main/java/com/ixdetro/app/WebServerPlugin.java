package com.ixdetro.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * OCHE GAMES — the WebServer plugin. Registered from MainActivity so the bridge loads it; the
 * web layer calls none of its members.
 */
@CapacitorPlugin(name = "WebServer")
public class WebServerPlugin extends Plugin {
}
