package ObreNor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Grid raycaster for the maze view. Every columnStep-th screen column is
 * traced against the wall grid; the view is drawn as wall bands, a horizon
 * profile, ground, and two markers.
 */
class MazeView {
    // --- Colors ---
    public int backgroundColor = 0;
    public int outlineColor = 0;
    public int groundColor = 0;
    public int currentColor;

    // Only every columnStep-th column is traced; the columns in between
    // reuse the result of the traced column before them.
    public int columnStep = 4;
    /**
     * FLAG_VERTICAL_WALL at (x, y) blocks the row line on the top edge of cell (x, y).
     * FLAG_HORIZONTAL_WALL blocks the column line on its left edge. canMove() and the traces test
     * the bits this way.
     */
    public static final byte FLAG_VERTICAL_WALL   = (byte)(1 << 0);
    public static final byte FLAG_HORIZONTAL_WALL = (byte)(1 << 1);

    // Viewpoint: position, heading and trigonometry
    public SunClock viewpoint;
    private int lastHeading = -1; // Needed for determining heading changes

    // Wall band colors
    public int wallColor;
    public int skyColor;

    private static final int WHITE_RGB        = 0x00ffffff;
    private static final int BLACK_RGB        = 0x00000000;
    public static final int DEEP_RED_RGB     = 0x00ff0f00;
    public static final int DEEP_BLUE_RGB    = 0x00000fff;
    private static final int CELL_SHIFT       = 8;

    // Maze walls — flattened 2D: wallFlags[(y << rowShift) + x]
    private byte[] wallFlags;
    private int rowShift;

    // Wall-slice geometry cached per projected height in pixels
    private int binCount;
    private boolean[] columnCached;
    private int[] edgeTop;
    private int[] faceTop;
    private int[] faceMid;
    private int[] faceLow;
    private int[] edgeBottom;
    private int[] topHeight;
    private int[] midHeight;
    private int[] lowHeight;
    private int[] bottomHeight;

    // --- Per-column arrays (indexed by screen column) ---
    private int[] columnAngle;          // view angle
    private int[] columnSin;       // sin(angle), fixed 16.16
    private int[] columnCos;       // cos(angle), fixed 16.16
    private int[] columnTan;       // tan(angle), fixed 16.16
    private int[] columnDistance;      // fixed 16.16
    private int[] projectedHeight;          // 16.16 fixed
    private int[] columnExtent;
    private int[] hitSide;    // 0 on a hit, -1 when nothing was hit
    private int[] hitOffset;   // hit position along the wall, 16.16 fixed
    private boolean[] hitFacing; // true if vert hit
    private boolean[] columnFlag;          // always cleared by castRays()
    private char[] edgeMarks;        // 0=none, 1=left edge, 2=right edge

    // --- Markers ---
    private boolean[] slotDisabled = new boolean[2];
    private int[] slotX = new int[2];
    private int[] slotY = new int[2];
    private int[] slotDx = new int[2];          // fixed 16.16
    private int[] slotDy = new int[2];          // fixed 16.16
    private int[] slotCost = new int[2];
    private int[] slotHeight = new int[2];
    private int[] slotColumn = new int[2];

    private int[] slotOrder = new int[2];
    private boolean[] slotVisible = { true, true };
    private int[] slotFrame = { 0, 0 };

    private boolean[] patternSolid =
        { true, true, true, true, false, false, false, false, false, false };
    private boolean[] patternDotted =
        { true, true, false, false, false, false, false, false, false, true };
    private boolean[] patternDashed =
        { true, false, false, false, false, false, false, true, true, true };

    // Number of marker slots.
    private int slotCount = 2;

    // --- Profile ---
    private int[] profileTable;
    private int lastProfileY;

    // --- View state ---
    private boolean colored;
    private int colorCount;

    private int viewWidth;     // screen width
    private int viewHeight;
    private int viewHeightFixed;               // viewHeight << 16
    private int halfHeightFixed;               // half of viewHeightFixed
    private int lastColumn;              // viewWidth - 1
    private int lastRow;            // viewHeight - 1
    private int halfWidth;             // viewWidth / 2
    private int halfWidthFixed;                // halfWidth << 16
    private int halfHeight;            // viewHeight / 2
    private int narrowMarkerHeight;   // about 3/8 of viewHeight, marker size threshold
    private int halfRowMax;          // halfHeight - 1, horizon row
    private int centerColumn;           // halfWidth - 1
    private int cellSize;       // size of one cell in maze units
    private int cellSizeFixed;  // cellSize << 16
    private int cellMargin;     // cellSize >> 2 (quarter cell)
    private int cellMarginMax;  // cellSize - cellMargin
    private int focalScale;
    private int[] correctionTable;
    private boolean profileReady;

    // Viewpoint and trace state. These values are set up by castRays().
    private int viewX;          // viewpoint.posX
    private int viewY;          // viewpoint.posY
    private int viewXFixed;     // viewX << 16
    private int viewYFixed;     // viewY << 16
    private int cellX;
    private int cellY;
    private int cellStartX;     // used by sweep bounds
    private int cellStartY;     // used by sweep bounds
    private int cellEndX;       // used by sweep bounds
    private int cellEndY;       // used by sweep bounds
    private int curSin;         // sin of the current column angle, fixed 16.16
    private int curCos;         // cos of the current column angle, fixed 16.16
    private int curTan;         // tan of the current column angle, fixed 16.16
    private int vertHit;        // 0 or -1
    private int horzHit;        // 0 or -1
    private int vertOffset = 0; // hit position along the wall, 16.16
    private int horzOffset = 0; // hit position along the wall, 16.16
    private int maxDistance = 0;
    private int noHitDistance = 0; // tan value that stands for a ray without slope
    private int minDistance = 0;
    private int vertAlong = 0;
    private int vertStep = 0;
    private int horzStep = 0;
    private int horzAlong = 0;
    private int projectionScale = 0;

    // Maze dimensions and movement margins.
    private int mazeWidth;      // columns * cellSize
    private int mazeHeight;     // rows * cellSize
    private int mazeWidthFixed; // mazeWidth << 16
    private int mazeHeightFixed;// mazeHeight << 16
    private int cellCols;
    private int cellRows;

    private static final int WALL_SHIFT     = 16;                   // maze coord (8.8) ↔ fixed (16.16)

    /**
     * Creates a maze-view renderer and records whether the display shows
     * colors.
     */
    // --- Methods ---
    public MazeView(boolean colored, int colorCount){
        this.colored = colored;
        this.colorCount = colorCount;
    }

    /**
     * Releases the viewpoint and the wall grid.
     */
    public final void releaseBuffers(){
        // After this, setup() must run again before castRays(), drawing or tryMove().
        viewpoint = null;
        wallFlags = null;
    }

