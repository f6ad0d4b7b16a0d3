package com.evsara.snsutils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;

// SAX handler for a flat Apple plist (<dict> of <key> and value): each key maps to its value's
// text (<string>, <integer>, <real>, <date>, <data>) or to a Boolean (<true/>, <false/>)
public class PlistHandler extends DefaultHandler
{
	private HashMap<String, Object> mapResult = new HashMap<String, Object>();
	private StringBuilder text = new StringBuilder();
	private String key = null;

	public HashMap<String, Object> getMapResult()
	{
		return mapResult;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (qName.equals("key")) {
			key = text.toString();
		} else if (key != null && (qName.equals("true") || qName.equals("false"))) {
			mapResult.put(key, Boolean.valueOf(qName));
			key = null;
		} else if (key != null && !qName.equals("dict") && !qName.equals("array") && !qName.equals("plist")) {
			mapResult.put(key, text.toString());
			key = null;
		}
	}
}
