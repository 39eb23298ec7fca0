/*
 * A debugging screen that browses and edits the app's SQLite database, building every view in code
 * instead of from layout resources. One activity class draws three screens, chosen in onCreate
 * from mActionType, which getData sets before creation. The index lists tables with row counts,
 * the show view draws a table's rows as a grid, and the details view edits one cell. Moving
 * between screens starts a new DBAdmin through the base class's trigger methods and then finishes
 * the current one. A fresh model is built by each screen entry method, so mModel is only valid
 * after Index, Show or FieldDetails has run.
 */
package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.sellaren.AppModel;
import com.dalmeria.studio.DalmeriaActivity;

import java.util.ArrayList;

/**
 * Database administration interface bridge class.
 * 
 * @category android.dalmeria
 */
@SuppressLint("Registered")
public class DBAdmin extends DalmeriaActivity
{
	/**
	 * Screen selectors for onCreate: the table index, one table's rows, or a single cell editor.
	 */
	public static final int DBADMIN_ACTION_TYPE_INDEX = 0;
	public static final int DBADMIN_ACTION_TYPE_SHOW = 1;
	public static final int DBADMIN_ACTION_TYPE_DETAILS = 2;
	/**
	 * Default colors theme.
	 */
	private final static int DEFAULT_THEME_COLOR = Color.WHITE;
	/**
	 * String length to truncate.
	 */
	private final static int TRIM = 19;
	
	/**
	 * Stays at the index screen unless a getData overload runs before onCreate.
	 */
	private int mActionType = DBADMIN_ACTION_TYPE_INDEX;
	private SQLModel mModel;
	/**
	 * Starts as an empty Record rather than null. FieldDetails later replaces it with a record
	 * holding only the table name, which the back paths use to reopen the show view.
	 */
	private Record mTableRecord = new Record();
	/**
	 * Set only by the two-argument getData, so a non-null value marks the details screen;
	 * onBackPressed relies on this.
	 */
	private String mColomn = null;
	
