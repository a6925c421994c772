package com.mivorio.dev94794.app96303;

final class XmlBaseHandler extends com.a.a.a.a
{
	final FeedElementParser outer;
	XmlBaseHandler(FeedElementParser feedParser, com.a.a.a.c type, String u, String... attributes)
	{
		super(type, u, attributes);
		outer = feedParser;
	}
	
	@Override
	public final void a(int i, String body, Object feed)
	{
		EntryData entr = (EntryData)feed;
		// Only when i is 0 and body is non-null is the text stored, under the xmlbase field.
		switch(i) {
			case 0: {
				if(body != null)
					entr.setField("xmlbase", body);
			}
			break;
		}
	}
}