    /**
     * Allocates per-column raycasting arrays.
     */
    public final void allocateColumns(int width){
        viewWidth = width;
        lastColumn = viewWidth - 1;
        halfWidth = width / 2;
        halfWidthFixed = halfWidth << WALL_SHIFT;
        centerColumn = halfWidth - 1;
        // +8 leaves room for copying a traced column's distance into the
        // skipped columns after it.
        int traceSlack = width + 8;
        columnAngle = new int[width];
        columnSin = new int[width];
        columnCos = new int[width];
        columnTan = new int[width];
        // drawView writes up to seven entries past a traced column. The +8 covers this even when
        // the last traced column is lastColumn.
        columnDistance = new int[traceSlack];
        projectedHeight = new int[traceSlack];
        columnExtent = new int[traceSlack];
        hitSide = new int[width];
        hitOffset = new int[width];
        hitFacing = new boolean[width];
        columnFlag = new boolean[width];
        edgeMarks = new char[width];
    }

    /**
     * Allocates the buffers that depend on the view height.
     */
    public final void setHeight(int height){
        viewHeight = height;
        viewHeightFixed = viewHeight << WALL_SHIFT;
        halfHeightFixed = viewHeightFixed >> 1;
        lastRow = height - 1;
        halfHeight = viewHeight >> 1;
        narrowMarkerHeight = halfHeight >> 1;
        // About 3/8 of the height: 160 rows give 80, then 40, then 60.
        narrowMarkerHeight = narrowMarkerHeight + (narrowMarkerHeight >> 1);
        halfRowMax = halfHeight - 1;

        // Cache indexed by projected wall height in pixels;
        // columnCached[h] is true once the bands for height h are stored.
        binCount = viewHeight * 3;
        columnCached = new boolean[binCount];
        for (int bin = binCount; --bin >= 0;) columnCached[bin] = false;
        edgeTop = new int[binCount];
        faceTop = new int[binCount];
        faceMid = new int[binCount];
        faceLow = new int[binCount];
        edgeBottom = new int[binCount];
        topHeight = new int[binCount];
        midHeight = new int[binCount];
        lowHeight = new int[binCount];
        bottomHeight = new int[binCount];
    }

    /**
     * Prepares a maze with the supplied dimensions and rebuilds the wall
     * grid, viewpoint, and projection state.
     */
    public final void setup(int mazeWidth, int mazeHeight, int mazeSize, int mazeOffset){
        // allocateColumns() and setHeight() must run first, because viewWidth, viewHeight and
        // halfWidthFixed feed the viewpoint and focalScale here. The traces read cells 0..width
        // and rows 0..height, so width must stay below 128; the grid therefore has height + 1
        // rows.
        int width = mazeWidth;
        int height = mazeHeight;

        // Flattened wall grid: row stride = 1 << rowShift
        rowShift = 7;
        wallFlags = new byte[(height + 1) << rowShift];

        cellSize = mazeSize;
        // A quarter-cell margin keeps the viewpoint away from the walls.
        cellSizeFixed = cellSize << WALL_SHIFT;
        // Example: cellSize 256 gives cellMargin 64 and cellMarginMax 192.
        cellMargin = cellSize >> 2;
        cellMarginMax = cellSize - cellMargin;
        this.mazeWidth = width * cellSize;
        this.mazeHeight = height * cellSize;
        mazeWidthFixed = this.mazeWidth  << WALL_SHIFT;
        mazeHeightFixed = this.mazeHeight << WALL_SHIFT;
        cellCols = this.mazeWidth  / cellSize;
        cellRows = this.mazeHeight / cellSize;
        // 2097152000 is 32000 << 16 and 524288000 is 8000 << 16.
        maxDistance = 2097152000;
        noHitDistance = 524288000;
        minDistance = -524288000;

        viewpoint = new SunClock();
        viewpoint.defaultStep = cellSize / 8;
        viewpoint.setup(cellSize * 3, cellSize * 3, 0);
        viewpoint.setTilt(cellSize);
        viewpoint.setZoom(viewWidth);
        viewpoint.setOffset(viewHeight);
        // focalScale turns a lateral/depth ratio into pixels from the centre column.
        focalScale = divFixed(halfWidthFixed, viewpoint.computeDistance());

        profileReady = false;
    }

    // --- Marker toggle ---
    /**
     * Enables or disables a marker slot; a disabled slot is not drawn.
     */
    public final void setSlotEnabled(int slot, boolean on) {
        // Passing true enables the slot. Only the upper bound is checked, so a negative slot
        // throws.
        if (slot < slotCount) slotDisabled[slot] = !on;
    }

    // --- Slot position ---
    /**
     * Moves a marker slot to maze coordinates.
     */
    public final void setSlotPosition(int slot, int x, int y) {
        if (slot < slotCount) {
            slotX[slot] = x;
            slotY[slot] = y;
        }
    }

    /** Returns the x coordinate of a maze slot. */
    public final int getSlotX(int slot) {
        // -1 for a slot at or above slotCount.
        return (slot < slotCount) ? slotX[slot] : -1;
    }
    /** Returns the y coordinate of a maze slot. */
    public final int getSlotY(int slot) {
        return (slot < slotCount) ? slotY[slot] : -1;
    }

    /** Stores a wall bit in the raycasting grid. */
    public final void markWall(int x, int y, byte flags) {
        // The row stride is 1 << rowShift (128), so x must stay below 128. Flags are OR-ed in, so
        // marking a wall twice changes nothing. Bits are only cleared by setup() allocating a new
        // grid.
        int idx = (y << rowShift) + x;
        wallFlags[idx] = (byte)(wallFlags[idx] | flags);
    }

    /** Builds the per-column correction table and projection scale. */
    public final void prepareProfile(){
        // Half a cell times the view height in 16.16. Divided by a depth, it gives the wall height
        // in pixels.
        projectionScale = mulFixed(cellSizeFixed >> 1, viewHeightFixed);
        computeCorrection();
        profileReady = true;
    }

    // Per-column cosine of the angle from the view centre, used to remove
    // the fisheye distortion.
    private final void computeCorrection(){
        correctionTable = new int[viewWidth];
        // Rebuilt only by prepareProfile(), which castRays() calls after setup() clears
        // profileReady.
        for (int col = 0; col < viewWidth; col++){
            int ang = viewpoint.angleAt(col);
            int corr = viewpoint.wrapAngle(ang - viewpoint.heading);
            viewpoint.computeTrig(corr);
            correctionTable[col] = viewpoint.getCos();
        }
    }

