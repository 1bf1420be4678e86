package ObreNor;

/**
 * Pure-integer position, heading and trigonometry helper.
 * <p>
 * This class provides a fixed-point maths library:
 * <ul>
 *   <li>A 451-entry quarter-wave sine lookup table (covering 0–90°, one
 *       entry per 12 units of angle) stored as a static {@code int[]}.</li>
 *   <li>16-bit fixed-point multiplication, division and rounding
 *       ({@link #fixedMul}, {@link #fixedDiv}, {@link #fixedRound}).</li>
 *   <li>An odd polynomial ({@link #tanPolynomial}) used by
 *       {@link #computeDistance()}.</li>
 * </ul>
 * All fixed-point values are in a format where {@code 65536 = 1.0}.
 * Angles use a 21600-unit circle (1 unit = 1 minute of arc).
 */
class SunClock
{
	// =========================================================================
	// Position and heading
	// =========================================================================

	/** Current X position. */
	public int posX;

	/** Current Y position. */
	public int posY;

	/** Current heading (0–21600 units). */
	public int heading;

	/** Angular width (2880 units); divided by the zoom to get {@link #anglePerUnit}. */
	public int viewAngle;

	/** Angular half-width offset (1440 units) used by {@link #angleAt(int)}. */
	public int halfViewAngle;

	/**
	 * Fixed-point version of {@link #halfViewAngle} used in
	 * {@link #computeDistance()}.
	 */
	private int fixedHalfViewAngle;

	// =========================================================================
	// Fixed-point arithmetic helpers
	// =========================================================================

	/** Number of fractional bits in the fixed-point format (16). */
	private static final int FRAC_BITS = 16;

	/** Bit-shift for converting between int and fixed-point (same as FRAC_BITS). */
	private static final int FRAC_UNIT_SHIFT = 16;

	/**
	 * Half of the 21600-unit circle (10800, i.e. 180°) in 16-bit fixed-point.
	 */
	private static final int HALF_TURN_FIXED = 707788800;

	// =========================================================================
	// Public tuning parameters (set during setup())
	// =========================================================================

	/** Default distance that {@link #moveForward(int)} advances per call. */
	public int defaultStep;

	/** Saved copy of {@link #posX} used when {@link #savePosition()} is called. */
	public int savedPosX;

	/** Saved copy of {@link #posY}. */
	public int savedPosY;

	/** Saved copy of {@link #heading}. */
	private int savedAngle;

	// =========================================================================
	// Projection geometry
	// =========================================================================

	/** Tilt value set by {@link #setTilt(int)}. */
	private int tilt;

	/** Zoom divisor set by {@link #setZoom(int)}; also used by {@link #computeDistance()}. */
	private int zoom;

	/** Vertical offset set by {@link #setOffset(int)}. */
	private int offset;

	/**
	 * Derived from {@link #zoom}: how many angle units map to one column.
	 * Used in {@link #angleAt(int)}.
	 */
	private int anglePerUnit;

	// =========================================================================
	// Trig lookup state
	// =========================================================================

	/**
	 * The last computed sine value in fixed-point (updated by {@link #computeTrig(int)}).
	 * Sign is applied; range −65536..+65536.
	 */
	private int sinValue = 0;

	/**
	 * The last computed cosine value in fixed-point (updated by {@link #computeTrig(int)}).
	 * Sign is applied; range −65536..+65536.
	 */
	private int cosValue = 0;

	/**
	 * The last computed tangent value in fixed-point (updated by {@link #computeTrig(int)}).
	 * Set to {@code 8000 << FRAC_UNIT_SHIFT} near 90°/270° or when cosine is zero.
	 */
	private int tanValue = 0;

	// =========================================================================
	// Polynomial coefficients
	// =========================================================================

	/** π in 16-bit fixed-point. */
	private static final int PI_FIXED = 205887;

	/** 1.0 in 16-bit fixed-point. */
	private static final int ONE_FIXED = 0x00010000;

