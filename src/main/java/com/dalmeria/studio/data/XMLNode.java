package com.dalmeria.studio.data;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Tree node built from parsed XML. Children are grouped by tag name in two parallel lists:
 * childrenTags.get(i) names the group held in children.get(i), so both lists must always grow
 * together.
 */
public class XMLNode {
	
	/**
	 * Temporarily holds data between XML tags
	 */
	private String mData 				= null;
	
	/**
	 * The name of the XML tag
	 */
	private String mTagName 			= null;
	
	/**
	 * The parent node to this node
	 */
	private XMLNode mParent				= null;
	
	/**
	 * The attributes of this XML tag
	 */
	public final Record mAttributes 				= new Record();
	
	/**
	 * An ArrayList of Strings to hold all the different tag names of the children
	 * Used as a map for the children object ArrayList, refer to below
	 */
	private final ArrayList<String> childrenTags 	= new ArrayList<String>();
	
	/**
	 * An ArrayList of ArrayList of XMLNode objects, one list per distinct child tag name.
	 * Access is done using the tag name or a path, e.g. root.getChildren("mytag/mychildstag");
	 */
	private final ArrayList<ArrayList<XMLNode>> children = new ArrayList<ArrayList<XMLNode>>();

	public XMLNode() {}

	/**
	 * Constructor
	 * @access public
	 * @param XMLNode parent is the parent node object
	 * @param String tagName is the name of this tag
	 */
	public XMLNode(XMLNode parent, String tagName) {
		mTagName 	= tagName;
		mParent		= parent;
	}
	
	/**
	 * Appends a new node into the tree, with the specified parent object and tag name.
	 * Also maintains the children and childrenTags ArrayLists
	 * Used when a new XML tag is opened while parsing, refer to startElement below
	 * 
	 * @access public
	 * @param parent XMLNode, the new XMLNode's parent
	 * @param tagName String, the name of the XML tag of this node
	 * @return XMLNode the appended XMLNode
	 */
	public XMLNode append(XMLNode parent, String tagName) {
		// The child's parent is the given node, not necessarily this one; both handlers pass the
		// node they append to.
		XMLNode child = new XMLNode(parent, tagName);
		int position = getTagPosition(tagName);
		// The first child with a new tag name opens a new group and records the name at the same
		// index. Groups therefore keep the order in which tag names first appeared.
		if(position == -1) {
			ArrayList<XMLNode> element = new ArrayList<XMLNode>();
			element.add(child);
			children.add(element);
			childrenTags.add(tagName);
		}
		else {
			children.get(position).add(child);
		}
		return child;
	}
	
	/**
	 * Sets the data of this node
	 */
	public void setData(String data) {
		mData = data;
	}
	
	/**
	 * Returns the data of this node
	 * @access public
	 * @return String
	 */
	public String read() {
		return mData;
	}
	
