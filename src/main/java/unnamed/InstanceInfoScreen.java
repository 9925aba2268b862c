/*
 * Builds the information screen as seven pairs: each static caption label has an empty dynamic
 * slot under the same key. The pairs cover the serial number, the application counter, GMT time,
 * the time shift, the registration identifier, the user identifier and the build.
 */
package unnamed;

/**
 * DIGIPASS information screen.
 */
public final class InstanceInfoScreen extends Screen {

    public InstanceInfoScreen() {
        super("DIGIPASS information", "DIGIPASS information");

        this.addLabel("SerialNumber", "Serial number: ");
        // %_CryptoAppIndex_% stays in the caption as a token; it is not replaced here.
        this.addLabel("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
        this.addLabel("PhoneGMTTime", "Phone GMT time: ");
        this.addLabel("ClientServerTimeShift", "Client/Server time shift: ");
        this.addLabel("RegistrationIdentifier", "Registration identifier: ");
        this.addLabel("UserIdentifier", "User identifier: ");
        this.addLabel("Build", "Build: ");

        // Each dynamic key repeats one of the label keys above, so every caption has a matching
        // slot that starts empty.
        this.addEmptyDynamic("SerialNumber");
        this.addEmptyDynamic("ApplicationCounter");
        this.addEmptyDynamic("PhoneGMTTime");
        this.addEmptyDynamic("ClientServerTimeShift");
        this.addEmptyDynamic("RegistrationIdentifier");
        this.addEmptyDynamic("UserIdentifier");
        this.addEmptyDynamic("Build");
    }
}