	/** Coefficient of x⁴ in {@link #tanPolynomial}: 13323 / 65536 ≈ 0.2033. */
	private static final int TAN_COEF_A = 13323;

	/** Coefficient of x² in {@link #tanPolynomial}: 20810 / 65536 ≈ 0.3175. */
	private static final int TAN_COEF_B = 20810;

	// =========================================================================
	// Sine lookup table
	// =========================================================================

	/**
	 * Pre-computed sine values for angles 0–90°, one entry per 12 angle units
	 * (451 entries across 5400 units).
	 * Values are in 16-bit fixed-point (1.0 = 65536).
	 * <p>
	 * The table covers only the first quadrant; {@link #computeTrig(int)}
	 * applies symmetry logic to derive sin/cos for all four quadrants.
	 */
	private static final int[] sineTable = {0, 229, 458, 686, 915, 1144, 1372, 1601, 1830, 2059, 2287, 2516, 2744, 2973, 3201,
			3430, 3658, 3887, 4115, 4343, 4572, 4800, 5028, 5256, 5484, 5712, 5940, 6167, 6395, 6623, 6850, 7078, 7305,
			7533, 7760, 7987, 8214, 8441, 8668, 8894, 9121, 9347, 9574, 9800, 10026, 10252, 10478, 10704, 10929, 11155,
			11380, 11605, 11831, 12055, 12280, 12505, 12729, 12954, 13178, 13402, 13626, 13849, 14073, 14296, 14519,
			14742, 14965, 15188, 15410, 15633, 15855, 16076, 16298, 16520, 16741, 16962, 17183, 17403, 17624, 17844,
			18064, 18284, 18504, 18723, 18942, 19161, 19380, 19598, 19816, 20034, 20252, 20469, 20686, 20903, 21120,
			21336, 21553, 21769, 21984, 22200, 22415, 22629, 22844, 23058, 23272, 23486, 23699, 23913, 24125, 24338,
			24550, 24762, 24974, 25185, 25396, 25607, 25817, 26027, 26237, 26447, 26656, 26865, 27073, 27281, 27489,
			27697, 27904, 28111, 28317, 28523, 28729, 28935, 29140, 29344, 29549, 29753, 29956, 30160, 30363, 30565,
			30767, 30969, 31171, 31372, 31572, 31772, 31972, 32172, 32371, 32570, 32768, 32966, 33163, 33361, 33557,
			33754, 33949, 34145, 34340, 34535, 34729, 34923, 35116, 35309, 35501, 35693, 35885, 36076, 36267, 36457,
			36647, 36837, 37026, 37214, 37402, 37590, 37777, 37964, 38150, 38336, 38521, 38706, 38890, 39074, 39258,
			39441, 39623, 39805, 39986, 40167, 40348, 40528, 40708, 40887, 41065, 41243, 41421, 41598, 41774, 41950,
			42126, 42301, 42475, 42649, 42823, 42995, 43168, 43340, 43511, 43682, 43852, 44022, 44191, 44360, 44528,
			44695, 44862, 45029, 45195, 45360, 45525, 45689, 45853, 46016, 46179, 46341, 46502, 46663, 46824, 46983,
			47143, 47301, 47459, 47617, 47774, 47930, 48086, 48241, 48395, 48549, 48703, 48856, 49008, 49159, 49310,
			49461, 49610, 49760, 49908, 50056, 50203, 50350, 50496, 50642, 50787, 50931, 51075, 51218, 51360, 51502,
			51643, 51784, 51923, 52063, 52201, 52339, 52477, 52613, 52750, 52885, 53020, 53154, 53287, 53420, 53552,
			53684, 53815, 53945, 54075, 54204, 54332, 54459, 54586, 54713, 54838, 54963, 55087, 55211, 55334, 55456,
			55578, 55699, 55819, 55938, 56057, 56175, 56293, 56410, 56526, 56641, 56756, 56870, 56983, 57096, 57208,
			57319, 57430, 57539, 57649, 57757, 57865, 57972, 58078, 58184, 58289, 58393, 58497, 58599, 58701, 58803,
			58903, 59003, 59102, 59201, 59299, 59396, 59492, 59588, 59683, 59777, 59870, 59963, 60055, 60146, 60236,
			60326, 60415, 60504, 60591, 60678, 60764, 60849, 60934, 61018, 61101, 61183, 61265, 61346, 61426, 61505,
			61584, 61662, 61739, 61815, 61891, 61966, 62040, 62113, 62186, 62257, 62328, 62399, 62468, 62537, 62605,
			62672, 62739, 62805, 62870, 62934, 62997, 63060, 63122, 63183, 63243, 63303, 63362, 63420, 63477, 63534,
			63589, 63644, 63698, 63752, 63804, 63856, 63907, 63958, 64007, 64056, 64104, 64151, 64197, 64243, 64288,
			64332, 64375, 64418, 64459, 64500, 64540, 64580, 64618, 64656, 64693, 64729, 64765, 64799, 64833, 64866,
			64898, 64930, 64960, 64990, 65019, 65048, 65075, 65102, 65128, 65153, 65177, 65201, 65223, 65245, 65266,
			65287, 65306, 65325, 65343, 65360, 65376, 65392, 65407, 65421, 65434, 65446, 65458, 65469, 65479, 65488,
			65496, 65504, 65510, 65516, 65522, 65526, 65530, 65532, 65534, 65536, 65536};

