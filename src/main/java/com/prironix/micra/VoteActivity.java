/*
 * Shows a poll built from a message whose first "<br />"-separated chunk is the question and whose
 * remaining chunks are the answers, lets the user pick one answer in a list, and posts the chosen
 * index through AsyncTaskPOST. The reply comes back as a local broadcast on the same action key,
 * handled by a receiver that is registered only while the activity is resumed. The sended flag and
 * selectedIndex are shared by the click handlers, the adapter and the receiver: the adapter draws
 * the selected mark from selectedIndex, and sended blocks both reselection and a second send.
 */
package com.prironix.micra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteActivity extends Activity {
	private static final String INTENT_KEY = "vote_post";
	private static final String RESULT_KEY = "data";
	private static final String ERROR_KEY = "error:";
	private String rid;
	String question;
	String[] answers;
	private customListAdapter listAdapter;
	private Button btnSend;
	private String _id;
	Boolean sended;
	int selectedIndex = -1;
	/**
	 * Fixes the list height so every row shows at once, by measuring each row unconstrained and
	 * adding one divider between each pair of rows: three 40px rows with a 2px divider give 40*3 +
	 * 2*2 = 124. The list's adapter must be a customListAdapter, or the cast fails.
	 */
	public static void getTotalHeightofListView(ListView listView) {
		customListAdapter mAdapter = (customListAdapter) listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (mAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Because the receiver is unregistered in onPause, a result broadcast while the activity
		// is paused is not handled here.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter(INTENT_KEY));
	}
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
	}
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String content = intent.getStringExtra(RESULT_KEY);
			// A reply starting with "error:" is shown to the user exactly as received, and an
			// empty reply counts as a failure, so nothing is stored in either case.
			if(!content.startsWith(ERROR_KEY)){
				if(!content.equals("")) { 
					Toast.makeText(getApplicationContext(), R.string.message_send, Toast.LENGTH_SHORT).show();
					DatabaseHandler db = new DatabaseHandler(VoteActivity.this);
					long unixTime = System.currentTimeMillis() / 1000L;
					// Stores the vote locally as the question and chosen answer joined by "<br
					// />", stamped with the current time in seconds; rid and _id must hold integer
					// strings or Integer.valueOf throws NumberFormatException.
					db.addItems(new DBItems(Integer.valueOf(rid), 12, question + "<br />" + answers[selectedIndex] , unixTime, Integer.valueOf(_id), "", "", ""));
					db.close();
					btnSend.setVisibility(View.GONE);
				}
				else {
					Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
			}
			
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);
		sended = false;
		// The launching intent must carry extras; message and pid are dereferenced later, so a
		// missing value throws NullPointerException.
		String message = this.getIntent().getExtras().getString("message");
		rid = this.getIntent().getExtras().getString("rid");
		String pid = this.getIntent().getExtras().getString("pid");
		_id = this.getIntent().getExtras().getString("id");
		
    	
        ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuVote);
        topMenu.setOnClickListener(new View.OnClickListener() {
			


			@Override
            public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
 				startActivity(myIntent);
            }
        });
		// For "Q?<br />Yes<br />No", question becomes "Q?", answers becomes ["Yes","No"] and list
		// gets two {"text": ...} objects; j always equals i - 1.
		String[] chunks = message.split("<br />");
		question = chunks[0];
		JSONArray list = new JSONArray();
		answers = new String[chunks.length -1];
		int j =0;
		for(int i=1;i<chunks.length;i++)
		{
			answers[j] = chunks[i];
			JSONObject item = new JSONObject();
			try {
				item.put("text", chunks[i]);
				list.put(item);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			j++;
		}
		ListView mainListView = (ListView) findViewById(R.id.listViewPoll);
		listAdapter = new customListAdapter(this, list);
		mainListView.setAdapter(listAdapter);  
		// Must run after setAdapter, since the height is computed from the adapter's rows.
		VoteActivity.getTotalHeightofListView(mainListView);
		 final TextView info = (TextView) findViewById(R.id.pollInfo);
		
		btnSend =(Button) findViewById(R.id.buttonSendVote);
		btnSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Only a tap made while a row is selected and nothing has been sent yet posts;
				// sended is set before the request, so further taps never post again even if the
				// request fails. The answer is sent as the zero-based row position.
				if(!sended && selectedIndex >=0){
				 
					info.setText(getResources().getString(R.string.poll_info_sended));
					info.setVisibility(View.VISIBLE);
					sended= true;
					String token = CommonUtilities.readSavedData(VoteActivity.this, CommonUtilities.PREFS_ITEM_TOKEN); 
 					List<NameValuePair> postparams =  new ArrayList<NameValuePair>(2);
 					postparams.add(new BasicNameValuePair("token", token));
 					postparams.add(new BasicNameValuePair("message", rid));
 					postparams.add(new BasicNameValuePair("answer", String.valueOf(selectedIndex)));
 					
 					new AsyncTaskPOST(VoteActivity.this, INTENT_KEY, RESULT_KEY, postparams).execute(CommonUtilities.API_ANSWER);
					
				}
			}
		});
		// Any pid other than "0" switches to read-only display, showing the first answer below the
		// question; that needs at least one answer chunk, or answers[0] throws.
		if(!pid.equals("0")){ 
			info.setVisibility(View.GONE);
			question  += "<p><b>" + getResources().getString(R.string.answer_text) + "</b>:</p>" + answers[0];
			mainListView.setVisibility(View.GONE);
			btnSend.setVisibility(View.GONE);
		}
		else
		{
		 DatabaseHandler db = new DatabaseHandler(VoteActivity.this);
		 // The stored state decides whether rows can be selected at all when the screen opens.
		 sended = db.isSend(_id);
		 db.close();
		if(!sended){
			 info.setText("");
			 info.setVisibility(View.GONE);
			 mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
				 
			 
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
				// Checked again because the listener stays attached after the send button sets
				// sended to true.
				if(!sended){
					selectedIndex = position;
					listAdapter.notifyDataSetChanged();
				}
			  }
			});
		}
		else
		{
			info.setText(getResources().getString(R.string.poll_info_sended));
			info.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.GONE);
		}
		}
		TextView text = (TextView) findViewById(R.id.textPoll);
		
		// Parsed as HTML so the "<br />", <p> and <b> markup in the question is rendered rather
		// than shown as text.
		text.setText(Html.fromHtml(question));

		LinearLayout LayoutBottomItem = (LinearLayout) findViewById(R.id.ButtonBack);
		LayoutBottomItem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Adapts a JSONArray of {"text": ...} objects; getItem returns the position itself, not the
	 * row data.
	 */
	class customListAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        public JSONArray data;
        public customListAdapter(Context context, JSONArray data){
        	 this.data = data;
        	 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi=convertView;
            // Recycled rows are reused, and the icon is set in both branches below, so a reused
            // row never keeps another row's selected mark.
            if(convertView==null){
                vi = inflater.inflate(R.layout.voterow, null); 
            }
            TextView text = (TextView)vi.findViewById(R.id.rowTextView); 
             ImageView img = (ImageView) vi.findViewById(R.id.rowImage);
             
             try {
				text.setText(data.getJSONObject(position).getString("text"));
				if(selectedIndex == position){
					img.setImageResource(R.drawable.success);
				}
				else
				{
					img.setImageResource(R.drawable.circle);
				}
			} catch (JSONException e) {
					e.printStackTrace();
			}
             
             
              
            return vi;

		}

	}

}
