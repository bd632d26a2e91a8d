/*
 * Lists the stored received items (type below 10), newest first, and lets the user open or delete
 * them. onResume reloads the rows each time the screen comes back. genList turns the rows into the
 * JSONArray field list, which ListAdapter renders, and the click handlers read from that same
 * array by position, so list and the adapter's data must stay in step. A tap opens a screen chosen
 * by type and passes every field as a string extra. A long press asks for confirmation, deletes
 * the row by id and rebuilds the list.
 */
package com.prironix.micra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxActivity extends Activity{
	
	/**
	 * Looked up in onResume only when there are rows, so it stays null until then.
	 */
	private ListView listv;
	/**
	 * Backs both the adapter and the click handlers; each genList call replaces it.
	 */
	private JSONArray list;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        
        //set menu events
        ImageView TopMenu = (ImageView) findViewById(R.id.ivTopMenuInbox);
        TopMenu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(arg0.getContext(), MenuActivity.class);
                startActivity(myIntent);
            }
        });
        
      //set back button event
        LinearLayout MenuBack = (LinearLayout) findViewById(R.id.ButtonBack);
        MenuBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	finish();
            }
        });
        
	}
	
	private void genList(List<DBItems> temp) {
		// A fresh array and a new adapter each time, so positions match the rows just loaded.
		list = new JSONArray();
		for(int ix = 0; ix < temp.size(); ix++) {
			DBItems elem = temp.get(ix);
			
			JSONObject item = new JSONObject();
			try {
				item.put("db_id", elem.getID()); 
				item.put("db_rid", elem.getRID()); 
				item.put("db_type", elem.getType());
				item.put("db_message", elem.getMessage());
				item.put("db_time", elem.getTime());
				item.put("db_pid", elem.getParent());
				item.put("db_image", elem.getImg());
				item.put("db_fb", elem.getFacebook());
				item.put("db_btn", elem.getButton());

				list.put(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ListAdapter listAdapter = new ListAdapter(InboxActivity.this, list, getBaseContext());
		listv.setAdapter(listAdapter);
	}

	@Override
	protected void onResume () {
		super.onResume();
		DatabaseHandler db = new DatabaseHandler(this);
		
		// The where clause carries the ordering, so position 0 holds the highest id.
		List<DBItems> temp = db.getWhereItems("type<10 order by id desc");
		
		// With no rows only a toast is shown; the list view is not looked up or given an adapter.
		if(temp.size() == 0) {
			Toast.makeText(
					getApplicationContext(),
					R.string.list_empty, 
					Toast.LENGTH_SHORT
					).show();
		}
		else {
			listv = (ListView)findViewById(R.id.listViewInbox);
			genList(temp);
		
			
			
			//on item click
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						JSONObject item = list.getJSONObject(position);
						Intent myIntent;
						
		            	// Type 1 opens MeetActivity, type 2 opens VoteActivity, and any other
		            	// value opens MessageActivity. getString turns the numeric fields into
		            	// text, so the target screen receives every extra as a string.
		            	switch(item.getInt("db_type")) {
		            		case 1:
		            			myIntent = new Intent(view.getContext(), MeetActivity.class);
		            		break;
		            		case 2:
		            			myIntent = new Intent(view.getContext(), VoteActivity.class);
		            		break;
		            		default:
		            			myIntent = new Intent(view.getContext(), MessageActivity.class);
		            		break;
		            	}
		            	
						myIntent.putExtra("message", item.getString("db_message")); 
						myIntent.putExtra("rid", item.getString("db_rid"));
						myIntent.putExtra("id", item.getString("db_id"));
						myIntent.putExtra("pid", item.getString("db_pid"));
						myIntent.putExtra("img", item.getString("db_image"));
						myIntent.putExtra("fb", item.getString("db_fb"));
						myIntent.putExtra("btn", item.getString("db_btn"));
						startActivity(myIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});	
			
			 listv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		            @Override
		            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		                AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
		                builder.setTitle(parent
		                    .getResources()
		                    .getString(
		                    R.string.delete_title));
		                builder.setMessage(parent
		                    .getResources()
		                    .getString(
		                    R.string.delete_text));
		                builder.setIcon(R.drawable.failure);
		                builder.setPositiveButton(
		                    getString(R.string.alert_yes),
		                    new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(
		                            DialogInterface dialog,
		                            int which) {
		                        	try {
										JSONObject item = list.getJSONObject(position);
										DatabaseHandler db = new DatabaseHandler(InboxActivity.this);
										SQLiteDatabase sql = db.getWritableDatabase();
										// Deletes by the stored db_id, so the row removed is the
										// one shown at the pressed position.
										sql.delete("messages", "id = ?", new String[] { item.getString("db_id") });
										sql.close();
										// Same order as onResume, so the rows keep their places.
										List<DBItems> temp = db.getWhereItems("type<10 order by id desc");
										db.close();
										// genList sets a new adapter, which redraws the list. If
										// the last row was deleted, the list becomes empty without
										// the toast that onResume shows.
										genList(temp);
										listv.invalidate();
									} catch (JSONException e) {
										e.printStackTrace();
									}
		                        }
		                    });
		                builder.setNegativeButton(
		                		getString(R.string.alert_no),
		                    new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(
		                            DialogInterface dialog,
		                            int which) {
		                        }
		                    });
		                AlertDialog alert = builder.create();
		                alert.show();
		                // Consumed, so no normal click follows the long press.
		                return true;
		            }
		        });
		}
		// Each DatabaseHandler call above has already closed the database it opened.
		db.close();
	}
}
