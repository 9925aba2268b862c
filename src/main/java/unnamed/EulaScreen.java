/*
 * Dialog screen for a license text. It names the file to show, eula.txt by default, holds a text
 * style and offers Accept and Decline buttons.
 */
package unnamed;

/**
 * Starts disabled, whatever the first argument says.
 */
public final class EulaScreen extends DialogScreen {

    private String    fileName  = "eula.txt";
    private TextStyle textStyle = new TextStyle();

    public EulaScreen() {
        // The two-argument DialogScreen constructor used here passes a null title.
        super(false, "EULA");

        this.addButton("Accept", "Accept");
        this.addButton("Decline", "Decline");
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public TextStyle getTextStyle() {
        return this.textStyle;
    }
}
