/*
 * Builds an OpmlElement tree from OPML with an XML pull parser. Tags before the outline whose type
 * is tabs are skipped, and that outline becomes the root. While parsing, each start tag is added
 * as a child of the element on top of elementStack and then pushed, and its end tag pops it.
 * readDocument returns the root, or null when no tabs outline occurs.
 */
package com.meldedex.noagendroid.request;

import com.meldedex.noagendroid.model.opml.OpmlElement;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpmlReader {
	private int level = 0;
	private boolean parsing = false;
	/**
	 * Path from the root to the element being filled. The root is never popped.
	 */
	private Stack<OpmlElement> elementStack = new Stack<OpmlElement>();
	private OpmlElement rootElement;
	
	public OpmlElement readDocument(Reader in) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(in);
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch(eventType) {
				case XmlPullParser.START_TAG:
					if (parsing) {
						OpmlElement element = new OpmlElement();						
						// Attributes are read without a namespace, and absent ones stay null.
						element.text = xpp.getAttributeValue(null, "text");
						element.url = xpp.getAttributeValue(null, "url");
						element.type = xpp.getAttributeValue(null, "type");						
						elementStack.peek().children.add(element);
						elementStack.push(element);
					} 
					
					// Parsing starts at the outline of type "tabs"
					if (!parsing) {
						String type = xpp.getAttributeValue(null, "type");
						if (type != null && type.equals("tabs")) {
							parsing = true;
							rootElement = new OpmlElement();						
							rootElement.text = xpp.getAttributeValue(null, "text");
							rootElement.type = "ROOT";
							rootElement.url = "ROOT";							
							elementStack.push(rootElement);
						}
					}					
					break;
				case XmlPullParser.END_TAG:
					// The end of body stops parsing, so later tags are not added. The root stays on
					// the stack, so outlines after the tabs outline become its children.
					if (xpp.getName().equals("body")) {
						parsing = false;
					} else if (parsing && elementStack.size() > 1) {
						elementStack.pop();
					}
					break;
			}
			eventType = xpp.next();
		}
		
		return rootElement;
	}
	
	/**
	 * Renders the tree depth-first, one element per line, indenting each level three more spaces
	 * than its parent.
	 */
	private String opmlElementTreeToString(OpmlElement root, String tab) {
		String s = root.toString();
		for (int i = 0; i < root.children.size(); i++) {
			s += "\n" + tab + "   " + opmlElementTreeToString(root.children.get(i), tab + "   ");
		}
		return s;
	}
}
