package unnamed;

/**
 * Provider information screen.
 */
public final class ProviderInfoScreen extends Screen {

    public ProviderInfoScreen() {
        super("Provider information", "Provider information");

        // Text is split into lines with \n, with blank lines between sections.
        this.addLabel("ProviderInfo",
                "\nDIGIPASS\u00ae v4.0\n\nExampleCorp DIGIPASS\u00ae for Mobile\n\nCopyright 2012 ExampleCorp, All rights reserved.\n\nWeb: http://www.examplecorp.example\nE-Mail: support@examplecorp.example");
    }
}
