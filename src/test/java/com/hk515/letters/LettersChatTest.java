/*
 * End-to-end tests of the one-to-one chat screen against the test backend. Each test logs in as a
 * doctor, drives the screens as a user would, waits for asynchronous work, and then checks both
 * the list on screen and the rows or files the backend stored. Several tests switch to the other
 * doctor and reopen his side of the talk to see the letter arrive. Failure paths point the
 * hk515.server property at an unreachable server inside try/finally, so the restore runs even if
 * the wait times out. Doctor ids follow the backend's seed data: the first login is id 1.
 */
package com.hk515.letters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.hk515.common.MyListView;
import com.hk515.doctor.R;
import com.hk515.doctor.patientservice.PatientServiceMaxImageActivity;
import com.hk515.doctor.workstation.SixinAct;
import com.hk515.doctor.workstation.SixinfindtosxAct;
import com.hk515.doctor.workstation.SixinotherAct;
import com.hk515.doctor.workstation.SixinsentAct;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class LettersChatTest extends LetterScreens {

	static MyListView talk(Activity chat) {
		return chat.findViewById(R.id.sixinsent_list);
	}

	/**
	 * Sending happens later, so callers wait on the list count or a toast before checking.
	 */
	static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.et_input)).setText(text);
		chat.findViewById(R.id.ib_send).performClick();
	}

	@Test
	public void aLetterToAMutualFollowerAndHisReply() throws Exception {
		logIn("zhangsan");
		SixinAct inbox = open(SixinAct.class);
		inbox.findViewById(R.id.btn_back).performClick();
		SixinfindtosxAct pick = next(inbox, SixinfindtosxAct.class);
		MyListView people = pick.findViewById(R.id.docgroupmain_list);
		// The picker's first page holds six people. The pull must swap in a new adapter of the
		// same size, and the identity check proves a reload happened.
		waitFor(() -> count(people) == 6);
		ListAdapter first = rows(people);
		pull(people);
		waitFor(() -> rows(people) != first && count(people) == 6);
		// A search that finds no one leaves no row behind.
		((EditText) pick.findViewById(R.id.et_search)).setText("王五");
		pick.findViewById(R.id.btn_search).performClick();
		waitFor(() -> "没有数据".equals(toast()));
		// Lets main-thread posts queued after the toast run for 100 ms, so the emptied list is
		// applied before it is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, count(people));
		// findViewById on the list also searches its children, so null proves no stale row view is
		// still attached.
		assertNull("a row still shown", people.findViewById(R.id.docgroup_name));
		// A trailing space, as a keyboard leaves it: the search still finds him.
		((EditText) pick.findViewById(R.id.et_search)).setText("赵六 ");
		pick.findViewById(R.id.btn_search).performClick();
		waitFor(() -> column(people, R.id.docgroup_name).equals("赵六\n"));
		// The row's button opens the chat, not a tap on the row itself.
		row(people, 0).findViewById(R.id.docgroup_btn).performClick();
		SixinsentAct chat = next(pick, SixinsentAct.class);
		// Doctor 4's talk with doctor 1 already holds two letters, so the sent one becomes row 2.
		waitFor(() -> count(talk(chat)) == 2);
		send(chat, "明天门诊见");
		waitFor(() -> count(talk(chat)) == 3);
		// Own letters render in message_chat_right, received ones in wb_xinxi.
		assertEquals("明天门诊见", text(row(talk(chat), 2), R.id.message_chat_right));
		assertEquals("明天门诊见", last(letters(1, 4)).get("Content").getAsString());

		logIn("zhaoliu");
		// On the receiver's side the same letter sits at the same row, but in the received-bubble
		// view.
		SixinsentAct his = chat(1, "张三", 1).get();
		assertEquals("明天门诊见", text(row(talk(his), 2), R.id.wb_xinxi));
		send(his, "好的");
		waitFor(() -> count(talk(his)) == 4);

		logIn("zhangsan");
		// A fresh chat screen for the first doctor shows the reply as row 3.
		assertEquals("好的", text(row(talk(chat(4, "赵六", 1).get()), 3), R.id.wb_xinxi));
	}

	@Test
	public void olderMessagesComeByPullingDown() throws Exception {
		logIn("zhangsan");
		SixinsentAct chat = chat(2, "李四", 1).get();
		// The first page is six letters. Pulling down prepends three older ones, so the oldest,
		// sent by the logged-in doctor, becomes row 0.
		assertEquals(6, count(talk(chat)));
		assertEquals("复查结果正常", text(row(talk(chat), 5), R.id.wb_xinxi));
		pull(talk(chat));
		waitFor(() -> count(talk(chat)) == 9);
		assertEquals("李医生，早上好", text(row(talk(chat), 0), R.id.message_chat_right));
	}

	@Test
	public void lettersGoOnlyBetweenMutualFollowers() throws Exception {
		logIn("zhangsan");
		SixinsentAct chat = chat(3, "王五", 1).get();
		send(chat, "你好");
		// Doctor 3 is no mutual follower: the server's refusal shows as a toast, and the backend
		// stores nothing.
		waitFor(() -> "相互关注才能发私信！".equals(toast()));
		assertTrue(letters(1, 3).isEmpty());

		// A send that cannot reach the server says so and keeps the text.
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			send(chat, "还在吗");
			waitFor(() -> "发送失败！".equals(toast()));
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
		// The chat's pdDialog must not be left showing after a failed send.
		assertFalse(chat.pdDialog.isShowing());
		assertEquals("还在吗", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());
	}

	@Test
	public void aPictureFromTheGalleryOrTheCamera() throws Exception {
		logIn("zhangsan");
		SixinsentAct chat = chat(5, "孙七", 1).get();
		ShadowActivity screen = shadowOf(chat);
		// Doctor 5's talk starts with one letter.
		assertEquals(1, count(talk(chat)));

		chat.findViewById(R.id.btn_find).performClick();
		// modes is kept to dismiss it later, because btn_two opens a second popup that popup()
		// then returns.
		PopupWindow modes = popup();
		modes.getContentView().findViewById(R.id.btn_two).performClick();
		popup().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = screen.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery answers with a content address as data, and the chat then asks for a crop.
		screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		crop(screen);
		waitFor(() -> count(talk(chat)) == 2);
		// Picture letters are stored with ContentType 2, and MaxPathPic must name a file the
		// backend received.
		JsonObject sent = last(letters(1, 5));
		assertEquals(2, sent.get("ContentType").getAsInt());
		assertTrue(backend.files.containsKey(sent.get("MaxPathPic").getAsString()));

		modes.dismiss();
		// Registered before btn_take_photo, because that path asks the media authority for a
		// content address before it starts the camera.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		chat.findViewById(R.id.btn_find).performClick();
		popup().getContentView().findViewById(R.id.btn_two).performClick();
		popup().getContentView().findViewById(R.id.btn_take_photo).performClick();
		Intent camera = screen.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no data intent. The crop request follows just as on the gallery path.
		screen.receiveResult(camera, Activity.RESULT_OK, null);
		crop(screen);
		waitFor(() -> count(talk(chat)) == 3);
		// The seed letter plus two pictures makes three.
		assertEquals(3, letters(1, 5).size());
	}

	/**
	 * The platform's media scanner, which the host lacks: at the app's target level a file:// camera
	 * output is given a content address through it before the camera starts.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The number comes from arg's hash, so the same path always maps to the same content
			// address.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs(arg.hashCode())));
			return out;
		}

		/**
		 * Only call answers; the other operations return null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The crop screen the chat asks for next gives back a 300×300 picture. */
	private static void crop(ShadowActivity screen) {
		Intent crop = screen.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop hands back an in-memory bitmap under the data extra, which the chat then
		// uploads.
		screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aVoiceIsRecordedWhileHeldSentAndPlayed() throws Exception {
		// External storage is reported mounted before the voice path runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates is collected, so later steps can check that the newest
		// one plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		boolean[] unreadable = { false };
		// Every source reports 4000 ms, except when unreadable is set: the provider then clears
		// the flag and returns null, so only the very next player fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (unreadable[0]) {
				unreadable[0] = false;
				return null;
			}
			return new ShadowMediaPlayer.MediaInfo(4000, 0);
		});
		logIn("zhangsan");
		SixinsentAct chat = chat(6, "周八", 1).get();
		int before = count(talk(chat));
		chat.findViewById(R.id.btn_find).performClick();
		// btn_threw switches the input bar to the hold-to-record button.
		popup().getContentView().findViewById(R.id.btn_threw).performClick();
		View hold = chat.findViewById(R.id.btn_luyin);
		assertEquals(View.VISIBLE, hold.getVisibility());

		// The chat's own FOLDER_PATH is read by reflection, so the test looks where the recording
		// goes.
		File folder = new File((String) ReflectionHelpers.getStaticField(SixinsentAct.class, "FOLDER_PATH"));
		// Files already present are remembered, so only the new recording is filled in below.
		List<File> old = folder.exists() ? Arrays.asList(folder.listFiles()) : new ArrayList<File>();
		long t = SystemClock.uptimeMillis();
		// The down event starts recording and shows its dialog. Its time t is reused as the up
		// event's down time.
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Dialog recording = ShadowDialog.getLatestDialog();
		assertTrue(recording.isShowing());
		// The host's recorder writes nothing: put in the file what the microphone would have.
		byte[] voice = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The recording file exists only after the down event, so this loop must sit between the
		// press and the release.
		for (File f : folder.listFiles()) {
			if (!old.contains(f)) {
				Files.write(f.toPath(), voice);
			}
		}
		// Advances the main looper's clock 3.5 s while the button is held, running whatever the
		// chat posted for that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(recording.isShowing());
		waitFor(() -> count(talk(chat)) == before + 1);
		// A voice letter is stored with ContentType 3 and a LenTime of 4. Its MediaPath must hold
		// exactly the bytes written above.
		JsonObject sent = last(letters(1, 6));
		assertEquals(3, sent.get("ContentType").getAsInt());
		assertEquals("4", sent.get("LenTime").getAsString());
		assertArrayEquals(voice, backend.files.get(sent.get("MediaPath").getAsString()));

		View bubble = row(talk(chat), before);
		// The bubble shows the length followed by a double-quote mark.
		assertEquals("4\"", text(bubble, R.id.message_chat_right));
		// The server out of reach: the tap says so, and no file is kept as the voice's.
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			bubble.findViewById(R.id.rela_sixin).performClick();
			waitFor(() -> "获取失败,请检测你的网络。".equals(toast()));
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
		// A file the player cannot open does not stop the next tap from playing it.
		unreadable[0] = true;
		// This tap's player gets null media info. The flag goes false once the provider is asked,
		// which ends the wait.
		bubble.findViewById(R.id.rela_sixin).performClick();
		waitFor(() -> !unreadable[0]);
		bubble.findViewById(R.id.rela_sixin).performClick();
		// The next tap on the same bubble must create a player that actually plays.
		waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
		// The kept file is named after MediaPath without its upload/ prefix and must hold the same
		// bytes.
		assertArrayEquals(voice, Files.readAllBytes(new File(folder, sent.get("MediaPath").getAsString().replace("upload/", "")).toPath()));

		// He hears it on a phone that never recorded.
		logIn("zhouba");
		// Emptying and removing the folder leaves the receiver's phone with no local copy, so his
		// tap must fetch the voice.
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
		// The player count before his tap, so the wait below only accepts a newly created player.
		int played = players.size();
		MyListView hisTalk = talk(chat(1, "张三", 1).get());
		// His last row is the voice letter just sent.
		View his = row(hisTalk, count(hisTalk) - 1);
		his.findViewById(R.id.rela_sixin).performClick();
		waitFor(() -> players.size() > played && players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void aPictureOpensFullScreenAndIsForwarded() throws Exception {
		logIn("zhangsan");
		SixinsentAct chat = chat(6, "周八", 1).get();
		// Row 0 of doctor 6's talk is a picture letter.
		row(talk(chat), 0).findViewById(R.id.img_sixin).performClick();
		Intent[] opened = new Intent[1];
		// The full-screen start comes from background work, so it is polled. The array carries the
		// intent out of the lambda.
		waitFor(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null);
		Intent big = opened[0];
		// The intent carries the small bitmap plus the server path of the large picture.
		assertTrue(big.getParcelableExtra("minImg") instanceof Bitmap);
		assertEquals(PatientServiceMaxImageActivity.class.getName(), big.getComponent().getClassName());
		assertEquals(backend.url() + "pic/meitu.png", big.getStringExtra("ImgPath"));

		menu(talk(chat), 0, "转发");
		SixinotherAct forward = next(chat, SixinotherAct.class);
		MyListView people = forward.findViewById(R.id.docgroupmain_list);
		((EditText) forward.findViewById(R.id.et_search)).setText("陈一");
		forward.findViewById(R.id.btn_search).performClick();
		waitFor(() -> column(people, R.id.docgroup_name).equals("陈一\n"));
		// The row tap asks for confirmation; the positive button sends, and the picker finishes.
		tapRow(people, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(forward::isFinishing);
		JsonObject sent = last(letters(1, 9));
		assertEquals(2, sent.get("ContentType").getAsInt());
		// The forwarded picture reaches doctor 9 as a non-empty uploaded file.
		assertTrue(backend.files.get(sent.get("MaxPathPic").getAsString()).length > 0);
	}

	@Test
	public void aMessageIsCopiedForwardedAndDeleted() throws Exception {
		logIn("zhangsan");
		SixinsentAct chat = chat(7, "吴九", 1).get();
		assertEquals("请教一个病例", text(row(talk(chat), 0), R.id.wb_xinxi));

		menu(talk(chat), 0, "复制消息");
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the letter's text on the application clipboard.
		assertEquals("请教一个病例", clip.getText().toString());

		menu(talk(chat), 0, "转发");
		SixinotherAct forward = next(chat, SixinotherAct.class);
		MyListView people = forward.findViewById(R.id.docgroupmain_list);
		waitFor(() -> count(people) == 6);
		// Everyone again after two pages: the next page is the search's second.
		people.mFooterView.performClick();
		later();
		waitFor(() -> count(people) == 7);
		// A search with the field left empty reloads the first page of six.
		forward.findViewById(R.id.btn_search).performClick();
		waitFor(() -> count(people) == 6);
		people.mFooterView.performClick();
		later();
		waitFor(() -> count(people) == 7);
		// A pull also resets the picker to the first page.
		pull(people);
		waitFor(() -> count(people) == 6);
		// A forward that cannot reach the server says so and stays for another try.
		System.setProperty("hk515.server", "http://127.0.0.1:1/");
		try {
			tapRow(people, index(people, R.id.docgroup_name, "郑十"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> "发送失败！".equals(toast()));
		} finally {
			System.setProperty("hk515.server", backend.url());
		}
		// The failed forward must leave the picker open for the retry below.
		assertFalse(forward.isFinishing());
		tapRow(people, index(people, R.id.docgroup_name, "郑十"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// On the retry the confirmation text itself is checked.
		assertEquals("确定转发给TA？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(forward::isFinishing);
		assertEquals("发送成功", toast());
		assertEquals("请教一个病例", last(letters(1, 8)).get("Content").getAsString());

		// Deleting clears the letter from this doctor's talk, also when it is reopened, but the
		// receiver still sees it.
		menu(talk(chat), 0, "删除消息");
		waitFor(() -> count(talk(chat)) == 0);
		assertEquals(0, count(talk(chat(7, "吴九", 1).get())));
		logIn("wujiu");
		assertEquals(1, count(talk(chat(1, "张三", 1).get())));
	}
}
