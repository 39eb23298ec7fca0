/*
 * Holds an ordered list of Records, built from varargs, a list of maps or a JSON array, and is the
 * type Record uses for JSON arrays of objects. Beyond normal list use, it offers two in-place
 * sorts by a key's string value: each compares numerically when the values parse as doubles and as
 * strings when parsing fails. It also provides merging, reversal, cloning of its Records and
 * conversion back to JSON. Most methods return this so calls can be chained.
 */
package com.dalmeria.studio.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSet extends ArrayList<Record> {


	private static final long serialVersionUID = 1L;

	/**
	 * Empty constructor
	 */
	public RecordSet(){}

	/**
	 *
	 * @param records Record...
	 */
	public RecordSet(Record... records){
		for( Record r : records ){
			add(r);
		}
	}

	/**
	 *
	 * @param list ArrayList<Record>
	 */
	public RecordSet(ArrayList<Record> list){
		if(list != null){
			// Each element is copied into a new Record, so the set does not share the list's map
			// objects; a null list yields an empty set.
			for (HashMap<String, Object> hashMap : list) {
				add(new Record(hashMap));
			}
		}
	}

	/**
	 *
	 * @param jsonArray JSONArray
	 */
	public RecordSet(JSONArray jsonArray){
		// An element that is not a JSON object is logged and stored as an empty Record, which
		// keeps positions aligned with the array.
		for(int i = 0; i < jsonArray.length(); i++) {
			Record record = new Record();
			try {
				record = new Record(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			add(record);
		}

	}

	/**
	 * The first element decides the result type. An empty array, or one whose first element is an
	 * object, gives a RecordSet; otherwise each element is read through getString into a String
	 * array. An exception while reading leaves the result null.
	 */
	public static Object parseJSONArray(JSONArray jsonArray){
		Object rtn		= null;
		try {
			if (jsonArray.length() == 0 || jsonArray.get(0) instanceof JSONObject){
				rtn		= new RecordSet(jsonArray);
			}else{
				ArrayList<String> values	= new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++){
					values.add(jsonArray.getString(i));
				}
				rtn		= values.toArray(new String[0]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 *
	 * @param rs RecordSet
	 * @return RecordSet
	 */
	public RecordSet merge(RecordSet rs){
		// Appends the same Record objects, not copies.
		for( Record r : rs ){
			add(r);
		}
		return this;
	}

	/**
	 *
	 * @param rs RecordSet
	 * @return RecordSet
	 */
	public RecordSet set(RecordSet rs){
		// Replaces the contents; passing this set itself empties it, because the clear runs before
		// the merge reads it.
		this.clear();
		return merge(rs);
	}

	public void debug(){
		for (Record r: this) {
			r.debug();
		}
	}


	@Override
	public String toString(){
		return toString(0);
	}

	public String toString(int level){

		/**
		 * Tabs
		 */
		String tabs = "";
		if (level > 0)
			tabs        = new String(new char[level]).replace("\0", "\t");

		StringBuilder text   = new StringBuilder( tabs + "RecordSet ["+this.size()+"]" + "\n");
		for(Record record: this) text.append( tabs + "\t" + record.toString(level+1) );
		text.append("\n");

		return text.toString();
	}

	/**
	 *
	 * @param key1 String
	 * @param key2 String
	 * @param SORT int - 1 Descending, any other value Ascending
	 * @return RecordSet
	 */
	public RecordSet sort(String key1, String key2, int SORT){
		// key2 is only checked for null. With a null key2, a single partition pass runs over the
		// whole list and no recursion follows.
		return sort(0, this.size() - 1, key1, key2, SORT);
	}

	/**
	 *
	 * @param left int
	 * @param right int
	 * @param key1 String
	 * @param key2 String
	 * @param SORT int - 1 Descending, any other value Ascending
	 * @return RecordSet
	 */
	public RecordSet sort(int left, int right, String key1, String key2, int SORT){
		if(this.size() == 0){
			return this;
		}
		int i	= left, j = right;
		Record temp;
        // Takes the middle element as pivot, so left 2 and right 7 pick index 4.
        String pivot = this.get( left + (right - left) / 2 ).get(key1);

		while (i <= j) {
			switch(SORT){
				// Each case first compares numerically. If a value in the scan fails to parse as a
				// double, the scan continues from the current i and j using String.compareTo
				// against the pivot. Case 1 scans for descending order; case 2 and the default
				// scan for ascending order.
				case 1:
					// DESC
					try{
						while (Double.parseDouble(this.get(i).get(key1)) > Double.parseDouble(pivot)) i++;
						while (Double.parseDouble(this.get(j).get(key1)) < Double.parseDouble(pivot)) j--;
					}catch (Exception e){
						while (pivot.compareTo(this.get(i).get(key1)) < 0) i++;
						while (pivot.compareTo(this.get(j).get(key1)) > 0) j--;
					}
					break;
				case 2:
					// ASC
					try{
						while (Double.parseDouble(this.get(i).get(key1)) < Double.parseDouble(pivot)) i++;
						while (Double.parseDouble(this.get(j).get(key1)) > Double.parseDouble(pivot)) j--;
					}catch (Exception e){
						while (pivot.compareTo(this.get(i).get(key1)) > 0) i++;
						while (pivot.compareTo(this.get(j).get(key1)) < 0) j--;
					}
					break;
				default :
					// ASC
					try{
						while (Double.parseDouble(this.get(i).get(key1)) < Double.parseDouble(pivot))
							i++;
						while (Double.parseDouble(this.get(j).get(key1)) > Double.parseDouble(pivot))
							j--;
					}catch (Exception e){
						while (pivot.compareTo(this.get(i).get(key1)) > 0)
							i++;
						while (pivot.compareTo(this.get(j).get(key1)) < 0)
							j--;
					}
			}
			// Swaps the out-of-place pair and steps both indexes past it, so the loop still
			// advances when both elements equal the pivot.
			if (i <= j) {
				temp	= this.get(i);
				this.set(i, this.get(j));
				this.set(j, temp);
				i++;
				j--;
			}
		};

		if(key2 != null){
			if(left < j) sort(left, j, key1, key2, SORT);
			if(i < right) sort(i, right, key1, key2, SORT);
		}

		return this;
	}

	public RecordSet sort(String key){
		return this.sort(key, true);
	}

	/**
	 * Bubble sort: when a pair's order disagrees with ASC, the earlier record is moved after the
	 * later one by removing it and re-adding it at j. Equal values count as not bigger, so in
	 * ascending mode adjacent equal records are swapped.
	 */
	public RecordSet sort(String key, boolean ASC){
		int size = this.size();
		for (int i = 0; i < size; i++) {
			for (int j = 1; j < size - i; j++) {
				try{
					String current	= this.get(j).get(key);
					String before	= this.get(j-1).get(key);

					if(before != null && current != null) {
						boolean isBigger;
						try {
							// Numbers compare numerically, so "10" sorts after "9"; if either side
							// fails to parse, both are compared as strings, where "10" comes
							// before "9".
							isBigger = Double.parseDouble(current) > Double.parseDouble(before);
						}catch (Exception e){
							isBigger = current.toString().compareTo(before.toString()) > 0;
						}
						if( ASC != isBigger ){
							Record rec	= this.get(j-1);
							this.remove(j-1);
							this.add(j, rec);
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return this;
	}

	/**
	 * Matches by identity rather than equals, so an equal but distinct Record is not found and
	 * null is returned.
	 */
	public Integer getIndexOf(Record record){
		for (int i = 0; i < this.size(); i++) {
			if(this.get(i) == record) return i;
		}
		return null;
	}

	public boolean isLast(Record record){
		return getIndexOf(record) == (this.size() - 1);
	}

	public boolean isFirst(Record record){
		return getIndexOf(record) == 0;
	}

	public RecordSet reverse() {
		// Works from a clone whose Records are themselves clones, so after reversing, the set
		// holds copies rather than the original Record objects.
		RecordSet tempCopy	= this.clone();
		this.clear();
		for (int i = (tempCopy.size()-1); i >= 0; i--) {
			this.add(tempCopy.get(i));
		}
		return this;
	}

	public JSONArray toJSONArray(){
		JSONArray jsonArray	= new JSONArray();
		for (Record record: this) {
			// Each Record is wrapped directly by the JSONObject map constructor, not converted
			// through Record.toJSON.
			jsonArray.put(new JSONObject(record));
		}
		return jsonArray;
	}

	@Override
	public RecordSet clone(){
		RecordSet newMe	= new RecordSet();
        for(Record record : this){
			newMe.add((Record) record.clone());
		}
		return newMe;
	}

    /**
     * Uses Record.get, so a record lacking the key contributes an empty string and the list always
     * has the set's size.
     */
    public ArrayList<String> getValuesListByKey(String key){
        ArrayList<String> values		= new ArrayList<>();
		for(Record record: this){
			values.add(record.get(key));
		}
		return values;
	}

	/**
	 * Each element goes through Record.toJSON, so nested Records and RecordSets become nested JSON
	 * objects and arrays.
	 */
	public JSONArray toJSON(){
		JSONArray jsonArray	= new JSONArray();
		for(Record record: this){
			try {
				jsonArray.put(record.toJSON());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}
}
