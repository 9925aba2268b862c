/*
 * Pairs a NamedInstance captioned Online Help with its own HttpRequest, which starts as an unsent
 * GET with no URL.
 */
package unnamed;

public final class OnlineHelpHolder {

    private NamedInstance helpItem = new NamedInstance("Online Help");
    private HttpRequest request    = new HttpRequest();

    public NamedInstance getHelpItem() {
        return this.helpItem;
    }

    public HttpRequest getRequest() {
        return this.request;
    }
}