	/**
	 * Returns the contents of this node as an integer
	 * @access public
	 * @return Integer, 0 if the data could not be parsed
	 */
	public Integer readAsInt() throws NullPointerException {
		// Gives 0 when the data is null or not a whole number, e.g. "12a"; the failure is only
		// logged.
		Integer toReturn = 0;
		try { toReturn = Integer.parseInt(mData); }
		catch(Exception e) {
			Log.e("XMLNode", "Error parsing node as integer");
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Returns the value of a single tag of the children
	 * @access public
	 * @param tagName String
	 * @return String, empty if the child tag is not found
	 */
	public String read(String tagName) throws NullPointerException {
		// Gives "" when the child is missing, but null when the child exists and holds no text.
		String toReturn = "";
		try { toReturn = getChild(tagName).read(); }
		catch(Exception e) {
			Log.e("XMLNode", "Could not find child node <"+tagName+">");
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Returns the value of a single child of the children of this node as an integer
	 * @access public
	 * @param tagName String
	 * @return Integer, 0 if the child tag is not found or could not be parsed
	 */
	public Integer readAsInt(String tagName) throws NullPointerException {
		Integer toReturn = 0;
		try { toReturn = Integer.parseInt(getChild(tagName).read()); }
		catch(Exception e) {
			Log.e("XMLNode", "Error parsing child node <"+tagName+"> as integer");
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Returns the number of distinct child tag names
	 * @access public
	 * @return int
	 */
	public int childrenSize() throws NullPointerException {
		// Counts groups, not nodes: three <item> and one <name> children give 2.
		return children.size();
	}
	
	/**
	 * Returns the parent of this node
	 * @access public
	 * @return XMLNode
	 */
	public XMLNode getParent() {
		return mParent;
	}
	
	/**
	 * Returns the node objects of the specified child tag name
	 * @access public
	 * @param String path e.g. mytag/child/mychildstag
	 * @return ArrayList<XMLNode> e.g. all <mychildstag> tags found in <child>, empty if none
	 */
	public ArrayList<XMLNode> getChildren(String tagName) {
		// A path such as "a/b/c" follows the first <a> and the first <b> below it, then returns
		// the <c> group there. A missing intermediate tag throws from xPath; it does not give an
		// empty list.
		XMLNode helper = this;
		int slashIndex = tagName.lastIndexOf("/");
		if(slashIndex != -1) {
			helper = xPath(tagName); // Path found, now at the last tag in the path
			tagName = tagName.substring(slashIndex+1); // Leave only the last tag name in the string
		}
		ArrayList<XMLNode> value = new ArrayList<XMLNode>();
		int position = helper.getTagPosition(tagName);
		// The tree's own group list is returned, so changes to it change this node. A missing tag
		// gives a new empty list.
		if(position != -1) value = helper.children.get(position);
		return value;
	}
	
	/**
	 * Returns only the first child node of the tags that match the specified tag name
	 * @access public
	 * @param tagName String
	 * @return XMLNode or null if nothing is found
	 */
	public XMLNode getChild(String tagName) {
		XMLNode helper = this;
		int slashIndex = tagName.lastIndexOf('/');
		if(slashIndex != -1) {
			helper = xPath(tagName); // Path found, now at the last tag in the path
			tagName = tagName.substring(slashIndex+1); // Leave only the last tag name in the string
		}
		XMLNode value = null;
		int position = helper.getTagPosition(tagName);
		// Groups are created with one node and never emptied, so get(0) always exists once the tag
		// is found.
		if(position != -1) value = helper.children.get(position).get(0);
		return value;
	}
	
	/**
	 * Returns the tag position in the childrenTags ArrayList
	 * @access public
	 * @param String tagName
	 * @return int
	 */
	public int getTagPosition(String tagName) {
		int pointer = -1;
		for(int i = 0; i < childrenTags.size(); i++) {
			if(childrenTags.get(i).equals(tagName)) {
				pointer = i;
				break;
			}
		}
		return pointer;
	}
	
	/**
	 * Prints out internal data for debugging purposes
	 * @access public
	 */
	public void debug() {
		Log.d("XMLNode", "XMLNode:");
		Log.d("XMLNode", "tagName: "+mTagName);
		Log.d("XMLNode", "data: "+mData);
		Log.d("XMLNode", "parent: "+mParent);
		Log.d("XMLNode", "childrenTags: "+childrenTags);
		Log.d("XMLNode", "children: "+children);
		Log.d("XMLNode", "-------------------");
	}
	
	@Override
	public String toString() {
		// Converts the whole subtree on every call.
		return this.toRecord().toString();
	}
	
	/**
	 * Walks down the path and returns the node holding its last tag
	 */
	private XMLNode xPath(String xpath) throws NullPointerException {
		// Walks all tags but the last, which is left for the caller. "a/b/c" splits into 3 tags
		// and steps through 2 of them.
		XMLNode helper = this;
		String[] tags = xpath.split("/");
		int pathLength = tags.length-1;
		for(int i = 0; i < pathLength; i++) {
			helper = helper.getChild(tags[i]);
			if(helper == null) throw new NullPointerException("Could not find tag <"+tags[i]+">. Used path = "+xpath);
		}
		return helper;
	}
	
	/**
	 * Converts the node at the given path (or this node if null) into a Record;
	 * repeated child tags become RecordSets
	 */
	public Record toRecord(String tagName) {
		Record record = new Record();
		XMLNode helper = this;
		if(tagName != null) {
			int slashIndex = tagName.lastIndexOf('/');
			if(slashIndex != -1) {
				helper = xPath(tagName); // Path found, now at the last tag in the path
				tagName = tagName.substring(slashIndex+1); // Leave only the last tag name in the string to use in getChild
			}
			helper = helper.getChild(tagName);
		}
		// The copy keeps first-seen tag order and shadows the field of the same name.
		Set<String> childrenTags = new LinkedHashSet<String>(helper.childrenTags);
		if(helper.mData != null && childrenTags.size() == 0) record = new Record("data", helper.mData);
		else {
			for(final String tag : childrenTags) {
				final ArrayList<XMLNode> children = helper.getChildren(tag);
				// A tag that occurs once becomes a plain string when the child has no children, or
				// a nested Record otherwise. A repeated tag becomes a RecordSet under the same
				// key.
				if(children.size() == 1) {
					try {
						final XMLNode child = helper.getChild(tag);
						if(child.children.size() == 0) record.put(tag, child.read());
						else record.put(tag, child.toRecord());
					}
					catch(Exception e) {
						Log.e("XMLNode", "Error parsing child node <"+tagName+"> as Record");
						e.printStackTrace();
					}
				}
				else record.put(tag, helper.toRecordSet(tag));
			}
		}
		return record;
	}
	
	public Record toRecord() {
		return toRecord(null);
	}
	
	/**
	 * Each node with the tag becomes one Record. A missing tag gives an empty set.
	 */
	public RecordSet toRecordSet(String tagName) {
		RecordSet recordSet = new RecordSet();
		XMLNode helper = this;
		int slashIndex = tagName.lastIndexOf('/');
		if(slashIndex != -1) {
			helper = xPath(tagName); // Path found, now at the last tag in the path
			tagName = tagName.substring(slashIndex+1); // Leave only the last tag name in the string
		}
		final ArrayList<XMLNode> children = helper.getChildren(tagName);
		for(final XMLNode child : children) recordSet.add(child.toRecord());
		return recordSet;
	}
	
	/**
	 * SAX handler. It ignores attributes, and it is an inner class, so it needs an existing
	 * XMLNode to be created from.
	 */
	public class Handler extends DefaultHandler {
		private XMLNode root 	= null;
		private XMLNode pointer = null;
		
		public Handler() {
			super();
		}
		
		@Override
		public void startDocument() {
			// The root has no tag and no parent; the document element becomes its only child.
			root = new XMLNode(null, null); // no tagName = root node
			pointer = root;
		}
		
		@Override
		public void startElement(String uri, String tagName, String fullTagName, Attributes attributes) {
			// Uses the qualified name, so prefixed tags are stored as "ns:item".
			pointer = pointer.append(pointer, fullTagName);
			// Just append, no processing
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// After the document element closes, pointer is back at the root.
			pointer = pointer.getParent();
		}
		
		/**
		 * SAX may split one element's text into several calls. Each trimmed chunk is appended
		 * after a newline: "Hello " then " world" gives "Hello\nworld". Once data exists, even a
		 * blank chunk adds a newline.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			// All data needs to be concatenated to create a formatted text node
			String chunk = (new String(ch, start, length)).trim();
			String data = pointer.read();
			if(chunk.length() > 0 || data != null) {
				data = (data != null) ? data + "\n" : "";
				pointer.setData(data + chunk);
			}
		}
		
		public XMLNode getRoot() { return root; }
	}
	
	public class PullHandler {
		private XmlPullParserFactory factory;
		private XmlPullParser pullParser;
		private XMLNode root 	= null;
		private XMLNode pointer = null;
		
		public PullHandler() {
			super();
		}
		
		/**
		 * Parse errors are only printed. The root is still returned, holding whatever was built so
		 * far, or null if parsing failed before the document started.
		 */
		public XMLNode parse(InputStream inputStream) {
			int lastLinePos = 0;
	        int lineCount = 0;
	        int filePos = 0;
	        try {
		        factory = XmlPullParserFactory.newInstance();
	            factory.setNamespaceAware(true);
	            pullParser = factory.newPullParser();
	            pullParser.setInput(inputStream, null);
	            int eventType = pullParser.getEventType();
	            while(eventType != XmlPullParser.END_DOCUMENT) {
	        		switch(eventType) {
		        		case XmlPullParser.START_DOCUMENT: {
		        			pointer = new XMLNode(null, null); // no tagName = root node
		        			root = pointer;
		        			break;
		        		}
		        		case XmlPullParser.START_TAG: {
		        			
		        			String prefix = "";
		        			if(pullParser.getPrefix() != null && pullParser.getPrefix() != "" && pullParser.getPrefix() != "null") {
		        				prefix = pullParser.getPrefix() + ":";
		        			}
		        			
		        			// Prefixed names are stored as "prefix:name", the same key form the
		        			// SAX handler uses.
		        			pointer = pointer.append(pointer, prefix + pullParser.getName());
		        			int len = pullParser.getAttributeCount();
		        			for(int i = 0; i < len; i++) {
		        				String name =  pullParser.getAttributeName(i);
		        				// Attributes are stored under their local name, without a prefix.
		        				pointer.mAttributes.put(name, pullParser.getAttributeValue(null, name));
		        			}
		        			break;
		        		}
		        		case XmlPullParser.END_TAG: {
		        			pointer = pointer.getParent();
		        			break;
		        		}
		        		case XmlPullParser.TEXT: {
		        			// Unlike the SAX handler, text replaces the node's data and is not
		        			// trimmed. Text after a child closes overwrites the parent's earlier
		        			// text.
		        			pointer.setData(pullParser.getText());
		        			break;
		        		}
		        	}
	        		eventType = pullParser.next();
	        		int currentLine = pullParser.getLineNumber();
	        		if(lineCount != currentLine) {
	        			filePos += lastLinePos;
	        			lineCount = currentLine;
	        		}
	        		lastLinePos = pullParser.getColumnNumber();
	            }
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
	        return root;
		}
		
		public XMLNode getRoot() { return root; }
	}
	
}
