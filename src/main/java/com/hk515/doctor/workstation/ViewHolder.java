/*
 * Holds three row views, re_department, txtDepartment and imgGou, kept together for reuse.
 */
package com.hk515.doctor.workstation;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	View re_department;
	TextView txtDepartment;
	ImageView imgGou;
}
