/*
 * Backs a list view with one row per File, showing the file name and an open button. Tapping the
 * button hands the file to AppUtils.openFile through a FileOpenClickListener that refers back to
 * this adapter's Activity.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public final class FileListAdapter extends BaseAdapter {
	public List<File> files;
	public Activity activity;
	
	public FileListAdapter(List<File> files, Activity activity) {
		this.files = files;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return files.size();
	}
	
	@Override
	public Object getItem(int position) {
		return files.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Recycled rows reuse the cached ViewHolder, so findViewById runs only when a row is first
		// inflated.
		if(convertView == null) {
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_view, parent, false);
			holder = new ViewHolder();
			holder.nameView = convertView.findViewById(R.id.fileName);
			holder.openButton = convertView.findViewById(R.id.open);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		File file = (File) getItem(position);
		String fileName = file.getName();
		String absolutePath = file.getAbsolutePath();
		
		holder.nameView.setText(fileName);
		// Each bind replaces the button's path tag and listener, so a recycled row never opens the
		// file of the row it showed before.
		holder.openButton.setTag(absolutePath);
		holder.openButton.setOnClickListener(new FileOpenClickListener(this, file));
		
		return convertView;
	}
	
	public static final class ViewHolder {
		public TextView nameView;
		public ImageButton openButton;
	}
}
