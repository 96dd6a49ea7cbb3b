/*
 * Feeds an expandable list from two parallel lists: listGroup holds one map per group, and the
 * list at the same index of listItems holds that group's device maps. Group rows show the group's
 * "name" and, in parentheses, the size of its child list. Child rows show a device's "name",
 * "phone", "time" and "location". A row handed back by the list is refilled, and a layout is
 * inflated only when none is given.
 */
package cn.Zalbezo.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.Zalbezo.R;

import java.util.HashMap;
import java.util.List;

// 设备分组列表：listGroup与listItems下标一一对应
public class DeviceListAdapter extends BaseExpandableListAdapter {
	private final LayoutInflater inflater;
	private final List<HashMap<String, Object>> listGroup;
	private final List<List<HashMap<String, Object>>> listItems;

	public DeviceListAdapter(Context context, List<HashMap<String, Object>> listGroup, List<List<HashMap<String, Object>>> listItems) {
		this.inflater = LayoutInflater.from(context);
		this.listGroup = listGroup;
		this.listItems = listItems;
	}

	public int getGroupCount() {
		return listGroup.size();
	}

	public int getChildrenCount(int groupPosition) {
		// Needs listItems to hold a list at every group index; if listItems is shorter, get throws
		// for the missing groups.
		return listItems.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return listGroup.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return listItems.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in each group, so they are unique only together with the group
		// position.
		return childPosition;
	}

	/**
	 * Ids are only positions, so the list is told not to keep them across data changes.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing parent with attachToRoot false gives the row the parent's layout params and
			// leaves adding the row to the list.
			convertView = inflater.inflate(R.layout.devicelist_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(listGroup.get(groupPosition).get("name").toString());
		((TextView) convertView.findViewById(R.id.count)).setText("(" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.devicelist_child_item, parent, false);
		}
		// Each device map needs non-null values under all four keys below, because toString is
		// called on each of them.
		HashMap<String, Object> map = listItems.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.name)).setText(map.get("name").toString());
		((TextView) convertView.findViewById(R.id.phone)).setText(map.get("phone").toString());
		((TextView) convertView.findViewById(R.id.time)).setText(map.get("time").toString());
		((TextView) convertView.findViewById(R.id.location)).setText(map.get("location").toString());
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