    /**
     * Traces the sampled columns, marks wall edges between them, and
     * projects the markers.
     */
    public final void castRays() {
        // Must run after setup() and before drawView(). Any exception ends the frame silently, and
        // the remaining columns keep last frame's values.
        int[] hitDist = columnDistance;
        int prevVert = maxDistance;
        int prevHorz = maxDistance;
        int farLimit = maxDistance;

        try {
            if (!profileReady) prepareProfile();

            viewX     = viewpoint.posX;
            viewY     = viewpoint.posY;
            viewXFixed = viewX << WALL_SHIFT;
            viewYFixed = viewY << WALL_SHIFT;
            cellX = viewX >> CELL_SHIFT;
            cellY = viewY >> CELL_SHIFT;
            cellStartX = cellX << CELL_SHIFT;
            cellEndX = (cellX + 1) << CELL_SHIFT;
            cellStartY = cellY << CELL_SHIFT;
            cellEndY = (cellY + 1) << CELL_SHIFT;

            int startAngle = viewpoint.heading;
            // Reuse unit vectors when the heading has not changed, avoiding
            // trig work while the player only translates.
            boolean sameHeading = (lastHeading == startAngle);
            lastHeading = startAngle;
            int centerSin;
            int centerCos;
            if (sameHeading) {
                centerSin = columnSin[centerColumn];
                centerCos = columnCos[centerColumn];
            } else {
                viewpoint.computeTrig(startAngle);
                columnSin[centerColumn] = centerSin = viewpoint.getSin();
                columnCos[centerColumn] = centerCos = viewpoint.getCos();
                columnTan[centerColumn] = viewpoint.getTan();
            }

            // Pass 1: fully trace every Nth column (starting at 0).
            for (int column = 0; column <= lastColumn; column += columnStep) {
                int angle = viewpoint.angleAt(column);
                columnAngle[column] = angle;
                if (sameHeading) {
                    curSin = columnSin[column];
                    curCos = columnCos[column];
                    curTan = columnTan[column];
                } else {
                    viewpoint.computeTrig(angle);
                    columnSin[column] = curSin = viewpoint.getSin();
                    columnCos[column] = curCos = viewpoint.getCos();
                    columnTan[column] = curTan = viewpoint.getTan();
                }

                // The trace that was nearer on the previous column runs first
                // and limits the other one.
                int vertDist;
                int horzDist;
                // Column 0 has no previous column, so both traces use the full limit. Afterwards,
                // the nearer distance becomes the other trace's limit so that trace can stop
                // early.
                if (column == 0) {
                    vertDist = castVertical(angle, maxDistance);
                    horzDist = castHorizontal(angle, maxDistance);
                } else if (prevVert <= prevHorz) {
                    vertDist = castVertical(angle, maxDistance);
                    horzDist = castHorizontal(angle, vertDist);
                } else {
                    horzDist = castHorizontal(angle, maxDistance);
                    vertDist = castVertical(angle, horzDist);
                }
                // The raw results are kept before the miss substitution below, and they steer the
                // trace order of the next sampled column.
                prevVert = vertDist;
                prevHorz = horzDist;
                if (vertDist < 0) vertDist = maxDistance;
                if (horzDist < 0) horzDist = maxDistance;

                if (vertDist <= horzDist) {
                    hitDist[column] = vertDist;
                    hitSide[column] = vertHit;
                    hitOffset[column]   = vertOffset;
                    hitFacing[column] = true;
                } else {
                    hitDist[column] = horzDist;
                    hitSide[column] = horzHit;
                    hitOffset[column]   = horzOffset;
                    hitFacing[column] = false;
                }
                // correctionTable maps beam angle back to view-plane depth.
                columnFlag[column] = false;
                // Zero height only when both traces miss. hitSide still comes from whichever trace
                // was chosen.
                if (vertHit == -1 && horzHit == -1) {
                    projectedHeight[column] = 0;
                } else {
                    // Example: a hit 512 units away in a column 30 degrees off centre is
                    // multiplied by about 0.866 to give about 443.
                    hitDist[column] = mulFixed(correctionTable[column], hitDist[column]);
                    if (hitDist[column] != 0) {
                        // With cellSize 256 and viewHeight 160, projectionScale is 20480.0, so a
                        // wall 256 units deep projects to 80 pixels, half the view. A zero
                        // distance leaves the previous height in place.
                        projectedHeight[column] = divFixed(projectionScale, hitDist[column]);
                    }
                }
            }

            // Pass 2: mark a left or right edge where the projected height
            // jumps against a sampled neighbour near the end of a wall face.
            {
                // Two sampling steps in pixels, which is 8 for the default columnStep of 4.
                int edgeLimit = (columnStep << 1) << WALL_SHIFT;
                // The first and last sampled columns are never rewritten here, so their edge marks
                // keep their previous values.
                for (int column = columnStep; column <= lastColumn - columnStep; column += columnStep) {
                    edgeMarks[column] = 0;
                    int frac = hitOffset[column] >> WALL_SHIFT;
                    // Only hits within 32 of either end of the 0..255 wall offset, an eighth of a
                    // face, can be an edge.
                    if (frac < 32 || frac > 224) {
                        if (Math.abs(projectedHeight[column] - projectedHeight[column - columnStep]) > edgeLimit  &&
                                (projectedHeight[column] <= halfHeightFixed || projectedHeight[column - columnStep] <= halfHeightFixed)) {
                            edgeMarks[column] = 1;
                        }
                        // When both neighbours qualify, the right edge (2) wins.
                        if (Math.abs(projectedHeight[column] - projectedHeight[column + columnStep]) > edgeLimit  &&
                                (projectedHeight[column] <= halfHeightFixed || projectedHeight[column + columnStep] <= halfHeightFixed)) {
                            edgeMarks[column] = 2;
                        }
                    }
                }
            }

            // For each marker, cost is the distance along the view direction
            // (fixed 16.16); disabled markers get maxDistance so they are
            // never drawn.
            for (int slotIdx = slotCount; --slotIdx >= 0;) {
                if (slotDisabled[slotIdx]) {
                    slotCost[slotIdx] = maxDistance;
                    continue;
                }
                // y is flipped to match the traces, where rows above the viewer count positive.
                // distAhead is the projection onto the heading (sin, cos).
                int dx = (slotX[slotIdx] - viewX) << WALL_SHIFT;
                int dy = (viewY - slotY[slotIdx]) << WALL_SHIFT;
                int distAhead = mulFixed(dx, centerSin) + mulFixed(dy, centerCos);
                slotCost[slotIdx] = distAhead;
                slotDx[slotIdx] = dx;
                slotDy[slotIdx] = dy;
            }

            // Slot order matters for painter's-algorithm: paint farthest first.
            if (slotCost[0] < slotCost[1]) {
                slotOrder[0] = 0; slotOrder[1] = 1;
            } else {
                slotOrder[0] = 1; slotOrder[1] = 0;
            }

            // cost <= 0 means the marker is behind the viewer (skip);
            // cost >= maxDistance means it is disabled.
            for (int idx = slotCount; --idx >= 0;) {
                int slotIdx  = slotOrder[idx];
                int distance = slotCost[slotIdx];
                int dx = slotDx[slotIdx];
                int dy = slotDy[slotIdx];
                if (distance > 0 && distance < farLimit) {
                    // lateral is the offset across the heading. lateral / distance times
                    // focalScale gives pixels from halfWidth. Markers out of range keep the
                    // previous frame's column and height.
                    int lateral = mulFixed(dx, centerCos) - mulFixed(dy, centerSin);
                    slotColumn[slotIdx] =
                        halfWidth + (mulFixed(divFixed(lateral, distance), focalScale) >> WALL_SHIFT);
                    // Same projection as the walls, truncated to whole pixels.
                    slotHeight[slotIdx] = divFixed(projectionScale, distance) >> WALL_SHIFT;
                }
            }
        } catch (Exception ex) {}
    }

