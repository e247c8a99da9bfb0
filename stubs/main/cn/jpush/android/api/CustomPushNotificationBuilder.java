/*
 * Stand-in for the JPush push client's notification builder: it holds the layout and the
 * flags the app gives it (see JPushInterface).
 */
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {

	public int statusBarDrawable;
	public int layoutIconDrawable;
	public int notificationFlags;
	public int notificationDefaults;
	final int layout;

	public CustomPushNotificationBuilder(Context context, int layout, int iconId, int titleId, int textId) {
		this.layout = layout;
	}
}
