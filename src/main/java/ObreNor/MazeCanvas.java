/*
 * Runs a maze race on a MIDP canvas. resetGame builds a level and starts a loop thread. On each
 * pass, run reads the key state that keyPressed and keyReleased leave behind, moves the MazeView
 * viewpoint either from the keys or along slot 1, walks two slots through the Maze one 256-unit
 * cell at a time, and checks whether the viewpoint has reached the exit cell; a finish judges the
 * race and rebuilds the level with loadLevel. drawFrame draws either a timed message screen
 * (result, level banner or tutorial splash) or the scene, which is the full 3D view or a static 3D
 * view with a small wall map over it, into the DoubleBuffer, and paint flushes it. paint,
 * drawFrame and the key methods are synchronized on the canvas but run is not, so flags such as
 * showingMessage, fullView, throttle and turn are shared between the loop thread and the event
 * thread.
 */
package ObreNor;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas.
 */
class MazeCanvas extends Canvas implements Runnable {
    //-------------------------------------------------------------------------

    private boolean started =false;

    /**
     * Has the menu command been added ?
     */
    private boolean commandAdded =false;
    /**
     * Created anew by each startThread call. drawFrame draws into its activeGraphics, and
     * repaintCanvas and flush put the frame on screen; paint touches it only while running is
     * true.
     */
    private DoubleBuffer buffer;
    /**
     * Set by showNotify, cleared by hideNotify, and passed to repaintCanvas on every loop pass.
     */
    private boolean visible = true;

    public boolean demoMode = false;
    public boolean gameOver = false;
    public boolean ready = false;

    //-------------------------------------------------------------------------
    /**
     * Constants.
     */
    private static final int WHITE = 0x00FFFFFF;
    private static final int BLACK = 0x00000000;

    /**
     * Game application.
     */
    public StrangeMaze game;

    /**
     * In-game screens.
     */
    public boolean showingMessage = false;
    public boolean finished =false;
    /**
     * When set, the viewpoint is placed on slot 1 every frame and turned toward the runner's next
     * goal instead of following the keys. The runner also starts one row further back, and the map
     * shows for the first 4000 ms after levelStart.
     */
    public boolean autoPlay =false;
    /**
     * Shows the drawn splash instead of the level banner, keeps the wall map off, draws game.title
     * over the scene, and lets the first runner step rate the device speed.
     */
    public boolean tutorialMode =false;
    /**
     * Set when the tutorial splash time runs out. While it is set, the scene is drawn despite
     * showingMessage, fullView is forced on, and any key press sends game.startCommand; reaching
     * the exit clears it.
     */
    private boolean forcedEnd =false;
    /**
     * When false, both slots are parked at 0,0 with zero speed, run skips their moves and drawMaze
     * shows no slot markers. The banner then reads Practice, and the result reads Completed unless
     * autoPlay is set.
     */
    public boolean humanPlays =true;
    /**
     * Overwritten by loadLevel from the level number (0 below level 10, 1 from 10, 2 from 20, 3
     * from 30) and used as an index into stepSizes.
     */
    public int speedLevel =0;
    /**
     * Read only by loadLevel, so a change takes effect when the next level is built.
     */
    public int graphicsSetting =0;
    public boolean cruiseControl =false;
    private int bonusTicks =0;


    /**
     * Double-buffering.
     */
    private boolean doubleBuffered;

    /**
     * Does the background need clearing ?
     */
    private boolean backgroundCleared =true;

    private boolean recorded =true;

    /**
     * State of draw.
     */
    public boolean needsRedraw =true;
    /**
     * True once drawMaze has drawn the wall grid. It is cleared by needsRedraw, by the fire key
     * leaving fullView and by a new level, so the grid is drawn again over the 3D view.
     */
    private boolean wallsDrawn =false;
    /**
     * True once the static 3D view for map mode has been drawn. It also decides whether run casts
     * rays while fullView is off.
     */
    private boolean viewDrawn =false;

    //-------------------------------------------------------------------------

    /**
     * Instrumentation.
     */
    private long frameTime = 100;

    /**
     * Counters.
     */
    private long now;
    private long lastTime;
    /**
     * Milliseconds between the last two loop passes. run buckets it by 128 ms to scale turning and
     * movement, and the tutorial uses it to rate game.fps.
     */
    private long elapsed;

    /**
     * Has player won ?
     */
    private boolean solved = false;
    /**
     * Copy of solved kept for the result screen, which shows You win / Next level when it is true
     * and You lose / Try again otherwise.
     */
    private boolean won = false;

    /**
     * Directions.
     */
    private static final byte DIR_NONE = 0x00;
    private static final byte DIR_NORTH = 0x01;
    private static final byte DIR_SOUTH = 0x02;
    private static final byte DIR_WEST = 0x03;

    /**
     * Movement.
     */
    private int stepSizes[] = new int[5];
    /**
     * Slot speed in units per frame, set by loadLevel to stepSizes[speedLevel], which is 8, 16, 32
     * or 64. Each value divides 256, so a slot starting on a cell point lands exactly on the next
     * one and the equality tests in run can match.
     */
    private int step = 1;
    /**
     * Heading change per frame when autoPlay steers the viewpoint.
     */
    private int turnRate =300;
    /**
     * Point that slot 0 is heading for: X is walkerRow*256+128 and Y is walkerCol*256+64. run
     * steps the walker only when the slot sits exactly on this point.
     */
    private int targetX, targetY;
    /**
     * Per-frame displacement of slot 0; each axis is 0 or plus or minus step.
     */
    private int velX, velY;
    /**
     * Same role for slot 1, the runner. Its Y offset is 192 (128 in autoPlay), which puts it at a
     * different spot within a cell than slot 0.
     */
    private int goalX, goalY;
    private int goalDx, goalDy;
    private boolean ended=false;

    /**
     * Miscellaneous.
     */
    private long stamp = 0;

    //-------------------------------------------------------------------------

    /**
     * Level.
     */
    private long levelStart;
    /**
     * loadLevel keeps this in 1..100: 0 becomes 1 and anything above 100 becomes 100. The exit
     * handling increments it on each win.
     */
    public int levelNumber;

    /**
     * Maze size in cells, recomputed by loadLevel from levelNumber and the screen size. Grid
     * arrays are read up to index mazeCols+1 and mazeRows+1.
     */
    private int mazeCols;
    private int mazeRows;

    /**
     * Exit coordinates for current level.
     */
    private int exitCol = -1;
    /**
     * exitCol is one past the last maze column (mazeCols+1) and exitRow is the last row. run
     * compares the cells of the viewpoint and of both slots against them.
     */
    private int exitRow = -1;

    private int misses = 0;
    private int bumps = 0;

    private int nextCommandSlot = 0;
    private int pendingMoves = 0;

    /**
     * Rendering mode.
     */
    private boolean fullView=false;
    /**
     * Selects random palettes in applyWalls and coloured markers and title when drawing; otherwise
     * the walls, ground and background are white and the sky is black.
     */
    private boolean colored;
    private int variant;

    //-------------------------------------------------------------------------

    /**
     * Game models.
     */
    private MazeView world;
    /**
     * Generated wall grid, plus the walker and runner cell state that run advances with stepWalker
     * and stepRunner.
     */
    private Maze board;
    /**
     * Loaded from /s.png by loadLevel and drawn in the four corners of the result and banner
     * screens. It stays null if loading fails.
     */
    private Image background;

    /**
     * Presentation state.
     */
    private Random random = new Random();

