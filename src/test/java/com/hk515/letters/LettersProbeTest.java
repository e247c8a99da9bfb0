package com.hk515.letters;

import com.hk515.doctor.R;
import com.hk515.common.MyListView;
import com.hk515.doctor.workstation.SixinsentAct;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LettersProbeTest extends LetterScreens {
	@Test
	public void probe() throws Exception {
		logIn("zhangsan");
		SixinsentAct chat = chat(7, "吴九", 1).get();
		MyListView lv = chat.findViewById(R.id.sixinsent_list);
		pressRow(lv, 0);
		System.out.println("PROBE show=" + lv.showContextMenu());
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("PROBE dialog=" + d + " " + (d == null ? "" : d.getClass()));
		if (d instanceof android.app.AlertDialog) {
			android.widget.ListView l = ((android.app.AlertDialog) d).getListView();
			System.out.println("PROBE items=" + (l == null ? null : l.getAdapter().getCount()));
			for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) System.out.println("PROBE " + l.getAdapter().getItem(i));
		}
	}
}
