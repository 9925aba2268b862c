/*
 * Represents one format token written as "%%"-letter prefixes followed by a URL-encoded value.
 * parse reads the prefixes into three flags (S, I, A), a mode (G, K, R, B) and a role (L, C, D).
 * It keeps the rest as value and that text's URL-decoded form as source. toString writes the set
 * prefixes followed by value, and mode and role are ' ' when unset.
 */
package unnamed;

public final class FormatSpec {
    
    private boolean sensitive = false;
    private boolean inline 	= false;
    private boolean allowAll = false;
    private char mode;
    private char role;
    private String source;
    private String value;
    
    /**
     * The public constructor reaches this with empty text and mode ' ', giving a spec with no
     * flags, mode and role ' ' and an empty source.
     */
    private FormatSpec(String text, boolean sensitive, boolean inline, boolean allowAll, char mode, char role) throws CodedException {
        super();
        setMode(mode);
        setRole(' ');
        this.source = text;
        this.value = ActivationHelper.urlEncode(text);
    }
    
    private FormatSpec(String text, char mode) throws CodedException {
        this(text, false, false, false, ' ', ' ');
    }
    
    public FormatSpec() throws CodedException {
        this("", ' ');
    }
    
    /**
     * Only ' ', B, G, K and R are accepted; any other char throws CodedException -4822 and leaves
     * mode unchanged.
     */
    private void setMode(char mode) throws CodedException {
        switch (mode) {
            case ' ':
            case 'B':
            case 'G':
            case 'K':
            case 'R':
                this.mode = mode;
                break;
            default:
                throw new CodedException(-4822);
        }
    }
    
    /**
     * Accepts ' ', C, D and L; any other char throws -4821.
     */
    private void setRole(char role) throws CodedException {
        switch (role) {
            case ' ':
            case 'C':
            case 'D':
            case 'L':
                this.role = role;
                break;
            default:
                throw new CodedException(-4821);
        }
        
    }
    
    /**
     * null is read as an empty string; '&' or '=' anywhere fails with -4901.
     */
    public static FormatSpec parse(String repr) throws CodedException {
        if (repr == null) {
            repr = "";
        }
        if (repr.indexOf('&') != -1) {
            throw new CodedException(-4901);
        }
        if (repr.indexOf('=') != -1) {
            throw new CodedException(-4901);
        }
        FormatSpec specShape = new FormatSpec();
        for (int i; (i = repr.indexOf("%%")) != -1; ) {
            // Each prefix is exactly three chars, "%%" plus one letter, so a bare "%%" or a later
            // "%%" inside the value is rejected. E.g. "%%S%%Rabc" sets sensitive and mode R and
            // leaves value "abc".
            if (i != 0 || repr.length() < 3) {
                throw new CodedException(-4901);
            }
            char c = repr.charAt(2);
            // Repeats are allowed and the last mode or role wins, so "%%G%%K" ends with mode K.
            switch (c) {
                case 'S':
                    specShape.sensitive = true;
                    break;
                case 'I':
                    specShape.inline = true;
                    break;
                case 'A':
                    specShape.allowAll = true;
                    break;
                case 'G':
                case 'K':
                case 'R':
                case 'B':
                    try {
                        specShape.setMode(c);
                    } catch (CodedException e) {
                        throw new CodedException(-4901);
                    }
                    break;
                case 'L':
                case 'C':
                case 'D':
                    try {
                        specShape.setRole(c);
                    } catch (CodedException e) {
                        throw new CodedException(-4901);
                    }
                    break;
                default:
                    throw new CodedException(-4901);
            }
            repr = repr.substring(3);
        }
        // value keeps the encoded text as read; source is its URL-decoded form.
        specShape.value = repr;
        specShape.source = ActivationHelper.urlDecode(repr);
        return specShape;
    }
   
    /**
     * Prefixes come out in the order S, I, A, mode, role; mode and role are omitted while ' '.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        if (sensitive) {
            buf.append("%%S");
        }
        if (inline) {
            buf.append("%%I");
        }
        if (allowAll) {
            buf.append("%%A");
        }
        switch (mode) {
            case 'G':
            case 'K':
            case 'R':
            case 'B':
                buf.append("%%").append(mode);
        }
        switch (role) {
            case 'C':
            case 'D':
            case 'L':
                buf.append("%%").append(role);
        }
        buf.append(value);
        return buf.toString();
    }
    
    /**
     * @return the source
     */
    public final String getSource() {
        return source;
    }
    
    /**
     * @return the sensitive
     */
    public final boolean isSensitive() {
        return sensitive;
    }
    
    /**
     * @return the inline
     */
    public final boolean isInline() {
        return inline;
    }
    
    /**
     * @return the allowAll
     */
    public final boolean isAllowAll() {
        return allowAll;
    }
    
    /**
     * @return the mode
     */
    public final char getMode() {
        return mode;
    }
    
    /**
     * @return the role
     */
    public final char getRole() {
        return role;
    }
    
}