    public int canvasWidth;
    public int canvasHeight;

    /**
     * Size of the 3D view. viewWidth equals the canvas width; viewHeight is 10/12 of it, capped by
     * the canvas height and by 250.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Origin of the 3D view. offsetY places the view against the bottom edge of the canvas.
     */
    private int offsetY = 0;
    private int offsetX = 0;

    /**
     * Turn input for the current frame (-2, 0 or 2), set by readKeys and multiplied by turnStep in
     * run.
     */
    private int turn = 0;
    /**
     * Move input in -2..2, multiplied by moveStep in run. Positive values move forward and
     * negative values in reverse.
     */
    private int throttle = 0;

    /**
     * Loop condition of run. It is cleared by stopThread and also gates paint and drawFrame.
     */
    private boolean running = false;
    /**
     * Equals Graphics.TOP | Graphics.LEFT (16 | 4), the anchor used for every drawImage and
     * drawString call here.
     */
    private static final int ANCHOR_TOP_LEFT = 0x14;

    /**
     * Wall constants.
     */
    private static final byte WALL_H = 0x01;
    /**
     * Bit flags in the grid bytes. A cell can carry both, so drawMaze and applyWalls test each bit
     * separately.
     */
    private static final byte WALL_V = 0x02;

    //-------------------------------------------------------------------------

    /**
     * Game action constants.
     */
    public static final int KEY_UP = 0;
    /**
     * Indices into keyCodes, keyHeld and keyFree.
     */
    public static final int KEY_DOWN = 1;
    public static final int KEY_LEFT = 2;
    public static final int KEY_RIGHT = 3;
    public static final int KEY_FIRE = 4;

    /**
     * Interaction.
     */
    private int[] keyCodes = {'2', '8', '4', '6', '5'};
    private int numKeys = KEY_FIRE + 1;
    /**
     * Set by a press. readKeys clears it only once keyFree for the same action is true, so a tap
     * released before the next frame still counts for one frame.
     */
    private boolean[] keyHeld = new boolean[numKeys];
    /**
     * True while the key is up. keyReleased and clearKeys set it, and a press clears it.
     */
    private boolean[] keyFree = new boolean[numKeys];

    public MazeCanvas(boolean colored, int variant) {
        this.colored=colored;
        this.variant=variant;
        doubleBuffered = isDoubleBuffered();
    }

    /**
     * Stores the character code of the digit, which is what keyPressed compares against; for
     * example setKeyCode(KEY_FIRE, 0) stores '0'. An action outside KEY_UP..KEY_FIRE or a key
     * outside 0..9 is ignored.
     */
    public final void setKeyCode(int action, int key) {
        if (action >= 0 && action <= KEY_FIRE && key >= 0 && key <= 9) {
            keyCodes[action] = '0' + key;
        }
    }
    
    public final void resetGame() {
        int shift = 3;
        for (int i=0; i<stepSizes.length; i++) {
            // Fills stepSizes with 8, 16, 32, 64 and 128 (1<<3 to 1<<7). loadLevel picks the
            // per-frame step from the first four, so every step is a power of two that divides a
            // 256-unit cell.
            stepSizes[i] = 1 << shift++;
        }
        loadLevel();
        // Outside the tutorial levelStart is now, so drawFrame shows only the Level banner, for
        // 1000 ms. The tutorial adds 2000 ms, which keeps its splash up for 3000 ms.
        levelStart=System.currentTimeMillis()+(tutorialMode?2000:0);
        startThread();
    }

    /**
     * Only raises showingMessage. drawFrame clears it again on the next frame once now is past
     * levelStart+1000.
     */
    public final void requestRedraw() {
        showingMessage = true;
    }

    /**
     * Clearing running ends run at its next loop check and makes paint and drawFrame draw nothing.
     * The yield gives the loop thread a chance to see the change; the method does not wait for
     * that thread to finish.
     */
    public final void stopThread() {
        try {
            showingMessage=true;
            running=false;
            Thread.yield();
        } catch (Exception e) {
        }
    }

    public final synchronized void paint(Graphics g) {
        // Draws only while the loop runs. On a double-buffered device the frame is drawn here;
        // otherwise the loop has already drawn the frame.
        if(running) {
            try {
                // Hands the platform Graphics to the buffer before it draws or flushes.
                buffer.setTargetGraphics(g);
                if(buffer.isDoubleBuffered()) drawFrame(buffer.activeGraphics);
                buffer.flush();
            } catch (Exception e) {
            }
        }
    }

