package com.brasavia.lib_websocket;

public final class R {

	private R() {
	}
}
