/*
 * Keeps a per-level table of the three best scores in the "HoF" record, shows it, and asks for a
 * name when a new score makes the table. start loads the record, or writes a default one.
 * submitScore decides whether a score qualifies and requests a view through nextState. Each update
 * passes that request to refreshMenu, which draws the level list, the name editor or a score table
 * and installs its commands. Key and command events only set confirmPending or nextState, so the
 * next update acts on them. Leaving the screen is queued in pendingAction until applySceneChange
 * runs it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements Screen
{
    // Three ranked entries per level plus one slot for the entry pushed off the table
    private String[][] names;
    /**
     * Indexed as [level][rank][value]. Only value 0 decides the ranking; any further values are
     * shown but never compared.
     */
    private int[][][] scores;
    /**
     * The last confirmed name. It pre-fills the name editor and is the first item saved in the
     * record.
     */
    private String topName;
    /**
     * Holds a submitted score while the player types a name. Its length is the number of value
     * columns, at least 1.
     */
    private int[] currentScore;
    /**
     * The level whose table is shown or updated. insertScore and buildDetails both index by it.
     */
    private int level;
    /**
     * Starts at 4, meaning not placed. insertScore lowers it once for every entry the new score
     * beats, so it ends at the 1-based rank.
     */
    private int result;
    private GameMIDlet midlet;
    private ScreenRenderer screen;
    // 5 = level list, 6 = name entry, 2 / 4 = score table
    private int nextState;
    /**
     * The view currently on screen. handleKey, commandAction and handleConfirm branch on it, while
     * nextState only requests a change.
     */
    private int prevState;
    /**
     * Where Back goes: -2 leaves the screen and 5 returns to the level list.
     */
    private int returnState;
    /**
     * Set by Fire or an OK command and acted on at the next update call.
     */
    private boolean confirmPending;
    /**
     * The commands now on the canvas. They are removed before the next view adds its own.
     */
    private Command[] commands;
    /**
     * The screen change that applySceneChange passes to screen.showScreen; 0 means none.
     */
    private int pendingAction;
    private static GameCanvas commandHandler;
    /**
     * Set by submitScore and cleared by buildDetails or showNotify, so the placement message
     * appears on one table build only.
     */
    private static boolean newEntry;
    /**
     * One row per level. Element 0 is the level's title text id and later elements are column
     * heading text ids. Row 0's length minus one sets how many values each entry holds.
     */
    private static int[][] levelTable;
    private static Command firstCommand;
    private static Command backCommand;

    public HighScoreScreen()
    {
        this.names = null;
        this.scores = null;
        this.pendingAction = 0;
    }

    /**
     * Must run before any other call, because every array is sized here from the MIDlet's level
     * table.
     */
    public final void start(GameMIDlet midlet, ScreenRenderer screen, GameCanvas commandHandler)
    {
        HighScoreScreen.commandHandler = commandHandler;
        this.midlet = midlet;
        this.screen = screen;
        Display.getDisplay(midlet);
        levelTable = this.midlet.getLevelTable();
        this.names = new String[levelTable.length][4];
        int valueCount;

        // A row with only a title gives 0 value columns. This is raised to 1 so each entry still
        // has its ranking value.
        if ((valueCount = levelTable[0].length - 1) == 0)
        {
            valueCount = 1;
        }

        this.currentScore = new int[valueCount];
        this.scores = new int[levelTable.length][4][valueCount];

        try
        {
            DataInputStream stream;

            // Only checks that the record exists. The stream is closed at once and loadScores
            // opens it again.
            if ((stream = RecordStorage.openForRead("HoF")) != null)
            {
                stream.close();
                RecordStorage.closeStreams();
                this.loadScores();
            }
            else
            {
                RecordStorage.closeStreams();
                // No record yet: all four slots of every level get "BOO" and zeros, and the table
                // is written at once so the next start finds it.
                this.topName = "BOO";

                for (int levelIndex = 0; levelIndex < this.scores.length; ++levelIndex)
                {
                    for (int rank = 0; rank < this.scores[levelIndex].length; ++rank)
                    {
                        this.names[levelIndex][rank] = "BOO";

                        for (int valueIndex = 0; valueIndex < this.scores[levelIndex][rank].length; ++valueIndex)
                        {
                            this.scores[levelIndex][rank][valueIndex] = 0;
                        }
                    }
                }

                this.saveScores();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes topName, then for each level ranks 0 to 2 as a name followed by every value. The
     * overflow slot is never stored. loadScores reads the same order, so a record from a different
     * level count or column count would be misread.
     */
    private void saveScores()
    {
        try
        {
            DataOutputStream stream = RecordStorage.openForWrite("HoF");
            stream.writeUTF(this.topName);

            for (int levelIndex = 0; levelIndex < levelTable.length; ++levelIndex)
            {
                for (int rank = 0; rank < 3; ++rank)
                {
                    stream.writeUTF(this.names[levelIndex][rank]);

                    for (int valueIndex = 0; valueIndex < this.scores[levelIndex][rank].length; ++valueIndex)
                    {
                        stream.writeInt(this.scores[levelIndex][rank][valueIndex]);
                    }
                }
            }

            stream.close();
            RecordStorage.closeStreams();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns 4 when the score does not place or its name is still to be entered. With a name
     * given, it returns the rank 1 to 3 set by insertScore. values must not be longer than
     * currentScore.
     */
    public final int submitScore(int levelIndex, int[] values, String name)
    {
        newEntry = true;
        this.result = 4;

        for (int i = 0; i < values.length; ++i)
        {
            this.currentScore[i] = values[i];
        }

        this.level = levelIndex;

        // The score must be strictly above third place's first value; a tie does not enter the
        // table.
        if (this.currentScore[0] > this.scores[levelIndex][2][0])
        {
            if (name == null)
            {
                // The score is inserted later, in handleConfirm, once the entered name is
                // confirmed.
                this.nextState = 6;
            }
            else
            {
                this.insertScore(this.currentScore, name);
                this.nextState = 4;
            }
        }
        else
        {
            this.nextState = 4;
        }

        return this.result;
    }

    /**
     * Builds the view for nextState and stores it as prevState. Commands from the previous view
     * are taken off the canvas first.
     */
    private void refreshMenu()
    {
        int count;

        if (this.commands != null)
        {
            for (int i = 0; i < this.commands.length; ++i)
            {
                commandHandler.removeCommand(this.commands[i]);
            }

            this.commands = null;
        }

        if (this.nextState == 5)
        {
            if (levelTable.length != 1)
            {
                GraphicsHelper.drawList(count = levelTable.length, null, 117, 0, 40, 104, 160, -1, null);

                for (int i = 0; i < count; ++i)
                {
                    GraphicsHelper.drawEntry(i, null, Resources.getText(levelTable[i][0]), 0);
                }

                this.returnState = -2;
                firstCommand = new Command(Resources.getText(5), Command.OK, 1);
                backCommand = new Command(Resources.getText(8), Command.BACK, 1);
                this.commands = new Command[] { firstCommand, backCommand };
                this.screen.setMenu(0, count, this.commands);
            }
            else
            {
                // With a single level the list is skipped: level 0's table is built through a
                // recursive call. returnState then stays -2, so Back leaves the screen.
                this.level = 0;
                this.nextState = 2;
                this.refreshMenu();
            }
        }
        else if (this.nextState == 6)
        {
            GraphicsHelper.drawFrame(null, 119, 0, 40, 104, 160, -1, null);
            // String slot 0 seeds the name editor with the last name used; handleConfirm later
            // reads the edited name from the same slot.
            RecordStorage.setStringSlot(0, this.topName);
            firstCommand = new Command(Resources.getText(6), Command.OK, 1);
            this.commands = new Command[] { firstCommand };
            this.screen.setMenu(3, 0, this.commands);
        }
        else if (this.nextState == 2)
        {
            this.returnState = -2;
            GraphicsHelper.drawFrame(null, levelTable[this.level][0], 0, 40, 104, 160, -1, "");
            GraphicsHelper.drawText(this.buildDetails());
            backCommand = new Command(Resources.getText(8), Command.BACK, 1);
            this.commands = new Command[] { backCommand };
            this.screen.setMenu(1, 1, this.commands);
        }
        else if (this.nextState == 4)
        {
            this.returnState = -2;
            GraphicsHelper.drawFrame(null, levelTable[this.level][0], 0, 40, 104, 160, -1, "");
            GraphicsHelper.drawText(this.buildDetails());
            firstCommand = new Command(Resources.getText(8), Command.BACK, 1);
            this.commands = new Command[] { firstCommand };
            this.screen.setMenu(1, 1, this.commands);
        }

        // From the browsed table, Back returns to the level list when one exists. With one level
        // it leaves the screen.
        if (this.nextState == 2)
        {
            if (levelTable.length != 1)
            {
                this.returnState = 5;
            }
            else
            {
                this.returnState = -2;
            }
        }

        // -2 and -1 leave this screen; the switch is left to applySceneChange.
        if (this.nextState == -2)
        {
            this.pendingAction = 2;
        }

        if (this.nextState == -1)
        {
            this.pendingAction = 1;
        }

        // Recorded after the recursive single-level call too, so prevState ends as 2 in that case.
        this.prevState = this.nextState;
    }

    /**
     * Runs one update after Fire or OK. The nextState it sets is drawn on the following update.
     * States other than 5 and 6 ignore the confirm.
     */
    private void handleConfirm()
    {
        // On the level list, RecordStorage.selection gives the selected row.
        int selected = RecordStorage.selection;
        switch (this.prevState)
        {
            case 5:
                this.level = selected;
                this.nextState = 2;
                return;

            case 6:
                this.nextState = 4;
                // topName is set before insertScore, so the save inside insertScore also stores
                // the new name.
                this.topName = RecordStorage.getStringSlot(0);
                this.insertScore(this.currentScore, this.topName);
                break;
            default:
                break;
        }
    }

    /**
     * Reads in saveScores' order. A read error stops early, leaving the entries already read and
     * the array defaults for the rest. The finally block releases the shared record streams in
     * every case.
     */
    private void loadScores()
    {
        try
        {
            DataInputStream stream = RecordStorage.openForRead("HoF");
            this.topName = stream.readUTF();

            for (int levelIndex = 0; levelIndex < levelTable.length; ++levelIndex)
            {
                for (int rank = 0; rank < 3; ++rank)
                {
                    this.names[levelIndex][rank] = stream.readUTF();

                    for (int valueIndex = 0; valueIndex < this.scores[levelIndex][rank].length; ++valueIndex)
                    {
                        this.scores[levelIndex][rank][valueIndex] = stream.readInt();
                    }
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
        }
        finally
        {
            RecordStorage.closeStreams();
        }
    }

    /**
     * Text 112 gets the new rank, or text 113 gets the constant "3" when the score did not place.
     * Then come an optional column header and the three ranked lines. For example, result 2 after
     * a submit formats text 112 with "2".
     */
    private String buildDetails()
    {
        StringBuffer buffer = new StringBuffer();

        if (this.result <= 3 && newEntry)
        {
            String[] args = new String[1];
            args[0] = String.valueOf(this.result);
            buffer.append(Resources.getFormattedText(112, args)).append("\\n");
        }
        else if (newEntry)
        {
            String[] args = new String[1];
            args[0] = "3";
            buffer.append(Resources.getFormattedText(113, args)).append("\\n");
        }

        // A header is added only for rows holding a title and at least two column ids, so a single
        // value column gets none.
        if (levelTable[this.level].length > 2)
        {
            buffer.append("  ");

            for (int column = 1; column < levelTable[this.level].length; ++column)
            {
                buffer.append(Resources.getText(levelTable[this.level][column])).append("  ");
            }

            buffer.append("\\n");
        }

        for (int rank = 0; rank < 3; ++rank)
        {
            if (RecordStorage.getIntSlot(4) == 1)
            {
                buffer.append(rank + 1).append(". ").append(this.names[this.level][rank]).append(":\\n");
            }
            else
            {
                buffer.append(rank + 1).append(". ").append(this.names[this.level][rank]).append(":\\n");
            }

            // Values are listed only while int slot 4 is 0, which Resources.load sets on start.
            if (RecordStorage.getIntSlot(4) == 0)
            {
                for (int valueIndex = 0; valueIndex < this.scores[this.level][rank].length; ++valueIndex)
                {
                    buffer.append("  ").append(this.midlet.formatValue(this.level, valueIndex, this.scores[this.level][rank][valueIndex]));
                }
            }

            // Lines are separated, not terminated, so no break follows the third rank.
            if (rank < 2)
            {
                buffer.append("\\n");
            }
        }

        newEntry = false;
        return buffer.toString();
    }

    /**
     * With 100, 80, 50 and a new 90: rank 2 moves 50 into the overflow slot (result 3), and rank 1
     * moves 80 down (result 2). At rank 0, 90 is not above 100, so 90 lands at rank 1 and result
     * ends at 2.
     */
    private void insertScore(int[] values, String name)
    {
        // A private copy, so later submitScore writes into currentScore cannot change the stored
        // row.
        int[] copy = new int[values.length];

        for (int i = 0; i < values.length; ++i)
        {
            copy[i] = values[i];
        }

        boolean inserted = false;

        // Walk up from the lowest rank, shifting beaten entries down one place
        for (int rank = 2; rank >= 0; --rank)
        {
            if (values[0] > this.scores[this.level][rank][0] && !inserted)
            {
                // Moves the row reference. The slot briefly shares its array with the one below
                // until a later step replaces it.
                this.scores[this.level][rank + 1] = this.scores[this.level][rank];
                this.names[this.level][rank + 1] = this.names[this.level][rank];
                --this.result;

                if (rank == 0)
                {
                    this.scores[this.level][rank] = copy;
                    this.names[this.level][rank] = name;
                    inserted = true;
                }
            }

            // An equal value stops the climb, so a tie is placed below the existing entry.
            if (values[0] <= this.scores[this.level][rank][0] && !inserted)
            {
                this.scores[this.level][rank + 1] = copy;
                this.names[this.level][rank + 1] = name;
                inserted = true;
            }
        }

        this.saveScores();
    }

    /**
     * Carries out an exit queued by refreshMenu, then clears it so it is not repeated.
     */
    public final void applySceneChange()
    {
        if (this.pendingAction != 0)
        {
            this.screen.showScreen(this.pendingAction);
            this.pendingAction = 0;
        }
    }

    /**
     * Int slot 11 set to 1 opens the screen as a plain level list with no placement message. The
     * flag is cleared so it is used only once.
     */
    public final void showNotify()
    {
        if (RecordStorage.getIntSlot(11) == 1)
        {
            newEntry = false;
            this.nextState = 5;
            RecordStorage.setIntSlot(11, 0);
        }
    }

    /**
     * A requested view is built before a confirm is handled, so a confirm's result appears one
     * update later. The renderer is not updated on the update that handles a confirm.
     */
    public final void update(int delta, int elapsed)
    {
        if (this.nextState != 0)
        {
            this.refreshMenu();
            this.nextState = 0;
        }

        if (this.confirmPending)
        {
            this.handleConfirm();
            this.confirmPending = false;
        }
        else
        {
            this.screen.update(delta, elapsed);
        }
    }

    public final void paint(Graphics graphics, boolean full)
    {
        GraphicsHelper.drawBuffer(graphics);
    }

    public final void handleKey(int keyCode, int gameAction)
    {
        // The 5 key or Fire: during name entry it goes to the editor, on the level list it
        // confirms the selection, and on a score table it does nothing.
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
        {
            if (this.prevState == 6)
            {
                this.screen.handleKey(keyCode, gameAction);
                return;
            }

            if (this.prevState == 5)
            {
                this.confirmPending = true;
                return;
            }
        }
        else
        {
            // Other keys go to the renderer, for example to move through the list or edit the
            // name.
            this.screen.handleKey(keyCode, gameAction);
        }
    }

    /**
     * OK sets confirmPending in any view, but handleConfirm acts only in the list and name-entry
     * views. Back in the other views requests returnState.
     */
    public final void commandAction(Command command)
    {
        switch (command.getCommandType())
        {
            // During name entry, Back and Cancel go to the editor instead of leaving.
            case Command.BACK:
            case Command.CANCEL:
                if (this.prevState == 6)
                {
                    this.screen.commandAction(command);
                    return;
                }

                this.nextState = this.returnState;
                break;
            case Command.OK:
                this.confirmPending = true;
                break;
            default:
                break;
        }
    }
}
