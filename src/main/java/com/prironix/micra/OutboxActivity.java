/*
 * Lists the sent items kept in the local database, newest first, and lets the user open or delete
 * them. onCreate loads the rows, and genList copies each one into a JSONArray. That array both
 * backs the ListAdapter and answers clicks by position, so list and the shown rows must stay in
 * step. A tap opens the screen matching the row's type, with the row passed as extras. A long
 * press asks for confirmation, then deletes the row, reloads and rebuilds the list.
 */
package com.prironix.micra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutboxActivity extends Activity{
	/**
	 * Position-indexed copy of the shown rows; the click handlers read it, so it is rebuilt every
	 * time the adapter is.
	 */
	private JSONArray list;		    		
	private ListView listv;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outbox);

    	final ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuOutbox);
    	topMenu.setOnClickListener(new OnClickListener() {						
    		public void onClick(View v) {
    			Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
                startActivity(myIntent);
    		}
    	});

    	LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
    	btnBack.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});


  		DatabaseHandler db = new DatabaseHandler(this);
  		// Sent items are stored with type codes above 10
  		List<DBItems> temp = db.getWhereItems("type>10 order by id desc");
  		// With no rows, only a toast appears and no list listeners are attached.
  		if (temp.size() == 0)
    	{
    		Toast.makeText(getApplicationContext(), R.string.list_empty, Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		listv = (ListView) findViewById(R.id.listViewOutbox);
    		genList (temp);
    		
    		listv.setOnItemClickListener(new OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				try {
    					
    					JSONObject item = list.getJSONObject(position);
    					Intent myIntent;
                	
    					// Type 11 opens MeetActivity, 12 opens VoteActivity, and 13 or any other
    					// code opens MessageActivity.
    					switch (item.getInt("db_type"))
                		{
                			case 11:
                				myIntent = new Intent(view.getContext(), MeetActivity.class);
                				break;
                			case 12:
                				myIntent = new Intent(view.getContext(), VoteActivity.class);
                				break;
                			default:
                				myIntent = new Intent(view.getContext(), MessageActivity.class);
                				break;
                		}
                		// Every field is passed to every screen, and each target reads the extras
                		// it needs, such as btn for the meet screen or img and fb for the message
                		// screen.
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
    		
    		listv.setOnItemLongClickListener(new OnItemLongClickListener() {
    		    @Override
    		    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
    		    	AlertDialog.Builder builder = new AlertDialog.Builder( OutboxActivity.this );
    		    	builder.setTitle(parent.getResources().getString(R.string.delete_title));
    		    	builder.setMessage(parent.getResources().getString(R.string.delete_text));
    		    	builder.setIcon(R.drawable.failure);
    		    	builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
    		    	    @Override
    		    	    public void onClick(DialogInterface dialog, int which) {
    		    	    	try {
    		    	    		// position is fixed when the dialog is built, and list stays
    		    	    		// unchanged until the delete finishes, so it still points at the
    		    	    		// pressed row.
    		    	    		JSONObject item = list.getJSONObject(position);
    		                	
    		                	DatabaseHandler db = new DatabaseHandler(OutboxActivity.this);
    		                	SQLiteDatabase sql = db.getWritableDatabase();
    		                	// Deletes by the row's id from the messages table.
    		                	sql.delete("messages", "id = ?", new String[] {item.getString("db_id")});
    		                	sql.close();
    		                	
    		            		List<DBItems> temp = db.getWhereItems("type>10 order by id desc");
    		            		db.close();
    		            		
    		            		// Rebuilding the JSONArray and the adapter keeps click positions
    		            		// in step with the remaining rows.
    		            		genList(temp);
    		            		listv.invalidate();

    		            	} catch (JSONException e) {
    		                    	e.printStackTrace();
    		                }
    		    	    }
    		    	});
    		    	 
    		    	builder.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
    		    	    @Override
    		    	    public void onClick(DialogInterface dialog, int which) {
    		    	    }
    		    	});
    		    	AlertDialog dialog = builder.create();
    		    	dialog.show();
    		        
    		        // Consumed, so no normal click follows the long press.
    		        return true;
    		    }
    		});
    		

    	}
    	// The listeners open their own handlers, so this one is only needed for the initial load.
    	db.close();
	}
	
    /**
     * Converts each row into a JSONObject keyed db_*, in the query's order, then installs a new
     * adapter over the new array. listv must already be set.
     */
    private void genList (List<DBItems> temp)
    {
		list = new JSONArray();
			
		for (int i = 0; i < temp.size(); i++) {
			DBItems elem = temp.get(i);
					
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
		
		ListAdapter listAdapter = new ListAdapter(this, list, getBaseContext());
		listv.setAdapter(listAdapter);
    }
    

}