	// =========================================================================
	// Initialisation
	// =========================================================================

	/**
	 * Initialises the position and heading state.
	 *
	 * @param x     Initial X position.
	 * @param y     Initial Y position.
	 * @param angle Initial heading (0–21600 units).
	 */
	public final void setup(int x, int y, int angle)
	{
		this.posX = x;
		this.posY = y;
		heading = wrapAngle(angle);

		// In the 21600-unit circle these are 48° and 24°. halfViewAngle is half of viewAngle,
		// which lets angleAt spread the columns on both sides of the heading.
		viewAngle = 2880;
		halfViewAngle = 1440;
		defaultStep = 32;

		// Pre-convert halfViewAngle to fixed-point
		fixedHalfViewAngle = halfViewAngle << FRAC_UNIT_SHIFT;
	}

	// =========================================================================
	// Projection geometry
	// =========================================================================

	/**
	 * Computes a projection distance from the zoom and {@link #halfViewAngle}.
	 * <p>
	 * Uses the formula:
	 * <pre>
	 *   halfZoom  = (zoom / 2) in fixed-point
	 *   p         = tanPolynomial(halfViewAngle / 10800 * π)
	 *   distance  = halfZoom / (halfZoom / p)
	 * </pre>
	 *
	 * @return The projection distance in 16-bit fixed-point.
	 */
	public final int computeDistance()
	{
		// Normalise halfViewAngle by half a turn
		int scaledHalfView = fixedDiv(fixedHalfViewAngle, HALF_TURN_FIXED);

		// Polynomial of the corresponding angle in radians
		int tanHalf = tanPolynomial(fixedMul(scaledHalfView, PI_FIXED));

		// halfZoom = zoom / 2 in fixed-point
		int halfZoom = (zoom >> 1) << FRAC_BITS;

		// Final distance = halfZoom / (halfZoom / tanHalf)
		return fixedDiv(halfZoom, fixedDiv(halfZoom, tanHalf));
	}

	// =========================================================================
	// Trigonometry (lookup-table approach)
	// =========================================================================

