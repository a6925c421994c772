package com.mivorio.dev94794.app96303;

final class FeedXmlBaseHandler extends com.a.a.a.a
{
	final FeedElementParser outer;
	FeedXmlBaseHandler(FeedElementParser feedParser, com.a.a.a.c type, String path, String... attributes)
	{
		super(type, path, attributes);
		outer = feedParser;
	}
	
	@Override
	public final void a(int index, String value, Object data)
	{
		EntryData entry = (EntryData)data;
		// Only when index is 0 and value is non-null is the text stored, under the feed_xmlbase field.
		switch(index) {
			case 0: {
				if(value != null)
					entry.setField("feed_xmlbase", value);
			}
			break;
		}
	}
}
