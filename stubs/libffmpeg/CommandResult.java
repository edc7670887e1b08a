/*
 * Stand-in for the app's native FFmpeg library (libffmpeg): the result of one command.
 */
package libffmpeg;

public class CommandResult {
    /** greater than 0 on success */
    public int commandResult;
    public String message;

    public CommandResult(int commandResult, String message) {
        this.commandResult = commandResult;
        this.message = message;
    }
}
