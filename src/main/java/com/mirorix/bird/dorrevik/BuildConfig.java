package com.mirorix.bird.dorrevik;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
