/*
 * Holds one row of the messages table as a mutable object. DatabaseHandler fills it from a cursor,
 * or reads it through the getters to build insert and update values. The activities copy its
 * fields into JSON and intent extras. The id only means something once a row has been read back,
 * because addItems does not write the generated id into the object.
 */
package com.prironix.micra;

public class DBItems {
	
    //private variables
    int _id;
    int _rid;
    int _type;
    String _message;
    /**
     * Holds seconds, not milliseconds: ListAdapter multiplies it by 1000 before formatting.
     */
    long _time;
    /**
     * Rows stored from the server list in MainActivity get 0 here; DatabaseHandler.isSend looks
     * rows up by this column.
     */
    int _parent;
    String _img;
    String _fb;
    String _btn;
     
    // Empty constructor
    public DBItems(){
         
    }
    // constructor
    public DBItems(int id, int rid, int type, String message,long time, int parent, String img, String fb, String btn){
    	this._id = id;
    	this._rid = rid;
        this._type = type;
        this._message = message;
        this._time = time;
        this._parent = parent;
        this._img = img;
        this._fb = fb;
        this._btn = btn;
    }
     
    // constructor
    public DBItems(int rid, int type, String message, long time, int parent, String img, String fb, String btn){
    	this._rid = rid;
        this._type = type;
        this._message = message;
        this._time = time;
        this._parent = parent;
        this._img = img;
        this._fb = fb;
        this._btn = btn;
    }
     
    // getting ID
    public int getID(){
        return this._id;
    }
     
    // setting id
    public void setID(int id){
        this._id = id;
    }
    
    // getting RID
    public int getRID(){
        return this._rid;
    }
     
    // setting rid
    public void setRID(int rid){
        this._rid = rid;
    }
     
    // getting Type
    public int getType(){
        return this._type;
    }
     
    // setting Type
    public void setType(int type){
        this._type = type;
    }
     
    // getting Message
    public String getMessage(){
        return this._message;
    }
     
    // setting Message
    public void setMessage(String message){
        this._message = message;
    }
    
    // getting Time
    public long getTime(){
        return this._time;
    }
     
    // setting Time
    public void setTime(long time){
        this._time = time;
    }
    
    // getting Parent
    public int getParent(){
        return this._parent;
    }
     
    // setting Parent
    public void setParent(int parent){
        this._parent = parent;
    }
    
    // getting Img
    public String getImg(){
        return this._img;
    }
     
    // setting Img
    public void setImg(String img){
        this._img = img;
    }
    
    //getting facebook
    public String getFacebook(){
    	return this._fb;
    }
    
    //setting facebook
    public void setFacebook(String fb){
    	this._fb = fb;
    }
    
    //getting button
    public String getButton(){
    	return this._btn;
    }
    
    //setting button
    public void setButton(String btn){
    	this._btn = btn;
    }
}
