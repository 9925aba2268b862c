/*
 * Builds the change-password screen as a Screen whose constructor registers three input fields
 * (old, new and confirmation) and nine keyed error messages. The class adds no state or methods
 * beyond this setup.
 */
package unnamed;

/**
 * Local password modification screen.
 */
public final class ChangePasswordScreen extends Screen {

    public ChangePasswordScreen() {
        // The same string is passed as both the name and the title.
        super("Change password", "Change password");

        // Each addField call takes a key, a caption and a prompt text.
        this.addField("OldPassword", "Old password",
                "Please enter your current DIGIPASS\u00ae local password.");
        this.addField("NewPassword", "New password",
                "Please enter your new DIGIPASS\u00ae local password.");
        this.addField("ConfirmationPassword", "Confirmation password",
                "Enter your confirmation password.");

        this.addError("OldPasswordEmpty", "You must enter the old local password.");
        // %_MinLength_% is left in the text as a token; nothing in this class replaces it with a
        // number.
        this.addError("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
        this.addError("PasswordWrong", "The validation of the old local password failed.");
        this.addError("NewPasswordCharactersInvalid", "The new password must be alphanumerical.");
        this.addError("OldPasswordCharactersInvalid", "The old password must be alphanumerical.");
        this.addError("NewPasswordEmpty", "You must enter a new local password.");
        this.addError("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
        this.addError("PasswordWeak", "The new local password is weak.");
        // No error is registered for an empty confirmation field, only for a mismatch.
        this.addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
    }
}
