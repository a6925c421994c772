package com.mivorio.dev94794.app96303;

final class TextElementHandler extends com.a.a.a.a
{
	final String field;
	
	TextElementHandler(com.a.a.a.c type, String path, String[] attributes, String field)
	{
		super(type, path, attributes);
		this.field = field;
	}
	
	@Override
    public final void a(String body, Object data)
	{
		EntryData entry = (EntryData)data;
		// field is the EntryData field name; leading whitespace is dropped from the text.
		entry.setField(field, body.replaceAll("^\\s+", ""));
	}
}