	/**
	 * Computes sine, cosine, and tangent for the given angle using the
	 * pre-computed quarter-wave sine table and symmetry rules.
	 * <p>
	 * The 21600-unit circle is divided into four 5400-unit quadrants.
	 * The angle is reduced to the first quadrant and the signs are recorded.
	 * <p>
	 * cosValue is read as the sine of the complementary angle,
	 * cos(θ) = sin(90° − θ).
	 *
	 * @param angle Angle in units (0–21600).
	 */
	public final void computeTrig(int angle)
	{
		// Angles are expected in 0..21600. Below -11 or above 21611 the table index goes negative
		// and the lookup throws ArrayIndexOutOfBoundsException. A quadrant boundary falls into the
		// lower quadrant; for example, 5400 gives sin 65536 and cos 0.
		int tableIndex;
		boolean positive = true;
		boolean cosPositive = true;

		// Reduce angle to the first quadrant (0–5400) and record sign conventions
		if (angle <= 5400) {
			// First quadrant: sin > 0, cos > 0
			tableIndex = angle;
		} else if (angle <= 10800) {
			// Second quadrant: sin > 0, cos < 0
			tableIndex = 10800 - angle;
			cosPositive = false;
		} else if (angle <= 16200) {
			// Third quadrant: sin < 0, cos < 0
			tableIndex = angle - 10800;
			positive = false;
			cosPositive = false;
		} else {
			// Fourth quadrant: sin < 0, cos > 0
			tableIndex = 21600 - angle;
			positive = false;
		}

		// Map the reduced angle (0-5400) to a table index (0-450, one per 12 units)
		int idx = tableIndex / 12;
		// Division truncates, so the angle is taken at the 12-unit step below, with no
		// interpolation. For example, tableIndex 100 reads entry 8, which is 96 units.

		// Look up sine for the reduced angle
		sinValue = sineTable[idx];
		if (!positive)
			sinValue = -sinValue;

		// Cosine uses the complementary angle: cos(θ) = sin(90° − θ)
		int complementIndex = 5400 - tableIndex;
		// The cosine index is rounded down on its own, so the two entries need not sum to 450. For
		// example, tableIndex 100 uses sine entry 8 and cosine entry 441.
		idx = complementIndex / 12;
		cosValue = sineTable[idx];
		if (!cosPositive)
			cosValue = -cosValue;

		// Compute tangent (sin/cos) — guarded against zero cosine
		if (cosValue != 0) {
			// Edge cases near 90° and 270° where tan approaches infinity
			if (((angle > 5370) && (angle < 5430)) || ((angle > 16170) && (angle < 16230)))
				tanValue = 8000 << FRAC_UNIT_SHIFT; // clamp to large value
			else
				tanValue = fixedDiv(sinValue, cosValue);
		} else {
			// Here cos is 0, as at angle 5400 or 16200. 8000 << 16 is 524288000, still within int.
			// Like the 30-unit window above, this clamp is positive on both sides of 90° and 270°.
			tanValue = 8000 << FRAC_UNIT_SHIFT;
		}
	}

	/** @return The sine value computed by the last {@link #computeTrig} call. */
	public final int getSin() { return sinValue; }

	/** @return The cosine value computed by the last {@link #computeTrig} call. */
	public final int getCos() { return cosValue; }

	/** @return The tangent value computed by the last {@link #computeTrig} call. */
	public final int getTan() { return tanValue; }

	// =========================================================================
	// Position helpers (used by player movement)
	// =========================================================================

	/** Saves the current position and angle for later restoration via {@link #restorePosition()}. */
	public final void savePosition()
	{
		savedPosX = posX;
		savedPosY = posY;
		savedAngle = heading;
	}

	/**
	 * Overrides the saved position so {@link #restorePosition()} will restore
	 * the given coordinates instead of those at save time.
	 */
	public final void setPosition(int x, int y)
	{
		savedPosX = x;
		savedPosY = y;
	}

	/**
	 * Restores the position that was captured by the last
	 * {@link #savePosition()} call (or the {@link #setPosition} override).
	 * The saved angle is replaced by the current heading.
	 */
	public final void restorePosition()
	{
		posX = savedPosX;
		posY = savedPosY;
		// Only the position is rolled back; heading keeps its current value.
		savedAngle = heading;
	}

	// =========================================================================
	// Setters
	// =========================================================================

	/** Sets the tilt value. */
	public final void setTilt(int aTilt) { tilt = aTilt; }

