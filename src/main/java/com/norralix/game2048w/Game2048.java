/*
 * Runs the game as a full-screen activity. It places a GameView inside the layout's linearLayout
 * and, once window insets arrive, tells the view whether the screen is round. A long press
 * anywhere opens the options menu. The menu and the view's own buttons both lead to GameView's
 * resetGame and Undo, and a new game is confirmed through promptConfirmDialog first. The board is
 * saved through File_Save when the activity pauses and when it is destroyed.
 */
package com.norralix.game2048w;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class Game2048 extends Activity {

    private GameView gameView;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Bars are hidden only on API 30 and later, and a swipe from the screen edge shows them
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Window window = getWindow();
            final View decorView = window.getDecorView();
            WindowCompat.setDecorFitsSystemWindows(window, false);
            final WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
            insetsController.hide(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.navigationBars());
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        LinearLayout layout =  findViewById(R.id.linearLayout);
        gameView = new GameView(this);
        // Only the insets report isRound. The round-screen sizing is therefore applied here, after
        // the constructor has already sized the board as rectangular.
        gameView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                gameView.init(insets.isRound());
                return insets;
            }
        });

        layout.addView(gameView);

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent e) {
                openOptionsMenu();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // The detector sees each event first. super passes the event on to GameView only when the
        // detector returns false, and GameView consumes every touch it gets.
        return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause runs before a backgrounded activity can be killed, so the board is saved even
        // when onDestroy never runs.
        gameView.File_Save();
    }

    @Override
    protected void onDestroy() {
        gameView.File_Save();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 to 2 are the cases handled in onOptionsItemSelected. On round screens the
        // titles are indented with tabs.
        if(gameView.isRound) {
            menu.add(0, 0, 0, "\t\t\t\tNew Game");
            menu.add(0, 1, 0, "\t\t\t\t\tUndo");
            menu.add(0, 2, 0, "\t\t\t\t\tQuit");
        } else {
            menu.add(0, 0, 0, "New Game");
            menu.add(0, 1, 0, "Undo");
            menu.add(0, 2, 0, "Quit");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        switch (item.getItemId()) {
            case 0:
                promptConfirmDialog();
                break;
            case 1:
                gameView.Undo();
                break;
            case 2:
                finish();
                return true;
        }
        return false;
    }

    void promptConfirmDialog()
    {
        // GameView also calls this when its new-game button is tapped. The No button has no
        // listener, so it only closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage("Do you really want to start a new game?");
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                gameView.resetGame();
            }
        });
        adb.setNegativeButton(android.R.string.no, null);
        adb.show();
    }
}
