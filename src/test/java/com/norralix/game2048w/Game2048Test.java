/*
 * Exercises the Game2048 activity under Robolectric by seeding a saved score and row-major tiles
 * in the game's shared preferences, launching the activity so it restores them, then dispatching
 * synthetic touches and reading the board back. The board is read by making the GameView save
 * itself and reading the same keys. Swipes start at (160, 300), taps hit the corner buttons or the
 * board, and a held touch opens the popup menu. Dialogs are answered through Robolectric shadows.
 * Each board read overwrites the preferences, so a later launch in the same test restores whatever
 * was last read.
 */
package com.norralix.game2048w;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drives Game2048 as Robolectric launches it, on its default 320 x 470 px screen. */
@RunWith(RobolectricTestRunner.class)
public class Game2048Test {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.norralix.game2048", Context.MODE_PRIVATE);
    }

    /** Leaves a saved game (row-major tiles) for the next launch to restore. */
    private static void saved(int score, int... tiles) {
        SharedPreferences.Editor editor = prefs().edit();
        // Only tiles.length cells are written, so any other Tile keys keep earlier values; commit
        // writes synchronously, so the activity built next sees them.
        for (int i = 0; i < tiles.length; i++) editor.putInt("Tile" + i, tiles[i]);
        editor.putInt("Score", score).commit();
    }

    private static Game2048 launch(int score, int... tiles) {
        saved(score, tiles);
        // setup runs the activity through create, start and resume, so the saved game is already
        // restored when the test touches it.
        return Robolectric.buildActivity(Game2048.class).setup().get();
    }

    private static GameView view(Game2048 activity) {
        LinearLayout layout = activity.findViewById(R.id.linearLayout);
        // The GameView is taken to be the layout's first child.
        return (GameView) layout.getChildAt(0);
    }

    /** Reads the board through the game's own save. */
    private static int[] board(GameView view) {
        // File_Save writes the live tiles and score to the preferences, so the reads below see the
        // current board, replacing anything a test seeded.
        view.File_Save();
        int[] tiles = new int[16];
        for (int i = 0; i < 16; i++) tiles[i] = prefs().getInt("Tile" + i, 0);
        return tiles;
    }

    private static int count(int[] tiles) {
        int n = 0;
        for (int t : tiles) if (t != 0) n++;
        return n;
    }

    private static void touch(Game2048 activity, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatching at the activity level sends the event through the normal view hierarchy to
        // the game.
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(Game2048 activity, int x, int y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    private static void drag(Game2048 activity, int dx, int dy) {
        // Every swipe begins at (160, 300) and sends one MOVE at the end point, so the game sees
        // the full offset before ACTION_UP.
        touch(activity, MotionEvent.ACTION_DOWN, 160, 300);
        touch(activity, MotionEvent.ACTION_MOVE, 160 + dx, 300 + dy);
        touch(activity, MotionEvent.ACTION_UP, 160 + dx, 300 + dy);
    }

    /** Holds a touch past the long-press timeout and returns the list in the menu's window. */
    private static ListView longPress(Game2048 activity) {
        touch(activity, MotionEvent.ACTION_DOWN, 160, 300);
        // Advancing the main looper by a second fires the pending long-press callback while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(activity, MotionEvent.ACTION_UP, 160, 300);
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        List<View> windows = windowManager.getViews();
        // One window is the activity's own and the other is the popup holding the menu list.
        assertEquals(2, windows.size());
        return (ListView) ((ViewGroup) windows.get(1)).getChildAt(0);
    }

    private static String title(ListView menu, int position) {
        return ((MenuItem) menu.getAdapter().getItem(position)).getTitle().toString();
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to start a new game?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, so the board reflects the answer before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsFreshBoardWithButtons() {
        Game2048 activity = Robolectric.buildActivity(Game2048.class).setup().get();
        GameView view = view(activity);
        int[] tiles = board(view);
        for (int t : tiles) assertTrue(t == 0 || t == 2 || t == 4);
        assertEquals(2, count(tiles));
        assertEquals(0, view.myScore);
        assertNotNull(view.newbtn);
        assertNotNull(view.backbtn);
    }

    @Test
    public void dragSlidesMergesOnceAndScores() {
        Game2048 activity = launch(4, 2, 2, 2, 2);
        GameView view = view(activity);
        int[] start = board(view);

        drag(activity, 20, 0);  // shorter than half a tile (53 px)
        assertArrayEquals(start, board(view));
        drag(activity, 30, -100);  // up, the larger axis: nothing moves, so no tile is added
        assertArrayEquals(start, board(view));

        // Left is the larger axis, so the row 2,2,2,2 becomes 4,4 with each tile merging at most
        // once. That adds 4+4 to the seeded 4 for 12, and one new tile makes three tiles.
        drag(activity, -100, 60);
        int[] tiles = board(view);
        assertEquals(4, tiles[0]);
        assertEquals(4, tiles[1]);
        assertEquals(3, count(tiles));
        assertEquals(12, view.myScore);
    }

    @Test
    public void undoAfterEachSwipeGivesBackBoardAndScore() {
        // Rows 0 and 3 are empty, so the new tile often lands in a line that did not move.
        Game2048 activity = launch(4, 0, 0, 0, 0, 0, 0, 2, 2, 2);
        GameView view = view(activity);
        int[] start = board(view);
        // dx, dy, a cell that the move fills, its value
        int[][] swipes = {{100, 0, 7, 4}, {0, 100, 15, 2}, {0, -100, 3, 2}, {-100, 0, 4, 4}};
        // Twenty-four rounds repeat each swipe six times against the random new tile. Because even
        // i taps the button, right and up are always undone by the button, while down and left are
        // undone by the Undo menu item.
        for (int i = 0; i < 24; i++) {
            int[] swipe = swipes[i % 4];
            drag(activity, swipe[0], swipe[1]);
            // For example, right merges cells 6 and 7 into a 4 at cell 7, and left merges them
            // into a 4 at cell 4.
            assertEquals(swipe[3], board(view)[swipe[2]]);
            if (i % 2 == 0) tap(activity, view.width - 20, view.offset + 20);  // the top-right button
            else shadowOf(activity).clickMenuItem(1);
            assertArrayEquals(start, board(view));
            assertEquals(4, view.myScore);
        }
    }

    @Test
    public void winAndLoseEndTheGameUntilTheNextTouch() {
        Game2048 activity = launch(4, 1024, 1024);
        GameView view = view(activity);
        // Merging the two 1024s makes 2048, which sets myWin.
        drag(activity, -100, 0);
        assertTrue(view.myWin);
        // After a win, the next touch starts a fresh game with score 0 and two tiles.
        tap(activity, 160, 300);
        assertFalse(view.myWin);
        assertEquals(0, view.myScore);
        assertEquals(2, count(board(view)));

        // Whichever tile lands in the last cell, no two neighbours are equal.
        activity = launch(4, 8, 16, 8, 16, 16, 8, 16, 8, 8, 16, 8, 16, 16, 8, 0, 32);
        view = view(activity);
        // Row 3 slides from 16,8,_,32 to 16,8,32,_, and the new tile in cell 15 sits beside 32 and
        // under 16.
        drag(activity, -100, 0);
        assertTrue(view.myLose);
        assertFalse(view.myWin);
    }

    @Test
    public void newGameAsksBeforeResetting() {
        Game2048 activity = launch(4, 2, 4, 8, 16, 32);
        GameView view = view(activity);
        int[] start = board(view);

        tap(activity, 20, view.offset + 20);  // the top-left button
        // Declining leaves both tiles and score untouched.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(start, board(view));
        assertEquals(4, view.myScore);

        // Menu item 0 asks the same question, and accepting resets the game.
        shadowOf(activity).clickMenuItem(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, view.myScore);
        assertEquals(2, count(board(view)));
    }

    @Test
    public void longPressOpensMenuAndQuitFinishes() {
        Game2048 activity = Robolectric.buildActivity(Game2048.class).setup().get();
        ListView menu = longPress(activity);
        assertEquals("New Game", title(menu, 0));
        assertEquals("Undo", title(menu, 1));
        assertEquals("Quit", title(menu, 2));
        // Position 2 is Quit, which finishes the activity.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseSavesAndNextLaunchRestoresAScoredGame() {
        saved(4, 2, 2);
        ActivityController<Game2048> first = Robolectric.buildActivity(Game2048.class).setup();
        // The pair 2,2 merges into 4 at cell 0, raising the score from 4 to 8.
        drag(first.get(), -100, 0);
        // Pausing saves the board for the second launch to restore.
        first.pause();
        GameView resumed = view(Robolectric.buildActivity(Game2048.class).setup().get());
        assertEquals(8, resumed.myScore);
        // Reading the first board saves it over the preferences again before the resumed board is
        // read, and the two must match.
        assertArrayEquals(board(view(first.get())), board(resumed));

        // A saved score of 0 is not restored, so this launch starts a fresh two-tile game despite
        // the five seeded 8s.
        GameView fresh = view(launch(0, 8, 8, 8, 8, 8));
        assertEquals(0, fresh.myScore);
        assertEquals(2, count(board(fresh)));
    }

    @Test
    @Config(qualifiers = "round")
    public void roundScreenUsesSmallTilesAndIndentedMenu() {
        Game2048 activity = launch(4, 0, 2);
        GameView view = view(activity);
        // The round qualifier makes the view report a round screen.
        assertTrue(view.isRound);
        drag(activity, -20, 0);  // past half a round tile: 320 / 10 / 2 = 16 px
        assertEquals(2, board(view)[0]);
        // On round screens, menu titles carry four leading tabs.
        assertEquals("\t\t\t\tNew Game", title(longPress(activity), 0));
    }
}