	/**
	 * Sets the zoom level and recomputes {@link #anglePerUnit}.
	 *
	 * @param aZoom Angular zoom divisor.
	 */
	public final void setZoom(int aZoom)
	{
		zoom = aZoom;
		// zoom must be non-zero. Integer division truncates: zoom 128 gives 22 units per column
		// instead of 22.5, so 128 columns span 2816 of the 2880 units. setup must run first,
		// otherwise viewAngle is 0 and so is the result.
		anglePerUnit = viewAngle / zoom;
	}

	/** Sets the vertical offset value. */
	public final void setOffset(int aOffset) { offset = aOffset; }

	// =========================================================================
	// Angle conversion
	// =========================================================================

	/**
	 * Converts a column index into the angle it represents,
	 * taking the current {@link #heading} into account.
	 *
	 * @param aColumn Column index to convert.
	 * @return Angle in units (0–21600).
	 */
	public final int angleAt(int aColumn)
	{
		// Column aColumn maps to heading + anglePerUnit * aColumn - 1440. For example, with
		// anglePerUnit 30, column 0 is heading - 1440, column 48 is heading and column 96 is
		// heading + 1440.
		return wrapAngle((anglePerUnit * aColumn) - halfViewAngle + heading);
	}

	/**
	 * Normalises an angle to the range [0, 21600].
	 * Wraps negative values by adding 21600; wraps values above 21600 by
	 * subtracting 21600.
	 *
	 * @param angle The angle to normalise (may be negative or > 21600).
	 * @return The wrapped angle.
	 */
	public final int wrapAngle(int angle)
	{
		// Only one correction is applied, so inputs must lie in -21600..43200 to land in 0..21600.
		// 21600 itself is kept rather than mapped to 0.
		if (angle < 0)
			angle = 21600 + angle;
		if (angle > 21600)
			angle -= 21600;
		return angle;
	}

	// =========================================================================
	// Movement operations (update position fields directly)
	// =========================================================================

	/**
	 * Moves one step forward in the current heading.
	 * Uses the sin/cos of the current angle to compute the X/Y delta.
	 *
	 * @param aAmount Step size; 0 defaults to {@link #defaultStep}.
	 */
	public final void moveForward(int aAmount)
	{
		// Only 0 selects defaultStep; a negative amount moves backwards.
		int step = (aAmount == 0) ? defaultStep : aAmount;

		// sin drives X movement, cos drives Y movement
		computeTrig(heading);
		int sin = getSin();
		int cos = getCos();

		// Convert fixed-point trig result to integer delta by shifting right 16
		posX = posX + (fixedRound(sin * step) >> FRAC_UNIT_SHIFT);
		// sin * step and cos * step are plain int products, so |step| must stay below 32768. For
		// example, heading 2700 (45°) with step 32: both factors are about 0.707, and 0.707 * 32 =
		// 22.6 rounds to 23, so posX grows by 23 and posY falls by 23. Heading 0 moves towards
		// smaller posY.
		posY = posY + (fixedRound(cos * -step) >> FRAC_UNIT_SHIFT);
	}

	/**
	 * Moves one step backward (reverses the angle by 10800 = 180°).
	 *
	 * @param aAmount Step size; 0 defaults to {@link #defaultStep}.
	 */
	public final void moveReverse(int aAmount)
	{
		int tmpAmount, tmpAngle;

		if (aAmount == 0)
			tmpAmount = defaultStep;
		else
			tmpAmount = aAmount;

		// Temporarily rotate 180°, move forward, then restore the original angle
		tmpAngle = heading;
		// moveForward reads heading, so the reversed heading is swapped in for the call and
		// restored afterwards; only posX and posY change. For example, heading 3000 reverses to
		// 13800.
		heading -= 10800;
		heading = wrapAngle(heading);
		moveForward(tmpAmount);
		heading = tmpAngle;
	}

