package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XmlPull cursor that ActivationConfigParser and FlowManager's header scan walk: text events
 * are skipped, so only start and end tags are ever current.
 */
public final class XmlReader {

	private final XmlPullParser parser = android.util.Xml.newPullParser();

	public void setInput(InputStream stream, String encoding) throws IOException {
		try {
			this.parser.setInput(stream, encoding);
		}
		catch (XmlPullParserException e) {
			// Parser errors become IOException so callers handle one exception type. The original
			// stays as the cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	public int nextEvent() throws IOException {
		try {
			int event;
			// Whitespace and element text both arrive as TEXT and are dropped, so callers can
			// never read element content. END_DOCUMENT ends the loop, so it cannot spin.
			do {
				event = this.parser.next();
			} while (event == XmlPullParser.TEXT);
			return event;
		}
		catch (XmlPullParserException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public int currentEvent() throws IOException {
		try {
			// Does not advance. Right after setInput this is START_DOCUMENT.
			return this.parser.getEventType();
		}
		catch (XmlPullParserException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public String currentName() {
		return this.parser.getName();
	}

	public int getAttributeCount() {
		return this.parser.getAttributeCount();
	}

	/**
	 * Indices run from 0 to getAttributeCount() - 1 of the current start tag.
	 */
	public String getAttributeName(int index) {
		return this.parser.getAttributeName(index);
	}

	public String getAttributeValue(int index) {
		return this.parser.getAttributeValue(index);
	}

	public boolean isEmptyElement() throws IOException {
		try {
			// XmlPull allows this only on a start tag. Elsewhere it throws, which surfaces here as
			// IOException.
			return this.parser.isEmptyElementTag();
		}
		catch (XmlPullParserException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
