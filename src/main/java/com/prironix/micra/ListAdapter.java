/*
 * Renders each JSON item built by InboxActivity into a listrow view: a type label, a formatted
 * time and an HTML message that may be shortened. getCount follows the array, while getItem and
 * getItemId both return the position, so callers look items up in the array themselves.
 */
package com.prironix.micra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {
	
	Context mContext;
	/**
	 * Static, so every adapter shares it and each new construction replaces it.
	 */
	private static LayoutInflater inflater=null;
	public JSONArray data;
		
	public ListAdapter(Activity a, JSONArray items, Context c) {
		data = items;
		inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = c;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint({ "SimpleDateFormat", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused when given, so its texts are set again on each call.
		if(convertView==null)
			vi = inflater.inflate(R.layout.listrow, null);
		
		TextView title = (TextView)vi.findViewById(R.id.rowTitle);
		TextView text = (TextView)vi.findViewById(R.id.rowText);
		TextView time = (TextView)vi.findViewById(R.id.rowTime);
		
		try {
			JSONObject item = data.getJSONObject(position);
			
			// db_time is in seconds, so a value of 1000 shows a time 1000 seconds after the epoch,
			// in the device's time zone.
			Date d = new Date(item.getLong("db_time")*1000);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			time.setText(sdf.format(d));
			
			String mode;
			switch(item.getInt("db_type")) {
				// Types 1 to 3 and the same values plus 10 share a label; any other type gets an
				// empty title.
				case 1: case 11:
					mode = vi.getResources().getString(R.string.list_mode1);
				break;
				case 2: case 12:
					mode = vi.getResources().getString(R.string.list_mode2);
				break;
				case 3: case 13:
					mode = vi.getResources().getString(R.string.list_mode3);
				break;
				default: mode = "";
			}
			
			String message = item.getString("db_message");
			// shorten long messages at word boundaries and drop a trailing unclosed tag
			if(message.length() > 100) {
    			// Words are appended while the text is under 100 characters, so the result can run
    			// past 100 by one word and starts with a space. For example, fourteen 10-letter
    			// words stop after ten words, at 110 characters.
    			String[] words = message.split(" ");
    			message = "";
    			for(int i = 0; i < words.length; i++) {
    				if(message.length() < 100) {
    					message += " " + words[i];
    				}
    			}
    			message = message.replaceAll("<[^>]*$", "");
    			message += "...";
    		}
			
			title.setText(mode);
			text.setText(Html.fromHtml(message));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return vi;
	}
}
