/*
 * Stand-in for the JPush push client (its SDK isn't served by the registries and its cloud can't
 * be had): it keeps the alias and notification builders the app sets, and pushes nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JPushInterface {

	private static String alias;
	private static final Map<Integer, CustomPushNotificationBuilder> builders = new HashMap<Integer, CustomPushNotificationBuilder>();

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.alias = alias;
	}

	public static void setPushNotificationBuilder(Integer builderId, CustomPushNotificationBuilder builder) {
		builders.put(builderId, builder);
	}

	/** The alias last set: the user this device receives pushes for ("" after logout). */
	public static String getAlias() {
		return alias;
	}
}