    private final synchronized void drawFrame(Graphics g) {
        int x = 0;
        int y = 0;
        int height = canvasHeight;
        boolean isTitleVisible = false;
        String s="";
        // An exception anywhere below is swallowed, and the rest of the frame is skipped.
        if(running) {
            try {

                //----------------------------------------------------------------
                // background
                //----------------------------------------------------------------

                if (needsRedraw) {
                    g.setColor(WHITE);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(BLACK);
                    needsRedraw = false;
                    viewDrawn = false;
                    wallsDrawn = false;
                }

                //----------------------------------------------------------------
                // presentation
                //----------------------------------------------------------------

                if (showingMessage) {
                    // Before levelStart this screen shows the last result; from levelStart to
                    // levelStart+1000 it shows the level banner; after that the flag is cleared.
                    // For example, a win at time T sets levelStart to T+2000, so the result shows
                    // until T+2000 and the banner until T+3000.
                    if(now<levelStart+1000) {

                        if(!tutorialMode) {
                            // translate is cumulative, so subtracting the current translation puts
                            // the origin back at the canvas corner.
                            g.translate(-g.getTranslateX(),-g.getTranslateY());

                            // During the result phase the screen is cleared once; during the
                            // banner phase it is cleared on every frame.
                            if (backgroundCleared || now >= levelStart) {
                                g.setColor(WHITE);
                                g.fillRect(0, 0, canvasWidth, canvasHeight);
                                backgroundCleared = false;
                            }
                            g.setColor(BLACK);

                            if (background != null) {
                                g.drawImage(background, 0, 0, ANCHOR_TOP_LEFT);
                                // Each copy is inset so that its far edge sits one pixel inside
                                // the canvas.
                                g.drawImage(background, canvasWidth - background.getWidth() - 1, 0, ANCHOR_TOP_LEFT);
                                g.drawImage(background, 0, canvasHeight - background.getHeight() - 1, ANCHOR_TOP_LEFT);
                                g.drawImage(background, canvasWidth - background.getWidth() - 1, canvasHeight - background.getHeight() - 1, ANCHOR_TOP_LEFT);
                            }

                            Font font = g.getFont();
                            int fontHeight = font.getHeight();
                            // Vertical start that centres two text lines with a 3-pixel gap. A
                            // 14-pixel font on a 208-pixel canvas gives (208-31)>>1 = 88.
                            int startY = (canvasHeight - ((fontHeight * 2) + 3)) >> 1;

                            // Before levelStart the text is Completed when neither humanPlays nor
                            // autoPlay is set, otherwise You win or You lose depending on won.
                            // From levelStart on, it is Level N.
                            String message = now < levelStart ? (!humanPlays && !autoPlay) ? "Completed" : won ? "You win" : "You lose" : "Level " + levelNumber;
                            if (now >= levelStart) {
                                bonusTicks++;

                                drawCenteredText(g, font, message, startY);
                                startY += (fontHeight + 3);

                                message = "Practice";
                                if (humanPlays) {
                                    message = "Race";
                                }
                                drawCenteredText(g, font, message, startY);
                            } else {
                                drawCenteredText(g, font, message, startY);
                                startY += (fontHeight + 3);
                                message = won ? "Next level" : "Try again";
                                drawCenteredText(g, font, message, startY);
                                startY += (fontHeight + 3);
                            }

                            g.translate(-g.getTranslateX(),-g.getTranslateY());

                        } else {

                            g.translate(-g.getTranslateX(),-g.getTranslateY());

                            // The tutorial splash clears only the view area, and only once.
                            if(backgroundCleared) {
                                g.setColor(WHITE);
                                g.fillRect(0, 0, viewWidth, viewHeight);
                                backgroundCleared = false;
                            }
                            g.setColor(BLACK);

                            // draw splash icon
                            Font font = g.getFont();
                            int fontHeight = font.getHeight();
                            String message;

                            // Centres a 61 by 25 pixel box, plus a 2-pixel gap and one text line,
                            // in the view. y is set 29 pixels below the box top for the text.
                            int sx = (viewWidth-61)/2;
                            int sy = (viewHeight-(25+fontHeight+2))/2;

                            y = sy+29;
                            // The rectangles below use coordinates inside the box; the next
                            // translate reset removes this offset.
                            g.translate(sx,sy);

                            // outer border
                            g.drawRect(0,0,60,24);

                            g.fillRect(2,4, 4,1);
                            g.fillRect(2,6, 4,1);
                            g.fillRect(2,8, 4,1);

                            g.fillRect(2,6,1,3);
                            g.fillRect(5,4,1,5);

                            g.fillRect(7,2,1,7);
                            g.fillRect(10,4,1,5);

                            g.fillRect(7,4,4,1);
                            g.fillRect(7,8,4,1);

                            g.fillRect(12,4,4,1);
                            g.fillRect(12,6,4,1);
                            g.fillRect(12,8,4,1);

                            g.fillRect(12,4,1,3);
                            g.fillRect(15,6,1,3);

                            g.fillRect(17,2,1,7);
                            g.fillRect(17,4,2,1);
                            g.fillRect(17,8,2,1);
                            g.fillRect(20,4,1,5);
                            g.fillRect(20,4,2,1);

                            g.fillRect(23,4,4,1);
                            g.fillRect(23,6,4,1);
                            g.fillRect(23,8,4,1);

                            g.fillRect(23,6,1,3);
                            g.fillRect(26,4,1,5);

                            g.fillRect(28,4,3,1);
                            g.fillRect(28,8,3,1);

                            g.fillRect(28,4,1,4);
                            g.fillRect(32,2,1,7);
                            g.fillRect(32,4,2,1);
                            g.fillRect(32,8,2,1);

                            g.fillRect(2,10,1,13);
                            g.fillRect(15,10,1,13);
                            g.fillRect(5,10,1,10);
                            g.fillRect(7,10,1,10);
                            g.fillRect(10,10,1,10);
                            g.fillRect(12,10,1,10);

                            g.fillRect(3,10,2,1);
                            g.fillRect(8,10,2,1);
                            g.fillRect(13,10,2,1);

                            g.fillRect(6,19,1,1);
                            g.fillRect(11,19,1,1);

                            g.fillRect(3,22,12,1);

                            g.drawRect(17,10,8,12);
                            g.drawRect(20,13,2,6);

                            g.fillRect(27,10,1,13);
                            g.fillRect(28,10,6,1);
                            g.fillRect(30,13,3,1);
                            g.fillRect(27,22,3,1);
                            g.fillRect(30,13,1,10);

                            g.fillRect(33,10,1,4);

                            g.drawRect(35,2,3,20);
                            g.fillRect(40,10,1,13);

                            g.fillRect(45,2,1,9);
                            g.fillRect(48,2,1,21);

                            g.fillRect(43,13,1,7);
                            g.fillRect(45,13,1,7);
                            g.fillRect(44,13,1,1);
                            g.fillRect(44,19,1,1);

                            g.fillRect(41,10,4,1);
                            g.fillRect(41,22,7,1);

                            g.fillRect(46,2,2,1);

                            g.fillRect(50,10,9,1);
                            g.fillRect(53,13,6,1);
                            g.fillRect(53,15,6,1);
                            g.fillRect(50,17,6,1);
                            g.fillRect(50,19,6,1);
                            g.fillRect(50,22,9,1);

                            g.fillRect(50,11,1,6);
                            g.fillRect(50,20,1,2);

                            g.fillRect(53,14,1,1);
                            g.fillRect(55,18,1,1);
                            g.fillRect(58,11,1,2);
                            g.fillRect(58,16,1,6);

                            g.translate(-g.getTranslateX(),-g.getTranslateY());

                            message="presents";
                            // Centred the same way as drawCenteredText, without its extra pixel.
                            x = (viewWidth-(font.stringWidth(message)+2))/2;
                            g.drawString(message, x, y, ANCHOR_TOP_LEFT);
                            y+=(fontHeight+3);

                            g.translate(-g.getTranslateX(),-g.getTranslateY());

                        }

                    } else {
                        // Message time is over, so the scene is drawn from this frame on. In the
                        // tutorial, forcedEnd turns on, so the next key press starts the game.
                        showingMessage = false;
                        if(tutorialMode) forcedEnd=true;
                    }
                }

                //----------------------------------------------------------------
                // scene
                //----------------------------------------------------------------

                if(!showingMessage || forcedEnd) {
                    // With fullView, the 3D view is drawn every frame. Without it, the 3D view is
                    // drawn once (viewDrawn) and the map is drawn over it.
                    if (fullView) {

                        g.translate(-g.getTranslateX(),-g.getTranslateY());
                        // The background is drawn at the canvas origin with the full canvas
                        // height; only drawView is shifted.
                        world.drawBackground(g,height);
                        // Moves the origin to (offsetX, offsetY), the top-left of the view at the
                        // bottom of the canvas.
                        g.translate(offsetX - g.getTranslateX(),offsetY - g.getTranslateY());
                        world.drawView(g);

                        g.translate(-g.getTranslateX(),-g.getTranslateY());

                    } else {
                        if(!viewDrawn) {

                            g.translate(-g.getTranslateX(),-g.getTranslateY());
                            world.drawBackground(g,height);
                            g.translate(offsetX - g.getTranslateX(),offsetY - g.getTranslateY());
                            world.drawView(g);

                            g.translate(-g.getTranslateX(),-g.getTranslateY());

                            viewDrawn=true;
                        }
                        if(!tutorialMode) {
                            // Called every frame. drawMaze redraws the walls only while wallsDrawn
                            // is false, but it redraws the markers on every call.
                            drawMaze(g, mazeCols, mazeRows, board.grid);
                        }
                    }

                    if(tutorialMode) {
                        s = game.title;
                        isTitleVisible=true;
                    }
                    if(isTitleVisible) {
                        g.translate(-g.getTranslateX(),g.getTranslateY());

                        Font font = g.getFont();

                        // Width plus 2, as in drawCenteredText, so the title is centred across
                        // viewWidth.
                        int fontWidth = font.stringWidth(s)+2;

                        // highlight
                        g.setColor(BLACK);
                        // A black copy one pixel right and down, with a white copy on top when
                        // colored, gives a drop shadow.
                        g.drawString(s, ((viewWidth-fontWidth)>>1)+1, 1, ANCHOR_TOP_LEFT);
                        if(colored) {
                            g.setColor(WHITE);
                            g.drawString(s, (viewWidth-fontWidth)>>1, 0, ANCHOR_TOP_LEFT);
                        }

                        g.translate(-g.getTranslateX(),-g.getTranslateY());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Centres horizontally in viewWidth, not canvasWidth. With viewWidth 176 and a 40-pixel
     * string, the width is 42 and x = (134>>1)+1 = 68.
     */
    private final void drawCenteredText(Graphics g, Font font, String message, int y) {
        int width = font.stringWidth(message) + 2;
        g.drawString(message, ((viewWidth - width) >> 1) + 1, y, ANCHOR_TOP_LEFT);
    }

    //-------------------------------------------------------------------------

    /**
     * Thread management.
     */
    private final void startThread() {
        buffer = new DoubleBuffer(MazeCanvas.this);
        now = System.currentTimeMillis();
        // This lowers the priority of the calling thread, not the new loop thread.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // running must be true before the thread starts, or run would leave its loop at once.
        running = true;
        new Thread(this).start();
    }

    //-------------------------------------------------------------------------

    /**
     * Build the current level.
     */
    private final void loadLevel() {

        // This runs on every level change, so the count never stays above 100.
        if (levelNumber == 0) {
            levelNumber = 1;
        }
        if (levelNumber > 100) {
            levelNumber = 100;
        }

        //---------------------------------------------------------------------

        // free-up memory
        board=null;
        if(world!=null) world.releaseBuffers();
        world=null;

        background=null;

        System.gc();

        //---------------------------------------------------------------------

        try {
          // A missing or unreadable image leaves background null, which drawFrame checks for.
          background=(Image.createImage("/s.png"));
        } catch(Exception e) {
        }

        // show level message
        showingMessage = true;

        //---------------------------------------------------------------------

        // initalize display derived values
        canvasWidth = viewWidth = getWidth();
        canvasHeight = viewHeight = getHeight();

        // autoPlay always starts in full view; run then switches to the map for the first 4000 ms
        // after levelStart.
        if(autoPlay) fullView=true;

        //---------------------------------------------------------------------

        viewWidth = canvasWidth;
        // Example: a 176x208 canvas gives viewHeight 176*10/12 = 146, under both caps, and offsetY
        // 208-146 = 62.
        viewHeight = viewWidth * 10 / 12;
        if (viewHeight > canvasHeight) {
            viewHeight = canvasHeight;
        }
        if (viewHeight > 250) {
            viewHeight = 250;
        }

        offsetX = 0;
        offsetY = canvasHeight - viewHeight;

        //---------------------------------------------------------------------

        mazeCols = 1;
        // From a 1 by 2 start, each level up to levelNumber adds one cell. For example, on a
        // 176x208 canvas level 1 is 2 columns by 2 rows and level 2 is 2 by 3.
        mazeRows = 2;
        boolean limitHorizontal = false;
        boolean limitVertical = false;
        boolean mazeHorizontal = false;
        boolean mazeVertical = false;

        for (int n=1; n <= levelNumber; n++) {

            // Before any limit, odd n adds a column and even n adds a row. With only one
            // half-screen limit reached, growth goes to the other direction. With both reached,
            // the sizes alternate again until a full-screen limit picks the direction.
            if (limitVertical && limitHorizontal) {
                if (mazeVertical == false && mazeHorizontal == false) {
                    if (n % 2 == 1) {
                        mazeCols++;
                    } else {
                        mazeRows++;
                    }
                } else if (mazeVertical != false) {
                    mazeCols++;
                } else {
                    mazeRows++;
                }
            } else if (!limitVertical && !limitHorizontal) {
                if (n % 2 == 1) {
                    mazeCols++;
                } else {
                    mazeRows++;
                }
            } else if (limitVertical) {
                mazeCols++;
            } else {
                mazeRows++;
            }

            // Half-width test at 3 pixels per column plus two. For canvasWidth 176 it fires at
            // mazeCols 28, since (28+2)*3 = 90 >= 88. The column just added is traded for a row
            // unless rows are already limited.
            if (limitHorizontal == false && (mazeCols + 2) * 3 >= canvasWidth >> 1) {
                if (!limitVertical) {
                    mazeCols--;
                    mazeRows++;
                }
                limitHorizontal = true;
            }

            // Half-height test. For canvasHeight 208 it fires at mazeRows 34, since 35*3 = 105 >=
            // 104; the row just added is traded for a column unless columns are limited.
            if (limitVertical == false && (mazeRows + 1) * 3 >= canvasHeight >> 1) {
                if (!limitHorizontal) {
                    mazeRows--;
                    mazeCols++;
                }
                limitVertical = true;
            }

            // Same trade when a 3-pixel map would exceed the full canvas width.
            if (mazeHorizontal == false && (mazeCols + 2) * 3 > canvasWidth) {
                if (!mazeVertical) {
                    mazeCols--;
                    mazeRows++;
                }
                mazeHorizontal = true;
            }

            // Same trade when it would exceed the full canvas height.
            if (mazeVertical == false && (mazeRows + 1) * 3 > canvasHeight) {
                if (!mazeHorizontal) {
                    mazeRows--;
                    mazeCols++;
                }
                mazeVertical = true;
            }
        }

        //---------------------------------------------------------------------

        backgroundCleared = true;

        recorded = true;

        //---------------------------------------------------------------------

        // initialize world environment
        world = new MazeView(colored,variant);

        // graphicsSetting 0 to 4 maps to columnStep 8, 6, 4, 2 and 1. Any other value leaves the
        // MazeView default.
        if(graphicsSetting==0) { world.columnStep = 8; }
        if(graphicsSetting==1) { world.columnStep = 6; }
        if(graphicsSetting==2) { world.columnStep = 4; }
        if(graphicsSetting==3) { world.columnStep = 2; }
        if(graphicsSetting==4) { world.columnStep = 1; }

        world.allocateColumns(viewWidth);
        world.setHeight(viewHeight);
        // Final clamp to the 3D view, which can be shorter than the canvas. For example, viewWidth
        // 176 allows at most 176/3-3 = 55 columns, and viewHeight 146 allows 146/3-1 = 47 rows.
        if ((mazeCols + 3) * 3 > viewWidth) {
            mazeCols = (viewWidth / 3) - 3;
        }
        if ((mazeRows + 1) * 3 > viewHeight) {
            mazeRows = (viewHeight / 3) - 1;
        }
        // The view grid is two cells larger than the maze in each direction, matching the
        // 0..mazeCols+1 by 0..mazeRows+1 range that applyWalls copies.
        world.setup(mazeCols + 2, mazeRows + 2, 256, 196);

        // allocate map and generate
        board = new Maze();
        board.generate(mazeCols, mazeRows);
        if(tutorialMode) board.grid[0][1]=WALL_H;
        // applyWalls copies the grid into the view, so the tutorial change to grid[0][1] has to
        // come before it.
        applyWalls(mazeCols, mazeRows,board.grid);

        // set exit in maze
        exitCol = mazeCols + 1;
        exitRow = mazeRows;

        // clear in-game status
        for (int m=0; m<numKeys; m++) {
            keyHeld[m] = false;
            keyFree[m] = true;
        }

        solved = false;
        step = stepSizes[1];
        speedLevel = 0;
        if(levelNumber>=10) { speedLevel=1; }
        if(levelNumber>=20) { speedLevel=2; }
        if(levelNumber>=30) { speedLevel=3; }
        step = stepSizes[speedLevel];
        int speedVal=step;
        // speedVal is 64 (stepSizes[3]) at every speed level. A slot placed one cell behind its
        // first target therefore covers the 256 units in exactly four frames.
        if(speedLevel<3) { speedVal=stepSizes[3];  }

        //---------------------------------------------------------------------

        // position the current slot
        board.walkerRow = 1;
        board.walkerCol = 1;
        // With walkerRow and walkerCol both 1, the first target is (384, 320).
        targetX = (board.walkerRow << 8) + 128;
        targetY = (board.walkerCol << 8) + 64;
        board.walkerDir = DIR_NONE;
        velX = speedVal;
        if(!humanPlays) { velX=0; }
        velY = 0;
        board.walkerDone = false;
        board.walkerTurned = false;
        // In the shift the subtraction binds first, so slot 0 starts at (128, 320), one cell short
        // of its target in X.
        if(humanPlays) world.setSlotPosition(0, (board.walkerRow - 1 << 8) + 128, (board.walkerCol << 8) + 64);
        else world.setSlotPosition(0, 0, 0);

        // apply the chase slot
        board.runnerRow = 1;
        // In autoPlay the runner's first goal is (128, 384), the viewpoint's autoPlay start, and
        // slot 1 begins at -128.
        if(autoPlay) board.runnerRow=0;
        board.runnerCol = 1;
        goalX = (board.runnerRow << 8) + 128;
        goalY = (board.runnerCol << 8) + 192;
        if(autoPlay) goalY=(board.runnerCol << 8) + 128;
        board.runnerDir = DIR_NONE;
        goalDx = speedVal;
        if(!humanPlays) { goalDx=0; }
        goalDy = 0;
        board.runnerDone = false;
        board.runnerTurned = false;
        if(humanPlays) world.setSlotPosition(1, (board.runnerRow - 1 << 8) + 128, (board.runnerCol << 8) + (autoPlay ? 128 : 192));
        else world.setSlotPosition(1, 0, 0);

        world.buildProfile();

        //---------------------------------------------------------------------

        world.viewpoint.heading = 5400;
        world.viewpoint.posX = 64;
        if(autoPlay) world.viewpoint.posX = 128;
        world.viewpoint.posY = (1 << 8) + 128;

        // Casting once here gives the first frame a view to draw.
        world.castRays();
    }

    //-------------------------------------------------------------------------

    /**
     * Render maze.
     */
    private final void drawMaze(Graphics g, int width, int height, byte[][] map) {
        // The loops below run to cols and rows inclusive, so map must cover indexes 0..width+1 and
        // 0..height+1. Each cell is 3 pixels wide, or 6 at zoom 1.
        int cols = width + 1;
        int rows = height + 1;
        // double the map size when it fits in half the screen
        int zoom = (mazeCols+2)*3<canvasWidth>>1 && (mazeRows+1)*3<canvasHeight>>1?1:0;

        // draw map grid
        if (!wallsDrawn) {
            g.setColor(WHITE);
            // Clears just the map rectangle. For example, a 2 by 2 maze at zoom 1 gives cols 3 and
            // rows 3, so the rectangle is 30 by 18 pixels.
            g.fillRect(0, 0, (((cols * 3) + 6) << zoom), ((rows * 3) << zoom));
            g.setColor(BLACK);
            for (int col = 0; col <= cols; col++) {
                for (int row = 0; row <= rows; row++) {
                    // At zoom 1, cell (1,1) starts at x 8, y 2; row 0 starts above the top edge.
                    int x = ((col * 3) + 1) << zoom;
                    int y = ((row * 3) - 2) << zoom;
                    if ((map[col][row] & WALL_H) == WALL_H) {
                        g.drawLine(x, y, x + (3 << zoom), y);
                    }
                    if ((map[col][row] & WALL_V) == WALL_V) {
                        g.drawLine(x, y, x, y + (3 << zoom));
                    }
                }
            }
            wallsDrawn = true;
        }

        // flag flips every 512 ms (bit 9 of now), so the markers blink between colour and white.
        boolean flag = ((now >> 9) % 2 == 0);
        if(humanPlays) for (int n=0; n < 2; n++) {
            int slotX = world.getSlotX(n);
            int slotY = world.getSlotY(n);
            // A slot's X gives the map column and its Y the map row; the viewpoint marker below
            // uses the same mapping.
            int col = (slotX >> 8);
            int row = (slotY >> 8);
            int x = ((col * 3) + 2) << zoom;
            int y = 0;
            int yof = 0;
            // Slot 0 is drawn one pixel higher than slot 1 at zoom 0, and three pixels higher at
            // zoom 1, so the two markers stay apart when they share a cell.
            if (n == 0) {
                y = ((row * 3) - 1) << zoom;
                yof = -zoom;
                g.setColor(flag?(colored?MazeView.DEEP_RED_RGB:BLACK):WHITE);
            } else {
                y = (row * 3) << zoom;
                g.setColor(flag?(colored?MazeView.DEEP_BLUE_RGB:BLACK):WHITE);
            }
            g.fillRect(x - zoom, y + yof, 1 + zoom, 1 + zoom);
        }
        g.setColor(flag ? BLACK : WHITE);
        int posX = world.viewpoint.posX;
        int posY = world.viewpoint.posY;
        int col = (posX >> 8);
        int row = (posY >> 8);
        int x = ((col * 3) + 2) << zoom;
        int y = ((row * 3) - 1) << zoom;
        if(0==zoom) {
                g.fillRect(x, y, 2, 2);
            } else { 
                g.fillRect(x, y, 3, 3);
            }
        g.setColor(BLACK);
    }

    //-------------------------------------------------------------------------

    /**
     * Create new world from given walls.
     */
    private final void applyWalls(int maxCol, int maxRow, byte[][] data) {
        int[] noise={0,0x24,0x49,0x6D,0x92,0xB6,0xDB,0xFF};
        int nred=0;int ngreen=0;int nblue=0;
        int nred2=0;int ngreen2=0;int nblue2=0;
        int noiseindex=noise.length;
        int bgColors[]={0xFF,0x6D6DB6,0xDB6D00,0x24,0x920000};
        int groundColors[]={0x6D00,0x494992,0x246D24,0x49496D,0xDB6D00};
        int skyColors[]={0xFF4900,0x924949,0xB64949,0x2449,0xB64900};
        int offset=0;
        // After these increments, the copy loop covers 0..width+1 by 0..height+1, the same range
        // drawMaze reads.
        maxCol++;
        maxRow++;
        // Seeding from the clock gives a different palette on each level load.
        random.setSeed(System.currentTimeMillis());

        if(colored) {
            // Draws 0..5 with 5 folded into 0, so palette 0 comes up twice as often as each of the
            // others.
            offset=Math.abs(random.nextInt()) % 6;
            if(offset>4) offset=0;

            // Levels 1 to 3 get fixed colours, and autoPlay swaps the level 1 and level 3 sets.
            if ((levelNumber==1&&autoPlay)||(levelNumber==3&&!autoPlay)) {
                offset=0;
                world.wallColor=0xB60000;
                world.skyColor=0xFFDB00;
            } else 
            if ((levelNumber==1&&!autoPlay)||(levelNumber==3&&autoPlay)) {
                offset=2;
                world.wallColor=0x006DFF;
                world.skyColor=0x920000;
            } else 
            if(levelNumber==2) {
                offset=1;
                world.wallColor=0x926DB6;
                world.skyColor=0x6D4992;
            } else {
                try {
                    // Wall and sky start as the same colour, built from three table entries. The
                    // loop then redraws the sky until every channel uses a different entry from
                    // the wall's; the entries are distinct and more than 2 apart, so a difference
                    // under 2 means equal.
                    nred=nred2=noise[Math.abs(random.nextInt()) % noiseindex];
                    ngreen=ngreen2=noise[Math.abs(random.nextInt()) % noiseindex];
                    nblue=nblue2=noise[Math.abs(random.nextInt()) % noiseindex];
                } catch(Exception e) {}
                world.wallColor=world.skyColor=(nred<<16)|(ngreen<<8)|nblue;
                while(Math.abs(nred-nred2)<2||Math.abs(ngreen-ngreen2)<2||Math.abs(nblue-nblue2)<2) {
                    try {
                        nred2=noise[Math.abs(random.nextInt()) % noiseindex];
                        ngreen2=noise[Math.abs(random.nextInt()) % noiseindex];
                        nblue2=noise[Math.abs(random.nextInt()) % noiseindex];
                    } catch(Exception e) {}
                    world.skyColor=(nred2<<16)|(ngreen2<<8)|nblue2;
                }
            }
            // offset indexes the three parallel palette arrays; the fixed levels set it explicitly
            // above.
            world.backgroundColor = bgColors[offset];
            world.outlineColor = skyColors[offset];
            world.groundColor = groundColors[offset];
        } else {
            world.backgroundColor = WHITE;
            world.outlineColor = WHITE;
            world.groundColor = WHITE;
            world.wallColor = WHITE;
            world.skyColor = BLACK;
        }

        //-----------------------------------------------------------------

        // create map
        for (int x = 0; x <= maxCol; x++) {
            for (int y = 0; y <= maxRow; y++) {
                if ((data[x][y] & WALL_H) == WALL_H) {
                    world.markWall(x, y, WALL_H);
                }
                if ((data[x][y] & WALL_V) == WALL_V) {
                    world.markWall(x, y, WALL_V);
                }
            }
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Parse keyboard interrupts.
     */
    private final synchronized void readKeys() {
        // With cruiseControl, throttle is kept between frames and nudged one unit per press in
        // keyPressed, within -2..2. Otherwise it is rebuilt from the held keys on each frame.
        if(!cruiseControl) {
            throttle = 0;
            if (keyHeld[KEY_UP]) {
                throttle = 2;
                // The flag stays set while the key is still down. A key already released since its
                // press is cleared here, after counting for this frame.
                keyHeld[KEY_UP] = !keyFree[KEY_UP];
            }
            // Down is tested after up, and right after left, so when both keys of a pair are held
            // the later one wins.
            if (keyHeld[KEY_DOWN]) {
                throttle = -2;
                keyHeld[KEY_DOWN] = !keyFree[KEY_DOWN];
            }
        }
        turn = 0;
        if (keyHeld[KEY_LEFT]) {
            turn = -2;
            keyHeld[KEY_LEFT] = !keyFree[KEY_LEFT];
        }
        if (keyHeld[KEY_RIGHT]) {
            turn = 2;
            keyHeld[KEY_RIGHT] = !keyFree[KEY_RIGHT];
        }
    }

    /**
     * Runs on the event thread. A press first either starts the game after the tutorial or quits
     * when a gate applies. Otherwise each entry of keyCodes is tried, then the platform game
     * action if no digit matched.
     */
    protected final synchronized void keyPressed(int keyCode) {
        boolean noMatch = true;
        try {
            if(forcedEnd) {
                game.commandAction(game.startCommand, null);
                return;
            }

            // Any key quits when the rental is over, when a human race is past game.progressLevel,
            // or when a trial passes level 2. The tutorial is exempt from the rental and trial
            // tests.
            if((!tutorialMode && game.rentalExpired) || (levelNumber>game.progressLevel && humanPlays) || (!tutorialMode && game.trial && levelNumber>2)) {
                game.commandAction(game.quitCommand, null);
                return;
            }
            if (keyCode == keyCodes[KEY_UP]) {
                if (!fullView) {
                    fullView = true;
                }
                // clearKeys drops every other direction, so only the latest direction press is
                // held; it leaves the fire state alone.
                clearKeys();
                keyHeld[KEY_UP] = true;
                noMatch = false;
                keyFree[KEY_UP] = false;
                // Under cruiseControl each press adds one to the throttle kept between frames, up
                // to 2.
                if(cruiseControl) if (throttle < 2) throttle++;
            }
            if (keyCode == keyCodes[KEY_DOWN]) {
                if (!fullView) {
                    fullView = true;
                }
                clearKeys();
                keyHeld[KEY_DOWN] = true;
                noMatch = false;
                keyFree[KEY_DOWN] = false;
                if(cruiseControl) if (throttle > -2) throttle--;
            }
            if (keyCode == keyCodes[KEY_LEFT]) {
                if (!fullView) {
                    fullView = true;
                }
                clearKeys();
                keyHeld[KEY_LEFT] = true;
                noMatch = false;
                keyFree[KEY_LEFT] = false;
            }
            if (keyCode == keyCodes[KEY_RIGHT]) {
                if (!fullView) {
                    fullView = true;
                }
                clearKeys();
                keyHeld[KEY_RIGHT] = true;
                noMatch = false;
                keyFree[KEY_RIGHT] = false;
            }
            if (keyCode == keyCodes[KEY_FIRE]) {
                clearKeys();
                keyHeld[KEY_FIRE] = true;
                noMatch = false;
                keyFree[KEY_FIRE] = false;
                // Fire stops all movement and toggles between the 3D view and map mode. Leaving
                // fullView clears wallsDrawn so the map is drawn again.
                turn = 0;
                throttle = 0;
                if (fullView) {
                    fullView = false;
                    wallsDrawn=false;
                } else {
                    fullView = true;
                }
            }
            if (noMatch) {
                // Reached only when keyCode matched no entry of keyCodes; each case mirrors the
                // digit handling above.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (!fullView) {
                            fullView = true;
                        }
                        clearKeys();
                        keyHeld[KEY_UP] = true;
                        keyFree[KEY_UP] = false;
                        if(cruiseControl) if (throttle < 2) throttle++;
                        break;
                    case Canvas.DOWN:
                        if (!fullView) {
                            fullView = true;
                        }
                        clearKeys();
                        keyHeld[KEY_DOWN] = true;
                        keyFree[KEY_DOWN] = false;
                        if(cruiseControl) if (throttle > -2) throttle--;
                        break;
                    case Canvas.LEFT:
                        if (!fullView) {
                            fullView = true;
                        }
                        clearKeys();
                        keyHeld[KEY_LEFT] = true;
                        keyFree[KEY_LEFT] = false;
                        break;
                    case Canvas.RIGHT:
                        if (!fullView) {
                            fullView = true;
                        }
                        clearKeys();
                        keyHeld[KEY_RIGHT] = true;
                        keyFree[KEY_RIGHT] = false;
                        break;
                    case Canvas.FIRE:
                        clearKeys();
                        keyHeld[KEY_FIRE] = true;
                        keyFree[KEY_FIRE] = false;
                        turn = 0;
                        throttle = 0;
                        if (fullView) {
                            fullView = false;
                            wallsDrawn=false;
                        } else {
                            fullView = true;
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks the action free so that readKeys can drop it. noMatch is true on every path, so the
     * game-action switch runs after a digit release as well.
     */
    protected final synchronized void keyReleased(int keyCode) {
        boolean noMatch = true;

        if (keyCode == keyCodes[KEY_UP]) {
            keyFree[KEY_UP] = true;
            noMatch = true;
        }
        if (keyCode == keyCodes[KEY_DOWN]) {
            keyFree[KEY_DOWN] = true;
            noMatch = true;
        }
        if (keyCode == keyCodes[KEY_LEFT]) {
            keyFree[KEY_LEFT] = true;
            noMatch = true;
        }
        if (keyCode == keyCodes[KEY_RIGHT]) {
            keyFree[KEY_RIGHT] = true;
            noMatch = true;
        }
        if (keyCode == keyCodes[KEY_FIRE]) {
            keyFree[KEY_FIRE] = true;
            noMatch = true;
        }
        if (noMatch) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    keyFree[KEY_UP] = true;
                    break;
                case Canvas.DOWN:
                    keyFree[KEY_DOWN] = true;
                    break;
                case Canvas.LEFT:
                    keyFree[KEY_LEFT] = true;
                    break;
                case Canvas.RIGHT:
                    keyFree[KEY_RIGHT] = true;
                    break;
                case Canvas.FIRE:
                    keyFree[KEY_FIRE] = true;
                    break;
            }
        }
    }

    /**
     * Clear keyport interrupts.
     */
    private final synchronized void clearKeys() {
        // Releases the four directions and leaves KEY_FIRE untouched. It is synchronized like
        // keyPressed and readKeys, which use the same arrays.
        keyHeld[KEY_UP] = false;
        keyFree[KEY_UP] = true;
        keyHeld[KEY_DOWN] = false;
        keyFree[KEY_DOWN] = true;
        keyHeld[KEY_LEFT] = false;
        keyFree[KEY_LEFT] = true;
        keyHeld[KEY_RIGHT] = false;
        keyFree[KEY_RIGHT] = true;
    }

    //-------------------------------------------------------------------------

    /**
     * Render upcoming frame.
     */
    public final void run() {

        // Lets the quit command be added on the first pass.
        boolean firstFrame =true;
        Thread.currentThread().setPriority(DoubleBuffer.getFrameDelay());
        now = System.currentTimeMillis();
        int turnStep=4;

        // Any exception in a pass leaves the while loop and ends the thread without notice.
        try {
            while (running) {
                // Adds a 20 ms pause per pass on devices the tutorial rated above 600. Since that
                // rating is 10000/elapsed, this means a measured frame of 16 ms or less.
                if(game.fps>600) { Thread.sleep(20); }
                lastTime = now;
                now = System.currentTimeMillis();
                elapsed = now - lastTime;

                // The message screen holds until levelStart+1000, so in autoPlay the map is
                // visible for about 3000 ms before full view returns.
                if(!showingMessage && autoPlay) {
                    if(now<levelStart+4000)
                        fullView=false;
                    else
                        fullView=true;
                }
                if(forcedEnd) { fullView=true; }

               //presentation
                if ((!showingMessage || forcedEnd) && fullView) {

                    int moveStep;

                    // derive the turn and move steps from the frame time
                    switch((int) (elapsed >> 7)) {
                        case 0: {
                            turnStep = 120;moveStep = 8;
                            break;
                        }
                        case 1: {
                            turnStep = 150;moveStep = 10;
                            break;   
                        }
                        case 2: {
                            turnStep = 180;moveStep = 12;
                            break;
                        }
                        case 3: {
                            turnStep = 210;moveStep = 14;
                            break;
                        }
                        case 4: {
                            turnStep = 240;moveStep = 16;
                            break;
                        }  
                        case 5: {
                            turnStep = 270;moveStep = 18;
                            break;  
                        }    
                        case 6: {
                            turnStep = 300;moveStep = 20;
                            break;
                        }
                        case 7: {
                            turnStep = 330;moveStep = 22;
                            break;
                        }
                        case 8: {
                            turnStep = 360;moveStep = 24;
                            break;
                        }
                        case 9: {
                            turnStep = 390;moveStep = 26;
                            break; 
                        }
                        default: {
                            turnStep = 330;moveStep = 22;
                            break;
                        }
                    }

                    //--------------------------------------------------------------------------
                    //
                    //--------------------------------------------------------------------------

                    readKeys();

                    // Skips movement when release or loadLevel has cleared the view.
                    if (world != null && world.viewpoint != null) {

        // steer the viewpoint
        if(autoPlay) {
            // The viewpoint rides on slot 1, which is disabled in the view, and only its heading
            // is steered. The Y tests come after the X tests, so a Y difference decides the
            // heading when both differ.
            world.setSlotEnabled(1,false);
            int x = world.viewpoint.posX = world.getSlotX(1);
            int y = world.viewpoint.posY = world.getSlotY(1);
            int newAngle=world.viewpoint.heading;
            if (x < goalX) {
                newAngle = 5400;
            }
            if (x > goalX) {
                newAngle = 16200;
            }
            if (y < goalY) {
                newAngle = 10800;
            }
            if (y > goalY) {
                newAngle = 0;
            }
            int heading=world.viewpoint.heading;
            // The four headings are 5400 apart, so 10800 is half a turn. A gap up to that turns
            // straight toward newAngle, and a larger gap turns the other way round. The headings
            // and the start angle 5400 are multiples of turnRate (300), so a quarter turn takes
            // exactly 18 frames and ends on the heading.
            if(newAngle<heading) { if (heading - newAngle <= 10800) { world.viewpoint.heading = world.viewpoint.wrapAngle(world.viewpoint.heading - turnRate); } else { world.viewpoint.heading = world.viewpoint.wrapAngle(world.viewpoint.heading + turnRate); } }
            if(heading<newAngle) { if (newAngle - heading <= 10800) { world.viewpoint.heading = world.viewpoint.wrapAngle(world.viewpoint.heading + turnRate); } else { world.viewpoint.heading = world.viewpoint.wrapAngle(world.viewpoint.heading - turnRate); } }
        } else {
            // updateViewpoint runs before the move and tryMove after it, and both run only when
            // throttle is non-zero; turning alone skips both.
            if (throttle != 0) {
                world.updateViewpoint();
            }
            if (throttle > 0) {
                world.viewpoint.moveForward(throttle * moveStep);
            }
            if (throttle < 0) {
                world.viewpoint.moveReverse(-throttle * moveStep);
            }
            if (turn > 0) {
                world.viewpoint.turnRight(turn * turnStep);
            }
            if (turn < 0) {
                world.viewpoint.turnLeft(-turn * turnStep);
            }
            if (throttle != 0) {
                world.tryMove();
            }
        }

        // execute moves
        if(humanPlays) {
            int walkerX = world.getSlotX(0);
            int walkerY = world.getSlotY(0);

            // The walker advances a cell only when slot 0 sits exactly on its target. stepWalker
            // updates walkerRow and walkerCol, and the new velocity points toward the new cell at
            // step units per frame; if the cell does not change, the slot waits with zero
            // velocity.
            if (walkerX == targetX && walkerY == targetY) {

                if (!board.walkerDone) {
                    int prevRow = board.walkerRow;
                    int prevCol = board.walkerCol;

                    board.stepWalker();

                    if (prevRow == board.walkerRow && prevCol == board.walkerCol) {
                        velY = 0;
                        velX = 0;
                    } else {
                        
                        targetX = (board.walkerRow << 8) + 128;
                        targetY = (board.walkerCol << 8) + 64;
                        velY = 0;
                        velX = 0;

                        if (board.walkerRow > prevRow) {
                            velX = step;
                        }
                        if (board.walkerRow < prevRow) {
                            velX = -step;
                        }
                        if (board.walkerCol > prevCol) {
                            velY = step;
                        }
                        if (board.walkerCol < prevCol) {
                            velY = -step;
                        }

                        // Once the walker is done, its target moves two cells further in X, so the
                        // slot runs on past the exit at the same speed.
                        if (board.walkerDone) {
                            targetX = walkerX + 512;
                            targetY = walkerY;
                            velY = 0;
                            velX = step;
                        }
                    }
                } else {
                    // Arrived after finishing. The slot stops, and pulling the target 256 back
                    // keeps the equality test from matching again, so the slot stays parked.
                    velY = 0;
                    velX = 0;
                    targetX -= 256;
                }
            }
            // Applied every frame, including when both velocities are zero.
            world.setSlotPosition(0, walkerX + velX, walkerY + velY);

            int chaserX = world.getSlotX(1);
            int chaserY = world.getSlotY(1);

            if (chaserX == goalX && chaserY == goalY) {

                if (!board.runnerDone) {
                    // The first runner step in the tutorial rates the device once. game.fps
                    // becomes 10000/elapsed, so a 50 ms frame gives 200, and frames of 10 ms or
                    // less give 1000; the canvas size is stored with it.
                    if(tutorialMode && !game.benchmarkMode) {
                        game.benchmarkMode=true;
                        if(elapsed>10) {
                            game.fps=(int)(10000/elapsed);
                        } else {
                            game.fps=1000;
                        }
                        game.screenWidth=canvasWidth;
                        game.screenHeight=canvasHeight;
                    }
                    int prevRow = board.runnerRow;
                    int prevCol = board.runnerCol;

                    board.stepRunner();

                    if (prevRow == board.runnerRow && prevCol == board.runnerCol) {
                        goalDy = 0;
                        goalDx = 0;
                    } else {
                        // Same cell-to-point mapping as at level start, including the autoPlay Y
                        // offset of 128.
                        goalX = (board.runnerRow << 8) + 128;
                        goalY = (board.runnerCol << 8) + 192;
                        if(autoPlay) goalY=(board.runnerCol << 8) + 128;
                        goalDy = 0;
                        goalDx = 0;

                        if (board.runnerRow > prevRow) {
                            goalDx = step;
                        }
                        if (board.runnerRow < prevRow) {
                            goalDx = -step;
                        }
                        if (board.runnerCol > prevCol) {
                            goalDy = step;
                        }
                        if (board.runnerCol < prevCol) {
                            goalDy = -step;
                        }

                        // As for the walker, the runner's target moves two cells on past the exit.
                        if (board.runnerDone) {
                            goalX = chaserX + 512;
                            goalY = chaserY;
                            goalDx = step;
                            goalDy = 0;
                        }
                    }
                } else {
                    goalDx = 0;
                    goalDy = 0;
                    // Moving the goal back by one cell keeps the finished runner parked.
                    goalX -= 256;
                }
            }
            world.setSlotPosition(1, chaserX + goalDx, chaserY + goalDy);
       }
                        // The exit counts once the viewpoint is in cell (exitCol, exitRow) and
                        // more than 128 units, half a cell, into it along X.
                        int viewCol = (world.viewpoint.posX >> 8);
                        int viewRow = (world.viewpoint.posY >> 8);

                        // reached exit
                        if (viewCol == exitCol && viewRow == exitRow && (world.viewpoint.posX - (viewCol << 8)) > 128) {

                            board.walkerDone = false;
                            board.runnerDone = false;

                            // A slot has beaten the player if it is in the exit row and past the
                            // middle of the exit cell in X. These results replace both done flags
                            // before the level is rebuilt.
                            int walkerY = (world.getSlotY(0) >> 8);
                            board.walkerDone = (walkerY == exitRow && world.getSlotX(0) > (exitCol << 8) + 128);

                            int chaserY =(world.getSlotY(1) >> 8);
                            board.runnerDone = (chaserY == exitRow && world.getSlotX(1) > (exitCol << 8) + 128);

                            // In autoPlay the viewpoint is slot 1, so only the walker counts as a
                            // rival.
                            if(autoPlay) {
                                solved = !board.walkerDone;
                            } else {
                                solved = !board.walkerDone && !board.runnerDone;
                            }

                            won = solved;

                            if(tutorialMode) forcedEnd=false;

                            if (solved) {
                                levelNumber++;
                                if(autoPlay && levelNumber>1000) {
                                    // wrap the level counter and maze size
                                    levelNumber=2;
                                    mazeRows=2;
                                    mazeCols=2;
                                }
                                if (levelNumber % 10 < 5) {
                                    if (levelNumber <5) {
                                        mazeCols++;
                                        mazeRows++;
                                    }
                                    else mazeRows++;
                                } else {
                                    mazeCols++;
                                }
                                if (!tutorialMode) {
                                    // progressLevel only rises, and only in human races outside
                                    // autoPlay. Both stored values are capped at 100.
                                    if (game.progressLevel < levelNumber && humanPlays && !autoPlay) {
                                        game.progressLevel = (levelNumber>100?100:levelNumber);
                                    }
                                    if(humanPlays) { game.currentLevel = (levelNumber>100?100:levelNumber); }
                                }
                            }
                            // Inputs are zeroed before loadLevel rebuilds the maze. levelStart is
                            // then set 2000 ms ahead, so the result shows for 2 s and the level
                            // banner for 1 s after it.
                            turn = 0;
                            throttle = 0;
                            misses = 0;
                            bumps = 0;
                            bonusTicks = 0;
                            loadLevel();
                            now = System.currentTimeMillis();
                            levelStart = now+2000;
                            ended = true;
                            showingMessage = true;
                            // Outside autoPlay each level begins in map mode, with the wall map
                            // and the cached view marked for redrawing.
                            if(!autoPlay) fullView=false;
                            if(tutorialMode) needsRedraw=true;
                            wallsDrawn=false;
                            viewDrawn=false;
                         }
                    }

                }

                // draw scene onto active buffer
                if(!showingMessage || forcedEnd) {
                    // Rays are cast only for frames that draw the scene: every frame in full view,
                    // or once per level in map mode while viewDrawn is false.
                    if(fullView)
                        world.castRays();
                    else {
                        if(!viewDrawn) world.castRays();
                    }
                }

                // draw into the off-screen buffer on a single-buffered device
                if(!buffer.isDoubleBuffered()) drawFrame(buffer.activeGraphics);
                // Called on every pass, including while the message screen shows.
                buffer.repaintCanvas(MazeCanvas.this, visible);

                // add the menu command once
                if(!commandAdded && ((!tutorialMode&&firstFrame)||forcedEnd)) {
                    MazeCanvas.this.addCommand(tutorialMode?game.startCommand:game.quitCommand);
                    Thread.sleep(1);
                    Thread.yield();
                    commandAdded=true;
                }

                if(firstFrame) firstFrame=false;
              }
        } catch (Exception e) {
        } 
    }

    protected void showNotify() {
        // The loop passes this flag to repaintCanvas on every pass.
        visible = true;
    }

    protected void hideNotify() {
        visible = false;
    }

    /**
     * Dispose elements.
     */
    public void release() {
        // run reads world, game and buffer on every frame, so stopThread should be called before
        // this.
        try {
            if(world!=null) world.releaseBuffers();
            world=null;
            game=null;
            if(buffer!=null) buffer.releaseBuffers();
            buffer=null;
            // Detaching the listener stops command events from reaching this canvas.
            MazeCanvas.this.setCommandListener(null);
        } catch (Exception e) {
        }
    }

}
