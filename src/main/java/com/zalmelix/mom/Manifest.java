package com.zalmelix.mom;

/*
 * Defines the app's C2D_MESSAGE permission name.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Must match the C2D_MESSAGE permission declared in the app manifest.
		 */
		public static final String C2D_MESSAGE = "com.zalmelix.mom.permission.C2D_MESSAGE";
	}
}