	/**
	 * Selects the show screen for the table whose "name" entry is read by Show.
	 */
	public void getData(Record table)
	{
		mActionType = DBADMIN_ACTION_TYPE_SHOW;
		mTableRecord = table;
	}
	/**
	 * Selects the cell editor; the record must hold "id", "table_name" and the column named by
	 * cell.
	 */
	public void getData(Record table, String cell)
	{
		mActionType = DBADMIN_ACTION_TYPE_DETAILS;
		mTableRecord = table;
		mColomn = cell;
	}
	@Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        switch(mActionType){
        	case DBADMIN_ACTION_TYPE_INDEX:
        		Index();
        	break;
        	case DBADMIN_ACTION_TYPE_SHOW:
        		Show(mTableRecord);
        	break;
        	case DBADMIN_ACTION_TYPE_DETAILS:
        		FieldDetails(mTableRecord, mColomn);
        	break;
        }   
    }

	/**
	 * Index tables view.
	 */
	public void Index()
	{
		// Every entry point builds its own model, because getCount and getTables read mModel.
		this.mModel = this.getModel();
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.WHITE);
    	scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
    	main.setOrientation(LinearLayout.VERTICAL);
    	main.setGravity(Gravity.CENTER);

    	TextView title = new TextView(this);
    	title.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	title.setTextColor(Color.MAGENTA);
    	title.setGravity(Gravity.CENTER);
    	title.setText("TABLES");
    	title.setTextSize(20);
		main.addView(title);
		
		// Each label reads "name (count)", so a table named users with 3 rows shows "users (3)".
		// Tapping a label opens this activity with that table's record.
		RecordSet tables = this.getTables().sort("name");
		for (Record record : tables)
		{
			TextView field = new TextView(this);
			field.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    	field.setGravity(Gravity.CENTER);
	    	field.setText(record.get("name") + " (" + this.getCount(record.get("name")) + ")");
	    	field.setTextColor(Color.GRAY);
	    	field.setTextSize(24);
	    	field.setPadding(2, 2, 2, 2);
	    	
	    	// Only the pressed state gets a drawable, so the label turns cyan while touched and
	    	// has no background otherwise.
	    	StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.CYAN));
			field.setBackgroundDrawable(sld);		
			
			//When click Item
			field.setOnClickListener(this.triggerActivityOnClick(DBAdmin.class, record));
			main.addView(field);			
		}
		scroll.addView(main);
		this.setContentView(scroll);		
	}	
	
	/**
	 * Model getter
	 * @return SQLModel instance
	 */
	private SQLModel getModel()
	{
		// Anonymous model with no table bound and debugging off, used only to run raw SQL.
		return new AppModel(this){
			private static final long serialVersionUID = 1L;
			protected Table setTable() {	return null;}
			protected boolean debugEnabled() {return false;}
		};
	}
	
	/**
	 * Count items per table
	 * @param table_name
	 * @return items count
	 */
	private String getCount(String table_name)
	{
		// Reads the "count" column from the first row that COUNT(id) returns.
		return this.mModel.query("SELECT COUNT(id) AS count FROM " + table_name).get(0).get("count");
	}

	/**
	 * Get SQLite database table list
	 * @return RecordSet
	 */
	private RecordSet getTables()
	{
		RecordSet results =  this.mModel.query("SELECT name FROM sqlite_master WHERE type='table'");
		RecordSet finalresult = new RecordSet();
		// The loop starts at index 1, so the first row that sqlite_master returns is left out of
		// both the index list and the clear-all action.
		for (int i = 1; i < results.size(); i++)
		{
			finalresult.add(results.get(i));
		}
		return finalresult;
	}

    /**
     * Entities (records) show view
	 * @param table table
     */
    public void Show(Record table)
    {
    	this.mModel = this.getModel();    	
    	ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.WHITE);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		HorizontalScrollView horizontalScroll = new HorizontalScrollView(this);
		horizontalScroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));		
		LinearLayout main = new LinearLayout(this);
    	main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));    	
    	
    	/*  Fetching data  */
    	RecordSet values = this.mModel.query("SELECT * FROM " + table.get("name"));
    	if (!values.equals(""))
    	{
    		// The header comes from the schema through getTableColumn, and the cells come from the
    		// SELECT * rows.
    		createTable(getTableColumn(table.get("name")), main, values, table.get("name"));
    	}
    	horizontalScroll.addView(main);
    	scroll.addView(horizontalScroll);
    	this.setContentView(scroll);
    }
    
    /**
     * Create table from database data
     * @param tableColumn
     * @param main
     * @param values
     * @param table_name
     */
    private void createTable(ArrayList<String> tableColumn, LinearLayout main, RecordSet values, final String table_name)
    {
    	TableLayout table = new TableLayout(this);
    	TableRow row = new TableRow(this);
    	TextView empty = new TextView(this);
        empty.setGravity(Gravity.CENTER);
        empty.setTextColor(Color.BLACK);
        empty.setTextSize(9);
        empty.setTypeface(null,Typeface.BOLD);
        // Labels the first column, which holds each row's delete button.
        empty.setText("del");
	    
	    row.addView(empty);
    	for (int i = 0; i< tableColumn.size(); i++)
    	{
    			TextView text = new TextView(this);
    			text.setTextSize(9);
        		text.setTextColor(Color.BLACK);
        		text.setTypeface(null,Typeface.BOLD);
        		text.setText(tableColumn.get(i) + "    ");
        		row.addView(text);
    	
    	}
    	table.addView(row, new TableLayout.LayoutParams());
    	// Each row adds its delete button first and then one cell per column, in the same order as
    	// the header, so cells line up under their titles.
    	for (final Record record : values)
    	{    		
    		//Delete button
    		TextView delete_btn = new TextView(this);    	
    		delete_btn.setId(55);    		
    		delete_btn.setText(" X ");    	    
    		delete_btn.setTextColor(Color.RED);
    		delete_btn.setPadding(5, 5, 5, 5); 
    		delete_btn.setTextSize(25);
    		delete_btn.setOnClickListener(new OnClickListener() {		
    			public void onClick(View v) {
    				//Delete query
    				DBAdmin.this.mModel.query("DELETE FROM `" + table_name + "` WHERE `id` = " + record.get("id") );
    				DBAdmin.this.refresh();
    				Toast.makeText(DBAdmin.this, "Successuful deleted!", Toast.LENGTH_LONG).show();
    			}
    		});
        	
        	TableRow newRow = new TableRow(this);
	    	newRow.addView(delete_btn);
    		for (final String key : tableColumn)
    		{
    			String entry = record.get(key);//Get value for key (field)	    		
    			TextView text = new TextView(this);
    			StateListDrawable sld = new StateListDrawable();
    			sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.CYAN));
    			text.setBackgroundDrawable(sld);
	    		text.setTextSize(15);
	        	text.setPadding(2, 4, 2, 4);
	        	text.setTextColor(Color.BLACK);
	        	text.setTypeface(null,Typeface.BOLD);
	    		// Long values are cut to TRIM characters: a 25-character value shows its first 19
	    		// plus "...". A null entry becomes "null" followed by spaces through string
	    		// concatenation.
	    		if (entry != null && entry.length() > TRIM)
	    		{
	    	    	text.setText(entry.substring(0, TRIM) + "...         ");
	    		}
	    		else
	    		{
	    			entry += "        ";
	    	    	text.setText(entry);
	    		}
    			text.setOnClickListener(new OnClickListener() {
        		    public void onClick(View v) {
        		    	// Adds the table name into the row record so FieldDetails can rebuild
        		    	// mTableRecord and write the update back to the right table.
        		    	record.put("table_name", table_name);
        		    	DBAdmin.this.triggerActivity(DBAdmin.class, record, key);
        		    	DBAdmin.this.finish();
        		    }
        		});
    			newRow.addView(text);
    		}    		
        	table.addView(newRow, new TableLayout.LayoutParams());
    	}  
    	main.addView(table);
    }
    
    /**
     * Fields full view handler
     * @param row
     * @param key 
     */
    public void FieldDetails(final Record row, final String key)
    {
    	this.mModel = this.getModel();
    	// Rebuilds a record shaped like an index entry, so the BACK button and onBackPressed can
    	// reopen the show view for this table.
    	this.mTableRecord = new Record("name", row.get("table_name"));
    	final LinearLayout main = new LinearLayout(this);
    	main.setBackgroundColor(Color.WHITE);
    	main.setOrientation(LinearLayout.VERTICAL);
    	main.setGravity(Gravity.CENTER_HORIZONTAL);
    	main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
    	LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    	TextView text_value = new TextView(this);
    	text_value.setText(key);
    	text_value.setTextColor(Color.BLACK);
    	text_value.setGravity(Gravity.CENTER);
    	
    	EditText edit = new EditText(this);
    	edit.setText(row.get(key));
    	edit.setLayoutParams(lp);
    	edit.setGravity(Gravity.CENTER);
    	
    	LinearLayout button_container = new LinearLayout(this);
    	button_container.setGravity(Gravity.CENTER);
    	LinearLayout.LayoutParams lpbc = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);	    	
    	lpbc.setMargins(0, 15, 0, 0);   
    	button_container.setLayoutParams(lpbc);
    	
    	Button save = new Button(this);
    	save.setId(100);
    	save.setHint("SAVE");
    	save.setLayoutParams(lp);
    	save.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				//Save changes
				EditText valueField = (EditText)main.getChildAt(1);
				String text = valueField.getText().toString().trim();
				// Quotes are doubled so the value stays a single SQL string literal
				String update = "UPDATE " + DBAdmin.this.mTableRecord.get("name") + " SET '" + key +"'"+ "='" + text.replace("'", "''") + "' WHERE id=" + row.get("id");
				DBAdmin.this.mModel.query(update);
			}
		});
    	
    	Button delete = new Button(this);
    	delete.setId(101);
    	delete.setLayoutParams(lp);
    	delete.setHint("CLEAR");
    	delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((EditText)main.getChildAt(1)).setText("");
			}
		});
    	
    	Button back = new Button(this);
    	back.setId(102);
    	back.setLayoutParams(lp);
    	back.setHint("BACK");
    	back.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				//Back to previous view
				DBAdmin.this.triggerActivity(DBAdmin.class, DBAdmin.this.mTableRecord);
				DBAdmin.this.finish();
			}
		});
		// This order fixes the child indexes that the SAVE and CLEAR handlers read.
		main.addView(text_value);
    	main.addView(edit);	    	
    	button_container.addView(save);
    	button_container.addView(delete);
    	button_container.addView(back);	    
    	main.addView(button_container);
    	this.setContentView(main);
    }
    
    /**
     * Fetch table columns
     * @param table table name
     * @return ArrayList
     */
    public ArrayList<String> getTableColumn(String table)
    {
    	ArrayList<String> fields = new ArrayList<String>();
    	RecordSet results =  this.mModel.query("PRAGMA table_info(" + table+ ")");
    	for (int i = 0; i < results.size(); i++)
    	{
    		fields.add(results.get(i).get("name"));
    	}
		return fields;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// onOptionsItemSelected matches these titles by their exact text, so a renamed item must
		// be renamed in both places.
		menu.addSubMenu("Find");
		menu.addSubMenu("New");
		menu.addSubMenu("Clear all tables");
		return true;
	}
    
    @Override    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (item.getTitle().equals("Find"))
    	{
    		final Dialog dialog = new Dialog(this);    		
        	final LinearLayout findLayout = new LinearLayout(this);
    		findLayout.setOrientation(LinearLayout.VERTICAL);
    		findLayout.setGravity(Gravity.CENTER);
    		findLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    		findLayout.setPadding(20, 0, 20, 20);
    		final EditText edit = new EditText(this);
    		edit.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));    		
    		edit.setMinWidth(100);    		
    		findLayout.addView(edit);
    		Button findButton = new Button(this);
    		findButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    		findButton.setText("FIND");
    		findButton.setOnClickListener(new OnClickListener() {				
				public void onClick(View v) {
					// The search text is trimmed. An empty string is contained in every text, so
					// it would highlight every TextView on screen.
					DBAdmin.this.findAndSelect(edit.getText().toString().trim());
					dialog.dismiss();
				}
			});
    		findLayout.addView(findButton);
    		dialog.setContentView(findLayout);
    		dialog.show();    		
    	}
    	else if(item.getTitle().equals("Clear all tables"))
    	{
    		RecordSet tables = this.getTables();
			for (Record record : tables)
			{
				// Empties each listed table but keeps its schema, then closes the admin screen.
				this.mModel.query("DELETE FROM '" + record.get("name") + "'");		
			}
    		this.finish();
    	}
		return true;
	}
	
	/**
	 * Find view by `text` and select him
	 * @param text String to find
	 */
	protected void findAndSelect(String text)
	{
		// Searches from the first child of the window's decor view, which holds the content this
		// activity set.
		this.selectInChildren((ViewGroup)((ViewGroup)this.getWindow().getDecorView()).getChildAt(0), text);		
	}
	
	private void selectInChildren(ViewGroup viewGroup, String text)
	{
		for (int i = 0; i < viewGroup.getChildCount(); i++)
		{
			if (viewGroup.getChildAt(i) instanceof ViewGroup)
			{
				// Recurses depth-first into nested layouts, so text inside table rows and button
				// bars is reached too.
				this.selectInChildren((ViewGroup)viewGroup.getChildAt(i), text);
			}
			else if(viewGroup.getChildAt(i) instanceof TextView){
				TextView tv = (TextView)viewGroup.getChildAt(i);
				if (tv.getText().toString().contains(text))
				{
					tv.setBackgroundColor(Color.parseColor("#FFB280"));
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {		
		// Outside the cell editor mColomn is null, so normal back handling applies. From the
		// editor, back reopens the row grid for the table.
		if (mColomn == null || this.mTableRecord == null){
			super.onBackPressed();
		}else{
			this.triggerActivity(DBAdmin.class, this.mTableRecord);
		}
		this.finish();
	}

	/**
	 * Required base-class hooks: this screen does no start-up work and returns null from
	 * triggerOnResume.
	 */
	@Override
	protected void startApplication() {}

	@Override
	protected String[] triggerOnResume() {
		return null;
	}
}
