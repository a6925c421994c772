package com.mivorio.dev94794.app96303;

final class TextElementHandler extends com.a.a.a.a
{
	final String value;
	
	TextElementHandler(com.a.a.a.c type, String u, String[] attributes, String v)
	{
		super(type, u, attributes);
		value = v;
	}
	
	@Override
    public final void a(String body, Object feed)
	{
		EntryData entr = (EntryData)feed;
		// value is the EntryData field name; leading whitespace is dropped from the text.
		entr.setField(value, body.replaceAll("^\\s+", ""));
	}
}