    // --- Rendering ---
    /** Draws the upper background region for the first-person view. */
    public final void drawBackground(Graphics gr, int height) {
        try {
            gr.setColor(colored ? backgroundColor : WHITE_RGB);
            gr.fillRect(0, 0, this.viewWidth, height - halfHeight);
            gr.setColor(BLACK_RGB);
        } catch (Exception ex) {}
    }

    /**
     * Draws the first-person view: the wall columns, then the markers.
     */
    public final void drawView(Graphics gr) {
        int[] distBuf = columnDistance;
        int bufIdx = 0;
        // Per-frame patterns that make the edge columns of a marker blink.
        boolean[] solidPat  = patternSolid;
        boolean[] dottedPat = patternDotted;
        boolean[] dashedPat = patternDashed;
        int lastCol       = lastColumn;
        int colStep       = columnStep;
        int[] colAngles = columnAngle;
        int[] colHts     = projectedHeight;
        int[] sideBuf   = hitSide;
        int[] offBuf  = hitOffset;
        boolean[] facingBuf  = hitFacing;
        boolean[] subBuf  = columnFlag;
        char[] mark = edgeMarks;
        int slotCnt   = slotCount;
        int[] slotOrd = slotOrder;
        int[] slotD   = slotCost;
        int[] slotH   = slotHeight;
        int[] slotCol = slotColumn;
        int[] slotFrm = slotFrame;
        int maxDist   = maxDistance;
        // Holds narrowMarkerHeight, about 3/8 of the view height.
        int narrowHeight = narrowMarkerHeight;
        int widthLimit = viewWidth;
        int rowMax    = lastRow;
        try {
            // --- Background fill ---
            int bgColor   = colored ? backgroundColor : wallColor;
            // drawColumn compares against currentColor and skips bands already filled in this
            // colour.
            currentColor  = bgColor;
            gr.setColor(bgColor);
            gr.fillRect(0, 0, viewWidth, viewHeight);
            gr.setColor(BLACK_RGB);

            // --- Main column draw loop ---
            for (int x = 0; x <= lastCol; x += colStep) {
                drawColumn(gr, x, colAngles[x], distBuf[x], colHts[x],
                           sideBuf[x], offBuf[x], facingBuf[x], subBuf[x], mark[x]);
                // Skipped columns inherit this column's distance so markers
                // are hidden behind walls there too.
                bufIdx = x;
                // For the default columnStep of 4 this fills x+1..x+3. Larger steps fill two more
                // per threshold, up to 7 entries for a step of 8.
                if (colStep > 1) distBuf[++bufIdx] = distBuf[x];
                if (colStep > 2) { distBuf[++bufIdx] = distBuf[x]; distBuf[++bufIdx] = distBuf[x]; }
                if (colStep > 4) { distBuf[++bufIdx] = distBuf[x]; distBuf[++bufIdx] = distBuf[x]; }
                if (colStep > 6) { distBuf[++bufIdx] = distBuf[x]; distBuf[++bufIdx] = distBuf[x]; }
            }

            // --- Markers (painter's algorithm, far-to-near) ---
            for (int oi = slotCnt; --oi >= 0;) {
                int slot    = slotOrd[oi];
                int slotDist    = slotD[slot];
                int slotHt    = slotH[slot];
                int screenCol  = slotCol[slot];
                int slotFrameNum = slotFrm[slot];

                // Disabled markers hold maxDistance and markers behind the viewer hold a cost of 0
                // or less, so both are skipped.
                if (slotDist > 0 && slotDist < maxDist && slotHt > 0) {
                    int apparentHt = slotHt >> 1;
                    int pattern;
                    int halfSpan;
                    // A marker up to narrowMarkerHeight tall is 3 columns wide; a taller one is 5.
                    // pattern rises by one per column. In the narrow case the three columns follow
                    // the solid, dotted and dashed tables. In the wide case, columns with pattern
                    // 0 and 4 are always dark and the inner three follow the tables.
                    if (slotHt <= narrowHeight) {
                        halfSpan = 1;
                        pattern = 1;
                    } else {
                        halfSpan = 2;
                        pattern = 0;
                    }
                    int left = screenCol - halfSpan;
                    int right = screenCol + halfSpan;
                    if (right >= 0 && left < widthLimit) {
                        if (left < 0) left = 0;
                        if (right > lastCol) right = lastCol;
                        int slotTop    = halfHeight - apparentHt;
                        int slotBot = halfHeight + apparentHt;
                        if (slotTop < 0) slotTop = 0;
                        if (slotBot > rowMax) slotBot = rowMax;
                        for (int sx = left; sx <= right; sx++, pattern++) {
                            // Drawn only where that column's wall is farther than the marker,
                            // using the distances copied into the skipped columns above.
                            if (distBuf[sx] > slotDist) {
                                boolean dark = true;
                                if (pattern == 1) dark = solidPat[slotFrameNum];
                                if (pattern == 2) dark = dottedPat[slotFrameNum];
                                if (pattern == 3) dark = dashedPat[slotFrameNum];
                                int color = WHITE_RGB;
                                gr.setColor(color);
                                if (dark) {
                                    color = BLACK_RGB;
                                    gr.setColor(color);
                                } else if (colored) {
                                    // Color displays only: a color per marker.
                                    if (slot == 0) gr.setColor(255, 127, 0);
                                    else            gr.setColor(0, 127, 255);
                                }
                                gr.drawLine(sx, slotTop, sx, slotBot);
                                // Light columns get black end pixels.
                                if (color != BLACK_RGB) {
                                    gr.setColor(BLACK_RGB);
                                    gr.drawLine(sx, slotTop, sx, slotTop);
                                    int bottom = slotBot;
                                    if (sx == screenCol) bottom++;
                                    gr.drawLine(sx, slotBot, sx, bottom);
                                }
                            }
                        }
                    }
                }
                // The frame counter cycles 0..9 to index the 10-entry pattern tables. It advances
                // every frame whether or not the marker was drawn.
                if (++slotFrameNum > 9) slotFrameNum = 0; // Cycle frame
                slotFrm[slot] = slotFrameNum;
            }
        } catch (Exception ex) {}
    }

