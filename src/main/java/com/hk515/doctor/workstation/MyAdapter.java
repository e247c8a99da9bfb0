/*
 * Binds department maps keyed "ID" and "DepartmentsName" to rows, and shows a check image on every
 * row whose ID appears in list_id. The constructor keeps the caller's lists themselves and, when
 * list_id starts with "0", appends to them, so the caller sees those additions.
 */
package com.hk515.doctor.workstation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.doctor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MyAdapter extends BaseAdapter {

    /**
     * The initial empty lists are always replaced by the constructor arguments.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private Context mContext;
    private List<String> list_id = new ArrayList<String>();
    private List<String> list_Department = new ArrayList<String>();

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public MyAdapter(List<Map<String, String>> list, Context mContext, List<String> list_id, List<String> list_Department) {
        this.list = list;
        this.mContext = mContext;
        this.list_id = list_id;
        this.list_Department = list_Department;
        // With list_id ["0"] and rows at indexes 0, 1 and 2, the IDs and names of rows 1 and 2 are
        // appended to the caller's lists. Row 0 is skipped. Throws if list_id is null.
        if (list_id.size() > 0 && "0".equals(list_id.get(0))) {
            // 已选首项为“0”时，把其余科室全部加入已选列表
            for (int i = 1; i < list.size(); i++) {
                Map<String, String> map = list.get(i);
                list_id.add(map.get("ID"));
                list_Department.add(map.get("DepartmentsName"));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> map = list.get(position);

        // A new row is inflated on every call and convertView is never reused, so the ViewHolder
        // set as the tag is never read back.
        View view = LayoutInflater.from(mContext).inflate(R.layout.interviews_department_item, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.txtDepartment = (TextView) view.findViewById(R.id.txt_department);
        viewHolder.imgGou = (ImageView) view.findViewById(R.id.imgGou);
        viewHolder.re_department = view.findViewById(R.id.re_department);
        view.setTag(viewHolder);

        viewHolder.txtDepartment.setText(map.get("DepartmentsName"));
        // Makes the row container unfocusable.
        viewHolder.re_department.setFocusable(false);
        String id = map.get("ID");
        // Compares against every selected ID without stopping, so duplicate IDs still show a
        // single check. Rows with no match keep the layout's default for imgGou.
        for (int i = 0; i < list_id.size(); i++) {
            if (id.equals(list_id.get(i))) {
                viewHolder.imgGou.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

}
