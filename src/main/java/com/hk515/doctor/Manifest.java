/*
 * Holds the custom push-message permission name as a compile-time string constant.
 */
package com.hk515.doctor;

public final class Manifest {

	public static final class permission {

		public static final String JPUSH_MESSAGE = "com.hk515.doctor.permission.JPUSH_MESSAGE";
	}
}
