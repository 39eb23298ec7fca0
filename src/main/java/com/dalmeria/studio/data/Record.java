/*
 * Holds one row of keyed data as an insertion-ordered map from string keys to any values, built
 * from a JSON object, a plain hash map or alternating key/value arguments. JSON input is converted
 * recursively: nested objects become Records, and arrays become RecordSets or String arrays.
 * toJSON reverses that walk. Typed getters read values through the string form returned by get,
 * and they log and return a fallback when conversion fails. The date, HTML and style helpers
 * overwrite the stored value with their result, so a second call works on text that has already
 * been transformed.
 */
package com.dalmeria.studio.data;

import android.text.Html;
import android.util.Log;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Record extends LinkedHashMap<String, Object> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Contract for types that convert themselves to a Record and build a T back from one.
	 */
	public interface Recordable<T>{
		Record toRecord();
		T fromRecord(Record record);
	}



	public boolean globalStyle = false;



	public Record(){}

	/**
	 *
	 * @param jsonObject JSONObject
	 */
	public Record(JSONObject jsonObject) {
		// Each value goes through parseJSONObject, so nested structures are converted before being
		// stored; a key whose value cannot be read is logged and skipped.
		Iterator<?> keys = jsonObject.keys();
		while( keys.hasNext() ){
			String key = (String)keys.next();
			try {
				put(key, parseJSONObject(jsonObject.get(key)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps JSONObject.NULL to null, a JSONArray through RecordSet.parseJSONArray and a JSONObject
	 * to a new Record; any other value, such as a String or Number, is returned unchanged.
	 */
	public static Object parseJSONObject(Object val){
		if (val == JSONObject.NULL){
			val = null;
		}else if(val instanceof JSONArray){
			val = RecordSet.parseJSONArray((JSONArray) val);
		}else if(val instanceof JSONObject){
			val = new Record((JSONObject) val);
		}
		return val;
	}


	/**
	 * Entries are added in the source map's iteration order, which a plain HashMap does not fix.
	 */
	public Record(HashMap<String, Object> ht) {
		for (String key : ht.keySet()) {
			put(key, ht.get(key));
		}
	}

	/**
	 * Takes alternating keys and values, so Record("id", 5, "name", "a") stores id=5 and name=a. A
	 * pair whose key is null is skipped, and an odd count throws before anything is stored.
	 */
	public Record(final Object... params) throws IllegalArgumentException {
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Odd number of arguments");
		}
		for (int i = 0; i < params.length; i += 2) {
			if(params[i] != null) {
				put(params[i].toString(), params[i + 1]);
			}
		}
	}


	/**
	 * Overloads rather than overrides the map lookup, so calls with a String key get the string
	 * form, or an empty string when the key is absent or maps to null; most other accessors build
	 * on this.
	 */
	public String get(String key) {
		Object ret = super.get(key);

		return (ret != null ? ret.toString() : "");
	}

	public Object getObject(String key){
		return super.get(key);
	}

	/**
	 * Returns the stored Record itself, a new Record copied from a stored HashMap, or an empty new
	 * Record after dumping this record to the log; neither fallback is stored back under the key.
	 */
	public Record getRecord(String key){
		Object value = getObject(key);
		if(value instanceof Record){
			value = super.get(key);
		} else if(value instanceof HashMap){
			Log.w("SQLRecord", "Field `"+key+"` could not be casted as Record but it is Hash map and it is used to recreate as new Record");
			value		= new Record((HashMap) value);
		} else{
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as Record.");

			value = new Record();
		}
		return (Record)value;
	}

	/**
	 * A stored Record is wrapped as a one-element set, a stored RecordSet is returned as the same
	 * instance, and another ArrayList is copied record by record. Anything else is cast, so a
	 * missing key yields null, and a failing cast is logged and yields an empty set.
	 */
	@SuppressWarnings("unchecked")
	public RecordSet getRecordSet(String key){
		RecordSet recordSet;
		try {
			Object value = super.get(key);
			if(value instanceof Record){
				recordSet = new RecordSet((Record) value);
			} else if(value instanceof RecordSet){
				recordSet = (RecordSet) value;
			} else if(value instanceof ArrayList){
				recordSet = new RecordSet((ArrayList<Record>) value);
			} else {
				recordSet = (RecordSet) value;
			}
		} catch (Exception e) {
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as RecordSet.");
			e.printStackTrace();
			recordSet = new RecordSet();
		}
		return recordSet;
	}

	/**
	 * Defaults to 0 for a missing, empty or "null" value; text that is not an integer, such as
	 * "3.5", is logged and also yields 0.
	 */
	public Integer getInt(String key){
		Integer val		= 0;
		try {
			String text		= this.get(key);
			if(text != null && !text.equals("") && !text.equals("null"))
				val	  = Integer.parseInt(text);
		} catch (Exception e) {
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as int.");
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Returns null rather than a default when parsing fails, including for a missing key, whose
	 * empty string does not parse.
	 */
	public Float getFloat(String key){
		try {
			return Float.valueOf(this.get(key));
		} catch (Exception e) {
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as float.");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as getFloat: a missing key or non-numeric text is logged and gives null.
	 */
	public Long getLong(String key){
		try {
			return Long.parseLong(this.get(key));
		} catch (Exception e) {
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as long.");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Counts as empty a blank value, the words "false" and "null", and a value such as "0", "00"
	 * or "0,00" when Global.match finds the all-zeros pattern in it.
	 */
	public boolean isEmpty(String key){
		String val	= this.get(key).trim();
		return (val == null || val.equals("") || Global.match("^0+([,\\.]0+)?$", val, 0) != null || val.equals("false") || val.equals("null"));
	}

	/**
	 * Only Boolean, Integer and String values are interpreted. A String is true for "true", "1",
	 * "yes" or "on" in any case, and any other type, or a missing key, gives null rather than
	 * false.
	 */
	public Boolean getBool(String key){
		try {
			Object value	= this.getObject(key);
			if(value instanceof Boolean){
				return (Boolean)value;
			}else if(value instanceof Integer){
				return ((Integer) value == 0 ? false : true);
			}else if(value instanceof String){
				return (
					((String)value).equalsIgnoreCase("true") ||
					((String)value).equalsIgnoreCase("1") ||
					((String)value).equalsIgnoreCase("yes") ||
					((String)value).equalsIgnoreCase("on")
				);
			}
		}catch (Exception e){
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as boolean.");
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Copies the string form from get, so a nested Record or a number is stored under the new name
	 * as text, and a missing original key leaves an empty string under the new name.
	 */
	public void renameKey(String original, String newName){
		put(newName, get(original));
		remove(original);
	}

	/**
	 * Replaces an absent, null or empty-string value. The return is the string form from get, not
	 * the default object itself.
	 */
	public Object setDefaultValue(String key, Object defaultValue){
		if(get(key).equals("")){
			put(key, defaultValue);
		}
		return get(key);
	}


	/**
	 * get always returns a String, so the Spanned from Html.fromHtml replaces the stored value,
	 * even for a missing key.
	 */
	public Object parseHTML(String key){
		Object value		= get(key);
		Object result	= value;
		if(value instanceof String){
			try {
				result = Html.fromHtml(get(key));
				put(key, result);
			}catch (Exception e){
				put(key, value);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads the raw value, so only stored Strings are converted and other values are returned
	 * unchanged. The replacements run in order: script and style blocks and comments go first,
	 * then list items, line breaks and paragraph ends become newlines. Remaining tags are then
	 * stripped, leftover named entities become spaces, and runs of three or more line breaks
	 * collapse to one blank line.
	 */
	public Object removeHTML(String key){
		Object value		= getObject(key);
		Object result	= value;
		if(value instanceof String){
			try {
				String text		= (String) value;
				text = text.replaceAll("\\s*<script.*?>.*?</script>", "\n");
				text = text.replaceAll("\\s*<style.*?>.*?</style>", "\n");
				text = text.replaceAll("(?s)\\s*<!--(.*?)-->", "");
				text = text.replaceAll("\\r", "");
				text = text.replaceAll("\\s*<li.*?>", "\n - ");
				text = text.replaceAll("\\s*<br */?>", "\n");
				text = text.replaceAll("\\s*</p>", "\n\n");
				text = text.replaceAll("\\s*&nbsp;", " ");
				text = text.replaceAll("&iacute;", "´");
				// Replace some common entities with their plain text counterparts
				text = text.replaceAll("&quot;", "\"");
				text = text.replaceAll("&amp;", "&");
				// &amp; is decoded before this, so "&amp;lt;" turns into "&lt;", which the next
				// pattern then turns into a space.
				text = text.replaceAll("(?s)<(.*?)>", "");
				text = text.replaceAll("&[a-z]+;", " ");
				text = text.replaceAll("(\\s*\\n\\s*){3,}", "\n\n");
				text = text.trim();
				result = text;
				put(key, result);
			}catch (Exception e){
				put(key, value);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Each style loses its semicolons and gets one appended, so ("color:red;", "margin:0") builds
	 * "<style> body{ color:red; margin:0;}</style>", which is prepended to the stored text.
	 */
	public Object setBodyStyle(String key, String... styles){
		Object value		= get(key);
		Object result	= value;
		String style	= "";
		for (String attribute: styles){
			if(attribute.contains(";")){
				attribute = attribute.replace(";", "");
			}
			style	+= " "+attribute+";";
		}
		style	= "<style> body{"+style+"}</style>";

		if(value instanceof String){
			try {
				result = style + get(key);
				put(key, result);
			}catch (Exception e){
				put(key, value);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 *
	 * @param key String
	 * @param style String
	 * @return Object
	 */
	public Object setStyle(String key, String style){
		Object value		= get(key);
		Object result	= value;

		if(value instanceof String){
			try {
				// The style text goes inside the style element exactly as given, and each call
				// stacks another block in front of the stored text.
				result = "<style>" + style + "</style>" + get(key);
				put(key, result);
			}catch (Exception e){
				put(key, value);
				e.printStackTrace();
			}
		}
		return result;
	}


	public String formatDate(String key, String format){
		return this.formatDate(key,format, Locale.US);
	}

	public String formatDate(String key, String format, String[] months){
		String text	= this.formatDate(key,format, Locale.US);
		String original	= text;

		Pattern p = Pattern.compile("#\\d+#");

		Matcher m = p.matcher(text);

		try{
			// Placeholders of the form #n# are 1-based indexes into months, so with months =
			// {"Jan","Feb","Mar"} the text "#3# 5" becomes "Mar 5". On any failure the plain
			// formatted text is used with every '#' removed.
			while(m.find()){
				MatchResult mRes	= m.toMatchResult();
                int position	= Integer.parseInt(text.substring((mRes.start() + 1), (mRes.end() - 1))) - 1;
				text	= text.substring(0, mRes.start()) + months[position] + text.substring(mRes.end());
				// the next placeholder is searched in the replaced text, where offsets have moved
				m.reset(text);
			}
		}catch (Exception e){
			e.printStackTrace();
			text	= original.replaceAll("#","");
		}
		// Stores the substituted text, replacing what the three-argument overload already stored
		// under the key.
		put(key, text);
		return text;
	}

	/**
	 *
	 * @param key String
	 * @param format String
	 * @param loc Locale
	 * @return String
	 */
	public String formatDate(String key, String format, Locale loc){
        // Chooses the source pattern by length: a 10-character value is read as yyyy-MM-dd and any
        // other length as yyyy-MM-dd HH:mm:ss. If parsing fails, the stored value becomes an empty
        // string.
        SimpleDateFormat formatterDB	= new SimpleDateFormat((this.get(key).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss"),loc);
        SimpleDateFormat newFormat	= new SimpleDateFormat(format, loc);
		String result	= "";
		try {
			result	= newFormat.format(formatterDB.parse(this.get(key)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.put(key, result);
		return result;
	}

	/**
	 *
	 * @param key String
	 * @param old_format String
	 * @param new_format String
	 * @return String
	 */
	public String formatDateCustom(String key, String old_format, String new_format){
		return formatDateCustom(key, old_format, new_format, Locale.US);
	}

	/**
	 *
	 * @param key String
	 * @param old_format String
	 * @param new_format String
	 * @param loc Locale
	 * @return String
	 */
	public String formatDateCustom(String key, String old_format, String new_format, Locale loc){
		return formatDateCustom(key, old_format, new_format, loc, true);
	}

	/**
	 * updateRecord decides whether the result replaces the stored value; the result is an empty
	 * string when parsing fails. The shorter overloads always pass true.
	 */
	public String formatDateCustom(String key, String old_format, String new_format, Locale loc, Boolean updateRecord){
        SimpleDateFormat formatterDB	= new SimpleDateFormat(old_format,loc);
        SimpleDateFormat newFormat	= new SimpleDateFormat(new_format, loc);
		String result	= "";
		try {
			result	= newFormat.format(formatterDB.parse(this.get(key)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(updateRecord)this.put(key, result);

		return result;
	}


	/* DEBUG */

	public void debug(){
		this.debug(0);
	}

	/**
	 *
	 * @param deep int
	 * @return String
	 */
	private String debug(int deep){
        StringBuilder text = new StringBuilder("Record ["+this.size()+"]:");

        for (Map.Entry<String, Object> entry : entrySet()) {
			Object Key	= entry.getKey();
            String key	= (Key != null ? Key.toString() : " - NULL - ");

			Object Value	= entry.getValue();
            String value	= (Value instanceof Record ? ((Record)Value).debug(deep+1) : (Value != null ? Value.toString() : " - NULL - "));
			text.append(deep>-1 ? "\n" + String.format("%0" + (deep+1) + "d", 0).replace("0", "\t") : "\n");
			text.append(key);
			text.append(": ");
			text.append(value);
		}
		String r = text.toString();

		if(deep==0) LogCat.info(r);
		return r;
	}
	/* END DEBUG */


	/**
	 *
	 * @return String
	 */
	@Override
	public String toString(){
		return toString(0);
	}

	/**
	 *
	 * @return String
	 */
	public String toString(int level){

		/**
		 * Tabs
		 */
		String tabs = "";
		// A char array of length level holds NUL characters, each replaced by a tab, so level 2
		// gives two tabs; nested Records and RecordSets are rendered at level+1.
		if (level > 0)
			tabs    = new String(new char[level]).replace("\0", "\t");

		StringBuilder text  = new StringBuilder( "Record ["+this.size()+"]" + "\n");
		for (Map.Entry<String, Object> entry : this.entrySet()) {
			Object Key = entry.getKey();
			String key = (Key != null ? Key.toString() : " - NULL - ");

			Object Value        = entry.getValue();
			String value        = "";
			if (Value != null){
				if(Value instanceof Record ){
					value = ((Record)Value).toString(level+1);
				} else if(Value instanceof RecordSet){
					value = ((RecordSet)Value).toString(level+1);
				} else {
					value = Value.toString();
				}
			} else value = " - NULL - ";

			text.append(tabs);
			text.append("\t");
			text.append(key);
			text.append(": ");
			text.append(value);
			text.append("\n");
		}
		return text.toString();
	}

	/**
	 *
	 * @param data Record
	 * @return Record
	 */
	public Record merge(Record data){
		// Keys from data overwrite existing ones, and values are shared rather than copied; this
		// record is returned for chaining.
		for(Map.Entry<String, Object> entry : data.entrySet())
			this.put(entry.getKey(), entry.getValue());
		return this;
	}

	/**
	 * Splits on & and then on =. A part with no = gets an empty value, while a part with more than
	 * one =, such as "a=b=c", is dropped. Decoding turns + into a space, a later duplicate key
	 * overwrites an earlier one, and an empty query gives a single entry with an empty key.
	 */
	public static Record parseQuery(String query){
		Record GET		= new Record();
		String[] PARAMS	= query.split("&");
		for(String PARAM : PARAMS){
			String[] pair	= PARAM.split("=");
			if(pair.length == 1) pair	= new String[]{pair[0], ""};
			if(pair.length == 2){
				try {
					pair[0]	= URLDecoder.decode(pair[0], "UTF-8");
					pair[1]	= URLDecoder.decode(pair[1], "UTF-8");
					GET.put(pair[0], pair[1]);
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					// a malformed escape such as "%zz" drops only its own pair
				}

			}
		}
		return GET;
	}
	/**
	 * Keys and values are URL-encoded as UTF-8, and null values become empty, so {a="x y", b=null}
	 * gives "a=x+y&b=".
	 */
	public String toQuery(){
		boolean first	= true;
		StringBuilder query	= new StringBuilder();
		for(Map.Entry<String, Object> entry : this.entrySet()){

			if(!first) query.append("&");
            String value;
			try {
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				query.append("=");
				value = entry.getValue() != null ? entry.getValue().toString() : "";
				query.append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			first	= false;
		}
		return query.toString();
	}
	/**
	 * Builds an AND-joined list of equality tests. Single quotes are doubled, empty or null values
	 * are skipped, and digit-only values stay unquoted, so {id=7, word=it's} gives `id` = 7 AND
	 * `word` = 'it''s'.
	 */
	public String toQueryDB(){
		StringBuilder query	= new StringBuilder();
		for(Map.Entry<String, Object> entry : this.entrySet()){
            String value = entry.getValue() != null ?
					entry.getValue().toString()
							.replace("'", "''") : "";
			if(value.equals("")) continue;

			if(!value.matches("^[0-9]+$")) value = "'" + value + "'";
			if(query.length() > 0) query.append(" AND ");
			query.append("`");
			query.append(entry.getKey());
			query.append("` = ");
			query.append(value);
		}
		return query.toString();
	}


	/**
	 * Copies the entries shallowly, except that nested RecordSets are cloned, which in turn clones
	 * their Records; nested Records and all other values are shared with the original.
	 */
	@Override
	public Object clone(){
		Record newMe	= new Record();
        for(String key : keySet()){
            Object value = getObject(key);
			if(value instanceof ImageRecord ){
				// Image records are not copied
			} else if(value instanceof RecordSet){
				newMe.put(key, ((RecordSet)value).clone());
			} else {
				newMe.put(key, value);
			}
		}
		return newMe;
	}

	/**
	 * A null value ends up absent, because JSONObject.put with null removes the key. A value that
	 * put rejects, such as a non-finite Double, is logged and left out.
	 */
	public JSONObject toJSON(){
		JSONObject jsonObj	= new JSONObject();
		for(String key : keySet()){
			try {
				Object value = getObject(key);
				// Nested records and sets, as parsed from JSON, go out as JSON objects and arrays
				if (value instanceof Record) value = ((Record) value).toJSON();
				else if (value instanceof RecordSet) value = ((RecordSet) value).toJSON();
				else if (value instanceof String[]) value = new JSONArray(value);
				jsonObj.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jsonObj;

	}
}
