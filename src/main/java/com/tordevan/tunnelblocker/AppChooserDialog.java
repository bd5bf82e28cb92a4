/*
 * Shows a full-screen list of launchable apps and saves the one the user taps as the shortcut for
 * a numbered slot. The slot travels in the fragment arguments, so it is still there when the
 * framework recreates the fragment. AppLoadTask queries the package manager off the UI thread,
 * fills and sorts the shared apps list, then hides the spinner and hands that list to
 * AppListAdapter. A tap reads the same list by position, stores the label and package through
 * AppShortcuts, asks the hosting MainActivity to refresh its shortcut buttons and dismisses the
 * dialog.
 */
package com.tordevan.tunnelblocker;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppChooserDialog extends DialogFragment {
	
	Context appContext;
	ArrayList<AppInfo> apps;

	int slot;
	
	/**
	 * Factory for the dialog: the slot goes into the arguments bundle, which outlives recreation,
	 * while appContext is a plain field that only this path and onCreate set.
	 */
	static AppChooserDialog newInstance(Context context, int slot)
	{
		AppChooserDialog dialog = new AppChooserDialog();
		
		Bundle args = new Bundle();
		args.putInt("slot", slot);
		dialog.setArguments(args);

        // The application context outlives the activity that opened the dialog, so the background
        // task and the adapter can keep using it.
        dialog.appContext = context.getApplicationContext();

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo);

		slot = getArguments().getInt("slot");
		// Set again here: a fragment that the framework recreates, as on rotation, skips newInstance.
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle(R.string.shortcut);
		
		View v = inflater.inflate(R.layout.app_chooser_dialog, container, false);
		
		ListView listView = (ListView)v.findViewById(android.R.id.list);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// The position indexes apps directly, which matches the rows because the adapter
				// was built from this same list in onPostExecute, and rows only exist after that.
				AppInfo app = apps.get(position);
				AppShortcuts.saveShortcut(appContext, slot, app.label, app.packageName);
				
				// The cast requires the host activity to be a MainActivity; any other host throws
				// ClassCastException here, after the shortcut has already been saved.
				MainActivity activity = (MainActivity)getActivity();
				activity.updateShortcutButtons();
				
				dismiss();
			}
		});
		
		// The spinner is passed as progressView and is hidden once loading finishes.
		new AppLoadTask(listView, v.findViewById(R.id.spinner)).execute();
		
		return v;
	}
	
	class AppInfo
	{
		String label = "";
		String packageName = "";
		Drawable icon;
	}
	
	/**
	 * doInBackground builds apps on a worker thread, and onPostExecute then runs on the UI thread,
	 * so the list is complete before any view reads it.
	 */
	private class AppLoadTask extends AsyncTask<Void, Void, Void>
	{
		ListView listView;
		View progressView;
		
		public AppLoadTask(ListView listView, View progressView)
		{
			this.listView = listView;
			this.progressView = progressView;
		}
		
		@Override
        protected Void doInBackground(Void... params)
		{
            final PackageManager packageManager = appContext.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // One ResolveInfo comes back per launcher activity, so an app with two launcher
            // activities gives two rows, and both rows save the same package name.
            List<ResolveInfo> applist = packageManager.queryIntentActivities(mainIntent, 0);
            // Each run replaces apps with a new list rather than appending to the old one.
            apps = new ArrayList<AppInfo>();
            
            for(int i = 0; i < applist.size(); i++)
            {
                ResolveInfo info = applist.get(i);
                AppInfo app = new AppInfo();
                app.label = info.loadLabel(packageManager).toString();
                app.packageName = info.activityInfo.packageName;
                app.icon = info.loadIcon(packageManager);
                
                apps.add(app);
            }
            
            // String.compareTo compares char codes, so the sort is case-sensitive: "Zebra" sorts
            // before "apple" because 'Z' is 90 and 'a' is 97.
            Collections.sort(apps, labelComparator);
            return null;
        }
        
		@Override
        protected void onPostExecute(Void result)
		{
			progressView.setVisibility(View.GONE);
			listView.setAdapter(new AppListAdapter(appContext, apps));
        }
		
	}
	
	/**
	 * The adapter renders each row from items and reuses recycled row views through a ViewHolder
	 * kept in the view's tag.
	 */
	public static class AppListAdapter extends ArrayAdapter<AppInfo>
	{
		private final Context context;
		ArrayList<AppInfo> items;
		
	    public AppListAdapter(Context context, ArrayList<AppInfo> list)
	    {
			super(context, R.layout.app_list_row_item, list);
			this.context = context;
			this.items = list;
		}
	    
		@Override
        public View getView(int position, View convertView, ViewGroup parent)
		{
	        // reuse views
	        ViewHolder holder;
	        // A null convertView means there is no recycled row, so it is inflated once and its
	        // child views are cached in the tag; later calls only rebind text and icon.
	        if (convertView == null)
	        {
	            LayoutInflater inflater = (LayoutInflater) context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.app_list_row_item, parent, false);

	            TextView textView = (TextView) convertView
	                    .findViewById(R.id.text);
	            ImageView imageView = (ImageView) convertView
	                    .findViewById(R.id.icon);
	            holder = new ViewHolder(textView, imageView);
	            convertView.setTag(holder);
	        } else
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }


	        // set data
	        holder.label.setText(items.get(position).label);
	        holder.icon.setImageDrawable(items.get(position).icon);
	        return convertView;
	    }
		
		static class ViewHolder
		{
	        TextView label;
	        ImageView icon;

	        public ViewHolder(TextView label, ImageView icon)
	        {
	            this.label = label;
	            this.icon = icon;
	        }
	    }
	}
	
	/**
	 * The comparator compares raw labels; AppInfo starts label at "" and the loader sets it from
	 * loadLabel, so compareTo is not called on null.
	 */
	public Comparator<AppInfo> labelComparator = new Comparator<AppInfo>()
	{
		public int compare(AppInfo o1, AppInfo o2)
		{
			return o1.label.compareTo(o2.label);
		}
	};
}
