/*
 * Builds the display, the login form and the splash on the first startApp, then passes the form's
 * commands to the game. The splash runs on its own thread, so startApp returns at once. Every
 * command first brings the game back on screen. Login also copies the typed name and password into
 * the game before its request starts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp shows the splash, whose thread builds the game
 * and loads the title; later calls (after a pause) change nothing. It also holds the online login
 * form.
 */
public final class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    public SplashScreen splash;
    public FireSpiritGame game;
    public Form loginForm;
    public TextField userField, passwordField;
    public String userName, password;
    public Command loginCommand, inviteCommand, backCommand;

    protected void startApp() {
        // display doubles as the first-call flag: a MIDlet resumed after a pause still has it set
        // and skips all of this setup.
        if (display == null) {
            display = Display.getDisplay(this);
            // Each field holds at most 16 characters.
            userField = new TextField("Name", "", 16, TextField.ANY);
            passwordField = new TextField("Password", "", 16, TextField.PASSWORD);
            loginCommand = new Command("Login", Command.OK, 1);
            inviteCommand = new Command("Invite", Command.SCREEN, 2);
            backCommand = new Command("Back", Command.BACK, 3);
            loginForm = new Form("Online");
            loginForm.append(userField);
            loginForm.append(passwordField);
            loginForm.addCommand(loginCommand);
            loginForm.addCommand(inviteCommand);
            loginForm.addCommand(backCommand);
            loginForm.setCommandListener(this);
            splash = new SplashScreen(this);
            display.setCurrent(splash);
            new Thread(splash).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        display.setCurrent(game);
        if (command == loginCommand) {
            game.nickName = userField.getString();
            game.userKey = passwordField.getString();
            // onlineAction and the credentials are in place before startRequest(74) runs. Back
            // does nothing beyond switching the display.
            game.onlineAction = 1;
            game.startRequest(74);
        } else if (command == inviteCommand) {
            game.startRequest(77);
        }
    }
}