	/**
	 * Turns the heading by subtracting from the angle.
	 * The default turn angle of 300 units (5°) is used when aAmount is 0.
	 *
	 * @param aAmount Turn angle in units; 0 defaults to 300.
	 */
	public final void turnLeft(int aAmount)
	{
		heading -= (aAmount == 0) ? 300 : aAmount;
		heading = wrapAngle(heading);
	}

	/**
	 * Turns the heading by adding to the angle.
	 *
	 * @param aAmount Turn angle in units; 0 defaults to 300.
	 */
	public final void turnRight(int aAmount)
	{
		heading += (aAmount == 0) ? 300 : aAmount;
		heading = wrapAngle(heading);
	}

	/**
	 * Strafes: moves perpendicular to the current heading by -90°.
	 * Implemented by temporarily subtracting 5400 units from the angle,
	 * moving forward, then restoring the original angle.
	 *
	 * @param aAmount Step size; 0 defaults to {@link #defaultStep}.
	 */
	public final void strafeLeft(int aAmount)
	{
		int tmpAmount, tmpAngle;

		if (aAmount == 0)
			tmpAmount = defaultStep;
		else
			tmpAmount = aAmount;

		// Rotate -90° for motion, then restore
		tmpAngle = heading;
		// From heading 0 this strafes along 16200, towards smaller posX.
		heading -= 5400;
		heading = wrapAngle(heading);
		moveForward(tmpAmount);
		heading = tmpAngle;
	}

	/**
	 * Strafes: moves perpendicular to the current heading by +90°.
	 *
	 * @param aAmount Step size; 0 defaults to {@link #defaultStep}.
	 */
	public final void strafeRight(int aAmount)
	{
		int tmpAmount, tmpAngle;

		if (aAmount == 0)
			tmpAmount = defaultStep;
		else
			tmpAmount = aAmount;

		// Rotate +90° for motion, then restore
		tmpAngle = heading;
		// From heading 0 this strafes along 5400, towards larger posX; 20000 + 5400 wraps to 3800.
		heading += 5400;
		heading = wrapAngle(heading);
		moveForward(tmpAmount);
		heading = tmpAngle;
	}

	// =========================================================================
	// Fixed-point utility methods (static helpers)
	// =========================================================================

	/**
	 * 16-bit fixed-point multiplication.
	 * Computes {@code (x * y) >> FRAC_BITS} using a 64-bit intermediate to avoid
	 * overflow.
	 *
	 * @param x First operand (fixed-point).
	 * @param y Second operand (fixed-point).
	 * @return Product in fixed-point.
	 */
	public static final int fixedMul(int x, int y)
	{
		// The arithmetic shift floors negative products; for example, -1 * 1 gives -1 rather than
		// 0. A result outside int range loses its high bits in the cast.
		return (int)(((long)x * y) >> FRAC_BITS);
	}