    /**
     * Steps the ray across the grid rows, testing FLAG_VERTICAL_WALL bits
     * up to limit; returns the hit distance or maxDistance.
     */
    private final int castVertical(int angle, int limit) {
        // Walks the row lines outwards from the viewer's cell. Besides the returned distance, it
        // leaves vertHit (0 for a hit, -1 for none), vertOffset, vertAlong and vertStep for
        // castRays(). Angles 5400 and 16200 return maxDistance without tracing and leave those
        // fields from the previous call.
        int along = 0;
        int hitDistance = 0;
        int reversed = 0;
        byte[] wallFlags = this.wallFlags;
        try {
            if (angle != 5400 && angle != 16200) {
                vertHit = -1;
                vertAlong = 0;
                vertStep = 0;
                int startY;
                int endY;
                int stepY;
                if (angle <= 16200 && angle >= 5400) {
                    if (angle >= 16200 && angle <= 5400) {
                        startY = 1;
                        endY = 0;
                        stepY = 1;
                    } else {
                        startY = cellEndY;
                        endY = mazeHeight;
                        stepY = cellSize;
                    }
                } else {
                    startY = cellStartY;
                    endY = 0;
                    stepY = -cellSize;
                    reversed = 1;
                }

                // At most 30 row lines are tested.
                int rowY = startY;
                // 30 lines caps the walk at 30 cells from the viewer's cell.
                for (int guard = 0; guard < 30; guard++) {
                    // rows is positive for row lines above the viewer (smaller y). The ray's x
                    // offset at that line is tan times rows.
                    int rows = viewY - rowY;
                    int rowsFixed = rows << WALL_SHIFT;
                    // A line farther than limit cannot beat the other trace, so the walk stops
                    // there.
                    if (rowsFixed > limit) break;
                    int dist;
                    if (curTan == noHitDistance) dist = maxDistance;
                    else dist = mulFixed(curTan, rowsFixed);
                    if (dist > limit) break;
                    // + binds tighter than >>, so this is (viewXFixed + dist) >> WALL_SHIFT, a
                    // plain maze coordinate.
                    along = viewXFixed + dist >> WALL_SHIFT;
                    if (along < 0 || along > mazeWidth) break;
                    // Cell indices come from >> CELL_SHIFT while the walk advances by cellSize,
                    // so the two agree only when cellSize is 256.
                    int mapX = along >> CELL_SHIFT;
                    int mapY = rowY >> CELL_SHIFT;
                    if (mapX >= 0 && mapX <= cellCols && mapY >= 0 && mapY <= cellRows) {
                        if ((wallFlags[(mapY << rowShift) + mapX] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL) {
                            // Parsed as (255 - offset) << WALL_SHIFT. The 0..255 offset within the
                            // cell is mirrored when the walk moves towards row 0.
                            if (reversed != 0) vertOffset = 255 - (along - (mapX << CELL_SHIFT)) << WALL_SHIFT;
                            else               vertOffset = along - (mapX << CELL_SHIFT) << WALL_SHIFT;
                            vertHit = 0;
                        } else vertHit = -1;
                    } else vertHit = -1;
                    if (vertHit != -1) {
                        // The distance along the ray is rows divided by cos.
                        if (curCos != 0) hitDistance = divFixed(rows << WALL_SHIFT, curCos);
                        else hitDistance = rows << WALL_SHIFT;
                        break;
                    }
                    if (rowY == endY) break;
                    rowY += stepY;
                }
                vertAlong = along;
                if (vertHit != -1) {
                    vertStep = rowY;
                    return hitDistance;
                }
                // Miss: pull back one step if the sweep ran past the maze.
                if (rowY < startY || rowY > endY) rowY -= stepY;
                vertStep = rowY;
                vertAlong = maxDistance;
                return maxDistance;
            }
            return maxDistance;
        } catch (Exception e) {
            return maxDistance;
        }
    }

    /**
     * Steps the ray across the grid columns, testing FLAG_HORIZONTAL_WALL
     * bits up to limit; returns the hit distance or maxDistance.
     */
    private final int castHorizontal(int angle, int limit) {
        // Same walk over the column lines, testing FLAG_HORIZONTAL_WALL. Angles 0 and 10800 return
        // maxDistance untraced. The walk leaves horzHit, horzOffset, horzAlong and horzStep.
        int along = 0;
        int hitDistance = 0;
        int reversed = 0;
        byte[] wallFlags = this.wallFlags;
        try {
            if (angle != 0 && angle != 10800) {
                horzHit = -1;
                horzStep = 0;
                horzAlong = 0;
                int startX;
                int endX;
                int stepX;
                if (angle >= 0 && angle <= 10800) {
                    if (angle > 0 && angle < 10800) {
                        startX = cellEndX;
                        endX = mazeWidth;
                        stepX = cellSize;
                    } else {
                        startX = 1;
                        endX = 0;
                        stepX = 1;
                    }
                } else {
                    startX = cellStartX;
                    endX = 0;
                    stepX = -cellSize;
                    reversed = 1;
                }

                // Same 30-line cap as the vertical trace above.
                int colX = startX;
                for (int guard = 0; guard < 30; guard++) {
                    int cols = viewX - colX;
                    int colsFixed = cols << WALL_SHIFT;
                    if (colsFixed > limit) break;
                    int dist;
                    if (curTan != 0) {
                        if (curTan == noHitDistance) dist = 0;
                        else dist = divFixed(colsFixed, curTan);
                    } else dist = maxDistance;
                    if (dist > limit) break;
                    // Parsed as (viewYFixed + dist) >> WALL_SHIFT.
                    along = viewYFixed + dist >> WALL_SHIFT;
                    if (along < 0 || along > mazeHeight) break;
                    int mapX = colX >> CELL_SHIFT;
                    int mapY = along >> CELL_SHIFT;
                    if (mapX >= 0 && mapX <= cellCols && mapY >= 0 && mapY <= cellRows) {
                        if ((wallFlags[(mapY << rowShift) + mapX] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL) {
                            // Here it is the forward walk (towards larger x) whose offset is
                            // mirrored as 255 - offset.
                            if (reversed != 0) horzOffset = along - (mapY << CELL_SHIFT) << WALL_SHIFT;
                            else               horzOffset = 255 - (along - (mapY << CELL_SHIFT)) << WALL_SHIFT;
                            horzHit = 0;
                        } else horzHit = -1;
                    } else horzHit = -1;
                    if (horzHit != -1) {
                        // cols is negative while walking towards larger x, hence -cols divided by
                        // sin.
                        if (curSin != 0) hitDistance = divFixed(-cols << WALL_SHIFT, curSin);
                        else hitDistance = cols << WALL_SHIFT;
                        break;
                    }
                    if (colX == endX) break;
                    colX += stepX;
                }
                horzAlong = along;
                if (horzHit != -1) {
                    horzStep = colX;
                    return hitDistance;
                }
                // Miss: pull back one step if the sweep went past the edge.
                if (colX < startX || colX > endX) colX -= stepX;
                horzStep = colX;
                return maxDistance;
            }
            return maxDistance;
        } catch (Exception e) {
            return maxDistance;
        }
    }

    /**
     * Paints one sampled column: wall bands, horizon profile, and ground.
     */
    private final void drawColumn(Graphics gr, int screenX, int angle, int hitDist, int colHt, int side, int hitOff, boolean facing,
            boolean split, char edge) {
        int range   = columnStep;
        int rightX      = screenX + range - 1;
        int savedBg   = skyColor;
        int savedFg  = wallColor;
        int savedCr = currentColor;
        try {
            int bin;
            int skyTop;
            int skyBottom;
            int groundTop;
            int groundBottom;

            // Columns without a hit (side == -1) only get sky and ground.
            if (side != -1) {
                // hitOff >> 16 is the 0..255 wall offset; the further >> 2 makes it 0..63.
                int hitBand = hitOff >> WALL_SHIFT >> 2;
                bin = colHt >> WALL_SHIFT;
                // Negative heights and heights of three views or more share the first and last
                // bins.
                if (bin >= binCount) bin = binCount - 1;
                if (bin < 0) bin = 0;
                int wallTop;
                int wallBottom;
                if (!columnCached[bin]) {
                    // Parsed as (viewHeightFixed - colHt) >> 1, which centres the wall on the
                    // view. Example: 160 rows and an 80-pixel wall give top row 40 and bottom row
                    // 159 - 40 = 119.
                    int topFixed = viewHeightFixed - colHt >> 1;
                    if (bin > viewHeight) {
                        wallTop = topFixed >> WALL_SHIFT;
                        wallBottom = lastRow - wallTop;
                    } else {
                        wallTop = topFixed >> WALL_SHIFT;
                        wallBottom = lastRow - wallTop;
                    }

                    // The wall is split into four bands at 1/4, 1/2 and 3/4
                    // of its height.
                    int quarter = colHt >> 2;
                    int half = colHt >> 1;
                    int threeQuarters = half + quarter;
                    int quarterFixed = quarter + topFixed;
                    int halfFixed = half + topFixed;
                    int threeQuartersFixed = threeQuarters + topFixed;
                    int quarterRow = quarterFixed >> WALL_SHIFT;
                    int halfRow = halfFixed >> WALL_SHIFT;
                    int threeQuartersRow = threeQuartersFixed >> WALL_SHIFT;
                    edgeTop[bin] = wallTop;
                    faceTop[bin] = quarterRow;
                    faceMid[bin] = halfRow;
                    faceLow[bin] = threeQuartersRow;
                    edgeBottom[bin] = wallBottom;
                    topHeight[bin] = quarterRow - wallTop;
                    midHeight[bin] = halfRow - quarterRow;
                    lowHeight[bin] = threeQuartersRow - halfRow;
                    bottomHeight[bin] = wallBottom - threeQuartersRow + 1;
                    columnCached[bin] = true;
                } else {
                    wallTop = edgeTop[bin];
                    wallBottom = edgeBottom[bin];
                }

                skyTop = 0;
                skyBottom = wallTop - 1;
                // The hit position along the wall picks which bands get
                // which of the two colors.
                if (hitBand >= 16 && (hitBand <= 32 || hitBand >= 48)) {
                    if (savedCr != savedBg) {
                        gr.setColor(savedBg);
                        gr.fillRect(screenX, faceTop[bin], range, midHeight[bin]);
                        gr.fillRect(screenX, faceLow[bin], range, bottomHeight[bin]);
                    }
                    if (savedCr != savedFg) {
                        gr.setColor(savedFg);
                        gr.fillRect(screenX, wallTop, range, topHeight[bin]);
                        gr.fillRect(screenX, faceMid[bin], range, lowHeight[bin]);
                    }
                } else {
                    if (savedCr != savedFg) {
                        gr.setColor(savedFg);
                        gr.fillRect(screenX, faceTop[bin], range, midHeight[bin]);
                        gr.fillRect(screenX, faceLow[bin], range, bottomHeight[bin]);
                    }
                    if (savedCr != savedBg) {
                        gr.setColor(savedBg);
                        gr.fillRect(screenX, wallTop, range, topHeight[bin]);
                        gr.fillRect(screenX, faceMid[bin], range, lowHeight[bin]);
                    }
                }

                gr.setColor(BLACK_RGB);
                // Edge marks: 1 draws the left edge, 2 the right edge.
                if (edge == 1) gr.drawLine(screenX, wallTop, screenX, wallBottom);
                if (edge == 2) gr.drawLine(rightX, wallTop, rightX, wallBottom);
                // The top and bottom outlines are left out only when the wall starts exactly at
                // row 0.
                if (wallTop != 0) {
                    gr.drawLine(screenX, wallTop, rightX, wallTop);
                    gr.drawLine(screenX, wallBottom, rightX, wallBottom);
                }
                groundTop = wallBottom + 1;
                groundBottom = lastRow;
            } else {
                bin = 0;
                skyTop = 0;
                skyBottom = halfRowMax;
                groundTop = halfHeight;
                groundBottom = lastRow;
            }

            if (!colored && savedCr != outlineColor) {
                gr.setColor(outlineColor);
                gr.fillRect(screenX, skyTop, columnStep, skyBottom - skyTop + 1);
            }

            if (!colored) {
                gr.setColor(BLACK_RGB);
            } else {
                gr.setColor(outlineColor);
            }

            // Horizon profile: the angle picks one of 129 profile points.
            for (int i = 0; i < columnStep; i++) {
                // Maps angleAt() values 0..21600 onto indices 0..128 of the 129-entry table.
                // buildProfile() must have run first; otherwise the null table ends this column
                // after its wall bands.
                int angleIndex  = (viewpoint.angleAt(screenX + i) * 128) / 21600;
                int profileY = profileTable[angleIndex];
                int curX     = screenX + i;

                if (profileY >= skyTop && profileY <= skyBottom) {
                    if (!colored) {
                        if (curX == 0) {
                            gr.drawLine(curX, profileY, curX, profileY);
                        } else if (lastProfileY >= skyTop && lastProfileY <= skyBottom) {
                            gr.drawLine(curX, profileY, curX, lastProfileY);
                        } else {
                            gr.drawLine(curX, profileY, curX, profileY);
                        }
                    } else {
                        gr.drawLine(curX, profileY, curX, skyBottom);
                    }
                }
                lastProfileY = profileY;
            }

            gr.setColor(BLACK_RGB);
            // Horizon line where no wall was hit.
            if (side == -1 && !colored) {
                gr.setColor(BLACK_RGB);
                gr.drawLine(screenX, halfRowMax, rightX, halfRowMax);
            }

            // Ground fill below the wall.
            if (bin < lastRow && savedCr != groundColor) {
                gr.setColor(groundColor);
                gr.fillRect(screenX, groundTop, columnStep, groundBottom - groundTop + 1);
            }
        } catch (Exception ex) {}
    }

    /**
     * Builds the 129-point horizon profile by random midpoint displacement,
     * then scales it to a quarter of the view width.
     */
    public final void buildProfile() {
        try {
            int amplitude = 3000;
            Random random = new Random(System.currentTimeMillis());
            int padding    = 0x400000;
            int ptStart     = 1;
            int ptEnd  = 128;
            profileTable = new int[ptEnd + 1];
            boolean[] constrained = new boolean[ptEnd + 1];
            int divisor    = ptEnd - ptStart + 1;
            int logBase2      = 0;
            // For 128 points logBase2 is 7, giving seven passes with steps 64, 32, ..., 1.
            while (divisor > 1) {
                divisor >>= 1;
                logBase2++;
            }
            int step = ptEnd;
            for (int pass = 1; pass <= logBase2; pass++) {
                step >>= 1;
                // Scale displacement down: 3000 halves per iteration.
                amplitude >>= 1;
                for (int origin = ptStart - 1; origin <= ptEnd; origin += step) {
                    // Points 0, 1 and 128 are never set and stay 0.
                    if (origin > ptStart && origin < ptEnd && origin % step == 0
                            && !constrained[origin]) {
                        int leftVal;
                        if (origin == step)
                            leftVal = profileTable[origin - step + 1];
                        else
                            leftVal = profileTable[origin - step];
                        int rightVal = profileTable[origin + step];
                        if (rightVal < leftVal) {
                            int lowBound = rightVal; rightVal = leftVal; leftVal = lowBound;
                        }
                        int jitter = (Math.abs(random.nextInt() >> 8) - padding) * amplitude >> 23;
                        profileTable[origin] = leftVal + (rightVal - leftVal >> 1) + jitter;
                        // The middle point is kept at 200 or more.
                        if (origin == ptEnd >> 1) {
                            profileTable[origin] = Math.abs(profileTable[origin]);
                            if (profileTable[origin] < 200)
                                profileTable[origin] += 200;
                        }
                        constrained[origin] = true;
                    }
                }
            }

            // Scale so the highest point maps to row 0 and zero maps to a
            // quarter of the view width.
            int maxAmp    = 0;
            for (int m = 0; m <= ptEnd; m++) {
                if (profileTable[m] > maxAmp) maxAmp = profileTable[m];
            }
            int quarterWidth = viewWidth >> 2;
            for (int m = 0; m <= ptEnd; m++) {
                // Example: viewWidth 176 gives 44. A point at maxAmp maps to row 0, half of maxAmp
                // to 22, zero to 44, and negative values to rows below 44.
                profileTable[m] = quarterWidth - profileTable[m] * quarterWidth / maxAmp;
            }
        } catch (Exception ex) {}
    }

    // --- Move viewpoint (called each tick) ---
    /** Saves the viewpoint position before movement. */
    public final void updateViewpoint() {
        viewpoint.savePosition();
    }

    /** Runs the wall check and calls restorePosition() when the move was corrected. */
    public final void tryMove() {
        // Relies on updateViewpoint() having stored the position before it changed this tick.
        if (!canMove()) viewpoint.restorePosition();
    }

    // Wall collider: checks, in order —
    //  1. the maze bounds,
    //  2. a diagonal move through a wall corner,
    //  3. crossing a wall between the old and the new cell,
    //  4. coming closer than cellMargin to a wall of the new cell.
    /**
     * Corrects the requested viewpoint position against the maze walls;
     * returns true when no correction was needed.
     */
    private final boolean canMove() {
        // The old position comes from savedPosX/savedPosY, so updateViewpoint() must run before
        // the viewpoint moves this tick.
        int crossedCol = -1;
        int crossedRow = -1;
        int blockedX = -1;
        int blockedY = -1;
        int dx = 0;
        int dy = 0;
        byte[] walls = wallFlags;
        int stride = rowShift;
        int newX = viewpoint.posX;
        int newY = viewpoint.posY;
        int oldX = viewpoint.savedPosX;
        int oldY = viewpoint.savedPosY;
        int inBounds = 1;

        // Example: a 10-cell-wide maze with cellSize 256 keeps x within 64..2496.
        if (newX < cellMargin) {
            newX = cellMargin;
            inBounds = 0;
        }
        else if (newX > (mazeWidth - cellMargin)) {
            newX = mazeWidth - cellMargin;
            inBounds = 0;
        }
        if (newY < cellMargin) {
            newY = cellMargin;
            inBounds = 0;
        }
        else if (newY > (mazeHeight - cellMargin)) {
            newY = mazeHeight - cellMargin;
            inBounds = 0;
        }

        int oldCellX = oldX >> CELL_SHIFT;
        int oldCellY = oldY >> CELL_SHIFT;
        int viewCellX = newX >> CELL_SHIFT;
        int viewCellY = newY >> CELL_SHIFT;

        // crossedCol is the larger of the two cell columns, which is the column line crossed.
        // crossedRow is likewise the row line crossed. Each stays -1 when its axis keeps the
        // same cell.
        if (oldCellX != viewCellX) {
            if (oldCellX > viewCellX) crossedCol = oldCellX;
            else crossedCol = viewCellX;
        }
        if (oldCellY != viewCellY) {
            if (oldCellY > viewCellY) crossedRow = oldCellY;
            else crossedRow = viewCellY;
        }
        int valid = 1;
        // When both lines are crossed, the step cuts the corner at (crossedCol, crossedRow). Each
        // pair of bits tested below is two wall segments meeting at that corner, and any such pair
        // rejects the whole move.
        if (crossedCol != -1 && crossedRow != -1) {
            if ((oldCellX < viewCellX && oldCellY > viewCellY)
                    || (oldCellX > viewCellX && oldCellY < viewCellY)) {
                if (((walls[((crossedRow - 1) << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL) &&
                        ((walls[(crossedRow << stride) + crossedCol] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)) {
                    valid = 0;
                }
                if (((walls[(crossedRow << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL) &&
                        ((walls[(crossedRow << stride) + (crossedCol - 1)] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)) {
                    valid = 0;
                }
            }
            else if ((oldCellX < viewCellX && oldCellY < viewCellY)
                    || (oldCellX > viewCellX && oldCellY > viewCellY)) {
                if (((walls[((crossedRow - 1) << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL) &&
                        ((walls[(crossedRow << stride) + (crossedCol - 1)] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)) {
                    valid = 0;
                }
                if (((walls[(crossedRow << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL) &&
                        ((walls[(crossedRow << stride) + crossedCol] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)) {
                    valid = 0;
                }
            }
        }

        // A rejected diagonal returns to the old position, and the per-axis checks below are
        // skipped.
        if (valid == 0) {
            newX = oldX; newY = oldY;
            viewCellX = newX >> CELL_SHIFT;
            viewCellY = newY >> CELL_SHIFT;
        }

        boolean unblocked = true;
        if (valid != 0) {
            // Wall on the column line crossed between oldX and newX.
            if (crossedCol != -1) {
                if (crossedRow == -1) {
                    if ((walls[(oldCellY << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL)
                        blockedX = 0;
                } else {
                    // When both lines are crossed, the x move counts as blocked only if the column
                    // line has a wall in both the old and the new row.
                    if (((walls[(oldCellY << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL)
                            && ((walls[(viewCellY << stride) + crossedCol] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL))
                        blockedX = 0;
                }
                if (blockedX != -1) unblocked = false;
            }
            // Wall on the row line crossed between oldY and newY.
            if (crossedRow != -1) {
                if (crossedCol == -1) {
                    if ((walls[(crossedRow << stride) + oldCellX] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)
                        blockedY = 0;
                } else {
                    if (((walls[(crossedRow << stride) + oldCellX] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)
                            && ((walls[(crossedRow << stride) + viewCellX] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL))
                        blockedY = 0;
                }
                if (blockedY != -1) unblocked = false;
            }
            // A move blocked on one axis only keeps its other component.
            if (blockedY != -1 && blockedX == -1) oldX = newX;
            if (blockedX != -1 && blockedY == -1) oldY = newY;
            if (unblocked == false) {
                newX = oldX; newY = oldY;
                viewCellX = newX >> CELL_SHIFT;
                viewCellY = newY >> CELL_SHIFT;
            }
        }

        boolean clearOfWalls = true;
        // The cell offset uses % cellSize while cell indices use >> CELL_SHIFT; the two agree
        // only for cellSize 256. Example: x = 530 lies 18 units into cell 2. With a wall on that
        // cell's left edge, dx = 64 - 18 = 46, which moves x to 576.
        int cellSpanX = newX % cellSize;
        int cellSpanY = newY % cellSize;

        // Push back when within cellMargin of a wall of the current cell.
        if (cellSpanX < cellMargin) {
            if ((wallFlags[(viewCellY << stride) + viewCellX] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL)
                dx = cellMargin - cellSpanX;
        } else if (cellSpanX > cellMarginMax) {
            if ((walls[(viewCellY << stride) + (viewCellX + 1)] & FLAG_HORIZONTAL_WALL) == FLAG_HORIZONTAL_WALL)
                dx = cellMarginMax - cellSpanX;
        }
        if (cellSpanY < cellMargin) {
            if ((walls[(viewCellY << stride) + viewCellX] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)
                dy = cellMargin - cellSpanY;
        } else if (cellSpanY > cellMarginMax) {
            if ((walls[((viewCellY + 1) << stride) + viewCellX] & FLAG_VERTICAL_WALL) == FLAG_VERTICAL_WALL)
                dy = cellMarginMax - cellSpanY;
        }
        if (dx != 0) {
            newX += dx;
            clearOfWalls = false;
        }
        if (dy != 0) {
            newY += dy;
            clearOfWalls = false;
        }

        // Any correction (bounds, corner, crossing or margin) writes the corrected position back
        // and returns false.
        boolean passed = (valid != 0) && unblocked && clearOfWalls && (inBounds != 0);
        if (!passed) viewpoint.setPosition(newX, newY);
        return passed;
    }

    // --- Fixed-point math ---
    private static final int mulFixed(int a, int b) {
        // The product is formed in a long so two 16.16 values cannot overflow before the shift.
        // Example: 2.0 * 3.0 is 131072 * 196608 >> 16 = 393216.
        return (int) ((long) a * b >> WALL_SHIFT);
    }

    /**
     * Divides two 16.16 values at 12-bit precision. Both operands are shifted right by 4, the
     * quotient is formed with 12 fraction bits, and it is shifted back left by 4, so the low 4
     * result bits are always zero. Example: 6.0 / 2.0 is 393216 / 131072. scaledB is 8192 with no
     * fraction bits, so the whole-number path returns (24576 / 2) << 4 = 196608, which is 3.0. A
     * divisor from 0 to 15 gives scaledB 0 and throws ArithmeticException.
     */
    private static final int divFixed(int a, int b) {
        int scaledA = a >> 4;
        int scaledB = b >> 4;

        // A divisor of exactly 1.0 returns the dividend with its low 4 bits cleared.
        if ((1 << 12) == scaledB) return scaledA << 4;
        // Precedence makes this scaledB & 4095. A divisor with no fraction bits is divided as a
        // plain integer.
        if ((scaledB & (1 << 12) - 1) == 0) {
            scaledB >>= 12;
            return (scaledA / scaledB) << 4;
        }

        // Fall back to generic alignment division
        boolean negative = false;
        // Signs are removed so the alignment thresholds below compare magnitudes. The sign is put
        // back after the division.
        if (scaledA < 0) {
            negative = !negative;
            scaledA = -scaledA;
        }
        if (scaledB < 0) {
            negative = !negative;
            scaledB = -scaledB;
        }

        // Large dividends are shifted down so the 12-bit scaling cannot overflow.
        int alignment = 0;
        // Each threshold keeps scaledA << (12 - alignment) below 2^31. For example, 4100095, the
        // largest value that takes alignment 3, shifted left by 9 is about 2.099e9. The divisor is
        // shifted right by the same alignment, so the ratio stays scaled by 4096.
        if (scaledA > 413695) alignment = 3;
        if (scaledA > 4100095) alignment = 4;
        if (scaledA > 8257535) alignment = 6;
        if (scaledA > 32833535) alignment = 8;
        if (scaledA > 132120575) alignment = 10;

        if(alignment > 0) {
            // roundBias equals 1 << alignment and is added to both operands before the divisor is
            // shifted.
            int roundBias = (1 << (alignment - 1)) << 1;
            scaledA += roundBias;
            scaledB += roundBias;
        }

        // 12 is fixed-point format size
        int quotient = ((scaledA << (12 - alignment)) / (scaledB >> alignment));

        if (negative) quotient = -quotient;

        // Generic-path example: 1.0 / 1.5 gives (4096 << 12) / 6144 = 2730, and 2730 << 4 = 43680,
        // about 0.6665.
        return quotient << 4;
    }
}
