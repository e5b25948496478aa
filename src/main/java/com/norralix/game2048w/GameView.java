/*
 * Draws and plays a 4×4 2048 board on a canvas. Touches pass from onTouchEvent to mouseDown,
 * mouseDrag and mouseUp. Each touch can make one move, once the drag passes half a tile, and
 * copyBoard takes a one-step undo snapshot before that move. Every direction is played as a left
 * move on a rotated board: each row is packed and merged, and if anything changed addTile puts a 2
 * or 4 into a random empty cell. Tile size, margins and offsets follow the view's size and shape,
 * and the board and score persist in shared preferences.
 */
package com.norralix.game2048w;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class GameView extends View
{
    /**
     * A board cell whose value 0 means empty. Its colours depend only on that value, and values of
     * 16 and above get light text.
     */
    static class Tile
    {
        int value;
        public Tile() { this(0); }
        public Tile(int num) { value = num; }
        public int getValue() { return value; }
        public void setValue(int num) { value = num; }
        public boolean isEmpty() { return value == 0; }
        public int getForeground() { return value < 16 ? Color.rgb(119, 110, 101) : Color.rgb(249, 246, 242); }
        public int getBackground()
        {
            switch (value)
            {
                case    0: return Color.rgb(205, 193, 180);
                case    2: return Color.rgb(238, 228, 218);
                case    4: return Color.rgb(237, 224, 200);
                case    8: return Color.rgb(242, 177, 121);
                case   16: return Color.rgb(245, 149,  99);
                case   32: return Color.rgb(246, 124,  95);
                case   64: return Color.rgb(245,  94,  59);
                case  128: return Color.rgb(237, 207,  72);
                case  256: return Color.rgb(237, 204,  61);
                case  512: return Color.rgb(237, 200,  50);
                case 1024: return Color.rgb(237, 197,  62);
                case 2048: return Color.rgb(237, 194,  46);
                // Values outside the table, such as 4096, fall back to the empty-cell colour.
                default:
            }
            return Color.rgb(205, 193, 180);
        }
    }

    private static final int BG_COLOR = Color.rgb(0xbb, 0xad, 0xa0);
    /**
     * These are static and rewritten by init and onSizeChanged, so drawing and hit-testing use the
     * size from the last layout.
     */
    private static int TILE_SIZE = 64;
    private static int TILES_MARGIN = 16;

    private Tile[] myTiles;
    /**
     * copyBoard fills it with copies of the tiles, so a Tile changed in place after a move (the
     * new tile) leaves the undo board as it was.
     */
    private Tile[] myUndoTiles;

    boolean myWin = false;
    boolean myLose = false;
    boolean isRound = false;
    int myScore = 0;
    /**
     * lastDragX and lastDragY hold the start of the current drag; they are set on down and up and
     * after each move. myUndoScore is the score that Undo restores.
     */
    int lastDragX, lastDragY, myUndoScore;
    /**
     * Holds the status bar height on API 35 and later, else 0. The board, buttons and touch tests
     * are shifted down by it.
     */
    int offset = 0;
    Game2048 game2048;

    int width, height;
    Paint mPaint;
    Bitmap newbtn;
    Bitmap backbtn;

    public GameView(Context context) {
        super(context);
        game2048 = (Game2048) context;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            offset = getStatusBarHeight();
        }
        // Display metrics give a first layout before the view is measured, and onSizeChanged later
        // replaces it.
        init(false);

        mPaint = new Paint();
        mPaint.setColor(BG_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);

        newbtn = BitmapFactory.decodeResource(context.getResources(), R.drawable.newbtn);
        backbtn = BitmapFactory.decodeResource(context.getResources(), R.drawable.backbtn);

        // resetGame must come first, because File_Load writes into the Tiles it creates.
        resetGame();
        File_Load();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name. If it is absent the id is 0 and the height
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        width = w;
        // Example: a 480×800 portrait view with offset 0 gets TILE_SIZE 80, TILES_MARGIN 20 and
        // offsetY 0. A round 400×400 view gets 40, 16, offsetX 24 and offsetY 8.
        height = h - offset;
        if (isRound) {
            TILE_SIZE = Math.min(width, height) / 10;
            TILES_MARGIN = Math.min(width, height) / 25;
            offsetX = TILES_MARGIN + TILES_MARGIN / 2;
            offsetY = TILES_MARGIN / 2;
        }
        else {
            TILE_SIZE = Math.min(width, height) / 6;
            TILES_MARGIN = Math.min(width, height) / 24;
            offsetX = 0;
            if (h > w) offsetY = offset;
            else offsetY = 0;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Uses the same sizing as onSizeChanged but from the stored width and height. It sets isRound
     * only when round is true, and onSizeChanged reads that flag on later size changes.
     */
    public void init(boolean round) {
        if (round) {
            TILE_SIZE = Math.min(width, height) / 10;
            TILES_MARGIN = Math.min(width, height) / 25;
            offsetX = TILES_MARGIN + TILES_MARGIN / 2;
            offsetY = TILES_MARGIN / 2;
            isRound = true;
        }
        else {
            TILE_SIZE = Math.min(width, height) / 6;
            TILES_MARGIN = Math.min(width, height) / 24;
            offsetX = 0;
            if (height > width) offsetY = offset;
            else offsetY = 0;
        }
    }

    public void mouseDown(int x, int y)
    {
        // Any touch after a win or loss starts a new game.
        if (myWin || myLose) resetGame();
        lastDragX = x;
        lastDragY = y;
    }

    /**
     * Allows one move per drag; mouseUp allows the next.
     */
    boolean moveAllowed = true;

    public void mouseUp(int x, int y)
    {
        moveAllowed = true;
        lastDragX = x;
        lastDragY = y;
    }

    public void mouseDrag(int x, int y)
    {
        int dx = x - lastDragX;
        int dy = y - lastDragY;

        if (moveAllowed) {
            // With TILE_SIZE 80, a move needs more than 40 pixels along either axis.
            if (Math.abs(dx) > TILE_SIZE / 2 || Math.abs(dy) > TILE_SIZE / 2) {
                moveAllowed = false;
                // The snapshot is taken even when the move changes nothing, and only one step is
                // kept, because each move overwrites it.
                copyBoard();

                if (!canMove()) {
                    myLose = true;
                    return;
                }

                // The larger axis decides the direction. A tie such as dx 50, dy 50 counts as
                // vertical, here down.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx > 0) right();
                    else left();
                } else {
                    if (dy > 0) down();
                    else up();
                }
                lastDragX = x;
                lastDragY = y;
                // The check is repeated because the new tile may fill the last gap. A win already
                // ends the game.
                if (!myWin && !canMove()) myLose = true;
                invalidate();
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mouseDown ((int)event.getX(), (int)event.getY());
                // The hit areas match the half-tile squares drawn in drawTile. Subtracting offset
                // lines the touch up with that shifted drawing.
                if (new Rect(TILES_MARGIN, TILES_MARGIN, TILE_SIZE / 2 + TILES_MARGIN, TILE_SIZE / 2 + TILES_MARGIN)
                        .contains((int)event.getX(), (int)event.getY() - offset))
                {
                    game2048.promptConfirmDialog();
                }
                if (new Rect(width - TILE_SIZE / 2 - TILES_MARGIN, TILES_MARGIN, width - TILES_MARGIN, TILE_SIZE / 2 + TILES_MARGIN)
                        .contains((int)event.getX(), (int)event.getY() - offset))
                {
                    Undo();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mouseDrag ((int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mouseUp ((int)event.getX(), (int)event.getY());
                break;
            default:
                break;
        }
        // Returning true for ACTION_DOWN is what makes Android deliver the MOVE and UP events of
        // the same gesture here.
        return true;
    }

    void File_Save() {
        Context context = getContext();
        // The keys are Tile0 to Tile15 and Score, and commit writes synchronously.
        SharedPreferences preferences = context.getSharedPreferences("com.norralix.game2048", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
            for (int i = 0; i < myTiles.length; i++) editor.putInt("Tile" + i, myTiles[i].getValue());
            editor.putInt("Score", myScore);
            editor.commit();
        }
    }

    void File_Load() {
        Context context = getContext();
        SharedPreferences preferences = context.getSharedPreferences("com.norralix.game2048", Context.MODE_PRIVATE);

        if (preferences != null) {
            myScore = preferences.getInt("Score", 0);
            myUndoScore = myScore;
            // A score of 0 is read as nothing saved. A saved board with no merges yet is then left
            // as the fresh board from resetGame.
            if (myScore > 0) {
                for (int i = 0; i < myTiles.length; i++) {
                    myTiles[i].setValue(preferences.getInt("Tile" + i, 0));
                    // The undo board shares these Tiles until the first move's copyBoard replaces
                    // them with copies.
                    myUndoTiles[i] = myTiles[i];
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        paint(canvas);
    }

    public void resetGame()
    {
        myScore = 0;
        myUndoScore = 0;
        myWin = false;
        myLose = false;

        myTiles = new Tile[4 * 4];
        myUndoTiles = new Tile[4 * 4];
        // Both arrays hold the same Tiles, so the two starting tiles added below also sit on the
        // undo board.
        for (int i = 0; i < myTiles.length; i++) myUndoTiles[i] = myTiles[i] = new Tile();
        addTile();
        addTile();
        invalidate();
    }

    public void copyBoard() {
        myUndoScore = myScore;
        for (int i = 0; i < myTiles.length; i++) myUndoTiles[i] = new Tile(myTiles[i].getValue());
    }

    public void Undo() {
        myScore = myUndoScore;
        // Copies references, so both arrays share Tiles until the next copyBoard. myWin and myLose
        // are left as they are.
        for (int i = 0; i < myTiles.length; i++) myTiles[i] = myUndoTiles[i];
        invalidate();
    }

    public void left()
    {
        boolean needAddTile = false;
        for (int i = 0; i < 4; i++)
        {
            // Example row 2,2,2,0: moveLine leaves it as is, and mergeLine gives 4,2,0,0 and adds
            // 4 to the score. Because the row changed, one tile is added after all four rows.
            Tile[] line = getLine(i);
            Tile[] merged = mergeLine(moveLine(line));
            setLine(i, merged);
            if (!needAddTile && !compare(line, merged)) needAddTile = true;
        }
        if (needAddTile) addTile();
    }

    public void right()
    {
        // rotate turns the board a quarter turn clockwise. Two turns bring the right edge to the
        // left, and two more restore the board.
        myTiles = rotate();
        myTiles = rotate();
        left();
        myTiles = rotate();
        myTiles = rotate();
    }

    public void up()
    {
        // Three clockwise turns equal one counterclockwise turn, which brings the top edge to the
        // left. The fourth turn restores the board.
        myTiles = rotate();
        myTiles = rotate();
        myTiles = rotate();
        left();
        myTiles = rotate();
    }

    public void down()
    {
        // One clockwise turn brings the bottom edge to the left, and three more complete the
        // circle.
        myTiles = rotate();
        left();
        myTiles = rotate();
        myTiles = rotate();
        myTiles = rotate();
    }

    /**
     * x is the column and y the row, stored row by row.
     */
    private Tile tileAt(int x, int y) { return myTiles[x + y * 4]; }

    private void addTile() {
        List<Tile> list = availableSpace();

        if (!list.isEmpty()) {
            // Math.random is below 1, so the product is already below size, and the modulo keeps
            // the index in range as well.
            int index = (int) (Math.random() * list.size()) % list.size();
            Tile emptyTile = list.get(index);
            // The chosen Tile is changed in place, so every array sharing it sees the new value.
            emptyTile.value = Math.random() < 0.9 ? 2 : 4;
        }
    }

    private List<Tile> availableSpace()
    {
        final List<Tile> list = new ArrayList<>(4 * 4);

        for (Tile t : myTiles) {
            if (t.isEmpty()) {
                list.add(t);
            }
        }
        return list;
    }


    private boolean isFull() {
        return availableSpace().size() == 0;
    }


    boolean canMove()
    {
        if (!isFull()) return true;

        // With no gap left, a move exists only if two neighbours match. Checking each cell's right
        // and lower neighbour covers every adjacent pair.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                Tile t = tileAt(x, y);
                if ((x < 4 - 1 && t.value == tileAt(x + 1, y).value)
                        || ((y < 4 - 1) && t.value == tileAt(x, y + 1).value))
                {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean compare(Tile[] line1, Tile[] line2) {
        // The same array counts as unchanged; moveLine and mergeLine return the same array for an
        // all-empty line.
        if (line1 == line2) return true;
        else if (line1.length != line2.length) return false;

        for (int i = 0; i < line1.length; i++) {
            if (line1[i].value != line2[i].value) return false;
        }
        return true;
    }


    /**
     * Cell (c, r) of the result is old cell (r, 3 - c), so old (0, 3) becomes the new top-left, a
     * clockwise turn. Each pass moves four cells around one ring: the outer ring takes x 0 to 2
     * and the inner ring only x 1, which fills all 16 slots.
     */
    private Tile[] rotate() {
        Tile[] rotatedArray = new Tile[4 * 4];
        for (int y = 0; y < 2; y++) {
            for (int x = y; x < 4 - 1 - y; x++) {
                Tile tmp          = tileAt(y, x);
                rotatedArray[x * 4 + y]                    = tileAt(x, 4 - 1 - y);
                rotatedArray[(4 - 1 - y) * 4 + x]          = tileAt(4 - 1 - y, 4 - 1 - x);
                rotatedArray[4 - 1 - y + (4 - 1 - x) * 4] = tileAt(4 - 1 - x, y);
                rotatedArray[4 - 1 - x + y * 4] = tmp;
            }
        }
        return rotatedArray;
    }


    /**
     * Keeps the non-empty Tiles in order and pads with new empty ones, so 0,2,0,4 becomes 2,4,0,0.
     * An all-empty line returns the same array.
     */
    private Tile[] moveLine(Tile[] oldLine)
    {
        LinkedList<Tile> l = new LinkedList<>();
        for (int i = 0; i < 4; i++) {
            if (!oldLine[i].isEmpty()) l.addLast(oldLine[i]);
        }
        if (l.size() == 0) return oldLine;
        else
        {
            Tile[] newLine = new Tile[4];
            ensureSize(l, 4);
            for (int i = 0; i < 4; i++) {
                newLine[i] = l.removeFirst();
            }
            return newLine;
        }
    }


    private Tile[] mergeLine(Tile[] oldLine)
    {
        LinkedList<Tile> list = new LinkedList<>();
        // The loop stops at the first empty cell, which relies on moveLine having packed the line.
        // After a merge, i skips the partner so each tile merges once, and 2,2,2,2 gives 4,4.
        for (int i = 0; i < 4 && !oldLine[i].isEmpty(); i++) {
            int num = oldLine[i].value;
            if (i < 3 && oldLine[i].value == oldLine[i + 1].value) {
                num *= 2;
                myScore += num;
                // A win is flagged only when a merge creates exactly 2048.
                if (num == 2048) myWin = true;
                i++;
            }
            list.add(new Tile(num));
        }

        if (list.size() == 0)
        {
            return oldLine;
        }
        else
        {
            ensureSize(list, 4);
            return list.toArray(new Tile[4]);
        }
    }

    /**
     * Pads with new empty Tiles. The lists passed here hold at most s items.
     */
    private static void ensureSize(List<Tile> l, int s)
    {
        while (l.size() != s) l.add(new Tile());
    }

    private Tile[] getLine(int index)
    {
        Tile[] result = new Tile[4];
        // Returns the row at index as a new array holding the same Tiles, left to right.
        for (int i = 0; i < 4; i++) result[i] = tileAt(i, index);
        return result;
    }

    private void setLine(int index, Tile[] line)
    {
        // Writes the row back at index * 4, the row-major layout that tileAt reads.
        System.arraycopy(line, 0, myTiles, index * 4, 4);
    }

    int offsetX = 0;
    int offsetY = 0;
    void paintRect(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void paint(Canvas canvas) {
        // Fill is set here because drawTile leaves the paint in stroke style.
        mPaint.setColor(BG_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
        paintRect(canvas, 0, 0, width, height, mPaint);

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                drawTile(canvas, myTiles[x + y * 4], x, y);
            }
        }
    }

    private void drawTile(Canvas canvas, Tile tile, int x, int y)
    {
        int value = tile.value;
        // offsetCoords gives c * (TILE_SIZE + TILES_MARGIN) + TILES_MARGIN; with tile 66 and margin
        // 16, x = 1 gives 82 + 16 + 33 = 131.
        int xOffset = offsetCoords(x) + offsetX + TILE_SIZE / 2;
        // The extra TILES_MARGIN plus half a tile leaves room above the board for the score and
        // buttons.
        int yOffset = offsetCoords(y) + offsetY + TILES_MARGIN + TILE_SIZE / 2;

        mPaint.setColor(tile.getBackground());
        mPaint.setStyle(Paint.Style.FILL);
        paintRect(canvas, xOffset, yOffset, TILE_SIZE, TILE_SIZE, mPaint);

        mPaint.setColor(tile.getForeground());
        mPaint.setTextAlign(Paint.Align.CENTER);

        int textSize;
        // With a 480-pixel short side, one- and two-digit values get 48 px text, three digits get
        // 40 and four digits get 32.
        if (value < 100) textSize = Math.min(width, height) / 10;
        else if (value < 1000) textSize = Math.min(width, height) / 12;
        else textSize = Math.min(width, height) / 15;
        mPaint.setTextSize(textSize);
        if (value != 0) {
            // Example baseline: tile 80 and text 48 give yOffset + 80 - 16 - 2 = yOffset + 62,
            // which roughly centres the digits.
            canvas.drawText(String.valueOf(value), xOffset + TILE_SIZE / 2, yOffset + TILE_SIZE - (TILE_SIZE - textSize) / 2 - 2, mPaint);
        }

        // Drawn once, with the last tile, so the overlay lies evenly over the whole board.
        if ((myWin || myLose) && x == 3 && y == 3)
        {
            mPaint.setColor(Color.argb(30, 255, 255, 255));
            paintRect(canvas, 0, 0, width, height, mPaint);

            mPaint.setColor(Color.BLACK);
            float gameOverTextSize = Math.min(width, height) / 8;
            mPaint.setTextSize(gameOverTextSize);
            canvas.drawText("Game over!", width/ 2, offset + TILE_SIZE * 3, mPaint);
            if (myWin) {
                canvas.drawText("You won!", width / 2, offset + TILE_SIZE * 4, mPaint);
            }
            if (myLose) {
                canvas.drawText("You lose!", width / 2, offset + TILE_SIZE * 4, mPaint);
            }

            float touchScreenTextSize = Math.min(width, height) / 24;
            mPaint.setTextSize(touchScreenTextSize);
            mPaint.setColor(Color.argb(128, 128, 128, 128));
            canvas.drawText("Touch screen to play again", width/ 2, offset + TILE_SIZE * 5, mPaint);
        }

        // The score and buttons are repainted with every tile, so they stay above whatever was
        // drawn before them.
        mPaint.setColor(Color.rgb(0x77, 0x6e, 0x65));
        float scoreTextSize = Math.min(width, height) / 20;
        mPaint.setTextSize(scoreTextSize);
        // With offset 0 and TILE_SIZE 80, the score baseline sits at y 64.
        canvas.drawText("Score: " + myScore, width / 2, (int) ((offset + TILE_SIZE)* 0.8), mPaint);

        // The button squares are half a tile wide and sit where onTouchEvent tests for taps.
        canvas.drawBitmap(newbtn, null, new Rect(TILES_MARGIN, offset + TILES_MARGIN, TILES_MARGIN + TILE_SIZE / 2, TILES_MARGIN + offset + TILE_SIZE / 2), mPaint);
        canvas.drawBitmap(backbtn, null, new Rect(width - TILE_SIZE / 2 - TILES_MARGIN, offset + TILES_MARGIN, width - TILES_MARGIN, TILES_MARGIN + offset + TILE_SIZE / 2), mPaint);
        // The outlines use the score colour that is still set on the paint.
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(TILES_MARGIN, offset + TILES_MARGIN, TILES_MARGIN + TILE_SIZE / 2, TILES_MARGIN + offset + TILE_SIZE / 2, mPaint);
        canvas.drawRect(width - TILE_SIZE / 2 - TILES_MARGIN, offset + TILES_MARGIN, width - TILES_MARGIN, TILES_MARGIN + offset + TILE_SIZE / 2, mPaint);
    }

    private static int offsetCoords(int c)
    {
        return c * (TILE_SIZE + TILES_MARGIN) + TILES_MARGIN;
    }
}