	/**
	 * 16-bit fixed-point division.
	 * <p>
	 * Both operands are shifted down by 4 bits before dividing and the result
	 * is shifted back up by 4. Whole-number divisors use a plain integer
	 * division; for large numerators both operands are shifted further down
	 * to avoid 32-bit overflow. Sign is tracked and reapplied at the end.
	 *
	 * @param x Numerator (fixed-point).
	 * @param y Denominator (fixed-point).
	 * @return Quotient in fixed-point.
	 */
	private static final int fixedDiv(int x, int y)
	{
		// Both operands drop to 12 fractional bits, so their low 4 bits are lost. Divisors 0 to 15
		// become 0 and then throw ArithmeticException in the whole-number branch.
		x = x >> 4;
		y = y >> 4;
		int s = 0;

		// 0x1000 is 1.0 with 12 fractional bits. The result is x with its low 4 bits cleared.
		if (0x00001000 == y) {
			// Divisor is 1.0: result equals x unchanged
			return x << 4;
		}

		// For example, 5.0 / 2.0: x = 20480 and y >> 12 = 2, giving 10240 << 4 = 163840, which is
		// 2.5 in 16-bit form.
		if ((y & (0x00001000 - 1)) == 0) {
			// Divisor is a whole number — use integer divide
			return ((x / (y >> 12)) << 4);
		}

		// Track the sign of the result separately
		if (x < 0) {
			x = -x;
			s = 1;
		}
		if (y < 0) {
			y = -y;
			// s ends up set only when exactly one operand was negative.
			s = (s == 0) ? 1 : 0;
		}

		// Find how many bits we need to shift to avoid 32-bit overflow in x << (12 - shift)
		int shift = 0;
		// With shift s the numerator is shifted left by 12 - s, so it must stay below 2^(19 + s).
		// For example, s = 4 allows up to 8388607, and the threshold 8257535 leaves room for the
		// bias added below. s = 10 covers every value, since x is at most 2^27 after the first
		// shift.
		if (x > 413695) shift = 3;
		if (x > 4100095) shift = 4;
		if (x > 8257535) shift = 6;
		if (x > 32833535) shift = 8;
		if (x > 132120575) shift = 10;

		// Apply a rounding bias before shifting the operands down
		if (shift > 0) {
			// 2 << (shift - 1) equals 1 << shift. After the shift below, the divisor therefore
			// grows by exactly 1 and cannot become 0.
			x += (2 << (shift - 1));
			y += (2 << (shift - 1));
		}

		// For example, 1.5 / 0.5 gives x = 6144, y = 2048 and shift 0. Then (6144 << 12) / 2048 =
		// 12288, which is 3.0 with 12 fractional bits.
		x = ((x << (12 - shift)) / (y >> shift));

		if (s != 0)
			x = -x;

		return x << 4; // shift back up to full 16-bit fixed-point
	}

	/**
	 * Rounds a fixed-point value to the nearest whole number in the
	 * fixed-point domain.
	 * <p>
	 * If bit 15 of the fractional part is set (≥0.5), rounds up; otherwise
	 * truncates.  Handles negative values by rounding the absolute value and
	 * then negating the result.
	 *
	 * @param value Fixed-point value to round.
	 * @return Rounded value in fixed-point (lower bits zeroed).
	 */
	public static final int fixedRound(int value)
	{
		if (value > 0) {
			// Ties round away from zero. 1.5 (98304) becomes 2.0 (131072) and -1.5 becomes -2.0,
			// while 1.25 becomes 1.0.
			if ((value & 0x00008000) != 0)
				// Bit 15 set → fractional part ≥ 0.5 → round up
				return ((value + ONE_FIXED) >> FRAC_UNIT_SHIFT) << FRAC_UNIT_SHIFT;
			else
				// Fractional part < 0.5 → truncate
				return (value >> FRAC_UNIT_SHIFT) << FRAC_UNIT_SHIFT;
		} else {
			// Negative: round the absolute value then apply the sign at the end
			int absValue = -value;
			int result;
			if ((absValue & 0x00008000) != 0)
				result = ((absValue + ONE_FIXED) >> FRAC_UNIT_SHIFT) << FRAC_UNIT_SHIFT;
			else
				result = (absValue >> FRAC_UNIT_SHIFT) << FRAC_UNIT_SHIFT;
			return -result;
		}
	}

	/**
	 * Odd polynomial of a fixed-point angle in radians:
	 * <pre>
	 *   x × (1 + B·x² + A·x⁴)
	 * </pre>
	 * where A = {@link #TAN_COEF_A} and B = {@link #TAN_COEF_B} are fixed-point
	 * coefficients.
	 *
	 * @param angleRadians The input angle in fixed-point radians.
	 * @return The polynomial value in fixed-point.
	 */
	private static final int tanPolynomial(int angleRadians)
	{
		// In Horner form, x² is formed once and reused. For example, x = 27444 (about 0.419 rad,
		// the 24° that computeDistance builds from halfViewAngle 1440) gives square 11492 and a
		// result of 29143, about 0.445.
		int square = fixedMul(angleRadians, angleRadians);   // x²
		return fixedMul(fixedMul(fixedMul(TAN_COEF_A, square) + TAN_COEF_B, square) + ONE_FIXED, angleRadians);
	}
}
