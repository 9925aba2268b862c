/*
 * Holds one process-wide table of string properties read from a byte stream in a properties-like
 * text format. A subclass supplies the bytes through openStream and must assign the static
 * instance first. load then reads the stream byte by byte into a 640-byte line buffer, resolving
 * backslash escapes and cutting '#' comments. It hands each finished line to parseLine, which
 * splits it at the first '=', decodes backslash-u sequences and stores the pair, and getProperty
 * later reads from that same instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class AbstractStaticProperties extends Hashtable {
    
    protected static AbstractStaticProperties instance;
    
    public static AbstractStaticProperties getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractStaticProperties not initialized");
        }
        return instance;
    }
    
    private void parseLine(byte[] line, int len) {
        if (len > 640) {
            len = 640;
        }
        String str;
        // Bytes are decoded as UTF-8; if that charset name is refused, the platform default
        // charset is used instead.
        try {
            str = new String(line, 0, len, "UTF-8");
        } catch (Exception e) {
            str = new String(line, 0, len);
        }
        str = str.trim();
        // Blank lines add nothing. The '#' test matters for a line that began with the escape
        // backslash-#, because load stores that as a plain '#' and strips unescaped comments
        // itself.
        if (str.length() == 0 || str.charAt(0) == '#') {
            return;
        }
        int i;
        i = str.indexOf('=');
        if (i == -1) {
            throw new IllegalArgumentException();
        }
        // Only the first '=' splits, so a value may contain '='; e.g. a=b=c stores key a with
        // value b=c.
        String name = str.substring(0, i).trim();
        String value = str.substring(i + 1).trim();
        StringBuffer buffer = new StringBuffer();
        // Each pass copies the text before the next backslash-u, appends the char whose code is
        // the four hex digits after it and continues past them. For example, x, backslash-u, 0041,
        // y becomes xAy. Once none is left, the remainder is appended and the loop ends.
        do {
            i = value.indexOf("\\u");
            if (i != -1) {
                buffer.append(value.substring(0, i));
                try {
                    buffer.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                    value = value.substring(i + 6);
                    continue;
                } catch (NumberFormatException e) {
                    // an escape without four hex digits is kept as it stands, with the rest
                    buffer.append(value.substring(i));
                    break;
                } catch (StringIndexOutOfBoundsException e) {
                    buffer.append(value.substring(i));
                    break;
                }
            }
            buffer.append(value);
        } while (i != -1);
        put(name, buffer.toString());
    }

    /**
     * Needs instance assigned first; otherwise the call on it fails. That failure, like any
     * exception here, including parseLine's IllegalArgumentException for a line without '=', is
     * rethrown as FlowException, and an opened stream is closed in the finally block.
     */
    public static void load() throws FlowException {
        InputStream stream = null;
        AbstractStaticProperties self = null;
        int i = 0;
        try {
            stream = instance.openStream();
            self = AbstractStaticProperties.instance;
            byte[] line = new byte[640];
            int lineLen = 0;
            boolean escape = false;
            do {
                i = stream.read();
                if (i == -1) {
                    self.parseLine(line, lineLen);
                    break;
                }
                // A line break or a full buffer ends a line; a \r\n pair yields an extra empty
                // line, which parseLine skips as blank.
                if ((i == '\n') || (i == '\r') || (lineLen >= 640)) {
                    self.parseLine(line, lineLen);
                    lineLen = 0;
                    continue;
                }
                // An unescaped '#' anywhere ends the line: the rest up to the line break is
                // skipped, and the text before it is still parsed.
                if (i == '#') {
                    do {
                        i = stream.read();
                    } while ((i != -1) && (i != '\r') && (i != '\n'));
                    self.parseLine(line, lineLen);
                    lineLen = 0;
                    continue;
                }
                // Escapes are only decoded while at least two buffer bytes remain; near the end
                // the backslash is stored as a plain byte.
                if ((i == '\\') && (lineLen < 640 - 2)) {
                    escape = true;
                    i = stream.read();
                    switch (i) {
                        case 'n':
                            line[lineLen] = '\n';
                            break;
                        case 'r':
                            line[lineLen] = '\r';
                            break;
                        case 't':
                            line[lineLen] = '\t';
                            break;
                        // A backslash-u escape is copied raw as six bytes (backslash, u and four
                        // read bytes) for parseLine to decode. 5 is added here and the shared +1
                        // below completes six. With fewer than six bytes of room, the backslash
                        // and u are dropped.
                        case 'u':
                            escape = false;
                            if (lineLen < 640 - 6) {
                                line[lineLen] = '\\';
                                line[lineLen+1] = 'u';
                                stream.read(line, lineLen+2, 4);
                                lineLen += 5;
                                escape = true;
                            }
                            break;
                        case '#':
                            line[lineLen] = '#';
                            break;
                        case '\\':
                            line[lineLen] = '\\';
                            break;
                        default:
                            escape = false;
                    }
                    if (escape) {
                        lineLen += 1;
                    }
                } else {
                    line[lineLen] = (byte) i;
                    lineLen += 1;
                }
                // the end of the stream is read again at the loop's top, which parses the last line
            } while (true);
        } catch (Exception e) {
            throw new FlowException("An internal error occured", e);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    protected abstract InputStream openStream() throws FlowException;

    /**
     * Called once after load. Each property is read where it is used (getProperty), so there is
     * nothing to apply ahead of time.
     */
    public static void apply() {
    }
    
    /**
     * Returns null for an absent key and throws IllegalStateException before instance is set.
     */
    public static String getProperty(String key) {
        return (String) getInstance().get(key);
    }
    
}
