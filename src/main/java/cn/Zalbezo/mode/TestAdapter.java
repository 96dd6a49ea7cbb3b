/*
 * Adds nothing to ArrayAdapter; the filtering comes from ArrayAdapter itself and matches on each
 * item's toString().
 */
package cn.Zalbezo.mode;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// 搜索提示：ArrayAdapter按输入的文字过滤名称和号码
public class TestAdapter<T> extends ArrayAdapter<T> {
	public TestAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}
